/*
 * Runs a two-round exchange between a connected hardware device and a server. startDeduct asks the
 * hardware for its operation record, and handleRsp takes the reply's 128-byte block and posts it
 * Base64-encoded to the server. The server's decoded reply goes back to the hardware as a reset
 * command, and the acknowledgement of that command ends the flow. deductState tells handleRsp
 * which reply to expect. Each hardware command arms a 10-second timeout that fails the flow, and
 * failFinish reports only the first failure of an instance to FlowControl.
 */
package com.lanmerel.cloud.obd.two.business;

import android.os.Bundle;

import com.common.LocalProtocol;
import com.common.devprotocol.DevPackage;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.Base64;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.lanmerel.cloud.obd.two.R;
import com.lanmerel.cloud.obd.two.modelmanager.ModelManager;
import com.lanmerel.cloud.obd.two.ui.activity.FlowControl;
import com.lanmerel.cloud.obd.two.ui.activity.WebServerProtocal;
import com.lanmerel.cloud.obd.two.xml.tools.ResponeItem;
import com.lanmerel.cloud.obd.two.xml.tools.XmlTool;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.Header;

public class FlowDeductPoint
{
    // 操作运作
    private enum DeductState
    {
        GET_OP_RECORD,
        RESET_OP_RECORD
    }

    private static final int rsaDataSize = 128;

    /**
     * Used both as the DevPackage command and as the first byte of every command payload.
     */
    private byte targetFlag = (byte) 0xA0;

    private FlowControl ctx;
    private AsyncHttpClient asyncHttpClient = null;

    private DeductState deductState = DeductState.GET_OP_RECORD;

    /**
     * Set by the first failFinish and never cleared in this class, so later failures on the same
     * instance are not reported.
     */
    private AtomicBoolean alreadyFinish = new AtomicBoolean(false);

    private Timer timer;
    private TimerTask timerTask;
    /**
     * Counts attempts at the record request, starting at 1, and startDeduct resets it.
     */
    private int tryCount = 1;

    public FlowDeductPoint(FlowControl flowControl, AsyncHttpClient httpclient)
    {
        ctx = flowControl;
        asyncHttpClient = httpclient;
    }

    /**
     * Returns -1 for a missing bundle or an error reply, 1 once the reset is acknowledged, and 0
     * otherwise, such as while a retry or the server request is pending.
     */
    public int handleRsp(Object object)
    {
        int ret = -1;
        Bundle data = (Bundle) object;
        if(data == null){
            failFinish(ctx.getString(R.string.main_received_abnormal_data_points));
        }else{
            switch (deductState)
            {
                case GET_OP_RECORD:
                    ret = getOpRecordRspHandler(data);
                    break;
                case RESET_OP_RECORD:
                    ret = resetOpRecordRspHandler(data);
                    break;
                default:
                    break;
            }
        }
        return ret;
    }

    /**
     * Returns 0 unless SendCommand reports -1. Both call sites pass targetFlag as the command.
     */
    private int packAndSendToH(byte cmd, byte[] data, int DataSize)
    {
        DevPackage devPackage = new DevPackage(cmd, DataSize, data);
        // 记录发送的数据包
        ctx.print(0, "ToDev:", devPackage.getBytes().array());
        Bundle bundle = new Bundle();
        bundle.putByteArray("data", devPackage.getBytes().array());
        bundle.putInt("size", devPackage.getBytes().array().length);

        int state = ModelManager.GetNetModel().SendCommand(LocalProtocol.Net.NET_SEND_TO_H, bundle);

        return -1 != state ? 0 : -1;
    }

    private byte[] getHdwRspData(Bundle msg)
    {
        if (null == msg)
        {
            return null;
        }
        // Replies use the keys d0 and s0, not the data and size keys used when sending. The
        // unpacked payload is returned, so index 0 is its first byte.
        byte[] data = msg.getByteArray("d0");
        // 添加返回的数据包记录
        ctx.print(0, "fromDev:", data);
        int size = msg.getInt("s0");
        DevPackage pack = DevPackage.getPackage(data, size);
        return pack.getData();
    }

    private void startTimer()
    {
        // Drops any pending timeout but keeps the Timer thread. A new Timer is made only after
        // cancelTimer(true) has discarded the old one.
        cancelTimer(false);
        if (timer == null)
        {
            timer = new Timer();
        }

        timerTask = new TimerTask() {
            @Override
            public void run() {
                failFinish(ctx.getString(R.string.main_hardware_not_responding));
                return;
            }
        };
        // The task runs on the Timer thread and fails the flow unless a reply cancels it within 10
        // seconds.
        timer.schedule(timerTask, 10000L);
    }

