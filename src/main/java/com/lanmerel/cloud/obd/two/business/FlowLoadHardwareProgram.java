/*
 * Loads a program file onto a hardware device through four request and reply steps: apply, write
 * data in chunks, check, and run. Each sending method builds a big-endian payload that starts with
 * targetFlag and a command byte, wraps it in a DevPackage and hands it to the net model, then
 * records loadState and arms a 30-second no-response timer. Each device reply goes to handleRsp,
 * which cancels the timer and sends the reply to the handler for the current loadState; that
 * handler validates the reply and sends the next step. The file stream opened by apply stays open
 * across chunks until finishLoad closes it and stops the timer thread. Results are 0 when a step
 * was sent, -1 on failure and 1 when the run reply confirms completion.
 */
package com.lanmerel.cloud.obd.two.business;

import android.os.Bundle;

import com.common.LocalProtocol;
import com.common.devprotocol.DevPackage;
import com.norroro.commons.log.LogUtils;
import com.lanmerel.cloud.obd.two.R;
import com.lanmerel.cloud.obd.two.modelmanager.ModelManager;
import com.lanmerel.cloud.obd.two.ui.activity.FlowControl;
import com.lanmerel.cloud.obd.two.ui.activity.UiProtocol;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 向硬件装载程序的工作模块:申请、分段写入数据、验证、运行
 */

public class FlowLoadHardwareProgram {

    private final String TAG = FlowLoadHardwareProgram.class.getSimpleName();

    private File loadFile;
    private FileInputStream fileInputStream;

    /**
     * Chunk length for data writes, replaced by the device's maximum when the apply reply is 10
     * bytes long.
     */
    private short bufferSize = 1024;
    private FlowControl ctx;

    private TimerTask timerTask;
    private Timer timer;

    /**
     * Tells handleRsp which reply is expected; each step sets it only after its request was sent.
     */
    private LoadState loadState = LoadState.Apply;

    /**
     * First byte of every payload and also the DevPackage target.
     */
    private byte targetFlag = (byte)0xC0;

    /**
     * Offset of the next chunk, counted from the byte after the 128 bytes sent with apply.
     */
    private int currentOffset;
    private int remainSize;
    private int programSize;

    private enum LoadState {
        Apply,     //申请
        LoadData,  //编程
        Check,
        Run,
    }

    public FlowLoadHardwareProgram(FlowControl ctx){
        this.ctx = ctx;
    }

    /**
     * Keeps the Timer thread but replaces its task, so each step gets a fresh 30000 ms window; if
     * no reply cancels it first, an error is reported to ctx.
     */
    private void startTimer(){
        cancelTimer(false);

        if ( timer == null )
            timer = new Timer();

        timerTask =new TimerTask() {
            @Override
            public void run() {
                ctx.SendCommand(LocalProtocol.WorkError.WORK_ERROR_ERROR, "设备没有响应");
                cancelTimer(false);
            }
        };

        timer.schedule(timerTask, 30000);
    }

    /**
     * With false only the pending task is dropped; with true the Timer thread is also stopped, as
     * finishLoad does.
     */
    private void cancelTimer(Boolean isFinish){
        if ( null != timerTask ) {
            timerTask.cancel();
            timerTask = null;
        }

        if ( isFinish && null != timer ){
            timer.cancel();
            timer = null;
        }
    }

    public int handleRsp(Object obj) {

        int ret = -1;

        // Cancelled first so a timeout cannot fire while this reply is handled; a null bundle
        // leaves the result at -1.
        cancelTimer(false);

        Bundle bundle = (Bundle)obj;

        if ( null != bundle ){
            switch (loadState) {
                case Apply:
                    ret = handleApplyRsp(bundle);
                    break;
                case LoadData:
                    ret = handleLoadDataRsp(bundle);
                    break;
                case Check:
                    ret = handleCheckRsp(bundle);
                    break;
                case Run:
                    ret = handlerRunRsp(bundle);
                    break;
            }
        }

        return ret;
    }

    /**
     * Any net model result other than -1 counts as a successful send.
     */
    private int packAndSendToH(byte target, byte[] data, int dataSize){

        DevPackage devPackage =new DevPackage(target, dataSize, data);

        ctx.print(0, "ToDev:", devPackage.getBytes().array());

        Bundle bundle =new Bundle();
        bundle.putByteArray("data", devPackage.getBytes().array());
        bundle.putInt("size", devPackage.getBytes().array().length);

        int ret = ModelManager.GetNetModel().SendCommand(LocalProtocol.Net.NET_SEND_TO_H, bundle);

        return (-1 != ret) ? 0 : -1;
    }

