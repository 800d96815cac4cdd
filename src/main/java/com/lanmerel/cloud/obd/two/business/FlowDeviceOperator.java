/*
 * Runs a step-by-step handshake with the attached hardware: read the card state, switch the card
 * over when needed, read the device ID, then the card ID, then RSA data, with AES data requested
 * through a separate call. getDeviceInfo is the entry point, called once to start and again with
 * each reply bundle; operateState holds which reply is awaited. Each request method sends a
 * packet, arms a timeout and moves to the matching response state. Each response method parses the
 * reply and cancels the timeout, and on success the dispatcher advances and sends the next request
 * at once. Failures and timeouts end the flow through finishLogin.
 */
package com.lanmerel.cloud.obd.two.business;

import android.os.Bundle;

import com.common.LocalProtocol;
import com.common.devprotocol.DevPackage;
import com.common.tools.ToolsHexString;
import com.lanmerel.cloud.obd.two.R;
import com.lanmerel.cloud.obd.two.modelmanager.ModelManager;
import com.lanmerel.cloud.obd.two.ui.activity.FlowControl;
import com.lanmerel.cloud.obd.two.ui.activity.UiProtocol;

import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.TimerTask;

public class FlowDeviceOperator {

    /**
     * Filled by getRSAData from reply bytes 3..258 and sent back unchanged as the payload of
     * handleAESDataReq.
     */
    public byte[] 		m_RSAData 			= new byte[256];
    /**
     * Copied from bytes 2..17 of the device-ID reply; shown in the UI as hex and sent together
     * with the card ID through setCardIdAndDevId.
     */
    public byte[] 		m_DeviceID 			= new byte[16];
    /**
     * Copied from bytes 2..17 of the card-ID reply.
     */
    public byte[] 		m_CardID 			= new byte[16];
    /**
     * Filled from bytes 3..18 of the AES reply.
     */
    public byte[] 		m_AESData 			= new byte[16];
    /**
     * Six bytes, 24..29 of the card-ID reply, read as a big-endian long; see getCardID.
     */
    public long 		m_SecurityAppVersion;

    /**
     * Bytes 18..23 of the device-ID reply; its last two bytes must be 0 and 1 or handleDeviceIDRsp
     * fails the flow.
     */
    private byte[] 		m_DeviceVID 		= new byte[6];
    /**
     * Bytes 18..23 of the card-ID reply; only displayed.
     */
    private byte[] 		m_CardVID 			= new byte[6];

    private FlowControl acWork;
    /**
     * One pending timeout at a time: startTimer replaces timerTask, response handlers cancel it,
     * and finishLogin also discards the Timer so the next startTimer creates a fresh one.
     */
    private Timer 		timer;
    private TimerTask 	timerTask;

    private OperateState operateState 		= OperateState.GETCARDSTATEREQ;
    /**
     * Set from byte 18 of the card-state reply; when true the CHANGE2BIOSREQ step is skipped.
     */
    private boolean		currentCardStateInBios;

    public FlowDeviceOperator(FlowControl obdWork)
    {
        acWork 			= obdWork;
        operateState 	= OperateState.GETCARDSTATEREQ;
    }


    /**
     * Returns 1 when a request was sent or a step parsed, -1 on failure, and 2 once the RSA or AES
     * reply is accepted. In AESREQ, the state left after RSA success, no case matches and -1 is
     * returned, so the AES step is started by calling handleAESDataReq directly.
     */
    public int getDeviceInfo(Object obj) {
        int iRes 	= -1;
        // obj is only read in response states; request states ignore it, which is why the
        // recursive calls below pass null.
        Bundle bundle = (Bundle)obj;

        switch (operateState) {
            case GETCARDSTATEREQ:
                iRes = getCardState();
                break;
            case GETCARDSTATERSP:
                iRes = getCardStateRsp(bundle);
                if (iRes == 1)
                {
                    if (currentCardStateInBios == true) {
                        operateState = OperateState.DEVICEIDREQ;
                    } else {
                        operateState = OperateState.CHANGE2BIOSREQ;
                    }
                    // Recursing with null sends the next request right away; e.g. a reply whose
                    // byte 18 is 0xB0 moves to DEVICEIDREQ and the device-ID packet goes out
                    // within this same call.
                    iRes = getDeviceInfo(null);
                }

                break;
            case CHANGE2BIOSREQ:
                iRes = change2Bios();
                break;
            case CHANGE2BIOSRSP:
                iRes = change2BiosRsp(bundle);
                if (iRes == 1)
                {
                    operateState = OperateState.DEVICEIDREQ;
                    iRes = getDeviceInfo(null);
                }
                break;
            case DEVICEIDREQ:
                iRes = handleDeviceIDReq();
                break;
            case DEVICEIDRSP:
                iRes = handleDeviceIDRsp(bundle);
                if (iRes == 1)
                {
                    operateState = OperateState.DEVCARDIDREQ;
                    iRes = getDeviceInfo(null);
                }
                break;
            case DEVCARDIDREQ:
                iRes = handleCardIDReq();
                break;
            case DEVCARDIDRSP:
                iRes = handleCardIDRsp(bundle);
                if (iRes == 1)
                {
                    operateState = OperateState.RSADATAREQ;
                    iRes = getDeviceInfo(null);
                }
                break;
            case RSADATAREQ:
                iRes = handleRSADataReq();
                break;
            case RSADATARSP:
                iRes = handleRSADataRsp(bundle);
                if (iRes == 1)
                {
                    operateState = OperateState.AESREQ;
                    // Success here stops the recursion; the state is left at AESREQ and the caller
                    // sees 2.
                    finishLogin("rsa获取成功" , true);
                    iRes = 2;
                }
                break;
            case AESRSP:
                iRes = handleAESDataRsp(bundle);
                if (iRes == 1)
                {
                    finishLogin("AES验证成功", true);
                    iRes = 2;
                }
                break;
            default:
                break;
        }

        return iRes;
    }