    private void cancelTimer(Boolean cancelTimer)
    {
        if (timerTask != null)
        {
            timerTask.cancel();
            timerTask = null;
        }

        if (cancelTimer && timer != null)
        {
            timer.cancel();
            timer = null;
        }

    }

    public int startDeduct()
    {
        int ret = -1;
        tryCount = 1;
        ret = getOpRecord();
        return ret;
    }

    public int getOpRecord()
    {
        int ret = -1;
        // The payload is targetFlag, 0x86, then 0x0001 as a big-endian short (ByteBuffer's default
        // order), giving the bytes A0 86 00 01.
        byte[] cmdBuffer = new byte[4];
        ByteBuffer byteBuffer = ByteBuffer.allocate(cmdBuffer.length);
        byteBuffer.put(targetFlag);
        byteBuffer.put((byte) 0x86);
        byteBuffer.putShort((short) 0x01);
        ret = packAndSendToH(targetFlag, byteBuffer.array(), byteBuffer.array().length);
        if (-1 == ret)
        {
            // 命令发送失败
            failFinish(ctx.getString(R.string.main_failed_get_records_commands));
        }
        else
        {
            // The timer is armed only after a successful send, and deductState routes the reply to
            // getOpRecordRspHandler.
            startTimer();
            deductState = DeductState.GET_OP_RECORD;
            ret = 0;
        }
        return ret;
    }

