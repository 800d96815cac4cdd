package com.net;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.common.LocalProtocol;
import com.common.devprotocol.DevPackage;
import com.norroro.commons.log.LogUtils;
import com.net.data.ClassHardwareNetRule;
import com.net.model.NetModelManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;

/**
 * TCP link to H. One thread reads into ClassHardwareNetRule; one looper thread frames and writes
 * outgoing packets.
 */
public class TcpConnectToH 
{
	private static final String TAG = TcpConnectToH.class.getSimpleName();

	Socket socket = new Socket();
	private InputStream in = null;// 用来接收服务器发来的数据
	private OutputStream out = null;// 用来发送数据到服务器

	 /**
     * 接收和发送两个线程
     */
	private Thread m_RecvThread=null;//接收设备数据
	private Thread m_SendThread=null;//发送数据

	private Handler m_sendhander = null;
	
	private volatile boolean m_Exit = false;
	private volatile boolean m_connected = false;
	private int m_SendFmsn = 0;
	
	/**
	 * 主动挂断（true）
	 */
	private boolean m_posterror = false;
	
	/**
	 * Closing the initial socket makes isClosed true, which lets the first tryconnect proceed.
	 */
	public TcpConnectToH(){
		 try 
		 {
			socket.close();
		} 
		 catch (IOException e) {
			e.printStackTrace();  
		}
		
	}
	/**
	 * 尝试连接服务器 
	 * @param IP
	 * @param port
	 * @return 连接成功返回1，已连接返回-1
	 */
	public int tryconnect(String IP, int nPort) throws Exception{
		LogUtils.d("TCP绑定设备", "IP:"+ IP +"port:"+ nPort);
		synchronized(this)
		{
			// Returns -1 while a socket is open; ExitConnect closes it so a reconnect can proceed.
			if (!socket.isClosed()) //已有连接则不再连接
			{
				return -1;
			}
			m_Exit = false;
			socket = new Socket();
			SocketAddress RemoteAddr = new InetSocketAddress(IP, nPort);
			// Blocks up to 5000 ms. A failure throws before m_connected or the threads are set.
			socket.connect(RemoteAddr, 5000);
			socket.setTcpNoDelay(true);// 禁用Nagle算法缓冲数据策略，可以加快网络通信数据发送速度 
			socket.setKeepAlive(true);
			socket.setSendBufferSize(1024 * 10);
			in = socket.getInputStream();// 获取输入流，用来接收服务器发来的数据
			out = socket.getOutputStream();// 获取输出流，用来发送数据到服务器
			m_connected=true; //连接状态：是（有连接）
			m_posterror=false;//是否主动有掉线（否）
			// This connection's socket and stream: its reader reads only them and ends only them.
			final Socket link = socket;
			final InputStream linkIn = in;
			
			//接收设备发来的数据，while循环持续监听
			m_RecvThread = new Thread(new Runnable()
			{
				public void run() 
				{
							try					
							{
								ClassHardwareNetRule NetRule = new ClassHardwareNetRule();
								ByteBuffer readbuff = ByteBuffer.allocate(4096);
								ByteBuffer NetDeviceDataBuff = ByteBuffer.allocate(4096);
								readbuff.clear();
								while(!m_Exit)
								{

									// Reads land at the current position, so bytes
									// EasyProcessNetDataEx leaves before position stay ahead of
									// new data.
									int pos = readbuff.position();
									int len = readbuff.remaining();
									int Glen = linkIn.read(readbuff.array(), pos, len);
									LogUtils.d( "pos = " + pos +",len= "+ len+",Glen = " +  Glen);
									// -1 means the peer closed the stream; ExitConnect(false) then
									// posts a disconnect notice.
									if(Glen == -1)
									{
										//服务器断开连接，退出线程
										ExitConnect(false);
										break;//退出线程
									}
									readbuff.position(pos + Glen);//向后移动已读取的长度
									LogUtils.d("position = "+ readbuff.position() +",网络层 fromDev # :",readbuff.array());
									NetRule.EasyProcessNetDataEx(readbuff);
								} 
								
							}
							catch (Exception e)
							{
								LogUtils.e("tryconnect:异常退出线程");
								e.printStackTrace();  
								//读Socket出错. A read ended by closing this link on purpose, after
								// which a new link may already be open, leaves that new link alone.
								synchronized(TcpConnectToH.this)
								{
									if(link == socket)
									{
										ExitConnect(false);
									}
								}
							} 
						} 
				
			});
			
			//发送数据给设备
			m_SendThread = new Thread(new Runnable()
			{
				@Override
				public void run() {
					Looper.prepare();
					m_sendhander = new Handler(){
						@Override
						public void handleMessage(Message msg) {
							switch(msg.what)
							{
								
								case ID_SENDDATA: //发送数据
								{
									// Each data send pushes the heartbeat message back to 10
									// seconds from now.
									m_sendhander.removeMessages(ID_SENDHEART);
									m_sendhander.sendEmptyMessageDelayed(ID_SENDHEART, 10000);
									// Frame is a5 5a, 2-byte big-endian sequence, payload, then a
									// checksum over everything before it. A size of 10 gives
									// 10+4+1 = 15 bytes.
									ByteBuffer sendbuf = ByteBuffer.allocate(((Bundle)msg.obj).getInt("size")+4+1);
									sendbuf.put((byte)0xa5);
									sendbuf.put((byte)0x5a);
									sendbuf.put((byte)((m_SendFmsn >> 8)&0xff)); //高8位
									sendbuf.put((byte)((m_SendFmsn)&0xff));//低8位
									sendbuf. put(((Bundle) msg.obj).getByteArray("data"),0,((Bundle)msg.obj).getInt("size"));
									//校验和
									sendbuf.put(DevPackage.GetSum(sendbuf.array(), sendbuf.position())); 
								
									
								try 
								{
									// Writes only the filled bytes, header through checksum.
									out.write(sendbuf.array(), 0, sendbuf.position()); // 发送
									
									out.flush();
									LogUtils.d("网络层 ToDev # :",sendbuf.array());
								} 
								catch (IOException e) 
								{
									e.printStackTrace(); 
									ExitConnect(false);
									return;
								}
									
								}
								break;		
							}
							
							// Runs for every message handled, not only data sends. Wraps 0xffff to
							// 0 to fit the two header bytes. A failed write returns before this
							// step.
							if(m_SendFmsn >= 0xffff)
							{
								m_SendFmsn = 0;
							}
							else
							{
								m_SendFmsn+=1;
							}
							
							
						}
					};
							// Wakes waitSendThreadInit once m_sendhander exists. If this runs
							// before the wait starts, tryconnect waits the full 2000 ms.
							synchronized (m_SendThread) {
								m_SendThread.notifyAll();
							}
					// Processes messages until ExitConnect quits this looper.
					Looper.loop();
					
				}
			});
			
			//开启监听线程接收数据
			m_RecvThread.start();
			//启动发送线程
			m_SendThread.start();
			
			waitSendThreadInit();
			
			return 1;
		}
	}
	
