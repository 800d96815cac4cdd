/*
 * Keeps one singleton whose HandlerThread runs connect requests, heartbeats and reply timeouts,
 * while SendCommand parses UDP replies and stores the device's address, ports and state under the
 * instance lock. Each valid reply increments m_replyCount and wakes waiters. refresh, heartbeat
 * and SelectUpdate snapshot that counter before sending, and an unchanged value later means no
 * reply. Heartbeats re-post themselves only while a device is bound, and a missed reply clears the
 * binding and stops the loop. Exit tears down the thread and the socket so that getInstance builds
 * a fresh instance.
 */
package com.lanmerel.cloud.obd.two.modelmanager;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.common.LocalProtocol;
import com.common.SendCommon;
import com.common.devprotocol.DevPackage;
import com.common.tools.ToolsHexString;
import com.norroro.commons.log.LogUtils;
import com.net.data.ClassHardwareNetRule;
import com.lanmerel.cloud.obd.three.HardwareManager;

import java.util.HashMap;

/**
 * 设备信息模块：搜索、绑定并监视诊断设备（UDP，B网），按 FlowControl 的请求建立到设备的 TCP 连接（H网）。
 * 状态经 HardwareManager.SetRefreshFace 通知界面；它不绑定 H 网的数据接收权（由 FlowControl 绑定）。
 * <p>
 * 端口（唯一设置处）：手机绑定 UDP 端口 {@link #DEVICE_UDP_PORT}，没有保存设备地址时向
 * 255.255.255.255 的同一端口广播搜索；保存了设备地址（ServerConfig.HardwareSaddr，表 hardwareconnect）
 * 时搜索帧点对点发往该地址（HardwareManager 的发送线程）。设备的 TCP 端口由搜索应答给出，
 * 应答中为 0 时用 {@link #DEVICE_TCP_PORT}。
 * <p>
 * 搜索帧（手机 → 设备，UDP）：{@code A5 5A SEQ16 | D1 00 18 | BODY(24) | CS}
 * <pre>
 *   BODY[0] 01      搜索（HardwareManager、心跳、连接前的确认）
 *   BODY[0] 02 MODE 设置3G模式，MODE 0A 内置3G卡，0B 外置3G卡
 *   其余字节为 00
 * </pre>
 * 搜索应答（设备 → 手机，UDP，发往请求的来源地址）：{@code A5 5A SEQ16 | D1 LEN16 | BODY | CS}，LEN ≥ 30
 * <pre>
 *   BODY[0]      41 = 搜索应答，42 = 3G模式设置应答（请求首字节 + 0x40）
 *   BODY[1..2]   设备 TCP 端口
 *   BODY[3..4]   STM8 版本 → str_stm8（4 位十六进制，如 "0102"）
 *   BODY[5..6]   3G模式 → str_3gmode（"0000" 未设置，"000A" 内置，"000B" 外置）
 *   BODY[7]      运行状态：00 BIOS，01 设备应用程序（装载程序并运行后）
 *   BODY[8..23]  设备ID（16字节）
 *   BODY[24..29] 设备版本（6字节）
 * </pre>
 * 设备 IP 和 UDP 端口取自应答数据报的来源。首字节为 01/02 的帧（自己的广播）及其它帧不处理。
 * <p>
 * 上报：首次收到应答（绑定）时 0x02000001（设备详细信息 Bundle）、0x02000004（绑定成功，开始心跳）；
 * 然后每次应答（搜索、心跳、设置3G模式）都上报 0x01000007 arg1=1（可连接，str_stm8/str_3gmode），
 * 之后打开的界面（NavigationActivity、SettingWifiActivity 的3G模式）由下一次心跳得知设备状态。
 * 搜索或心跳 {@link #REPLY_TIMEOUT} 毫秒内无应答：已绑定时先 0x02000005（断开），再 0x01000007 arg1=0（不可连接）。
 */
public class ClassHardinfo implements SendCommon
{
	private static final String TAG = ClassHardinfo.class.getSimpleName();

	/**
	 * 设备的 UDP 端口：手机绑定它，并向它广播搜索
	 */
	public static final int DEVICE_UDP_PORT = 7701;
	/**
	 * 设备的 TCP 端口（搜索应答中的端口为 0 时使用）
	 */
	public static final int DEVICE_TCP_PORT = 7700;

	/**
	 * 搜索应答的等待时间（毫秒）
	 */
	private static final int REPLY_TIMEOUT = 3000;
	/**
	 * 心跳间隔（毫秒）
	 */
	private static final int HEARTBEAT_PERIOD = 5000;

