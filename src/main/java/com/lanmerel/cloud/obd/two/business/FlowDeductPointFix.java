/*
 * Runs a point-correction exchange between a device and a server as a chain of steps. startFix
 * sends a read-record command to the device, and FlowControl must then pass each device reply to
 * handleRsp. handleRsp uses fixState to pick the parser for that reply. A 128-byte record from the
 * device is posted to the server, the server's reply is written back to the device as a reset, and
 * the device's 128-byte answer is posted to the server again. On final success the UI gets a
 * result and ctx.FuncStart is called; every failure path goes through failFinish.
 */
package com.lanmerel.cloud.obd.two.business;

import android.os.Bundle;
import android.util.Base64;

import com.common.LocalProtocol;
import com.common.devprotocol.DevPackage;
import com.norroro.commons.log.LogUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.lanmerel.cloud.obd.two.R;
import com.lanmerel.cloud.obd.two.modelmanager.ModelManager;
import com.lanmerel.cloud.obd.two.ui.activity.FlowControl;
import com.lanmerel.cloud.obd.two.ui.activity.WebServerProtocal;
import com.lanmerel.cloud.obd.two.ui.activity.UiProtocol;
import com.lanmerel.cloud.obd.two.xml.tools.ResponeItem;
import com.lanmerel.cloud.obd.two.xml.tools.XmlTool;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

public class FlowDeductPointFix {
    /**
     * Written by each send step and read by handleRsp. Device replies and HTTP callbacks use it to
     * tell which step is pending.
     */
    private FixState fixState;
    private FlowControl ctx;
    private AsyncHttpClient asyncHttpClient;
    /**
     * 128 bytes is 1024 bits. Each record block read from the device, copied into a reset command
     * or read back from a reset reply is this fixed size.
     */
    private static final int rsaDataSize = 128;//目前只处理1024
    private static String TAG = FlowDeductPointFix.class.getSimpleName();

    public FlowDeductPointFix(FlowControl fc, AsyncHttpClient httpClient) {
        fixState = FixState.GET_OP_RECORD;
        asyncHttpClient = httpClient;
        ctx = fc;
    }

    /**
     * Entry point for device replies; returns -1 on failure. Only GET_OP_RECORD and
     * RESET_OP_RECORD expect a device reply, so a reply arriving in DEDUCT_POINT_FIX or
     * RECORD_SET_RESULT falls to default and ends the flow with an error.
     */
    public int handleRsp(Object o) {
        int retval = -1;
        Bundle bundle = (Bundle) o;

        if (null == bundle) {
            failFinish(ctx.getString(R.string.main_receive_abnormal_data));
            return retval;
        }
        switch (fixState) {
            case GET_OP_RECORD:
                retval = getOpRecordRspHandler(bundle);
                break;
            case RESET_OP_RECORD:
                retval = resetOpRecordRspHandler(bundle);
                break;
            default: {
                LogUtils.d(TAG, "未处理的点数修正步骤");
                failFinish(ctx.getString(R.string.main_in_abnormal_state_received_data));
            }
            break;
        }
        return retval;
    }

    /**
     * Used both as the DevPackage command byte and as the first byte of each payload built here.
     */
    private byte targetFlag = (byte) 0xA0;

    /**
     * Wraps the payload in a DevPackage, logs it and hands the bytes to the net model as "data"
     * and "size". Returns 0 when the command was accepted and -1 otherwise.
     */
    private int packAndSendToH(byte cmd, byte[] content, int len) {
        int retval = 0;

        DevPackage devPackage = new DevPackage(cmd, len, content);
        ctx.print(0, "ToDev:", devPackage.getBytes().array());
        Bundle bundle = new Bundle();
        bundle.putByteArray("data", devPackage.getBytes().array());
        bundle.putInt("size", devPackage.getBytes().array().length);

        // SendCommand returning -1 is the only failure signal; any other value counts as sent.
        int state = ModelManager.GetNetModel().SendCommand(LocalProtocol.Net.NET_SEND_TO_H, bundle);
        if (-1 == state) {
            retval = -1;
        }
        return retval;
    }