    /**
     * Sends the two command bytes under packet type 0xA0 with a 100 s timeout (100 × 1000 ms); a
     * send result other than 1 fails the flow immediately, otherwise the state waits for the
     * card-state reply.
     */
    public int getCardState()
    {
        int iRes;

        ByteBuffer pack = ByteBuffer.allocate(2);
        pack.put((byte)0xA0);
        pack.put((byte)0x9B);

        startTimer(100, getString(R.string.work_req_card_state_failed));

        iRes = packAndSendToH((byte)0xA0, pack.array(), pack.array().length);

        if (1 != iRes) {
            finishLogin(getString(R.string.work_req_card_state_failed), false);
        } else {
            operateState = OperateState.GETCARDSTATERSP;
        }

        return iRes;
    }




    private int getCardStateRsp(Bundle bundle)
    {
        int iRes = 1;

        // A null bundle returns -1 without touching the timer or state, so the flow keeps waiting
        // for a real reply.
        if (bundle == null)
        {
            iRes = -1;
            return iRes;
        }

        byte[] data = getHdwRspData(bundle);

        cancelTimer(false);



        // At least 19 bytes are needed because byte 18 is read below; a first byte of 0x7F, or a
        // second byte other than the 0x9B sent in the request, counts as failure.
        if (data == null || data.length < 19 || data[0] == (byte) 0x7F  || data[1] != (byte) 0x9B) {
            finishLogin(getString(R.string.work_req_card_state_failed), false);
            iRes = -1;
        } else
        {
            if (data[18] == (byte) 0xB0)
            {
                currentCardStateInBios = true;
            }
            else
            {
                currentCardStateInBios = false;
            }
        }

        return iRes;
    }



    /**
     * Same pattern as getCardState with command bytes A0 11 and a 100 s timeout; on a successful
     * send it waits in CHANGE2BIOSRSP.
     */
    private int change2Bios()
    {
        int	iRes;

        ByteBuffer		pack = ByteBuffer.allocate(2);
        pack.put((byte)0xA0);
        pack.put((byte)0x11);

        startTimer(100, getString(R.string.work_req_card_biosstate_failed));

        iRes = packAndSendToH((byte)0xA0, pack.array(), pack.array().length);

        if (1 != iRes) {
            finishLogin(getString(R.string.work_req_card_biosstate_failed), false);
        } else {
            operateState = OperateState.CHANGE2BIOSRSP;
        }

        return iRes;
    }


    private int change2BiosRsp(Bundle bundle)
    {
        int iRes = -1;

        if (bundle == null)
        {
            return iRes;
        }

        byte[] data = getHdwRspData(bundle);

        cancelTimer(false);

        // Only the first two bytes are checked; any reply with second byte 0x11 and a first byte
        // other than 0x7F is taken as a successful switch.
        if (data == null || data.length < 2 || data[0] == (byte) 0x7F  || data[1] != (byte) 0x11) {
            finishLogin(getString(R.string.work_req_card_biosstate_failed), false);
            iRes = -1;
        }
        else
        {
            iRes = 1;
        }

        return iRes;
    }