    //申请
    public int startLoad(File file){

        LogUtils.d(TAG, "装载硬件程序,开始装载:" + file.getName());

        loadFile =file;

        return apply();
    }

    /**
     * Payload is 136 bytes: flag, 0x85, a zero short, the file length as int, then the first 128
     * file bytes.
     */
    private int apply(){

        int ret =-1;

        try {
            fileInputStream =new FileInputStream(loadFile);

            ByteBuffer byteBuffer =ByteBuffer.allocate(8 + 128);
            byteBuffer.order(ByteOrder.BIG_ENDIAN);

            byteBuffer.put(targetFlag);
            byteBuffer.put((byte)0x85);
            byteBuffer.putShort((short)0x0);
            programSize =(int)loadFile.length();
            byteBuffer.putInt(programSize);
            byte[] buff =new byte[128];
            int readSize = fileInputStream.read(buff);
            // A short read counts as failure, so files under 128 bytes are refused here.
            if ( readSize < buff.length ){
                log("装载程序申请,读文件错误或者文件长度不足");
                return ret;
            }
            byteBuffer.put(buff);

            int sendRet = packAndSendToH(targetFlag, byteBuffer.array(), byteBuffer.array().length);
            if ( -1 == sendRet ){
                log("装载程序申请,组包并发送到硬件失败");
                return ret;
            }

            currentOffset =0;
            // The first 128 bytes went with the request, so a 3000-byte file leaves 2872 bytes for
            // data chunks.
            remainSize =programSize - 128;
        }
        catch (Exception e){
            e.printStackTrace();
            return ret;
        }


        loadState = LoadState.Apply;
        startTimer();
        return 0;
    }

    /**
     * Reads the raw reply from keys "d0" and "s0" and returns only the DevPackage data part.
     */
    private byte[] getHdwRspData(Bundle bundle){

        if ( null == bundle )
            return null;

        byte[] rspData =bundle.getByteArray("d0");
        ctx.print(0, "fromDev:", rspData);
        int rspDataSize =bundle.getInt("s0");
        DevPackage devPackage =DevPackage.getPackage(rspData, rspDataSize);

        return devPackage.getData();
    }

    private int handleApplyRsp(Bundle applyRspBundle){

        int ret =-1;

        byte[] rspData =getHdwRspData(applyRspBundle);
        if ( null == rspData )
            return -1;

        // A first byte of 0x7F marks a refusal; the byte at index 2 is logged with it.
        if ( 0x7F == rspData[0] ){
            log("装载程序申请响应,返回失败:" + rspData[2]);
            return ret;
        }

        if ( (byte)0x85 != rspData[1] ){
            log("装载程序申请响应,返回命令不对:" + rspData[1]);
            return ret;
        }

        //硬件返回的每包最大数据长度
        if ( (byte)0x85 == rspData[1] && rspData.length == 10 ){
            ByteBuffer byteBuffer =ByteBuffer.allocate(2);
            // Bytes 8 and 9 of a 10-byte reply hold the maximum chunk length; 0x02, 0x00 gives
            // 512.
            byteBuffer.put(rspData, 8, 2);
            ((Buffer) byteBuffer).position(0);
            // ByteBuffer defaults to big-endian, and the position was reset so getShort reads from
            // index 0.
            bufferSize =byteBuffer.getShort();
        }

        return loadData();
    }

    //编程
    private int loadData(){

        int ret =-1;

        try {
            short realRead =bufferSize;
            // A full chunk is sent unless less than bufferSize remains; with 1024 and 2872
            // remaining the chunks are 1024, 1024 and 824.
            if ( (remainSize / bufferSize) == 0 )  //0表示最后一次即剩余的文件小于bufferSize
                realRead =(short)(remainSize % bufferSize);

            // Header is 8 bytes: flag, 0x2E, chunk length as short and currentOffset as int,
            // followed by the chunk.
            ByteBuffer byteBuffer =ByteBuffer.allocate(8 + realRead);
            byteBuffer.order(ByteOrder.BIG_ENDIAN);
            byteBuffer.put(targetFlag);
            byteBuffer.put((byte)0x2E);
            byteBuffer.putShort(realRead); //数据长度
            byteBuffer.putInt(currentOffset);
            byte[] buff =new byte[realRead];
            int readSize = fileInputStream.read(buff);
            if ( readSize < buff.length){
                log("装载程序数据,读文件错误或者文件长度不足");
                return ret;
            }
            byteBuffer.put(buff);
            int sendRet =packAndSendToH(targetFlag, byteBuffer.array(), byteBuffer.array().length);
            if ( -1 == sendRet ){
                log("装载程序数据,组包并发送到硬件失败");
                return ret;
            }

            // Offsets advance only after the send succeeded, so currentOffset always equals the
            // bytes already sent after the header.
            currentOffset +=realRead;
            remainSize -=realRead;
        }
        catch (Exception e){
            e.printStackTrace();
            return ret;
        }

        loadState = LoadState.LoadData;
        startTimer();
        return 0;
    }