    private int getOpRecordRspHandler(Bundle msg)
    {
        int ret = 0;
        byte[] data = getHdwRspData(msg);
        // 处理命令回复
        if (null != data)
        {
            cancelTimer(false);
            if (data[0] == 0x7F || data[1] != (byte) 0x86)
            {
                // 指令错误,处理需要中断功能点
                if (tryCount < 3) {
                    // Because tryCount starts at 1, the request is sent at most three times. After
                    // the first and second error replies it sleeps one second on the calling
                    // thread and retries. The third error fails the flow using the byte at index
                    // 2.
                    try {
                        Thread.sleep(1*1000L);
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                    tryCount++;
                    ret = getOpRecord();
                } else {
                    failFinish(ctx.getString(R.string.main_failed_get_records, data[2]));
                    ret = -1;
                }
            }
            else
            {
                // The record starts after the 4-byte header, so a success reply must hold at least
                // 4 + 128 = 132 bytes.
                byte[] opRecord = new byte[rsaDataSize];
                // byte[] data:response data
                // byte[] rsaOpRecord:just save rsa data
                System.arraycopy(data, 4, opRecord, 0, opRecord.length);
                // 发送数据到服务器
                ret = functionResult(opRecord);
            }
        }
        return ret;
    }

    private int functionResult(byte[] data)
    {
        // step 1: 发送数据到服务器
        ctx.print(1, "发送扣点数据到服务器");
        Map<String, String> dataMap = new HashMap<String, String>();
        // The request runs asynchronously, so this method returns 0 before any answer arrives.
        dataMap.put("DataPack", Base64.encodeToString(data, Base64.DEFAULT)); // 自行将数据存入Map中
        dataMap.put("DataType", "无用");
        dataMap.put("ServerType", WebServerProtocal.ServerType.functionResult);
        RequestParams params = new RequestParams(dataMap);
        executeSendtoServer(WebServerProtocal.getCCDP2Server(), params, getDeductPointHandler());
        return 0;
    }

    private AsyncHttpResponseHandler getDeductPointHandler()
    {
        return new BinaryHttpResponseHandler()
        {
            String strFail = ctx.getString(R.string.main_request_functional_deductpoint_failed);

            @Override
            public String[] getAllowedContentTypes()
            {
                // 兼容所有
                return new String[]
                    { ".*" };
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] binaryData)
            {
                if (null == binaryData)
                {
                    //没有数据,异常
                    ctx.print(1, "功能结束扣点请求响应数据为空");
                    failFinish(String.format(strFail, "binaryData:null"));
                }
                else
                {
                    try
                    {
                        //正常回复
                        List<ResponeItem> dataList = XmlTool.getResponeInfo(binaryData);
                        // Each item is acted on, so a reply with several success items sends one
                        // reset command per item.
                        for (ResponeItem responeItem : dataList)
                        {
                            switch (responeItem.getCodetype())
                            {
                                case WebServerProtocal.RspCodeType.success: // 正常操作
                                    if (responeItem.getCodedata() == null
                                            || "".equals(responeItem.getCodedata()))
                                    {
                                        failFinish(String.format(strFail, "E:Null"));
                                        ctx.print(1, "数据字段为空");
                                    }
                                    else
                                    {
                                        // Any exception from decoding, or from resetOpRecord when
                                        // the decoded data exceeds 128 bytes, is caught below and
                                        // fails the flow.
                                        byte[] rsaData = Base64.decode(responeItem.getCodedata(),
                                                Base64.DEFAULT);
                                        // 发送给硬件
                                        resetOpRecord(rsaData);
                                    }
                                    break;
                                case WebServerProtocal.RspCodeType.fail:// 服务器异常停止功能
                                	ctx.print(1, "服务器执行失败:"+responeItem.getCodedata());
                                    failFinish(String.format(strFail, "E:" + responeItem.getCodedata()));
                                    break;
                                default:
                                    ctx.print(1, "未处理的功能结束扣点响应");
                                    failFinish(String.format(strFail, "E:switch-default"));
                                    break;
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        ctx.print(1, "处理服务器扣点响应出现异常");
                        failFinish(String.format(strFail, "E：catch"));
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] binaryData,
                    Throwable error)
            {
                // The server step is not retried, and the status code goes into the failure text.
                failFinish(String.format(strFail, "statusCode:" + statusCode));
                ctx.print(1, "功能结束扣点请求失败，状态码和数据" + statusCode,
                        binaryData);
            }

        };
    }

    private void executeSendtoServer(String URL, RequestParams params,
            AsyncHttpResponseHandler asyncHttpResponseHandler)
    {
        asyncHttpClient.post(ctx, URL, params, asyncHttpResponseHandler);
    }

    private int resetOpRecord(byte[] rsaData)
    {
        int ret = -1;

        // 操作运作
        final int packageSize = 4 + rsaDataSize;
        // The buffer is 132 bytes: the 4-byte header with sub-operation 0x02, then the server
        // data. Data shorter than 128 bytes leaves the remaining bytes zero, because allocate
        // zero-fills.
        byte[] cmdBuffer = new byte[packageSize];
        ByteBuffer byteBuffer = ByteBuffer.allocate(cmdBuffer.length);
        byteBuffer.put(targetFlag);
        byteBuffer.put((byte) 0x86);
        byteBuffer.putShort((short) 0x02); // sub operation 0x02,复位运作记录
        byteBuffer.put(rsaData);

        ret = packAndSendToH(targetFlag, byteBuffer.array(), byteBuffer.array().length);
        if (-1 == ret)
        {
            // 命令发送失败
            failFinish(ctx.getString(R.string.main_reset_records_failed_commands));
        }
        else
        {
            startTimer();
            deductState = DeductState.RESET_OP_RECORD;
            ret = 0;
        }
        return ret;
    }

    private int resetOpRecordRspHandler(Bundle msg)
    {
        int ret = 0;
        byte[] data = getHdwRspData(msg);
        if (null != data)
        {
            // 取消定时器
            cancelTimer(false);
            if (data[0] == (byte) 0x7F || data[1] != (byte) 0x86)
            {
                // 指令错误,处理需要中断标定功能
                int errorPos = data.length <= 2 ? 0 : 2;
                failFinish(ctx.getString(R.string.main_failure_reset_operation_records, data[errorPos]));
                ret = -1;
            }
            else
            {
                successFinish(ctx.getString(R.string.main_reset_record_success));
                ret = 1;
            }
        }
        return ret;
    }

    private void failFinish(String text)
    {
        // Only the first call acts: it stops the Timer thread and sends WORK_ERROR_ERROR with the
        // text.
        if (!alreadyFinish.get())
        {
            cancelTimer(true);
            alreadyFinish.set(true);
            ctx.SendCommand(LocalProtocol.WorkError.WORK_ERROR_ERROR, text);
        }
    }

    private void successFinish(String text)
    {
        // Stops the Timer thread and only logs the text. It sends no command and leaves
        // alreadyFinish unchanged.
        cancelTimer(true);
        print(text);
    }

    private void print(String text)
    {
        if (null != ctx)
        {
            ctx.print(1, text);
        }
    }

}