    /**
     * Uses packet type 0xC0 instead of 0xA0, and a 30 s timeout.
     */
    private int handleDeviceIDReq() {
        int	iRes = -1;

        byte[] req = {(byte)0xC0,(byte)0x9B };
        startTimer(30, getString(R.string.work_req_device_id_failed));

        if (1 == packAndSendToH((byte)0xC0, req, req.length)) {
            iRes = 1;
        }

        if (1 != iRes) {
            finishLogin(getString(R.string.work_req_device_id_failed), false);
        } else {
            operateState = OperateState.DEVICEIDRSP;
        }
        return iRes;
    }

    /**
     * Unlike getCardStateRsp, a null bundle here yields null data and ends the flow with a
     * failure.
     */
    private int handleDeviceIDRsp(Object obj) {
        int iRes = -1;
        cancelTimer(false);
        Bundle bundle = (Bundle)obj;

        byte [] data = getHdwRspData(bundle);

        if (data != null)
        {
            iRes = getDeviceID(data, data.length);
        }

        if (1 != iRes) {
            // The numeric code is appended, e.g. -3 when the first byte was neither 0x7F nor 0, or
            // the reply was shorter than 24 bytes.
            finishLogin(getString(R.string.work_req_device_id_failed) + ":" + iRes, false);
        } else {
            String strDeviceID = getString(R.string.work_device_id) + ToolsHexString.ByteArrayToHexString4(m_DeviceID, m_DeviceID.length);
            String strDeviceVID = getString(R.string.work_device_ver) + ToolsHexString.ByteArrayToHexString4(m_DeviceVID, m_DeviceVID.length);
            acWork.SendCommandToUI(UiProtocol.addResult, strDeviceID);
            acWork.SendCommandToUI(UiProtocol.addResult, strDeviceVID);

            // The version is accepted only when its last two bytes are 0 and 1; other values are
            // still shown above but then fail the flow.
            if ((m_DeviceVID[m_DeviceVID.length - 2] != 0) || (m_DeviceVID[m_DeviceVID.length - 1] != 1)) {
                finishLogin(getString(R.string.work_devicever_error), false);
                iRes = -1;
            }
        }
        return iRes;
    }

    /**
     * Codes: -1 for null or fewer than 2 bytes, -2 for first byte 0x7F (the reply is logged), -3
     * for another first byte or a short reply, -4 for a wrong second byte, 1 for success.
     */
    private int getDeviceID(byte[] data, int len)
    {
        int iRes = -1;
        if (data == null || len < 2)
        {
            return iRes;
        }

        if ((byte)0x7F == data[0])
        {
            iRes = -2;
            acWork.print(1, "设备响应:" + ToolsHexString.ByteArraytoHexString(data, 0, len));
        }
        else if (data[0] == 0 && len >= 24)
        {
            if ((byte)0x9B == data[1])
            {
                iRes = 1;
                System.arraycopy(data, 2, m_DeviceID, 0, m_DeviceID.length);
                System.arraycopy(data, m_DeviceID.length + 2, m_DeviceVID, 0, 6);
            }
            else
            {
                iRes = -4;
            }
        }
        else
        {
            iRes = -3;
        }

        return iRes;
    }


    private int handleCardIDReq() {
        int	iRes = -1;

        byte[] req = {(byte)0xA0,(byte)0x9B };
        // Same command bytes as getCardState but with a 30 s timeout.
        startTimer(30, getString(R.string.work_req_card_id_failed));


        if (1 == packAndSendToH((byte)0xA0, req,req.length)) {
            iRes = 1;
        }

        if (1 != iRes) {
            finishLogin(getString(R.string.work_req_card_id_failed), false);
        } else {
            operateState = OperateState.DEVCARDIDRSP;
        }

        return iRes;
    }

    private int handleCardIDRsp(Object obj) {
        int iRes = -1;

        cancelTimer(false);

        Bundle bundle = (Bundle)obj;

        byte[] data = getHdwRspData(bundle);

        if (data != null)
        {
            iRes = getCardID(data, data.length);
        }

        if (1 != iRes) {
            finishLogin(getString(R.string.work_req_card_id_failed) + ":" + iRes, false);
        } else {
            String strCardID = getString(R.string.work_card_id) + ToolsHexString.ByteArrayToHexString4(m_CardID, m_CardID.length);
            acWork.SendCommandToUI(UiProtocol.addResult, strCardID);
            String strDeviceVID = getString(R.string.work_card_ver) + ToolsHexString.ByteArrayToHexString4(m_CardVID, m_CardVID.length);
            acWork.SendCommandToUI(UiProtocol.addResult, strDeviceVID);
        }

        //发送ID给UI
        String strIDs = "{\"CardId\":\"" + ToolsHexString.ByteArrayToHexString4(m_CardID, m_CardID.length) + "\"," +
                "\"DevId\":\"" + ToolsHexString.ByteArrayToHexString4(m_DeviceID, m_DeviceID.length) + "\"}";
        acWork.SendCommandToUI(UiProtocol.setCardIdAndDevId, strIDs);

        return iRes;
    }

