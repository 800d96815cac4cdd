/*
 * Owns one UDP socket bound to a local port for the B link. tryconnect opens it and starts a
 * receiver thread that wraps each datagram's sender address, port, bytes and length in a Bundle
 * and posts it through DataRouting as NET_SEND_TO_B. Broadcast and unicast sends reuse that socket
 * and frame each payload as 0xa5 0x5a, a 16-bit sequence number, the payload and a checksum byte
 * from DevPackage.GetSum. ExitConnect closes the socket and clears the receiver, which allows a
 * later tryconnect; a non-null m_RecvThread marks the link as open.
 */
package com.net;

import android.os.Bundle;

import com.common.LocalProtocol;
import com.common.devprotocol.DevPackage;
import com.common.tools.ToolsHexString;
import com.norroro.commons.log.LogUtils;
import com.net.model.NetModelManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;

public class UDPConnectToB 
{
	 DatagramSocket m_readsocket = null;
	 private int m_port = 0;
	 private  Thread m_RecvThread=null;//接收设备数据
	 private int m_SendFmsn = 0 ;
	 private volatile boolean m_Exit = false;
	 
	public UDPConnectToB(){}

	public int tryconnect(int nPort) throws SocketException
	{
		synchronized(this)
		{
			// A running receiver means the socket is open, so a second call returns -1 without
			// rebinding.
			if (m_RecvThread != null) 
			{
				return -1;
			}
			m_Exit = false;
			m_port = nPort;
			// If binding fails, the SocketException propagates with m_RecvThread still null, so a
			// later call can retry.
			m_readsocket = new DatagramSocket(nPort);
			// This receiver's own socket: it receives only on it and ends only it.
			final DatagramSocket readsocket = m_readsocket;
			//接收设备发送的消息，while循环持续监听
			m_RecvThread = new Thread(new Runnable()
			{
				public void run() 
				{
					try
					{
						while(!m_Exit)
						{
							//用来接收消息的byte数组
							byte[] buf  =new byte[1024/8];
							// Each datagram gets a fresh 128-byte buffer, so each posted Bundle
							// keeps its own bytes; longer datagrams are cut to 128.
							DatagramPacket dp = new DatagramPacket(buf, buf.length);
							readsocket.receive(dp);
							//数据+udp源ip+udp用户的端口
							Bundle data = new Bundle();
							data.putString("ip",dp.getAddress().getHostAddress());
							data.putInt("port", dp.getPort());
							// The whole buffer goes in "data"; only the first "size" bytes are
							// received data.
							data.putByteArray("data", dp.getData());
							data.putInt("size",dp.getLength());
							LogUtils.d("Udp_recv", "ip:"+dp.getAddress().getHostAddress()+" port:"+dp.getPort()+" m_port:"+m_port);
							LogUtils.d("Udp_recv", ToolsHexString.ByteArraytoHexString(dp.getData(),dp.getLength()));
							NetModelManager.GetDataRouting().PostMsgToFace(LocalProtocol.Net.NET_SEND_TO_B, data);
						}
					}
					catch (IOException e) 
					{
						e.printStackTrace();
						// A close from ExitConnect also makes receive throw and land here. This
						// thread is then no longer the receiver, so nothing more is done, and a new
						// receiver and its socket are left alone.
						synchronized(UDPConnectToB.this)
						{
							if(m_RecvThread == Thread.currentThread())
							{
								ExitConnect();
							}
						}
					}
				} 
		});
		
		m_RecvThread.start();
		return 1;
		}
	}
	public void SendBroadcast(Object sobj) throws Exception {
		
		//广播发送
		if(m_readsocket == null ||  !(sobj instanceof Bundle))
		{
			throw new Exception();
		}
		
		// Length is payload size plus 2 header, 2 sequence and 1 checksum bytes; size 10 gives 15,
		// the checksum covering the first 14.
		ByteBuffer sendbuf = ByteBuffer.allocate(((Bundle)sobj).getInt("size")+4+1);
		sendbuf.put((byte)0xa5);
		sendbuf.put((byte)0x5a);
		sendbuf.put((byte)((m_SendFmsn >> 8)&0xff)); //高8位
		sendbuf.put((byte)((m_SendFmsn)&0xff));//低8位
		sendbuf. put(((Bundle) sobj).getByteArray("data"),0,((Bundle)sobj).getInt("size"));
		//校验和
		sendbuf.put(DevPackage.GetSum(sendbuf.array(), sendbuf.position())); 
	

		synchronized (this) 
		{
			// The broadcast targets the same port the socket is bound to.
			m_readsocket.send(new DatagramPacket(sendbuf.array(), sendbuf.position(), InetAddress.getByName("255.255.255.255"), m_port));
		}

		// The sequence runs 0 to 0xffff, then wraps to 0; broadcast and unicast share it.
		if(m_SendFmsn >= 0xffff)
		{
			m_SendFmsn = 0;
		}
		else
		{
			m_SendFmsn+=1;
		}		
	}
	
	
	public void SendData(String ip, int port, Object sobj) throws Exception 
	{
		//目标地址ip，发送指定目标发送数据
		if( !(sobj instanceof Bundle))
		{
			// Non-Bundle input is ignored here, whereas SendBroadcast throws.
			return ;
		}
					ByteBuffer sendbuf = ByteBuffer.allocate(((Bundle)sobj).getInt("size")+4+1);
					sendbuf.put((byte)0xa5);
					sendbuf.put((byte)0x5a);
					sendbuf.put((byte)((m_SendFmsn >> 8)&0xff)); //高8位
					sendbuf.put((byte)((m_SendFmsn)&0xff));//低8位
					sendbuf. put(((Bundle) sobj).getByteArray("data"),0,((Bundle)sobj).getInt("size"));
					//校验和
					sendbuf.put(DevPackage.GetSum(sendbuf.array(), sendbuf.position())); 
					synchronized (this) 
					{
						m_readsocket.send(new DatagramPacket(sendbuf.array(), sendbuf.position(), InetAddress.getByName(ip), port));
					}
	
					if(m_SendFmsn >= 0xffff)
					{
						m_SendFmsn = 0;
					}
					else
					{
						m_SendFmsn+=1;
					}				

	}
	
	
	/**
	 * 关闭连接
	 */
	public void ExitConnect() 
	{
		synchronized (this) 
		{
			if(m_RecvThread!=null)
			{
			m_Exit=true;
			m_RecvThread.interrupt();
			// m_Exit alone cannot stop a thread blocked in receive; closing the socket does.
			m_readsocket.close();
			m_RecvThread = null;
			m_port = 0;
			}
		}
	}
	

}
