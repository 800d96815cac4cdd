/*
 * Keeps one shared instance that turns hardware and network events from SetRefreshFace into
 * broadcasts on STATUS_ACTION, each carrying a Bundle under KEY with a "status" string from
 * ConnetStatus, and tracks a connection flag. SelectHard asks for a device search: it counts the
 * request under the sendUDP lock and wakes SendUDPThread, which sends one fixed UDP packet per
 * counted request. That packet goes to the saved hardware address when there is one, and is
 * broadcast otherwise. A successful bind schedules a heartbeat message to ClassHardinfo's handler.
 */
package com.lanmerel.cloud.obd.three;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import com.common.LocalProtocol;
import com.common.dlginterface.AcInterface;
import com.norroro.commons.log.LogUtils;
import com.lanmerel.cloud.obd.two.base.MainApplication;
import com.lanmerel.cloud.obd.two.db.log.ServerConfig;
import com.lanmerel.cloud.obd.two.modelmanager.ClassHardinfo;
import com.lanmerel.cloud.obd.two.modelmanager.ModelManager;

import java.util.HashMap;

public class HardwareManager implements AcInterface
{
    private String TAG = HardwareManager.class.getSimpleName();

    //设备状态广播
    public static final String DEV_STATUS_ACTION = "STATUS_ACTION";
    public static final String DEV_STATUS_KEY = "KEY";

    /**
     * Values put under "status" in every broadcast bundle; receivers tell the events apart by
     * them, not by the action, which is the same for all.
     */
    public class ConnetStatus
    {
        public static final String DEV_STATUS_BINDING    = "STATUS_BINDING";
        public static final String DEV_STATUS_CONNECT    = "STATUS_BIND";
        public static final String DEV_STATUS_CANCONN    = "STATUS_CANCONN";//wifi可以连接
        public static final String DEV_STATUS_UNABLECONN = "STATUS_UNABLECONN";
        public static final String DEV_INFO_DETAIL       = "INFO_DETAIL";//交互硬件信息
        public static final String DEV_STATUS_DISCONNECT = "STATUS_DISCONNECT";//绑定失败，未连接
    }

    //单例对象
    private volatile static HardwareManager instance = null;
    /**
     * Context used for every sendBroadcast; the first init call fixes it for the life of the
     * instance.
     */
    private Context mContext;
    /**
     * Set true only when the Wi-Fi reply reports it can connect; set false on a refused reply or a
     * failed bind.
     */
    private boolean mIsConn = false;

    private volatile boolean isCreateThread = false;
    private volatile SendUDPThread mSendUDPThread = null;
    /**
     * Monitor for searchRequests: SelectHard notifies on it and SendUDPThread waits on it.
     */
    private Object sendUDP = new Object();
    // Searches asked for and not yet sent, guarded by sendUDP
    private int searchRequests = 0;
    /**
     * Checked only at the top of the sender loop, so a thread blocked in wait does not see it
     * until it is woken.
     */
    private volatile boolean exit = false;


    /**
     * Starts the sender thread at once, so a later SelectHard only has to count the request and
     * notify.
     */
    private HardwareManager(Context context)
    {
        mContext = context;

        mSendUDPThread = new SendUDPThread();
        mSendUDPThread.start();
    }

    /**
     * Later calls return the existing instance and ignore their context argument.
     */
    public static HardwareManager init(Context context)
    {

        if(instance == null)
        {
            synchronized (HardwareManager.class)
            {
                if(instance == null)
                {
                    instance = new HardwareManager(context);
                }
            }
        }

        return instance;
    }

    /**
     * Falls back to the application context when nothing has called init yet, so callers need not
     * call init first.
     */
    public static HardwareManager getInstance()
    {
        HardwareManager temp = instance;
        if(null == temp)
        {
            init(MainApplication.getInstance().getApplicationContext());
        }
        else
        {
            return temp;
        }

        return instance;
    }


    /**
     * Posts the check-timeout message to ClassHardinfo's handler 2000 ms from now; it is called
     * after a bind succeeds.
     */
    public void startHeartbeat()
    {
        Message tempMsg = new Message();
        //心跳消息
        tempMsg.what = LocalProtocol.YHHardwareInfo.YHHARDWAREINFO_CHECKTIMEOUT;
        ClassHardinfo.getInstance().m_handler.sendMessageDelayed(tempMsg, 2000);
    }