    /**
     * Same result codes as getDeviceID, but the first byte must be 0xE0 and at least 30 bytes are
     * needed: 2 header, 16 ID, 6 version, then 6 more for the security app version.
     */
    private int getCardID(byte[] data, int len)
    {
        int iRes = -1;
        if (data == null || len < 2)
        {
            return iRes;
        }

        if ((byte)0x7F == data[0])
        {
            iRes = -2;
            acWork.print(1, "设备响应:" + ToolsHexString.ByteArraytoHexString(data, 0, len));
        }
        else if ((byte)0xE0 == data[0] && len >= 30)
        {
            if ((byte)0x9B == data[1])
            {
                iRes = 1;
                System.arraycopy(data, 2, m_CardID, 0, m_CardID.length);
                System.arraycopy(data, m_CardID.length + 2, m_CardVID, 0, 6);
                byte[] version = new byte[8];
                // Placing the six bytes at offset 2 of an eight-byte zeroed array makes getLong
                // read them as an unsigned big-endian value; e.g. 00 00 00 01 02 03 gives 0x010203
                // = 66051.
                System.arraycopy(data, 24, version, 2, 6);
                ByteBuffer vb = ByteBuffer.wrap(version);
                m_SecurityAppVersion = vb.getLong();
            }
            else
            {
                iRes = -4;
            }
        }
        else
        {
            iRes = -3;
        }

        return iRes;
    }

    /**
     * Sends A0 27 05 with a 30 s timeout; the reply must carry 27 06 in bytes 1 and 2.
     */
    private int handleRSADataReq()
    {
        int	iRes = -1;

        byte[] req = {(byte)0xA0,(byte)0x27, (byte)0x05 };
        startTimer(30, getString(R.string.work_req_rsa_data_failed));

        if (1 == packAndSendToH((byte)0xA0, req, req.length)) {
            iRes = 1;
        }

        if (1 != iRes) {
            finishLogin(getString(R.string.work_req_rsa_data_failed), false);
        } else {
            operateState = OperateState.RSADATARSP;
        }

        return iRes;
    }

    private int handleRSADataRsp(Object obj) {
        int iRes = -1;

        cancelTimer(false);

        Bundle bundle = (Bundle)obj;

        byte[] data = getHdwRspData(bundle);

        if (data != null)
        {
            iRes = getRSAData(data, data.length);
        }

        if (1 != iRes) {
            finishLogin(getString(R.string.work_req_rsa_data_failed) + ":" + iRes, false);
        }

        return iRes;
    }

    private int getRSAData(byte[] data, int len)
    {
        int iRes = -1;
        if (data == null || len < 3)
        {
            return iRes;
        }

        if ((byte)0x7F == data[0])
        {
            iRes = -2;
            acWork.print(1, "设备响应:" + ToolsHexString.ByteArraytoHexString(data, 0, len));
        }
        else if ((byte)0xE0 == data[0] && len >= m_RSAData.length + 3)
        {
            if ((byte)0x27 == data[1] && 0x06 == data[2])
            {
                iRes = 1;
                System.arraycopy(data, 3, m_RSAData, 0, m_RSAData.length);
            }
            else
            {
                iRes = -4;
            }
        }
        else
        {
            iRes = -3;
        }

        return iRes;
    }

    /**
     * Public because the dispatcher never sends this request itself; it relies on m_RSAData from a
     * successful RSA step and sends A0 27 07 followed by those 256 bytes, 259 in all.
     */
    public int handleAESDataReq()
    {
        int	iRes = -1;

        byte[] req = new byte[3 + m_RSAData.length];
        req[0] = (byte)0xA0;
        req[1] = (byte)0x27;
        req[2] = (byte)0x07;
        System.arraycopy(m_RSAData,  0, req, 3, m_RSAData.length);
        startTimer(30, getString(R.string.work_req_aes_data_failed));
        // Set before sending: this runs on the UI thread and the reply is handled on the worker.
        operateState = OperateState.AESRSP;

        if (1 == packAndSendToH((byte)0xA0, req, req.length)) {
            iRes = 1;
        }

        if (1 != iRes) {
            finishLogin(getString(R.string.work_req_aes_data_failed), false);
        } else {
            operateState = OperateState.AESRSP;
        }

        return iRes;
    }