	/**
	 * Waits at most 2000 ms for the send thread to create its handler.
	 */
	public void waitSendThreadInit() 
	{
		try 
		{
			synchronized(m_SendThread)
			{
				m_SendThread.wait(2000);
			}
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * 发送数据到设备
	 * @param sobj
	 * @return 成功返回1，未连接返回-1
	 * @throws IOException
	 */
	public int SendData(Object sobj) throws IOException 
	{
		int retval = 1;
		synchronized(this)
		{
			// After a disconnect, returns -1 without queueing.
			if(m_connected==false)
			{
				return -1; //断网则不执行下面的
			}
			
			// Non-Bundle objects are ignored but still return 1. A Bundle needs "data" and "size".
			if(sobj instanceof Bundle)
			{
				
				Message msg = new Message();
				msg.what = ID_SENDDATA;
				msg.obj = sobj;
				if(m_sendhander!=null)
				{
					m_sendhander.sendMessage(msg);
				}
			}
		}
		
		return retval;
	}
	
	
	//心跳
	//死连检测
	
	public Message GetHeartBeatPacket()
	{
		Message msg = new Message();
		msg.what = ID_SENDHEART;
		
		return msg;
		
	}
	
	
	//网络测速
	//死连检测
	public byte[] CheckNetSpeed()
	{
		byte[] udpb = {(byte)0xe0,(byte)0x00,0x01,0x01};
		return udpb;
	}
	
	/**
	 * 关闭连接
	 */
	public void ExitConnect(boolean onPurpose) 
	{
		LogUtils.d("ExitConnect", "退出ExitConnect");
		synchronized(this)
		{
			// Only true is stored, so a requested close stays marked until the next tryconnect
			// resets it.
			if(onPurpose==true)
			{
				m_posterror=onPurpose;
			}
			
			m_connected = false;
			try 
			{
				// Closing makes the reader's blocked read fail, and the reader calls
				// ExitConnect(false) again unless a new link has replaced its own. On that pass the
				// teardown below finds the fields null and is skipped.
				if (!socket.isClosed())
					socket.close();
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
			// Needs all three set, so thread teardown runs at most once per connection.
			if(m_RecvThread != null && m_sendhander != null && m_SendThread != null)
			{
					m_Exit = true;
					m_RecvThread.interrupt();
					m_RecvThread=null;
					m_SendThread.interrupt();
					// Quitting the looper ends Looper.loop, letting the send thread finish.
					m_sendhander.getLooper().quit();
					m_sendhander=null;
					m_SendThread=null;
			}
		
		}

		// Read outside the lock. When the close was not requested with true, the upper layer gets
		// command NET_SEND_TO_H with value 2.
		if(m_posterror==false)
		{
		//通知上层网络异常断开
		NetModelManager.GetDataRouting().PostMsgToFace(LocalProtocol.Net.NET_SEND_TO_H, 2);
		}
	}
	
    private static final int ID_SENDDATA = LocalProtocol.Net.NET_SEND_TO_H; //发送数据
    private static final int ID_SENDHEART = LocalProtocol.Net.NET_SEND_TO_H_HEARTBEAT; //发送心跳包

}