    /**
     * Returns the DevPackage data field of a device reply, or null. A reply whose "source" is not
     * NET_SEND_TO_H also triggers failFinish before null is returned. A null bundle returns null
     * without failFinish, though handleRsp has already rejected that case.
     */
    private byte[] getHdwRspData(Bundle bundle) {
        byte[] data = null;
        if (null != bundle) {
            int source = bundle.getInt("source");
            if (LocalProtocol.Net.NET_SEND_TO_H != source) {
                failFinish(ctx.getString(R.string.main_received_packet_not_from));
                return data;
            }
            byte[] datas = bundle.getByteArray("d0");
            ctx.print(0, "fromDev:", datas);
            int datasize = bundle.getInt("s0");
            DevPackage devPackage = DevPackage.getPackage(datas, datasize);
            data = devPackage.getData();
        }
        return data;
    }

    private void executeSendtoServer(String url, RequestParams params, AsyncHttpResponseHandler handler) {
        asyncHttpClient.post(ctx, url, params, handler);
    }

    /**
     * Must be called first. It sends the read command and leaves fixState at GET_OP_RECORD so the
     * device reply is routed to getOpRecordRspHandler.
     */
    public int startFix() {
        return getOpRecord();
    }

    //==============命令-响应 序列==============
    private enum FixState {
        GET_OP_RECORD,
        DEDUCT_POINT_FIX,
        RESET_OP_RECORD,
        RECORD_SET_RESULT
    } //设备端点数修正流程

    // *.获取操作记录
    public int getOpRecord() {
        int retval = -1;
        ByteBuffer byteBuffer = ByteBuffer.allocate(4);
        byteBuffer.put(targetFlag);
        byteBuffer.put((byte) 0x86);
        byteBuffer.putShort((short) 0x01);
        retval = packAndSendToH(targetFlag, byteBuffer.array(), byteBuffer.array().length);
        if (-1 == retval) {//发送失败
            failFinish(ctx.getString(R.string.main_failed_get_records_commands));

            return retval;
        }
        // Set only after a successful send; on failure the state stays as it was and failFinish
        // has already reported it.
        fixState = FixState.GET_OP_RECORD;
        return retval;
    }

    /**
     * Accepts the reply when byte 0 is not 0x7f and byte 1 echoes 0x86. The record is then bytes 4
     * to 131, so the data must be at least 132 bytes long. On rejection, byte 2 is put into the
     * error message.
     */
    private int getOpRecordRspHandler(Bundle bundle) {
        int retval = -1;
        byte[] data = getHdwRspData(bundle);
        if (null == data) {
            return retval;
        }

        if (0x7f != data[0] && (byte) 0x86 == data[1]) {
            byte[] rsaOpRecord = new byte[rsaDataSize];
            System.arraycopy(data, 4, rsaOpRecord, 0, rsaDataSize);
            retval = deductPointFix(rsaOpRecord);
        } else {
            failFinish(ctx.getString(R.string.main_failed_get_records, data[2]));
        }
        return retval;
    }

