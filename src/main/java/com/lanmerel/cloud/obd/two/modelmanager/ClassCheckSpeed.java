package com.lanmerel.cloud.obd.two.modelmanager;

import android.os.Bundle;

import com.common.LocalProtocol;
import com.lanmerel.cloud.obd.two.db.log.ServerConfig;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

public class ClassCheckSpeed
{
	/**
	 * Handshake states in m_netsign[0]; a check runs only from SIGN_INIT.
	 */
	private final int SIGN_INIT = 0;
	private final int SIGN_CHECKSPEED = 1;
	private final int SIGN_CHECKSPEED_ACK = 2;
	private byte[] m_netsign = {SIGN_INIT};
	
	/**
	 * Setting this to true ends the read loop in CheckServerSpeed early.
	 */
	public boolean m_exit = false;
	
	/**
	 * 获取服务器上行速率
	 * @throws IOException 
	 */
	public float CheckServerSpeed() throws IOException
	{	
		ServerConfig.SAddr addr = ModelManager.GetClassConfig().GetWorkServer();
		String strurl = "http://"+addr.ip + ":"+addr.webport+"/"+addr.webmaindir+"/"+ addr.websubdir;
		URL url = new URL(strurl+"/setting/serverlist.xml");
		URLConnection conn = url.openConnection();
		conn.setConnectTimeout(5 * 1000);
		conn.setReadTimeout(20 * 1000);
		conn.connect();
		// Unknown or empty length gives 0, since the rate is based on that length.
		if(conn.getContentLength() <= 0)
		{
			return 0;
		}
		
		long curr = System.currentTimeMillis();
		byte[] buEn = new byte[1024];
		@SuppressWarnings("unused")
		int numberRead;
		do{
			numberRead = conn.getInputStream().read(buEn);
		}while(numberRead>0&&(m_exit == false));
		
		curr = System.currentTimeMillis() - curr;
		// At least 1 ms, so the division below cannot be by zero.
		if(curr <= 0)
		{
			curr = 1;
		}
		// Bytes per second, e.g. 20480 bytes read in 2000 ms gives 10240.
		return conn.getContentLength()/(curr/1000.0f);
	}
	
	/**
	 * 获取硬件的下行速率
	 * @return 速率
	 */
	public float CheckHardwareSpeed()
	{
		float fret = -1;
		boolean bsuccess = false;
		synchronized (m_netsign)
		{
			//如果不是在初始状态
			if(m_netsign[0]!=SIGN_INIT)
			{
				// Returns -1 while a check is in progress.
				return fret;
			}
			
			byte[] data = new byte[131];
			data[0] = (byte) 0xd1;//udp命令标记
			data[1] = 0x00;//命令值
			data[2] = (byte) 0x83;//硬件ID
			
			Bundle bundle = new Bundle();
			bundle.putByteArray("data", data);
			bundle.putInt("size", data.length);
			
			//改为发送状态
			m_netsign[0] = SIGN_CHECKSPEED;
			
			long curr = System.currentTimeMillis();
			if(-1 != ModelManager.GetNetModel().SendCommand(LocalProtocol.Net.NET_SEND_TO_H, bundle))
			{
				//等待应答
				try
				{
					// wait releases the lock so ackHardCheckSpeed can set the state; the timeout
					// bounds the call at 10 s.
					m_netsign.wait(10000);
				} catch (InterruptedException e) {}
				
				//如果收到应答，则获取下行速率
				if(m_netsign[0] == SIGN_CHECKSPEED_ACK)
				{
					bsuccess = true;
					// A reply after 500 ms gives 262 / 0.5 = 524.
					fret = 262/((System.currentTimeMillis() - curr)/1000.0f);
					// Back to the initial state after a success too, so the check can run again.
					m_netsign[0] = SIGN_INIT;
				}
			}
		}
		
		//如果不成功，则重新恢复至初始状态，以便可以再次尝试
		if(!bsuccess)
		{
			m_netsign[0] = SIGN_INIT;
		}
		return fret;
	}
	
	/**
	 * 接收回应
	 */
	public void ackHardCheckSpeed()
	{
		synchronized (m_netsign)
		{
			// Only a check in progress is acknowledged, so a reply after the timeout leaves no
			// acknowledged state behind.
			if(m_netsign[0] == SIGN_CHECKSPEED)
			{
				m_netsign[0] = SIGN_CHECKSPEED_ACK;
			}
			m_netsign.notifyAll();
		}
	}
}
