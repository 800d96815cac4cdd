/*
 * Implements SendCommon over a TCP link for H and a UDP socket for B, dispatching connect, send
 * and close calls by command value to those two objects. Connect and the send methods print the
 * stack trace and return -1 on an exception. A failed TCP connect closes that link, and a failed
 * UDP send closes the B socket.
 */
package com.net;

import com.common.LocalProtocol;
import com.common.SendCommon;

import java.io.IOException;

public class NetModel implements SendCommon
{  
	private TcpConnectToH TCPcon_h = new TcpConnectToH();
	private UDPConnectToB UDPcon_b = new UDPConnectToB();
	
	public NetModel(){}
	
	/**
	 * 建立连接
	 * @param cmd
	 * @param IP
	 * @param port
	 * @return 连接成功返回1，否则返回-1
	 */
	public int Connect(int cmd,String IP, int port)
	{
		int retval = -1;
		switch (cmd) {
		case LocalProtocol.Net.NET_SEND_TO_H:
			try {
				retval = TCPcon_h.tryconnect(IP, port);
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
				TCPcon_h.ExitConnect(true);
			}
			break;
		case LocalProtocol.Net.NET_SEND_TO_B:
			try {
				retval = UDPcon_b.tryconnect(port);
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
			break;

		default:
			// Unknown commands report success without connecting anything.
			retval = 1;
			break;
		}
		return retval;
	}
	
	/**
	 * 发送命令包
	 * @param packet
	 * @return 发送成功返回1，否则返回-1
	 */
	@Override
	public int SendCommand(int cmd, Object packet) 
	{
		// Commands other than NET_SEND_TO_H send nothing and still return 1.
		int retval = 1;
		
		try 
		{
			switch(cmd)
			{
			case LocalProtocol.Net.NET_SEND_TO_H:
				retval = TCPcon_h.SendData(packet);
				break;
			}
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
			retval=-1;
		}
		
		return retval;
	}
	public int SendCommand(int cmd, Object packet,Object packet2) {
		// This overload sends nothing and returns 0.
		return 0;
	}
	
	public int SendUDP(int cmd,String IP, int port, Object packet) {
		try 
		{
			switch(cmd)
			{
			case LocalProtocol.Net.NET_SEND_TO_B:
				UDPcon_b.SendBroadcast(packet);
				break;
			case LocalProtocol.Net.NET_SEND_TO_B_BYIP:
			//发送点对点数据不广播
				UDPcon_b.SendData(IP, port, packet);
				break;
			}
			
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			// After this close, tryconnect must run again before B can send.
			CloseNet(LocalProtocol.Net.NET_SEND_TO_B);
			return -1;
		}
		return 1;
	}
	
	/**
	 * 按命令关闭H网/B网通信
	 * @return
	 */
	public boolean CloseNet(int cmd){
		// NET_MASK closes both links.
		if(cmd == LocalProtocol.Net.NET_SEND_TO_H || cmd == LocalProtocol.Net.NET_MASK){
			// Passing true marks the close as requested, so TcpConnectToH does not post the
			// value-2 disconnect notice upstream.
			TCPcon_h.ExitConnect(true);
		}
		//主动关闭B网
		if(cmd == LocalProtocol.Net.NET_SEND_TO_B  || cmd == LocalProtocol.Net.NET_MASK){
			UDPcon_b.ExitConnect();
		}
		return true;
	}

}
