/*
 * Holds two SendCommon targets, H and B, and forwards messages to them by command. PostMsgToFace
 * hands the object to the bound target's SendCommand with SEND_MSG, or logs when nothing is bound.
 * Each target has its own lock, so binding or forwarding on one never waits on the other.
 */
package com.net;

import com.common.LocalProtocol;
import com.common.SendCommon;
import com.norroro.commons.log.LogUtils;

public class DataRouting {
	//消息对象转发对象
	SendCommon m_BindHObj = null;
	SendCommon m_BindBObj = null;
	
	/**
	 * Zero-length arrays used only as monitors.
	 */
	byte[] m_lockH = new byte[0];
	byte[] m_lockB = new byte[0];
	
	public int BindToH(Object obj) throws Exception
	{
		synchronized(m_lockH)
		{
			if(obj != null)
			{
				// A null argument leaves the current H binding in place, whereas BindToB stores
				// null.
				m_BindHObj = (SendCommon)obj;
			}
		}
		LogUtils.d(DataRouting.class.getSimpleName(), "绑定BindToH");
		return 1;
	}
	
	public boolean UnBindToH(Object obj) throws Exception
	{
		synchronized(m_lockH)
		{
			if(obj != null)
			{
				// Any non-null argument clears the binding; it is not compared with the bound
				// object.
				m_BindHObj = null;
			}
		LogUtils.d(DataRouting.class.getSimpleName(), "解绑UnBindToH");
		}
		return true;
	}
	public int BindToB(Object obj) throws Exception
	{
		synchronized(m_lockB)
		{
			m_BindBObj = (SendCommon)obj;
		}
		LogUtils.d(DataRouting.class.getSimpleName(), "绑定BindToB");
		return 1;
	}
	
	public boolean UnBindToB(Object obj) throws Exception
	{
		synchronized(m_lockB)
		{
			m_BindBObj = null;
		}
		LogUtils.d(DataRouting.class.getSimpleName(), "解绑UnBindToB");
		return true;
	}
	public int PostMsgToFace(int cmd , Object obj)
	{
		switch (cmd)
		{
			case LocalProtocol.Net.NET_SEND_TO_H:
			// Both H commands reach the same target.
			case LocalProtocol.Net.NET_SEND_TO_UDP_H:
			{
				synchronized(m_lockH)
				{
					if(m_BindHObj != null)
					{
						//4：接收到的数据
						m_BindHObj.SendCommand(LocalProtocol.common.SEND_MSG, obj);
					}
					else
					{
						LogUtils.i("m_BindHObj-m_BindHObj对象为空！");
					}
				}
				
			}
			break;
			case LocalProtocol.Net.NET_SEND_TO_B:
			{
				synchronized(m_lockB)
				{
					if(m_BindBObj != null)
					{
						m_BindBObj.SendCommand(LocalProtocol.common.SEND_MSG, obj);
					}
					else
					{
						LogUtils.i("m_BindBObj-m_BindBObj对象为空！");
					}
				}
				
			}
			break;
			default:
			break;
		}
		
		// The result is 0 whether or not a target was bound.
		return 0;
	}
	
}