    //搜索设备/////////////
    public int SelectHard()
    {
        // Returns 0 in every case; the packet goes out later on the sender thread, not before this
        // method returns.
        LogUtils.d(TAG,"搜索设备");
        ClassHardinfo.getInstance().SelectUpdate();
        if(this.mSendUDPThread != null)
        {
            synchronized (sendUDP)
            {
                // Records the request and wakes the sender thread to send one search packet.
                searchRequests++;
                sendUDP.notifyAll();
            }

        }
        else
        {
            LogUtils.d("mSendUDPThread == null");
            // A newly started thread sends the recorded request right away.
            searchRequests++;
            mSendUDPThread = new SendUDPThread();
            mSendUDPThread.start();
        }

        return 0;
    }


    //绑定自动绑定设备////////////////
	private void bind()
    {
        // A TryBinding result of 1 is only logged as binding in progress; 0 and any other value do
        // nothing here.
        switch (ClassHardinfo.getInstance().TryBinding())
        {
            case 1:
                LogUtils.d(TAG,"绑定中...");
                Intent intent = new Intent();
                break;
            //进行绑定
            case 0:
                break;
        }
    }


    /////////////////////////////////////////////////////////////////////////
    ///////////////////////////手机平台调用/////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////

    /*
     * 函数名	:SetRefreshFace
     * 功	能	:按消息类型刷新界面状态
     */
    @Override
    public int SetRefreshFace(int what, Object[] param)
    {
        //刷新界面类型
        switch (what&0xFFFF0000)
        {
            //////////////////////
            //(1)网络信息类型
            //////////////////////
            case LocalProtocol.Main.MAIN_MASK:
                // The outer switch picks a group by the upper 16 bits and this one matches the
                // full code; for example 0x01000007 & 0xFFFF0000 = 0x01000000, so that case is
                // reached only when Main.MAIN_MASK has that value. Codes with no case fall through
                // to return 0.
                switch (what)
                {
                    //wifi模式返回
                    case 0x01000007:
                        // param[0] must be the Message from the Wi-Fi reply; arg1 == 1 takes the
                        // reachable branch, and any other value takes the unreachable one.
                        if (param[0] != null)
                        {
                            Bundle bundle_wifi = new Bundle();

                            if (1 == ((Message) param[0]).arg1)
                            {
                                //wifi可以连接
                                setConn(true);
                                bundle_wifi.putString("status",ConnetStatus.DEV_STATUS_CANCONN);
                                // Each extra field has its own try, so a missing, null or non-map
                                // param[1] only leaves that field out and the broadcast still goes
                                // out.
                                try
                                {
                                    bundle_wifi.putString("str_stm8", ((HashMap<String, String>) param[1]).get("str_stm8"));
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                                try
                                {
                                    bundle_wifi.putString("str_3gmode", ((HashMap<String, String>) param[1]).get("str_3gmode"));
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                }

                            }
                            else
                            {
                                //wifi不可连接
                                bundle_wifi.putString("status",ConnetStatus.DEV_STATUS_UNABLECONN);
                                setConn(false);
                            }
                            // Sent for both outcomes, so receivers must read the status string to
                            // know which one happened.
                            Intent wifi_intent = new Intent(DEV_STATUS_ACTION);
                            wifi_intent.putExtra(DEV_STATUS_KEY, bundle_wifi);
                            mContext.sendBroadcast(wifi_intent);

                        }
                        break;
                }
                break;
            //////////////////////
            //(2)硬件状态类型
            //////////////////////
            case LocalProtocol.YHHardware.YHHARDWARE_MASK:
                switch (what)
                {
                    case 0x02000001:    //硬件详细信息
                        // Returns -1 without a broadcast when param is null or ClassHardinfo
                        // rejects the bundle.
                        if (null == param)
                        {
                            return -1;
                        }
                        else
                        {
                            if (!ClassHardinfo.getInstance().setData((Bundle) param[0]))
                            {
                                return -1;
                            }
                            Intent intent = new Intent(DEV_STATUS_ACTION);
                            // The caller's own Bundle is marked with the status and broadcast, so
                            // receivers get every field the caller put in it.
                            Bundle bundle = (Bundle)param[0];
                            bundle.putString("status", ConnetStatus.DEV_INFO_DETAIL);
                            intent.putExtra(DEV_STATUS_KEY, bundle);
                            mContext.sendBroadcast(intent);
                        }
                        break;

                    case LocalProtocol.YHHardware.YHHARDWARE_UPDATA:

                        LogUtils.d("SetHardware,YHHARDWARE_UPDATA");
                        break;

                    case LocalProtocol.YHHardware.YHHARDWARE_BIND_DONE:     //硬件绑定成功
                        LogUtils.d("YHHARDWARE_BIND_FALSE","绑定成功");
                        // Unlike the Wi-Fi reply, a successful bind leaves mIsConn as it is.
                        startHeartbeat();
                        Bundle bundle = new Bundle();
                        bundle.putString("status", ConnetStatus.DEV_STATUS_CONNECT);
                        Intent intent = new Intent(DEV_STATUS_ACTION);
                        intent.putExtra(DEV_STATUS_KEY, bundle);
                        mContext.sendBroadcast(intent);

                        break;

                    case LocalProtocol.YHHardware.YHHARDWARE_BIND_FALSE:   //硬件绑定失败
                        LogUtils.d("YHHARDWARE_BIND_FALSE","绑定失败");

                        // Clears the connection flag before telling receivers the device is
                        // disconnected.
                        setConn(false);
                        Bundle bundleDisC = new Bundle();
                        bundleDisC.putString("status", ConnetStatus.DEV_STATUS_DISCONNECT);
                        Intent intentDisC = new Intent(DEV_STATUS_ACTION);
                        intentDisC.putExtra(DEV_STATUS_KEY, bundleDisC);
                        mContext.sendBroadcast(intentDisC);


                        break;
                }
                break;
            //////////////////////
            //(3)硬件信息类型
            //////////////////////
            case LocalProtocol.YHHardwareInfo.YHHARDWAREINFO_MASK:
                switch (what)
                {
                    // Both codes are only logged, and the method returns 0.
                    case LocalProtocol.YHHardwareInfo.YHHARDWAREINFO_BIND_DONE:
                    case LocalProtocol.YHHardwareInfo.YHHARDWAREINFO_BIND_FALSE:
                        LogUtils.d("YHHARDWAREINFO_MASK未处理");
                        break;
                }

                break;
        }
        return 0;
    }

    public boolean getConn()
    {
        return this.mIsConn;
    }

    public void setConn(boolean connStatus)
    {
        this.mIsConn = connStatus;
    }


    /**
     * Runs for the life of the instance, blocking on sendUDP between requests; each pass consumes
     * one counted request and sends one packet.
     */
    private class SendUDPThread extends Thread
    {

        @Override
        public void run()
        {
            while(!exit)
            {

                synchronized (sendUDP)
                {
                    try
                    {
                        LogUtils.d("sendUDP.wait");
                        // Each request sends one packet. A request made while this thread is not
                        // waiting is counted, so it is sent without a wait.
                        while (searchRequests == 0)
                        {
                            sendUDP.wait();
                        }
                        searchRequests--;
                        LogUtils.d("sendUDP.notify");
                    }
                    catch (InterruptedException e)
                    {
                        // An interrupt skips the decrement and still sends one packet on this
                        // pass.
                        LogUtils.d("InterruptedException --- sendUDP.wait");
                        e.printStackTrace();
                    }
                }
                // The same 27-byte packet is built on every pass; the size stored in the bundle is
                // its length, 27.
                byte[] udpb = new byte[27];

                udpb[0] = (byte)0xD1;
                udpb[1] = 0x00;
                udpb[2] = 0x18;
                udpb[3] = 0x01;
                udpb[4] = 0x00;
                udpb[5] = 0x00;
                udpb[6] = 0x00;
                udpb[7] = 0x00;
                udpb[8] = 0x00;
                udpb[9] = 0x00;
                udpb[10] = 0x00;
                udpb[11] = 0x00;
                udpb[12] = 0x00;
                udpb[13] = 0x00;
                udpb[14] = 0x00;
                udpb[15] = 0x00;
                udpb[16] = 0x00;
                udpb[17] = 0x00;
                udpb[18] = 0x00;
                udpb[19] = 0x00;
                udpb[20] = 0x00;
                udpb[21] = 0x00;
                udpb[22] = 0x00;
                udpb[23] = 0x00;
                udpb[24] = 0x00;
                udpb[25] = 0x00;
                udpb[26] = 0x00;

                Bundle udpbundle = new Bundle();
                udpbundle.putByteArray("data", udpb);
                udpbundle.putInt("size", udpb.length);

                // With a saved address the packet goes to its IP and port; without one it is
                // broadcast with a null IP and port 0. A port string that is not a number throws
                // NumberFormatException, which ends this thread.
                ServerConfig.HardwareSaddr haddr = ModelManager.GetClassConfig().GetAddrHardware();// 保存了设备地址则点对点发送，否则广播
                ModelManager.GetNetModel().SendUDP(haddr != null ? LocalProtocol.Net.NET_SEND_TO_B_BYIP : LocalProtocol.Net.NET_SEND_TO_B, haddr != null ? haddr.hardware_ip : null, haddr != null ? Integer.parseInt(haddr.hardware_port) : 0, udpbundle);

            }

        }
    }

}