    // *.请求服务器修点数
    private int deductPointFix(byte[] rsaOpRecord) {
        int retval = 0;

        Map<String, String> kv = new HashMap<String, String>();
        kv.put("ServerType", WebServerProtocal.ServerType.fixPointAndRecord);
        kv.put("DataType", "0");//0代表还需要重置操作记录，返回给服务器点数的更新结果
        kv.put("DataPack", Base64.encodeToString(rsaOpRecord, Base64.DEFAULT));
        final RequestParams params = new RequestParams(kv);

        ctx.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                executeSendtoServer(WebServerProtocal.getCCDP2Server(), params, getFixPointResponseHandler());
            }
        });
        // Set on the calling thread right after the post is queued, so a stray device reply during
        // the HTTP call hits the default branch of handleRsp.
        fixState = FixState.DEDUCT_POINT_FIX;
        return retval;
    }

    private AsyncHttpResponseHandler getFixPointResponseHandler() {
        return new BinaryHttpResponseHandler() {
            String strFail = ctx.getString(R.string.main_send_point_request_to_server_failed);
            @Override
            public String[] getAllowedContentTypes() {
                return new String[]{".*"};
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                if (null == binaryData) {
                    ctx.print(1, "statusCode:" + statusCode + "服务器返回空字节流");
                    failFinish(String.format(strFail, "binaryData:null"));
                } else {
                    try {
                        // Each parsed item is handled in turn, so a list with several success
                        // items would start several resets.
                        List<ResponeItem> myListResponse = XmlTool.getResponeInfo(binaryData);
                        for (ResponeItem responeItem : myListResponse) {
                            switch (responeItem.getCodetype()) {
                                case WebServerProtocal.RspCodeType.success: {//成功
                                    if (null != responeItem.getCodedata() && !"".equals(responeItem.getCodedata())) {
                                        ctx.print(1, ("收到点数修正请求的响应"));
                                        // The server's data field is Base64 text; its decoded
                                        // bytes become the record written to the device.
                                        resetOpRecord(Base64.decode(responeItem.getCodedata(), Base64.DEFAULT));
                                    } else {
                                        ctx.print(1, ("收到点数修正请求的响应，数据字段为空"));
                                        failFinish(String.format(strFail, "E:Null"));
                                    }
                                }
                                break;
                                case WebServerProtocal.RspCodeType.fail: {
                                    String msg = ctx.getString(R.string.main_point_fix_failed_from_server);
                                    ctx.print(1, String.format(msg, "E:" + responeItem.getCodedata()));
                                    failFinish(String.format(msg, "E:" + responeItem.getCodedata()));
                                }
                                break;
                                default: {
                                    ctx.print(1, ("点数修正请求->未知服务器字段"));
                                    failFinish(String.format(strFail, "E:switch-default"));
                                }
                            }
                        }
                    } catch (Exception e) {
                        ctx.print(1, ("处理服务器正响应时出现异常"));
                        failFinish(String.format(strFail, "E：catch"));
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                failFinish(String.format(strFail, "statusCode:" + statusCode));
                ctx.print(1, ("点数修正请求，状态码和数据" + statusCode), errorResponse);
            }
        };
    }

    // *.重置操作记录
    private int resetOpRecord(byte[] rsaRecord) {
        int retval = -1;

        if (0 == rsaRecord.length || rsaRecord.length > rsaDataSize) {
            ctx.print(1, "服务器点数修正响应数据长度:", String.valueOf(rsaRecord.length), " data:", rsaRecord);
        }
        ByteBuffer byteBuffer = ByteBuffer.allocate(rsaDataSize + 4);
        byteBuffer.put(targetFlag);
        byteBuffer.put((byte) 0x86);
        byteBuffer.putShort((short) 0x02);
        byteBuffer.put(rsaRecord);
        // Set before sending: this runs on the UI thread and the reply is handled on the worker.
        fixState = FixState.RESET_OP_RECORD;
        retval = packAndSendToH(targetFlag, byteBuffer.array(), byteBuffer.array().length);
        if (-1 == retval) {
            failFinish(ctx.getString(R.string.main_reset_records_failed_commands));
            return retval;
        }
        fixState = FixState.RESET_OP_RECORD;
        return retval;
    }

    /**
     * Reply layout: bytes 0 and 1 are checked as in getOpRecordRspHandler. Bytes 4 to 7 hold a
     * big-endian int flag, and bytes 8 to 135 hold the record, so data needs at least 136 bytes.
     */
    private int resetOpRecordRspHandler(Bundle bundle) {
        int retval = -1;
        byte[] data = getHdwRspData(bundle);
        if (null == data) {
            return retval;
        }
        if (0x7f != data[0] && (byte) 0x86 == data[1]) {
            // wrap(data, 4, 132) starts at position 4 with limit 136. The getInt then reads the
            // flag and the get below reads exactly rsaDataSize bytes after it.
            ByteBuffer byteBuffer = ByteBuffer.wrap(data, 4, rsaDataSize + 4);
            int flag = byteBuffer.getInt();
            // A zero flag means the device did not accept the reset, and the flow stops without
            // contacting the server.
            if (0 == flag) {
                failFinish(ctx.getString(R.string.main_Reset_record_failure_invalid));
            } else {
                byte[] rsaData = new byte[rsaDataSize];
                byteBuffer.get(rsaData);
                retval = recordSetResult(rsaData);
            }
        } else {
            failFinish(ctx.getString(R.string.main_failure_reset_operation_records, data[2]));
        }
        return retval;
    }

    // *.请求服务器记录操作结果
    private int recordSetResult(byte[] rsaRecord) {
        int retval = 0;

        Map<String, String> kv = new HashMap<String, String>();
        kv.put("DataType", "1");
        kv.put("ServerType", WebServerProtocal.ServerType.fixPointAndRecord);
        kv.put("DataPack", Base64.encodeToString(rsaRecord, Base64.DEFAULT));
        final RequestParams params = new RequestParams(kv);

        ctx.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                executeSendtoServer(WebServerProtocal.getCCDP2Server(), params, getRecordResponseHandler());
            }
        });
        // After this state no further device reply is expected; the flow ends either in failFinish
        // or in ctx.FuncStart.
        fixState = FixState.RECORD_SET_RESULT;
        return retval;
    }

    private AsyncHttpResponseHandler getRecordResponseHandler() {
        return new BinaryHttpResponseHandler() {
            String strFail = ctx.getString(R.string.main_point_process_failure);
            @Override
            public String[] getAllowedContentTypes() {
                return new String[]{".*"};
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                if (null == binaryData) {
                    ctx.print(1, "操作记录设置结果响应数据为空");
                    failFinish(String.format(strFail, "binaryData:null"));
                } else {
                    try {
                        List<ResponeItem> myListResponse = XmlTool.getResponeInfo(binaryData);
                        for (ResponeItem responeItem : myListResponse) {
                            switch (responeItem.getCodetype()) {
                                case WebServerProtocal.RspCodeType.success: {
                                    // Success needs both the success code type and a non-empty
                                    // data field; the data itself is not used beyond this check.
                                    if (null != responeItem.getCodedata() && !"".equals(responeItem.getCodedata())) {
                                        //提示用户成功
                                        ctx.SendCommandToUI(UiProtocol.addResult, ctx.getString(R.string.main_points_correction_success));
                                        ctx.print(1, ("操作记录设置结果响应:成功！准备走获取车架号流程"));
                                        // Hands control back to FlowControl for its next step, and
                                        // no further point-correction state is set here.
                                        ctx.FuncStart();//进入下一个流程，获取车架号流程
                                    } else {
                                        ctx.print(1, "操作记录设置结果响应，数据字段为空");
                                        failFinish(String.format(strFail, "E:Null"));
                                    }
                                }
                                break;
                                case WebServerProtocal.RspCodeType.fail: {
                                    ctx.print(1, String.format(ctx.getString(R.string.main_results_from_server_failed), responeItem.getCodedata()));
                                    failFinish(String.format(strFail, "E:" + responeItem.getCodedata()));
                                }
                                break;
                                default: {
                                    ctx.print(1, "点数修正->未知服务器字段");
                                    failFinish(String.format(strFail, "E:switch-default"));
                                }
                            }
                        }
                    } catch (Exception e) {
                        ctx.print(1, "处理服务器操作结果时响应时出现异常");
                        failFinish(String.format(strFail, "E：catch"));
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                failFinish(ctx.getString(R.string.main_send_results_to_server_failed));
                ctx.print(1, "请求失败statusCode：" + statusCode + " data:", errorResponse);
            }
        };
    } //============命令-响应 序列结束============

    /**
     * Every error path ends here. It reports WORK_ERROR_ERROR with the message to FlowControl and
     * does not reset fixState. Synchronized because it is called from both the device-reply thread
     * and the HTTP callbacks.
     */
    private synchronized void failFinish(String str) {
        ctx.SendCommand(LocalProtocol.WorkError.WORK_ERROR_ERROR, str);
    }
}