    private int handleLoadDataRsp(Bundle loadDataRspBundle){

        int ret =-1;

        byte[] rspData =getHdwRspData(loadDataRspBundle);
        if ( null == rspData )
            return -1;

        if ( 0x7F == rspData[0] ){
            log("装载程序数据响应,返回失败:" + rspData[2]);
            return ret;
        }

        if ( 0x2e  != rspData[1] ){
            log("装载程序数据响应,返回命令不对:" + rspData[1]);
            return ret;
        }

        // Percent of post-header bytes sent; 2048 of 2872 gives 71.
        int progress =(currentOffset * 100) / (programSize - 128);
        ctx.SendCommandToUI(UiProtocol.addStatus, ctx.getString(R.string.work_load_hardware_program, progress));

        // Chunks continue one per reply until remainSize reaches zero, then the check step starts.
        if ( remainSize > 0)
            return  loadData();

        return check();
    }

    //检查
    private int check(){

        int ret =-1;

        // 10 bytes: flag, 0x31, the full program length and a zero int.
        ByteBuffer byteBuffer =ByteBuffer.allocate(10);
        byteBuffer.order(ByteOrder.BIG_ENDIAN);
        byteBuffer.put(targetFlag);
        byteBuffer.put((byte)0x31);
        byteBuffer.putInt(programSize);
        byteBuffer.putInt(0);

        int sendRet =packAndSendToH(targetFlag, byteBuffer.array(), byteBuffer.array().length);
        if ( -1 == sendRet ){
            log("装载程序验证,组包并发送到硬件失败");
            return ret;
        }

        loadState = LoadState.Check;
        startTimer();

        return 0;
    }

    private int handleCheckRsp(Bundle rspBundle){

        int ret =-1;

        byte[] rspData =getHdwRspData(rspBundle);
        if ( null == rspData )
            return -1;

        if ( 0x7F == rspData[0] ){
            log("装载程序验证响应,返回失败:" + rspData[2]);
            return ret;
        }

        if ( 0x31 != rspData[1] ){
            log("装载程序验证响应,返回命令不对:" + rspData[1]);
            return ret;
        }

        return run();
    }

    /**
     * Asks the device to start the loaded program with 6 bytes: flag, 0x11 and a zero int.
     */
    public int run(){

        int ret =-1;

        ByteBuffer byteBuffer =ByteBuffer.allocate(6);
        byteBuffer.order(ByteOrder.BIG_ENDIAN);
        byteBuffer.put(targetFlag);
        byteBuffer.put((byte)0x11);
        byteBuffer.putInt(0);

        int sendRet =packAndSendToH(targetFlag, byteBuffer.array(), byteBuffer.array().length);
        if ( -1 == sendRet ){
            log("装载程序运行,组包并发送到硬件失败");
            return ret;
        }

        loadState = LoadState.Run;
        startTimer();

        return 0;
    }

    //返回1表示装载完成
    private int handlerRunRsp(Bundle rspBundle){

        int ret =-1;

        byte[] rspData =getHdwRspData(rspBundle);
        if ( null == rspData )
            return -1;

        if ( 0x7F == rspData[0] ){
            log("装载程序运行响应,返回失败:" + rspData[2]);
            return ret;
        }

        // Masking to an unsigned value before comparing with 0x11.
        if ( 0X11 != (0xff & rspData[1])  ){
            log("装载程序运行响应,返回命令不对:" + rspData[1]);
            return ret;
        }

        // No request is sent and no timer armed, so the caller sees 1 as the end of the load.
        return 1;
    }

    /**
     * Ends a load in either outcome: stops the timer thread, reports failure to ctx when success
     * is false, and closes the file stream.
     */
    public synchronized void finishLoad(Boolean success){

        cancelTimer(true);

        if ( success )
            log("装载程序程序, 成功");
        else{
            log("装载硬件程序, 失败");
            ctx.SendCommand(LocalProtocol.WorkError.WORK_ERROR_ERROR, ctx.getString(R.string.work_load_hdw_program_failed));
        }

        if ( null != fileInputStream ){
            try {
                fileInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Cleared even if close failed, so a later apply opens a new stream.
        fileInputStream =null;
    }

    /**
     * Writes to LogUtils and, when ctx is set, to ctx with the class name as prefix.
     */
    private void log(String str){
        LogUtils.i(str);

        if ( null != ctx )
            ctx.print(1, "[" + TAG + "]"  + str);
    }
}