	private static final byte ID_SEARCH = (byte) 0xD1;
	private static final byte CMD_SEARCH = 0x01;
	private static final byte CMD_SET_3GMODE = 0x02;
	private static final int SEARCH_BODY_SIZE = 24;
	private static final int REPLY_BODY_SIZE = 30;
	private static final int RUNSTATE_APP = 0x01;

	// 内部消息
	private static final int MSG_CHECK_REPLY = 1;//arg1 = 发送时的应答计数

	/**
	 * volatile makes the double-checked locking in getInstance publish a fully constructed object
	 * to other threads.
	 */
	private volatile static ClassHardinfo instance = null;

	/**
	 * Messages posted here run on m_thread through handleMessage, so connects, heartbeats, 3G-mode
	 * sends and timeout checks never run concurrently with each other.
	 */
	public static Handler m_handler = null;
	private HandlerThread m_thread = null;

	// 设备（最近一次应答），由 this 同步
	private String m_ip = null;
	private int m_udpPort = 0;
	private int m_tcpPort = 0;
	private int m_runState = 0;
	private String m_stm8 = "";
	private String m_3gmode = "0000";
	private boolean m_bound = false;
	/**
	 * Acts as a generation counter: code that sends a request keeps the value it saw, and any
	 * later difference proves a reply arrived.
	 */
	private int m_replyCount = 0;//收到的有效应答次数

	private volatile boolean m_heartbeat = true;

	public static ClassHardinfo getInstance()
	{
		if (instance == null)
		{
			synchronized (ClassHardinfo.class)
			{
				if (instance == null)
				{
					instance = new ClassHardinfo();
				}
			}
		}
		return instance;
	}

	private ClassHardinfo()
	{
		// The thread is started before getLooper, which waits for a started thread's looper to
		// exist.
		m_thread = new HandlerThread(TAG);
		m_thread.start();
		m_handler = new Handler(m_thread.getLooper())
		{
			@Override
			public void handleMessage(Message msg)
			{
				ClassHardinfo.this.handleMessage(msg);
			}
		};
	}

	/**
	 * 打开 UDP 并绑定 B 网数据接收权
	 * @return 1 打开成功；-1 已打开或端口被占用（NetModel 不区分）
	 */
	public int Init()
	{
		int ret = openUdp();
		LogUtils.d(TAG, "Init udp:" + ret);
		return ret;
	}