    private int handleAESDataRsp(Object obj) {
        int iRes = -1;
        cancelTimer(false);
        Bundle bundle = (Bundle)obj;
        byte [] data = getHdwRspData(bundle);

        if (data != null)
        {
            iRes = getAESData(data, data.length);
        }

        if (1 != iRes) {
            finishLogin(getString(R.string.work_req_aes_data_failed) + ":" + iRes, false);
        }

        return iRes;
    }

    private int getAESData(byte[] data, int len)
    {
        int iRes = -1;
        if (data == null || len < 3)
        {
            return iRes;
        }

        if ((byte)0x7F == data[0])
        {
            iRes = -2;
            acWork.print(1, "设备响应:" + ToolsHexString.ByteArraytoHexString(data, 0, len));
        }
        else if ((byte)0xE0 == data[0] && len >= m_AESData.length + 3)
        {
            if ((byte)0x27 == data[1] && 0x08 == data[2])
            {
                iRes = 1;
                System.arraycopy(data, 3, m_AESData, 0, m_AESData.length);
            }
            else
            {
                iRes = -4;
            }
        }
        else
        {
            iRes = -3;
        }

        return iRes;
    }

    /**
     * Returns null unless the bundle's source is NET_SEND_TO_H; otherwise the raw bytes in d0, of
     * length s0, are unwrapped by DevPackage and only its payload is returned, so every parser
     * above indexes from the payload's first byte.
     */
    private byte[] getHdwRspData(Bundle bundle)
    {
        byte[] data = null;

        if (bundle != null)
        {
            int source = bundle.getInt("source");

            if (LocalProtocol.Net.NET_SEND_TO_H == source)
            {
                byte[] fromDev = bundle.getByteArray("d0");
                acWork.print(0, "fromDev:", fromDev);
                int size = bundle.getInt("s0");
                DevPackage pack = DevPackage.getPackage(fromDev, size);
                data = pack.getData();
            }
        }

        return data;
    }

    /**
     * Wraps the payload in a DevPackage of the given type and hands the full packet bytes to the
     * net model; its return value is passed through, and callers treat 1 as sent.
     */
    private int packAndSendToH(byte cmdType, byte[] byData, int len) {

        DevPackage		pack = new DevPackage(cmdType, len, byData);

        acWork.print(0, "ToDev:", pack.getBytes().array());

        Bundle 			bundle = new Bundle();
        bundle.putByteArray("data", pack.getBytes().array());
        bundle.putInt("size", pack.getBytes().array().length);
        return ModelManager.GetNetModel().SendCommand(LocalProtocol.Net.NET_SEND_TO_H, bundle);
    }

    /**
     * Force-cancels the timer in both outcomes so no late timeout fires after the flow ends;
     * success is only logged, while failure is reported to FlowControl as WORK_ERROR_ERROR.
     */
    private void finishLogin(String description, Boolean isSuccess) {

        cancelTimer(true);

        if (isSuccess) {
            acWork.print(1, description);
        } else {
            acWork.SendCommand(LocalProtocol.WorkError.WORK_ERROR_ERROR, description);
        }
    }


    /**
     * timeOut is in seconds; e.g. 30 schedules the task 30000 ms ahead. The task runs on the
     * Timer's own thread and reports failure with the given message.
     */
    private void startTimer(int timeOut, final String description) {
        // Drops any earlier pending task so only the latest request can time out.
        cancelTimer(false);

        if (timer == null) {
            timer = new Timer();
        }

        timerTask = new TimerTask() {
            @Override
            public void run() {
                acWork.print(1, "请求超时");
                finishLogin(description, false);
            }
        };

        timer.schedule(timerTask, timeOut*1000);
    }

    /**
     * With isForce false only the pending task is cancelled and the Timer is kept for reuse; true
     * also stops the Timer thread.
     */
    private void cancelTimer(Boolean isForce) {

        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }

        if (isForce && timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private String getString(int resID) {
        return acWork.getString(resID);
    }

    private enum OperateState {
        GETCARDSTATEREQ,//开始获取卡状态
        GETCARDSTATERSP,//获得卡状态响应
        CHANGE2BIOSREQ,//切换下位机状态为boot 状态
        CHANGE2BIOSRSP,//得到boot状态

        RSADATAREQ,
        RSADATARSP,

        DEVICEIDREQ,
        DEVICEIDRSP,
        DEVCARDIDREQ,
        DEVCARDIDRSP,

        AESREQ,
        AESRSP,
    };
}