	/**
	 * 结束心跳和线程，关闭 UDP，解绑 B 网。之后 getInstance() 重新创建。
	 */
	public void Exit()
	{
		LogUtils.d(TAG, "Exit");
		// Pending heartbeats and timeout checks are dropped first so none of them runs against a
		// socket that is about to close.
		m_handler.removeCallbacksAndMessages(null);
		m_thread.quit();
		try
		{
			ModelManager.GetDataRouting().UnBindToB(this);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		ModelManager.GetNetModel().CloseNet(LocalProtocol.Net.NET_SEND_TO_B);
		synchronized (ClassHardinfo.class)
		{
			// The instance is only cleared if it is still this one, so an Exit on an old instance
			// cannot discard a newer one.
			if (instance == this)
			{
				instance = null;
			}
		}
	}

	/**
	 * 每次搜索前调用：重新打开 UDP（发送失败会关闭它），超时无应答上报不可连接
	 */
	public void SelectUpdate()
	{
		openUdp();
		int count;
		synchronized (this)
		{
			// Snapshot before scheduling. For example, if the count is 5 when the check is queued
			// and a reply arrives in time, the count becomes 6 and checkReply(5) returns without
			// reporting.
			count = m_replyCount;
		}
		// Only the latest search's timeout counts, because an earlier pending check is cancelled.
		m_handler.removeMessages(MSG_CHECK_REPLY);
		m_handler.sendMessageDelayed(m_handler.obtainMessage(MSG_CHECK_REPLY, count, 0), REPLY_TIMEOUT);
	}

	/**
	 * 绑定已搜索到的设备
	 * @return 1 已绑定或绑定中，0 没有可绑定的设备
	 */
	public int TryBinding()
	{
		boolean bind;
		synchronized (this)
		{
			if (m_ip == null)
			{
				return 0;
			}
			// Test-and-set under the lock, so concurrent callers report YHHARDWARE_BIND_DONE only
			// once; the report itself is made outside the lock.
			bind = !m_bound;
			m_bound = true;
		}
		if (bind)
		{
			HardwareManager.getInstance().SetRefreshFace(LocalProtocol.YHHardware.YHHARDWARE_BIND_DONE, null);
		}
		return 1;
	}

	/**
	 * 收到设备详细信息
	 * @return true 需要广播
	 */
	public synchronized boolean setData(Bundle data)
	{
		return data != null;
	}

	/**
	 * 设置设备的3G模式，设备应答后上报可连接（带新的 str_3gmode）
	 * @param mode 0x0A 内置3G卡，0x0B 外置3G卡
	 */
	public void set3gMode(final byte mode)
	{
		// The send is posted to m_thread and serialised with heartbeats. The device's 0x42 answer
		// then arrives through SendCommand, which reports the new str_3gmode.
		m_handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				String ip;
				int port;
				synchronized (ClassHardinfo.this)
				{
					ip = m_ip;
					port = m_udpPort;
				}
				if (ip == null)
				{
					LogUtils.d(TAG, "没有找到设备，不能设置3G模式");
					return;
				}
				LogUtils.d(TAG, "设置3G模式:" + mode);
				sendToDevice(ip, port, CMD_SET_3GMODE, mode);
			}
		});
	}

	private void handleMessage(Message msg)
	{
		switch (msg.what)
		{
			case LocalProtocol.YHHardwareInfo.YHHARDWAREINFO_CONNECT://连接设备（BIOS）
				connect(msg.obj, false);
				break;
			case LocalProtocol.YHHardwareInfo.YHHARDWAREINFO_CONNECT_APP://装载程序后连接设备应用
				connect(msg.obj, true);
				break;
			// 0x02020106 is both the message that runs heartbeat() and the token removed to cancel
			// a pending beat.
			case 0x02020106://心跳
				heartbeat();
				break;
			case LocalProtocol.YHHardwareInfo.YHHARDWAREINFO_SUSPEND_HEARTBEAT://暂停心跳
				LogUtils.d(TAG, "暂停心跳");
				m_heartbeat = false;
				m_handler.removeMessages(0x02020106);
				// Pending timeout checks are dropped as well, so a paused heartbeat never later
				// reports a disconnect.
				m_handler.removeMessages(MSG_CHECK_REPLY);
				break;
			case LocalProtocol.YHHardwareInfo.YHHARDWAREINFO_CONTINUE_HEARTBEAT://继续心跳
				LogUtils.d(TAG, "继续心跳");
				m_heartbeat = true;
				m_handler.removeMessages(0x02020106);
				m_handler.sendEmptyMessageDelayed(0x02020106, 2000);
				break;
			case MSG_CHECK_REPLY:
				checkReply(msg.arg1);
				break;
			default:
				LogUtils.d(TAG, "未处理的消息:" + msg.what);
				break;
		}
	}

	/**
	 * 确认设备在线后建立 TCP 连接，结果回给 obj
	 * @param app true 为装载程序后的连接，要求设备已运行应用程序
	 */
	private void connect(Object obj, boolean app)
	{
		// ret stays -1 when there is no reply or the run state is wrong, which selects the FALSE
		// variant of the result.
		int ret = -1;
		if (refresh())
		{
			String ip;
			int port;
			int state;
			synchronized (this)
			{
				ip = m_ip;
				port = m_tcpPort;
				state = m_runState;
			}
			// A BIOS connect accepts any run state, while an app connect needs run state 01. For
			// example, state 0 with app=true leaves ret -1 and answers
			// YHHARDWAREINFO_BIND_FALSE_APP.
			if (!app || state == RUNSTATE_APP)
			{
				ret = ModelManager.GetNetModel().Connect(LocalProtocol.Net.NET_SEND_TO_H, ip, port);
			}
			LogUtils.d(TAG, "连接设备 " + ip + ":" + port + " 状态:" + state + " 结果:" + ret);
		}
		else
		{
			LogUtils.d(TAG, "连接设备：没有应答");
		}
		// An obj that is not a SendCommon gets no answer, and the result is only logged.
		if (obj instanceof SendCommon)
		{
			int what;
			if (app)
			{
				what = (1 == ret) ? LocalProtocol.YHHardwareInfo.YHHARDWAREINFO_BIND_DONE_APP : LocalProtocol.YHHardwareInfo.YHHARDWAREINFO_BIND_FALSE_APP;
			}
			else
			{
				what = (1 == ret) ? LocalProtocol.YHHardwareInfo.YHHARDWAREINFO_BIND_DONE : LocalProtocol.YHHardwareInfo.YHHARDWAREINFO_BIND_FALSE;
			}
			((SendCommon) obj).SendCommand(what, null);
		}
	}

	/**
	 * 搜索一次并等待应答：已知设备时点对点，否则按 HardwareManager 的搜索（设置的地址或广播）
	 * @return true 收到应答
	 */
	private boolean refresh()
	{
		String ip;
		int port;
		int count;
		synchronized (this)
		{
			ip = m_ip;
			port = m_udpPort;
			count = m_replyCount;
		}
		// With no known device, HardwareManager.SelectHard sends the search instead, and its reply
		// still increments the same counter.
		if (ip != null)
		{
			sendToDevice(ip, port, CMD_SEARCH, (byte) 0);
		}
		else
		{
			HardwareManager.getInstance().SelectHard();
		}
		synchronized (this)
		{
			// The deadline is fixed once and the remaining time is recomputed after each wake, so
			// an unrelated notifyAll cannot extend the wait. For example, waking after 1200 ms
			// with an unchanged count waits only the remaining 1800 ms.
			long end = System.currentTimeMillis() + REPLY_TIMEOUT;
			while (m_replyCount == count)
			{
				long left = end - System.currentTimeMillis();
				if (left <= 0)
				{
					break;
				}
				try
				{
					wait(left);
				}
				catch (InterruptedException e)
				{
					// When interrupted, the wait ends early and the result depends only on whether
					// a reply has already arrived.
					e.printStackTrace();
					break;
				}
			}
			return m_replyCount != count;
		}
	}

	/**
	 * 心跳：向已绑定的设备点对点搜索，超时无应答视为设备断开；未绑定时搜索一次
	 */
	private void heartbeat()
	{
		// The pending beat is removed before anything else, so at most one heartbeat is ever
		// queued.
		m_handler.removeMessages(0x02020106);
		if (!m_heartbeat)
		{
			return;
		}
		String ip;
		int port;
		int count;
		synchronized (this)
		{
			ip = m_bound ? m_ip : null;
			port = m_udpPort;
			count = m_replyCount;
		}
		// When unbound, it searches once and does not reschedule, so the loop stays stopped until
		// a CONTINUE message or another post restarts it.
		if (ip == null)
		{
			HardwareManager.getInstance().SelectHard();
			return;
		}
		sendToDevice(ip, port, CMD_SEARCH, (byte) 0);
		// The timeout check fires at 3000 ms, before the next beat at 5000 ms, so each beat's
		// outcome is settled before the next send.
		m_handler.sendMessageDelayed(m_handler.obtainMessage(MSG_CHECK_REPLY, count, 0), REPLY_TIMEOUT);
		m_handler.sendEmptyMessageDelayed(0x02020106, HEARTBEAT_PERIOD);
	}

	/**
	 * 发送后没有新的应答：上报断开/不可连接，停止心跳
	 */
	private void checkReply(int count)
	{
		boolean wasBound;
		synchronized (this)
		{
			// Any reply since the snapshot makes this check stale, so nothing is reported.
			if (m_replyCount != count)
			{
				return;
			}
			wasBound = m_bound;
			m_bound = false;
		}
		LogUtils.d(TAG, "设备无应答");
		// Stops the heartbeat loop until something posts it again.
		m_handler.removeMessages(0x02020106);
		if (wasBound)
		{
			HardwareManager.getInstance().SetRefreshFace(LocalProtocol.YHHardware.YHHARDWARE_BIND_FALSE, null);
		}
		Message msg = new Message();
		msg.arg1 = 0;
		// The not-connectable report is sent even when nothing was bound, for example after a
		// search that found no device.
		HardwareManager.getInstance().SetRefreshFace(0x01000007, new Object[]{msg, null});
	}

	/**
	 * 打开 UDP（已打开时 NetModel 返回 -1）并绑定 B 网
	 */
	private int openUdp()
	{
		int ret = ModelManager.GetNetModel().Connect(LocalProtocol.Net.NET_SEND_TO_B, null, DEVICE_UDP_PORT);
		try
		{
			// An exception from BindToB is only printed, so the result of opening the socket is
			// still returned.
			ModelManager.GetDataRouting().BindToB(this);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * 点对点发送 D1 帧：BODY[0] = cmd，BODY[1] = arg
	 */
	private int sendToDevice(String ip, int port, byte cmd, byte arg)
	{
		// The body is zero-filled, so only BODY[0] and BODY[1] carry data; DevPackage builds the
		// framed packet around it.
		byte[] body = new byte[SEARCH_BODY_SIZE];
		body[0] = cmd;
		body[1] = arg;
		byte[] data = new DevPackage(ID_SEARCH, body.length, body).getBytes().array();
		Bundle bundle = new Bundle();
		bundle.putByteArray("data", data);
		bundle.putInt("size", data.length);
		// Reopens the socket before each send so a socket closed after an earlier failure is
		// usable again.
		openUdp();
		return ModelManager.GetNetModel().SendUDP(LocalProtocol.Net.NET_SEND_TO_B_BYIP, ip, port, bundle);
	}

	/**
	 * B 网数据：4 = UDP 收到的数据 Bundle{ip, port, data, size}
	 */
	@Override
	public int SendCommand(int msgId, Object data)
	{
		// Returns 0 for anything ignored and 1 for an accepted reply.
		if (4 != msgId || !(data instanceof Bundle))
		{
			return 0;
		}
		Bundle bundle = (Bundle) data;
		byte[] buf = bundle.getByteArray("data");
		int size = bundle.getInt("size");
		// A5 5A SEQ16 | D1 LEN16 | BODY | CS
		if (buf == null || size < 8 || size > buf.length || (byte) 0xA5 != buf[0] || (byte) 0x5A != buf[1])
		{
			return 0;
		}
		// Header reads buf[5..7] are in range because of the size >= 8 check above.
		int len = ((buf[5] & 0xFF) << 8) | (buf[6] & 0xFF);
		// A frame is 7 header bytes, len body bytes and 1 checksum byte. For example, len 30 needs
		// at least 38 bytes, and ClassHardwareNetRule.checkSum over them must return 0.
		if (len + 8 > size || 0 != ClassHardwareNetRule.checkSum(buf, 0, len + 8))
		{
			return 0;
		}
		int cmd = buf[7] & 0xFF;
		// len >= 30 keeps every body offset read below (up to BODY[29]) inside the frame. This
		// check also drops the phone's own 01/02 searches.
		if (ID_SEARCH != buf[4] || len < REPLY_BODY_SIZE || (0x41 != cmd && 0x42 != cmd))
		{
			return 0;
		}
		// BODY[i] is buf[7 + i].
		int body = 7;
		int tcpPort = ((buf[body + 1] & 0xFF) << 8) | (buf[body + 2] & 0xFF);
		String stm8 = String.format("%02X%02X", buf[body + 3], buf[body + 4]);
		String mode = String.format("%02X%02X", buf[body + 5], buf[body + 6]);
		int state = buf[body + 7] & 0xFF;

		Bundle detail = new Bundle();
		detail.putString("ip", bundle.getString("ip"));
		detail.putInt("udpport", bundle.getInt("port"));
		detail.putInt("tcpport", tcpPort != 0 ? tcpPort : DEVICE_TCP_PORT);
		detail.putString("str_stm8", stm8);
		detail.putString("str_3gmode", mode);
		detail.putInt("runstate", state);
		detail.putString("devid", ToolsHexString.ByteArrayToHexString4(buf, body + 8, 16));
		detail.putString("devver", ToolsHexString.ByteArrayToHexString4(buf, body + 24, 6));

		boolean bind;
		boolean changed;
		synchronized (this)
		{
			// Compared before the fields are overwritten. On the first reply the stored values are
			// still "", "0000" and 0, which usually differ.
			changed = !stm8.equals(m_stm8) || !mode.equals(m_3gmode) || state != m_runState;
			m_ip = bundle.getString("ip");
			m_udpPort = bundle.getInt("port");
			m_tcpPort = tcpPort != 0 ? tcpPort : DEVICE_TCP_PORT;
			m_stm8 = stm8;
			m_3gmode = mode;
			m_runState = state;
			bind = !m_bound;
			m_bound = true;
			m_replyCount++;
			// Wakes any refresh waiting on the counter.
			notifyAll();
		}
		LogUtils.d(TAG, "设备应答 " + detail.getString("ip") + " tcp:" + detail.getInt("tcpport") + " stm8:" + stm8 + " 3g:" + mode + " 状态:" + state);

		// The detail Bundle is resent only on a new binding or a changed stm8, 3G mode or run
		// state, so repeated heartbeat replies don't repeat it.
		if (bind || changed)
		{
			HardwareManager.getInstance().SetRefreshFace(0x02000001, new Object[]{detail});
		}
		if (bind)
		{
			HardwareManager.getInstance().SetRefreshFace(LocalProtocol.YHHardware.YHHARDWARE_BIND_DONE, null);
		}
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("str_stm8", stm8);
		map.put("str_3gmode", mode);
		Message msg = new Message();
		msg.arg1 = 1;
		HardwareManager.getInstance().SetRefreshFace(0x01000007, new Object[]{msg, map});
		return 1;
	}
}
