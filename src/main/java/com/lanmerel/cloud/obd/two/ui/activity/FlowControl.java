/*
 * Runs a device check session as a numbered step machine driven by messages on a private looper
 * thread. The page's jsLoginServer action starts that thread, and its first message begins the
 * device connection; connect results and other commands arrive through SendCommand, which routes
 * each command by its upper 16 bits to a group handler. Entry points and handlers set the volatile
 * m_NewStep and post SEND_MSG, and the thread passes that step to processWork, which calls the
 * matching flow object and returns the step to keep. A successful hardware program load sets a
 * flag, so the next application-level connect leads to DOWN_DONE and startBusiness rather than a
 * new login. BIOS and application connect retries share one counter. Ending goes through wantQuit,
 * which either asks the device to save its log or starts point deduction once, while reported
 * errors are mapped by step to a log save, an upload or quit.
 */
package com.lanmerel.cloud.obd.two.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.common.LocalProtocol;
import com.common.devprotocol.DevPackage;
import com.common.tools.ToolsHexString;
import com.norroro.commons.log.LogUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.lanmerel.cloud.obd.three.build.config.YhConfig;
import com.lanmerel.cloud.obd.three.version.Version;
import com.lanmerel.cloud.obd.two.R;
import com.lanmerel.cloud.obd.two.business.FlowDeductPoint;
import com.lanmerel.cloud.obd.two.business.FlowDeductPointFix;
import com.lanmerel.cloud.obd.two.business.FlowDownfile;
import com.lanmerel.cloud.obd.two.business.FlowFuncStartOperator;
import com.lanmerel.cloud.obd.two.business.FlowLoadHardwareProgram;
import com.lanmerel.cloud.obd.two.business.FlowLogin;
import com.lanmerel.cloud.obd.two.business.FlowLogout;
import com.lanmerel.cloud.obd.two.business.FlowUploadfile;
import com.lanmerel.cloud.obd.two.db.log.ClassLogStaff;
import com.lanmerel.cloud.obd.two.db.log.ClassLogUser;
import com.lanmerel.cloud.obd.two.dev.MsgQueue;
import com.lanmerel.cloud.obd.two.dev.NormalProcess;
import com.lanmerel.cloud.obd.two.modelmanager.ClassHardinfo;
import com.lanmerel.cloud.obd.two.modelmanager.ModelManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @brie 体检流程控制
 */

public final class FlowControl extends DispActivity {
    /**
     * tag 标签
     */
    private static final String TAG = FlowControl.class.getSimpleName();

    // 流程
    private FlowDeductPointFix m_deductPointFix = null;
    private FlowDownfile m_downfile = null;
    /**
     * Replaced each time a new BusinessThread runs, because that thread builds it inside run();
     * onDestroy quits its looper to end the thread.
     */
    private Handler mHandler = null;
    private FlowUploadfile m_upload = null;
    private FlowLogin m_login = null;
    private FlowLoadHardwareProgram m_loadHwProgram = null;
    private ClassLogStaff logStaff = null;              //日志
    private FlowDeductPoint m_deductPoint = null;
    private FlowFuncStartOperator m_FuncStartOperator =null;
    private FlowLogout m_logout = null;
    /**
     * Set true only after a successful hardware load in processWork. BIND_DONE and BIND_DONE_APP
     * consume it, and while it is true, failed application connects are retried instead of failing
     * at once.
     */
    private AtomicBoolean loadHardwareProgramOk = new AtomicBoolean(false);     // 硬件程序是否已经升级成功
    /**
     * Incremented by each BIOS connect failure, by each successful hardware load and by
     * application connect failures after a load. Nothing in this class resets it, so all three
     * draw on the same limit, checked as greater than 6.
     */
    private int m_tryConnHwCounter = 0;
    /**
     * Step the next SEND_MSG will run. It is written from the UI side and from handlers and read
     * on the business thread, hence volatile. WORK_ERROR_MASKHandler and COMMON_MASKHandler decide
     * by this value, not by m_CurrentStep.
     */
    private volatile int m_NewStep = FlowControl.LogonStep.LOGIN_SERVER;
    /**
     * Snapshot of m_NewStep taken by the business thread just before processWork. The only other
     * write resets it to LOGIN_SERVER when a BIOS connect succeeds.
     */
    private volatile int m_CurrentStep = FlowControl.LogonStep.LOGIN_SERVER;
    /**
     * Created by startBusiness. While the step is BUSINESS, non-Integer SEND_MSG payloads from
     * SendCommand are put here rather than handed to processWork.
     */
    public MsgQueue m_MsgQueue = null;
    private NormalProcess m_Process = null;
    /**
     * Starts null rather than NONE. wantQuit only compares against QUITING and QUITTED, so null
     * behaves as not yet quitting.
     */
    private QuitState quitState;

    /**
     * Guards reportResult, so point deduction is started at most once per activity, even when
     * several quit requests reach it.
     */
    private AtomicBoolean resultReported = new AtomicBoolean(false);


    /**
     * Step codes read by processWork and WORK_ERROR_MASKHandler. Codes 1 to 8 cover login and
     * preparation, and 128 and above cover business and closing. A value not listed reaches the
     * default branches, which only log.
     */
    private class LogonStep {
        public static final int LOGIN_SERVER = 1;                         //登录服务器
        public static final int START_DEDUCT_POINT_FIX = 2;               //开始扣点修正
        public static final int DEDUCT_POINT_FIX = 3;                     //扣点修正结果
        public static final int VNUMBERCHECK = 4;                         //读车架号
        public static final int FUNCSTART = 5;                            //功能启动
        public static final int DOWNLOAD_FILE = 6;                        //下载文件
        public static final int LOAD_SECURITY_PROGRAM = 7;                //加载安全芯片
        public static final int LOAD_HARDWARE_PROGRAM = 8;                //加载硬件
        public static final int BUSINESS = 128;                            //业务
        public static final int DEDUCT_POINT = 130;                       //扣点
        public static final int SAVE_DEV_RECORD = 131;                    //保存设备记录到手机
        public static final int UPLOAD_TO_SERVER = 132;               //向服务器上传数据
        public static final int LOGOUT = 1000;                //登出
    }

    /**
     * descrip  开始连接设备
     * -------------------------------------------------------------
     */
    private void initWork() {

        print(1, "开始连接设备");
        SendCommandToUI(UiProtocol.addResult, getString(R.string.work_get_device_info));
        // The CONNECT message carries this activity as obj. BIND_FALSE in
        // YHHARDWAREINFO_MASKHandler re-sends the same kind of message while retries remain.
        Message msg11 = new Message();
        msg11.what = LocalProtocol.YHHardwareInfo.YHHARDWAREINFO_CONNECT;
        msg11.obj = this;
        // Keep getInstance() before reading the static ClassHardinfo.m_handler; every use in this
        // class follows that order.
        ClassHardinfo.getInstance();
        ClassHardinfo.m_handler.sendMessage(msg11);
    }

    /**
     * descrip  类被创建时执行
     * -----------------------------------------------------------------------
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the parent reports not ready, the flow objects are never created and stay null;
        // onDestroy checks m_login for null before using it.
        if (isReady) {
            initObject();
        }
    }

    /**
     * descrip  判断存储卡可用性
     * -----------------------------------------------------------------------
     */
    protected void startWork() {
        // Called on the business thread by its first WORK_START_WORK message. If the storage
        // directory check returns false, no connect message is sent from here.
        if (YhConfig.getInstance().getStorageDirectory()) {
            initWork();
        }
    }

    /**
     * Synchronized on the activity, so the business thread, the UI thread and the flow objects
     * that receive this client obtain it one at a time.
     */
    @Override
    public synchronized AsyncHttpClient getAsyncHttpClient() {
        return super.getAsyncHttpClient();
    }

    /*******************************************************************************
     * Descrip: 业务线程的消息分发. 体检终端的所欲业务消息都经过此方法.
     *
     * @param msg
     *          配置参数
     * @return 下一步骤.
     ******************************************************************************/
    private int processWork(int step, Message msg) {
        // retn starts as the current step, so a flow still waiting for responses receives the next
        // SEND_MSG again. The caller stores the return value into m_NewStep, which overwrites any
        // m_NewStep change made while this method ran; DEDUCT_POINT therefore returns the same
        // value it assigns.
        int retn = step;
        Object objContent;
        // A null message gives the flows a null payload; the business thread itself always passes
        // the message it received.
        if (msg == null) {
            objContent = null;
        } else {
            objContent = msg.obj;
        }

        switch (step) {
            case FlowControl.LogonStep.LOGIN_SERVER: {
                print(0, "登录服务器流程");

                // Login responses arrive here as later SEND_MSG payloads. The first call after a
                // BIOS connect has a null payload, because that SEND_MSG is posted without obj.
                m_login.loginOperate(objContent);
                break;
            }

            case FlowControl.LogonStep.START_DEDUCT_POINT_FIX: {
                // openLog reads the UUID, ID card and device IDs held by m_login, so this step
                // needs login to have filled them. The step moves straight on, so responses to
                // startFix reach handleRsp in the next case.
                openLog();
                retn = FlowControl.LogonStep.DEDUCT_POINT_FIX;
                m_deductPointFix.startFix();
                break;
            }

            case FlowControl.LogonStep.DEDUCT_POINT_FIX: {
                print(0, "扣点修正流程");
                m_deductPointFix.handleRsp(objContent);
                break;
            }

            case FlowControl.LogonStep.VNUMBERCHECK: {
                // This step and LOAD_SECURITY_PROGRAM only log and keep the step. The useful work
                // for WORK_READVNDONE happens in setLogFlag.
                print(0, "读车架号流程代码已屏蔽");
                break;
            }
            case FlowControl.LogonStep.FUNCSTART: {
                print(0, "启动功能流程");
                m_FuncStartOperator.funcStartOperate(objContent);
                break;
            }
            case FlowControl.LogonStep.DOWNLOAD_FILE: {
                print(0, "文件下载流程");
                m_downfile.downLoadOperate(msg.obj);
                break;
            }

            case FlowControl.LogonStep.LOAD_SECURITY_PROGRAM: {
                print(0, "装载安全芯片程序流程代码已屏蔽");
                break;
            }
            case FlowControl.LogonStep.LOAD_HARDWARE_PROGRAM: {
                // handleRsp returns -1 for failure, 1 for a finished load and any other value
                // while loading continues. Only 1 changes the step, so after -1 the step stays
                // LOAD_HARDWARE_PROGRAM.
                int ret = m_loadHwProgram.handleRsp(objContent);

                if (-1 == ret) {
                    m_loadHwProgram.finishLoad(false);
                    print(2, "加载硬件程序失败");
                } else if (1 == ret) {
                    m_loadHwProgram.finishLoad(true);

                    // The step becomes BUSINESS now, but business itself starts later: the
                    // application-level reconnect reports BIND_DONE_APP, which sends DOWN_DONE to
                    // startBusiness.
                    retn = FlowControl.LogonStep.BUSINESS;
                    print(1, "加载硬件程序成功");

                    // 告诉UI正在重新连接设备
                    SendCommandToUI(UiProtocol.addStatus, getString(R.string.work_reconnect_device));

                    //  断开网络
                    ModelManager.GetNetModel()
                            .CloseNet(LocalProtocol.Net.NET_SEND_TO_H);
                    ClassHardinfo.getInstance();
                    ClassHardinfo.m_handler.sendEmptyMessage(
                            LocalProtocol.YHHardwareInfo.YHHARDWAREINFO_SUSPEND_HEARTBEAT);

                    // The flag makes the next BIND_DONE_APP continue into business and lets
                    // BIND_FALSE_APP retry. The counter increment counts against the retry limit:
                    // with no earlier BIOS failures it becomes 1, so application failures that
                    // raise it to 2 through 6 retry, and the one that raises it to 7 gives up.
                    loadHardwareProgramOk.set(true);
                    m_tryConnHwCounter++;
                    LogUtils.d("m_tryConnHwCounter = " + m_tryConnHwCounter);

                    // 发送延迟消息，过4秒连接设备等待设备启动链接
                    Message msg11 = new Message();
                    msg11.what = LocalProtocol.YHHardwareInfo.YHHARDWAREINFO_CONNECT_APP;
                    msg11.obj = this;
                    ClassHardinfo.getInstance();
                    // The BIND_DONE_APP and BIND_FALSE_APP cases handle the outcome of this
                    // connect. BIND_FALSE_APP re-sends CONNECT_APP without this delay.
                    ClassHardinfo.m_handler.sendMessageDelayed(msg11,
                            4000L);

                }
                break;
            }
            case FlowControl.LogonStep.BUSINESS: {
                print(0, "业务中...");
                break;
            }
            case FlowControl.LogonStep.DEDUCT_POINT: {           // 设备扣点
                print(0, "扣点流程");
                // A return of 1 or -1 ends deduction either way and moves on to saving the device
                // record; any other value keeps the step, so the next response returns here.
                // command_1101 sleeps one second on this thread, and the 1101 frame it queues is
                // handled only after this method returns.
                int ret = m_deductPoint.handleRsp(objContent);
                if (1 == ret || -1 == ret) {                 // 扣点成功; 扣点失败，直接跳过该步骤
                    retn = FlowControl.LogonStep.SAVE_DEV_RECORD;
                    m_NewStep = retn;
                    command_1101("processWork-->DEDUCT_POINT");
                }else{
                    print(0, "扣点流程在继续...");
                }
                break;
            }

            case FlowControl.LogonStep.SAVE_DEV_RECORD: {           // 接收到备份设备数据消息：保存到手机
                print(0, "备份设备日志到手机");
                // Only Bundle payloads are passed to the device worker started in startBusiness;
                // any other payload is ignored in this step.
                if (objContent instanceof Bundle) {
                    m_Process.putRXMsg(objContent);
                }
                break;
            }

            case FlowControl.LogonStep.UPLOAD_TO_SERVER: {
                // This step and LOGOUT only log. The upload and logout work runs directly in
                // UploadFileToServer and LogonOut on the caller's thread.
                print(0, "上传服务器流程");
                break;
            }

            case FlowControl.LogonStep.LOGOUT: {                 // 退出
                print(0, "登出流程");
                break;
            }
            default: {
                print(0, "子线程--processWork--收到未处理指令");
                break;
            }
        }
        return retn;
    }

    //----------------------------------------------------------------------------------
    public void piontFix() {
        // Entry points share one pattern: set m_NewStep, post an empty SEND_MSG, then update the
        // progress bar. The thread reads m_NewStep only when it handles the message, so if another
        // entry point changes it first, the later step is the one that runs.
        m_NewStep = FlowControl.LogonStep.START_DEDUCT_POINT_FIX;
        Message sndm = new Message();
        sndm.what = LocalProtocol.common.SEND_MSG;

        mHandler.sendMessage(sndm);
        stepProcessBar();
    }

    /**
     * Moves to FUNCSTART. funcStartOperate first sees a null payload, then the payloads of later
     * SEND_MSGs.
     */
    public void FuncStart(){
        m_NewStep = FlowControl.LogonStep.FUNCSTART;
        Message sndm = new Message();
        sndm.what = LocalProtocol.common.SEND_MSG;
        mHandler.sendMessage(sndm);
        stepProcessBar();
    }

    /**
     * @param fileName 文件名
     * @brief 进入下载文件流程
     * -------------------------------------------------------------
     */
    public void DownFileList(String[] fileName) {

        m_NewStep = FlowControl.LogonStep.DOWNLOAD_FILE;
        Message sndm = new Message();
        sndm.what = LocalProtocol.common.SEND_MSG;
        // The file names ride on the SEND_MSG as obj, so downLoadOperate receives them on the
        // first pass of DOWNLOAD_FILE.
        sndm.obj = fileName;

        mHandler.sendMessage(sndm);
        stepProcessBar();
    }

    /**
     * @brief 下载文件后加载硬件程序
     * -------------------------------------------------------------
     */
    public void loadFile() {
        String secFileName = "";                //没有安全芯片
        if (secFileName.isEmpty()) {
            // 进入装载硬件程序
            loadHardwareProgram();
        }
        // loadHardwareProgram also steps the progress bar when m_downfile is set, so on that path
        // the bar is stepped twice.
        stepProcessBar();
    }

    /**
     * @param
     * @brief 加载硬件程序
     * -------------------------------------------------------------
     */
    private void loadHardwareProgram() {
        // Without the download flow nothing happens here, and the step is left unchanged.
        if (m_downfile != null) {
            String hwfileName = m_downfile.getHwFile();
            // An empty hardware file name skips loading. The step becomes BUSINESS and
            // DOWN_DONE is sent, which starts the business flow directly.
            if (!hwfileName.isEmpty()) {
                // 进入装载硬件程序
                SendCommandToUI(UiProtocol.addStatus, getString(R.string.work_load_hardware_program, 0));
                // The step is set before startLoad so responses to the load reach the
                // LOAD_HARDWARE_PROGRAM case. The path is plain concatenation, so
                // DOWNLOAD_DEV_FILES_FOLDER must end with a separator: a folder a/b/ and a name
                // x.bin give a/b/x.bin.
                m_NewStep = FlowControl.LogonStep.LOAD_HARDWARE_PROGRAM;
                int iRet = m_loadHwProgram
                        .startLoad(new File(
                                YhConfig.getInstance().DOWNLOAD_DEV_FILES_FOLDER
                                        + hwfileName));

                // A non-zero start result ends the load as failed at once. The step remains
                // LOAD_HARDWARE_PROGRAM, so a later WORK_ERROR_ERROR leads to an upload.
                if (iRet != 0) {
                    m_loadHwProgram.finishLoad(false);
                }
            } else {
                // 设备无需装载硬件程序,直接进入业务中
                SendCommandToUI(UiProtocol.addStatus, getString(R.string.work_read_V_feature));
                m_NewStep = FlowControl.LogonStep.BUSINESS;
                // SendCommand runs DOWN_MASKHandler synchronously, so startBusiness runs on this
                // caller's thread before the progress bar is stepped.
                SendCommand(LocalProtocol.Down.DOWN_DONE, null);
            }
            stepProcessBar();
        }
    }

    /*
     * 要退出啦，通知所有设备及业务完成处理
     */
    public void wantQuit(QuitType type){
        // Only the first call acts. Command_1101 asks the device to save its log after a
        // one-second pause. Over, Interrupt and Fail all start point deduction through
        // reportResult, which runs at most once.
        if(quitState == QuitState.QUITING || quitState == QuitState.QUITTED)
            return;
        if(type == QuitType.Command_1101)
            command_1101("wantQuit");
        else
            reportResult();

        quitState = QuitState.QUITING;
    }

    /********************************************************************************
     * descrip 给设备发送1101命令，即让设备保存日志的命令
     ********************************************************************************/
    private void command_1101(String strWhere) {
        // The one-second pause blocks whichever thread calls this: the business thread from
        // DEDUCT_POINT, or the caller of wantQuit or SendCommand. An interrupt is printed, and the
        // command is still sent.
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // SAVE_DEV_RECORD is set before the command goes out. Bundle payloads that arrive
        // afterwards are posted by COMMON_MASKHandler and handed to m_Process by processWork.
        m_NewStep = LogonStep.SAVE_DEV_RECORD;
        byte[] bArr = new byte[]{0x11, 0x01};
        // sendMessageToDev wraps these two bytes in a DevPackage and queues them on the business
        // thread. Without a handler they are only logged.
        sendMessageToDev(bArr);
        print(1,"发送了1101，等待设备上传日志" + ":" + strWhere);

        stepProcessBar();
    }

    private void quit(boolean ok)
    {
        // Sends the final text to the UI as a quit command. setFinishMessage then adds the same
        // text, plus the end and elapsed time, to the results. It changes neither the step nor
        // quitState.
        String strRes;
        if (ok) {
            strRes = getString(R.string.work_work_isfinish);
        } else {
            strRes = getString(R.string.work_work_isfailed);
        }
        SendCommandToUI(UiProtocol.setUIQuit, strRes);
        setFinishMessage(ok);
    }

    public void UploadFileToServer(){
        // Runs upLoadOperate on the caller's thread rather than through the business thread.
        // Setting UPLOAD_TO_SERVER first means an error reported during upload ends in
        // quit(false).
        m_NewStep = LogonStep.UPLOAD_TO_SERVER;
        m_upload.upLoadOperate();

        stepProcessBar();
    }
    @Override
    public void OutputLogToSdcard() {
        // Before openLog has run, logStaff is null. The resulting exception is caught and printed
        // like any other failure here.
        try {
            ClassLogStaff logStaff = getLogStaff();
            logStaff.getText(YhConfig.getInstance().MOBILE_LOG);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    //--------------------------------------------------------

    public void LogonOut() {
        // With the step at LOGOUT, an error from the logout flow still ends in quit(true).
        // LOGOUT_DONE ends in quit(true) through LOGIN_MASKHandler.
        m_NewStep = FlowControl.LogonStep.LOGOUT;
        m_logout.LogonOutOperate();
    }

    //--------------------------------------------------------

    /**
     * descrip  对话框向该对象传递命令
     * -----------------------------------------------------------------
     * @param ucmd    命令
     * @param obj    消息内容
     */
    @Override
    public int SendCommand(int ucmd, Object obj) {
        // Called from the UI side, from the business thread, and recursively by the handlers
        // below. An exception in any handler is logged and 0 is returned.
        LogUtils.d(TAG, "SendCommand:" + ucmd);
        int iRet = 0;
        try {

            // Commands are grouped by their upper 16 bits. For example, 134217735 (0x08000007)
            // masks to 134217728 (0x08000000) and goes to WORK_MASKHandler. The mask
            // constants used as cases are compared only by those bits.
            switch ((ucmd & 0xffff0000)) {
                case LocalProtocol.common.COMMON_MASK:
                    iRet = COMMON_MASKHandler(ucmd, obj);
                    break;
                case LocalProtocol.YHHardwareInfo.YHHARDWAREINFO_MASK:
                    iRet = YHHARDWAREINFO_MASKHandler(ucmd, obj);
                    break;
                case LocalProtocol.Main.MAIN_MASK:
                    // Main-group commands are accepted and ignored, returning 0.
                    break;
                case LocalProtocol.Login.LOGIN_MASK:
                    iRet = LOGIN_MASKHandler(ucmd, obj);
                    break;
                case LocalProtocol.Down.DOWN_MASK:
                    iRet = DOWN_MASKHandler(ucmd, obj);
                    break;
                case LocalProtocol.Work.WORK_MASK:
                    iRet = WORK_MASKHandler(ucmd, obj);
                    break;

                case LocalProtocol.WorkError.WORK_ERROR_MASK:
                    iRet = WORK_ERROR_MASKHandler(ucmd, obj);
                    break;
                default:
                    print(2, "收到未处理的事件");
                    break;
            }

        } catch (Exception e) {
            print(3, "异常1125:" + e.getLocalizedMessage());
            e.printStackTrace();
        }
        return iRet;
    }

    // 登录阶段
    private int LOGIN_MASKHandler(int ucmd, Object obj) {
        int iRet = 0;
        // Every login-group command, handled or not, first has its payload shown as a result.
        // LOGOUT_DONE ends as success, LOGIN_FALSE and LOGOUT_FALSE end as failure, and other
        // login commands only show the payload.
        SendCommandToUI(UiProtocol.addResult, obj);
        switch (ucmd) {
            case LocalProtocol.Login.LOGOUT_DONE:                                  //登录成功
                quit(true);
                break;
            case LocalProtocol.Login.LOGIN_FALSE:                           //登录失败
            case LocalProtocol.Login.LOGOUT_FALSE:
                quit(false);
                break;
        }
        return iRet;
    }

    // 业务阶段
    private int WORK_MASKHandler(int ucmd, Object obj) {
        int iRet = 0;
        switch (ucmd) {
            // WORK_FLASE has no break and falls into WORK_FINISH; both only log.
            case LocalProtocol.Work.WORK_FLASE:                                   //出错--联网失败？
                LogUtils.d(TAG, "异常退出处理...");
            case LocalProtocol.Work.WORK_FINISH:                             //终端业务正常结束
                LogUtils.d(TAG, "正常退出处理...");
                break;
            case LocalProtocol.Work.WORK_SEND_TO_H:                               //重发给设备
                // obj must be the Message posted by sendMessageToDev and passed on by the business
                // thread. Its obj is the Bundle with the framed bytes, and the network module's
                // result is returned.
                iRet = ModelManager.GetNetModel().SendCommand(
                                LocalProtocol.Net.NET_SEND_TO_H, ((Message) obj).obj);
                break;
            //收到来自设备的返回数据
            case LocalProtocol.Work.WORK_READVNDONE:
            {
                // The VNUMBERCHECK step only logs. setLogFlag then writes the bundle's vdstring
                // into the staff log, once openLog has created it.
                m_NewStep = FlowControl.LogonStep.VNUMBERCHECK;
                Message sndm = new Message();
                sndm.what = LocalProtocol.common.SEND_MSG;
                sndm.obj = obj;
                mHandler.sendMessage(sndm);
                setLogFlag(obj);
            }
            break;
            default:
        }
        return iRet;
    }

    // 下载阶段
    private int DOWN_MASKHandler(int ucmd, Object obj) {
        switch (ucmd) {
            case LocalProtocol.Down.DOWN_DONE:       //登录业务下载文件已完毕
                // DOWN_DONE comes either from loadHardwareProgram when no hardware file is needed,
                // or from BIND_DONE_APP after a reload. startBusiness runs on the sender's thread.
                SendCommandToUI(UiProtocol.addResult,getString(com.lanmerel.cloud.obd.two.R.string.work_business_is_ready));
                startBusiness();
                break;
            case LocalProtocol.Down.DOWN_FALSE:
            {
                // WORK_ERROR_ERROR has the same upper 16 bits as
                // WORK_ERROR_MASK, so this is handled as a work error.
                SendCommand(LocalProtocol.WorkError.WORK_ERROR_ERROR, obj);
                break;
            }
            default:
                break;
        }
        return 0;
    }

    /**
     * descrip  各业务进行
     * -----------------------------------------------------------------
     */
    private void startBusiness() {
        // The heartbeat is suspended for the business phase; closeNet resumes it when the activity
        // is destroyed.
        ClassHardinfo.getInstance();
        ClassHardinfo.m_handler.sendEmptyMessage(
                LocalProtocol.YHHardwareInfo.YHHARDWAREINFO_SUSPEND_HEARTBEAT);

        // The queue is created before the index check, so COMMON_MASKHandler has somewhere to put
        // business payloads even when no worker thread starts.
        m_MsgQueue = new MsgQueue();
        try {
            // 业务序号不小于1000时不启动处理线程
            if (Integer.valueOf(this.indexString) >= 1000) {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // NormalProcess receives this activity, is reachable through getM_Process, and is stopped
        // by onDestroy.
        m_Process = new NormalProcess(this);
        m_Process.start();
    }

    /**
     * descrip  接收hyprojcet发送的json解析命令
     * ----------------------------------------------------------------
     * @param action  指令编号
     * @param jsonObj  参数
     * @param strCallbackId  响应id
     */
    @Override
    public void ExecServer(int action, String jsonObj, String strCallbackId) {
        // The string returned by the plugin manager is only logged, not returned to the caller.
        String result = pluginManager.exec(action, jsonObj, strCallbackId);
        print(0, "已交给插件异步执行：" + result
                + " action:" + action);
    }

    /**
     * descrip  发送json命令
     * ---------------------------------------------------------------
     */
    @Override
    public void ExecApp(int action, String jsonObj, String strCallbackId) {
        // Unknown actions match no case and do nothing. Any JSONException, such as a missing
        // "message" or "op" key, is shown to the UI and logged with the raw JSON.
        try {
            switch (action) {
                case UiProtocol.jsReqClearHistory:
                    clearHistory();
                    break;
                case UiProtocol.jsReqClearCache:
                    clearCache();
                    break;
                case UiProtocol.jsReqExitApp:
                    endActivity();
                    break;
                case UiProtocol.jsReqClientLogData:
                    if (jsonObj != null) {
                        // Stores the page's "message" text as a user log record through
                        // saveRecord; a null jsonObj is skipped.
                        saveRecord(new JSONObject(jsonObj).getString("message"));
                    }
                    break;
                case UiProtocol.jsReqDebugLogData:
                    if (jsonObj != null) {
                        JSONObject json = new JSONObject(jsonObj);
                        print(1,
                                json.getString("message"));
                    }
                    break;
                case UiProtocol.jsReqEndData:
                    // The page's end request starts the upload directly, on the thread that called
                    // ExecApp.
                    UploadFileToServer();
                    break;
                case UiProtocol.jsReqSeachFile:
                    // Search and MD5 requests are handed to the plugins like the others, with the
                    // returned string logged.
                    String result = pluginManager.exec(action, jsonObj,
                            strCallbackId);
                    print(0, "已交给插件异步执行："
                            + result + " action:" + action);
                    break;
                case UiProtocol.jsReqMD5:
                    String execResult = pluginManager.exec(action, jsonObj,
                            strCallbackId);
                    print(0, "已交给插件异步执行："
                            + execResult + " action:" + action);
                    break;
                case UiProtocol.jsReqSaveFileInfo:
                    pluginManager.exec(action, jsonObj, strCallbackId);
                    break;
                case UiProtocol.jsReqListFilesInDir:
                    pluginManager.exec(action, jsonObj, strCallbackId);
                    break;
                case UiProtocol.jsUploadFileToSerVer:
                    pluginManager.exec(action, jsonObj, strCallbackId);
                    break;
                case UiProtocol.jsLoginServer:
                    print(0, " 新建子线程开始业务");
                    // mHandler exists only once this thread has started. Methods that post to it
                    // need this action to have run. A repeated start ends the thread before.
                    if (mHandler != null)
                        mHandler.getLooper().quit();
                    // The new thread creates its own Looper and a new mHandler. Its first message
                    // is WORK_START_WORK, which begins the device connection.
                    BusinessThread mBussinessThread = new BusinessThread();
                    mBussinessThread.start();
                    break;

                case UiProtocol.jsReqSetHttpTimeOut:
                    pluginManager.exec(action, jsonObj, strCallbackId);
                    break;
                case UiProtocol.jsLoadHelpHtml:
                    // An op of 1 opens the help page and any other value closes it. A null jsonObj
                    // does nothing, and a missing op throws JSONException, handled below.
                    int option;
                    if(jsonObj != null){
                        option = new JSONObject(jsonObj).getInt("op");
                        if(option == 1){
                            loadHelpHtml();
                        }else{
                            finishHelpHtml();
                        }
                    }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            String result = "js请求的json格式错误：" + jsonObj;
            SendCommandToUI(UiProtocol.addResult, result);
            print(1, result);
        }

    }

    /**
     * descrip  业务线程
     * -----------------------------------------------------------------
     */
    private class BusinessThread extends Thread {
        /**
         * Looper.prepare must come before the Handler is built, because the no-argument Handler
         * constructor binds to the current thread's Looper.
         */
        @Override
        public void run() {
            LogUtils.d(TAG, "消息循环子线程已启动");

            // 执行消息循环
            Looper.prepare();
            mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    try {
                        // Messages are routed by their upper 16 bits, as in SendCommand; only
                        // SEND_MSG, WORK_START_WORK and WORK_SEND_TO_H do anything here.
                        switch (msg.what & 0xffff0000) {
                            case LocalProtocol.Main.MAIN_MASK:
                                break;

                            case LocalProtocol.common.COMMON_MASK:
                                switch (msg.what) {
                                    case LocalProtocol.common.SEND_MSG:               //内部命令发送消息
                                        try {
                                            // processWork is called only here, so its calls never
                                            // overlap: each SEND_MSG runs one step after the
                                            // previous one has returned.
                                            m_CurrentStep = m_NewStep;
                                            LogUtils.d("m_CurrentStep = " + m_CurrentStep);
                                            m_NewStep = processWork(m_CurrentStep, msg);
                                            LogUtils.d("m_NewStep = " + m_NewStep);
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                            print(3, "异常181:" + ex.getLocalizedMessage());
                                        }
                                        break;

                                    default:
                                        break;
                                }
                                break;

                            case LocalProtocol.Work.WORK_MASK:
                                switch (msg.what) {
                                    case LocalProtocol.Work.WORK_START_WORK:
                                        startWork();
                                        break;

                                    case LocalProtocol.Work.WORK_SEND_TO_H:
                                        // The whole Message is passed, so WORK_MASKHandler can
                                        // take the Bundle from its obj and send it through the
                                        // network module.
                                        FlowControl.this.SendCommand(LocalProtocol.Work.WORK_SEND_TO_H, msg);
                                        break;
                                }
                                break;
                            default:
                                LogUtils.d(TAG, "工作线程未处理指令：" + msg.what);
                        }

                    } catch (Exception e) {
                        // Catching here keeps the loop alive after a message fails.
                        print(3, "异常199:" + e.getLocalizedMessage());
                    }
                }
            };

            // This first message is queued before Looper.loop and handled as soon as the loop
            // starts.
            mHandler.sendMessage(mHandler.obtainMessage(LocalProtocol.Work.WORK_START_WORK));

            Looper.loop();
        }
    }

    @Override
    public void sendMessageToDev(byte[] bArr) {
        // The payload is framed as a DevPackage with the byte 0xC0 and its length, then queued on
        // the business thread as WORK_SEND_TO_H under the keys "data" and "size". Without a
        // handler the frame is dropped after logging.
        print(0, "ToDev:", bArr);
        if (mHandler != null) {
            DevPackage data = new DevPackage((byte) 0xC0, bArr.length, bArr);
            byte[] tempbuf = data.getBytes().array();
            Bundle bundle = new Bundle();
            bundle.putByteArray("data", tempbuf);
            bundle.putInt("size", tempbuf.length);
            Message msgAdd2 = new Message();
            msgAdd2.what = LocalProtocol.Work.WORK_SEND_TO_H;
            msgAdd2.obj = bundle;
            mHandler.sendMessage(msgAdd2);
        } else {
            LogUtils.d(TAG, "mHandler未初始化完毕就使用...");
        }
    }

    /**
     * descrip 通用消息处理
     * -----------------------------------------------------------------
     * @param ucmd    命令
     * @param obj    消息内容
     */
    private int COMMON_MASKHandler(int ucmd, Object obj) {
        // For non-Integer SEND_MSG payloads: in BUSINESS they go to m_MsgQueue. Otherwise only a
        // Bundle is reposted to the business thread as SEND_MSG, where the current step's flow
        // reads it; null and other types are dropped.
        switch (ucmd) {
            case LocalProtocol.common.SEND_MSG:
                // An Integer payload reports a link state. Only state 2 is turned into an error,
                // which goes to WORK_ERROR_MASKHandler through WORK_ERROR_ERROR.
                if (obj instanceof Integer) {
                    int what = ((Integer) obj).intValue();
                    switch (what) {
                        case LocalProtocol.common.HARDWARE_NET_BREAK: {
                            // A broken hardware link becomes a work error with a fixed message, so
                            // the step mapping in WORK_ERROR_MASKHandler decides what follows. A
                            // UDP break or any other code is only logged.
                            SendCommand(LocalProtocol.WorkError.WORK_ERROR_ERROR, this
                                    .getString(R.string.work_net_device_broken));
                            LogUtils.d(TAG, "硬件连接断开");
                        }
                        break;

                        case LocalProtocol.common.UDP_NET_BREAK: {
                            LogUtils.d(TAG, "UPD硬件连接断开");
                        }
                        break;

                        default: {
                            LogUtils.d(TAG, "待处理SEND_MSG");
                        }
                    }
                } else {
                    if (m_NewStep == FlowControl.LogonStep.BUSINESS) {
                        m_MsgQueue.put(obj);
                        break;
                    }

                    if (obj != null && obj instanceof Bundle) {
                        Message sndm = new Message();
                        sndm.what = ucmd;
                        sndm.obj = obj;
                        mHandler.sendMessage(sndm);
                    }
                }
                break;
            default:
                break;
        }
        return 0;
    }

    /**
     * descrip YhDeviceInfoActivity层消息 已修改
     * -----------------------------------------------------------------
     */
    private int YHHARDWAREINFO_MASKHandler(int ucmd, Object obj) {
        switch (ucmd) {
            // After a hardware reload, the flag is cleared and this thread waits one second, with
            // no new login. Otherwise the data route is claimed, and both step fields are reset to
            // LOGIN_SERVER before the SEND_MSG that starts login. If claiming fails, nothing
            // further is posted from here.
            case LocalProtocol.YHHardwareInfo.YHHARDWAREINFO_BIND_DONE: {       // BIOS状态下的设备连接成功

                LogUtils.d("BIOS连接设备成功" + m_tryConnHwCounter);
                if (loadHardwareProgramOk.get()) {
                    loadHardwareProgramOk.set(false);

                    // 等待设备完成服务加载
                    try {
                        Thread.sleep(1000);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    LogUtils.d("BIOS连接设备成功" + m_tryConnHwCounter);
                } else {
                    boolean bIniState = initNetWork();
                    if (bIniState) {
                        this.m_NewStep = FlowControl.LogonStep.LOGIN_SERVER;
                        m_CurrentStep = FlowControl.LogonStep.LOGIN_SERVER;
                        Message sndm = new Message();
                        sndm.what = LocalProtocol.common.SEND_MSG;
                        mHandler.sendMessage(sndm);
                    }

                }

            }
            break;

            case LocalProtocol.YHHardwareInfo.YHHARDWAREINFO_BIND_FALSE: {        // BIOS状态下的设备连接失败
                LogUtils.d("BIOS连接设备失败" + " m_tryConnHwCounter = "
                        + m_tryConnHwCounter);

                // Failures retry until the shared counter passes 6. With no earlier reload,
                // failures 1 to 6 retry and the 7th gives up. LOGIN_FALSE has the same
                // upper 16 bits as LOGIN_MASK, so the give-up goes through
                // LOGIN_MASKHandler to quit(false).
                m_tryConnHwCounter++;
                if (m_tryConnHwCounter > 6) {
                    SendCommand(LocalProtocol.Login.LOGIN_FALSE,
                            this.getString(R.string.work_connect_device_failed));
                } else {
                    // 通过消息队列来连接设备
                    Message msg11 = new Message();
                    msg11.what = LocalProtocol.YHHardwareInfo.YHHARDWAREINFO_CONNECT;
                    msg11.obj = this;
                    ClassHardinfo.getInstance();
                    ClassHardinfo.m_handler.sendMessage(msg11);
                }
            }
            break;

            case LocalProtocol.YHHardwareInfo.YHHARDWAREINFO_BIND_DONE_APP: {      // TCP APP 层连接成功
                LogUtils.d("TODO:");
                // Runs only after a hardware reload. It clears the flag, waits a second, and then
                // sends DOWN_DONE, which DOWN_MASKHandler turns into startBusiness.
                if (loadHardwareProgramOk.get()) {
                    loadHardwareProgramOk.set(false);
                    try {
                        Thread.sleep(1000);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    LogUtils.d("TCP APP 层 连接设备成功" + m_tryConnHwCounter);
                    SendCommand(LocalProtocol.Down.DOWN_DONE, null);
                }

            }
            break;
            case LocalProtocol.YHHardwareInfo.YHHARDWAREINFO_BIND_FALSE_APP: {
                LogUtils.d("TODO:");
                LogUtils.d("TCP APP 层 连接设备失败"
                        + "  m_tryConnHwCounter = "
                        + m_tryConnHwCounter);
                // Without a preceding reload, the first application-level failure goes straight to
                // LOGIN_FALSE and quit(false). After a reload the flag stays true during retries,
                // since only a successful bind or onDestroy clears it.
                if (loadHardwareProgramOk.get()) {

                    // 通过消息队列来连接设备
                    m_tryConnHwCounter++;
                    if (m_tryConnHwCounter > 6) {
                        SendCommand(LocalProtocol.Login.LOGIN_FALSE,
                                this.getString(R.string.work_connect_device_failed));
                    } else {
                        // Retries go out immediately, without the 4000 ms delay used after the
                        // load.
                        Message msg11 = new Message();
                        msg11.what = LocalProtocol.YHHardwareInfo.YHHARDWAREINFO_CONNECT_APP;
                        msg11.obj = this;
                        ClassHardinfo.getInstance();
                        ClassHardinfo.m_handler.sendMessage(msg11);
                    }
                } else {
                    SendCommand(LocalProtocol.Login.LOGIN_FALSE,
                            this.getString(R.string.work_connect_device_failed));
                }
            }

            break;
        }
        return 0;
    }

    /**
     * descrip  工作失败阶段
     * -----------------------------------------------------------------
     */
    private int WORK_ERROR_MASKHandler(int ucmd, Object obj) {
        switch (ucmd) {
            case LocalProtocol.WorkError.WORK_ERROR_ERROR: {
                // The payload is shown as the error text whatever the step. The decision uses
                // m_NewStep, the most recently set step, which can be ahead of the step
                // processWork last ran.
                SendCommandToUI(UiProtocol.setErrorInfo, obj);
                // What happens after an error depends on the current step. During deduction the
                // device is asked to save its log. During login, save or upload the flow fails.
                // Logout errors still end as success. All other steps go on to upload.
                switch(m_NewStep){
                    case LogonStep.DEDUCT_POINT: {
                        LogUtils.d(TAG, "需要退出设备");
                        command_1101("WORK_ERROR_MASKHandler->DEDUCT_POINT");
                        return 0;
                    }

                    case LogonStep.LOGIN_SERVER:
                    case LogonStep.SAVE_DEV_RECORD:
                    case LogonStep.UPLOAD_TO_SERVER:
                        LogUtils.d(TAG, "上传日志失败，需退出");
                        quit(false);
                        return 0;

                    case LogonStep.BUSINESS: {
                        LogUtils.d(TAG, "需要扣点？");
                        UploadFileToServer();
                        return 0;
                    }

                    case LogonStep.LOGOUT: {
                        LogUtils.d(TAG, "登出失败");
                        quit(true);
                        return 0;
                    }
                    case LogonStep.DEDUCT_POINT_FIX:
                    case LogonStep.DOWNLOAD_FILE:
                    case LogonStep.FUNCSTART:
                    case LogonStep.LOAD_HARDWARE_PROGRAM:
                    case LogonStep.LOAD_SECURITY_PROGRAM:
                    case LogonStep.START_DEDUCT_POINT_FIX:
                    case LogonStep.VNUMBERCHECK: {
                        UploadFileToServer();
                        return 0;
                    }

                    // Reached for a step with no case here. Only the log line is written, and the
                    // UI keeps the error text set above.
                    default:
                        LogUtils.d(TAG, "通知界面退出哦");
                }
            }
            break;
            default:
        }
        return 0;
    }

    /**
     * @descrip 在网络模块注册数据接收权
     * ------------------------------------------------------------------------------
     */
    private Boolean initNetWork() {
        // BindToH returning 0 counts as failure and is shown to the UI. An exception from the
        // routing module is printed and leaves the result true, so login still starts.
        Boolean bRet = true;
        try {
            // 在网络模块注册自己拥有数据接收权
            int iRet = 0;
            iRet = ModelManager.GetDataRouting().BindToH(this);
            if (0 == iRet) {
                SendCommandToUI(UiProtocol.addResult,
                        getString(R.string.work_register_module_failed));
                LogUtils.d(TAG, "注册数据接收权失败，待处理退出操作");
                bRet = false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return bRet;
    }

    /**
     * @descrip 注销数据接收权
     * ------------------------------------------------------------------------------
     */
    private void UnBindObj() {
        // Releases the claim made by initNetWork. Any exception is printed, since this runs from
        // onDestroy's finally block.
        try {
            //activity被销毁，注销网络权限
            ModelManager.GetDataRouting().UnBindToH(this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }




    /**
     * The first call deletes the downloaded files, creates a deduction flow with the shared
     * client, and sets DEDUCT_POINT before startDeduct, so its responses reach the DEDUCT_POINT
     * case; it returns true. Later calls do nothing and return false.
     */
    private boolean reportResult(){
        boolean res;
        if(resultReported.get() == false){
            resultReported.set(true);
            if(m_downfile != null){
                m_downfile.deleteFiles();
            }
            m_deductPoint = new FlowDeductPoint(this, getAsyncHttpClient());
            m_NewStep = FlowControl.LogonStep.DEDUCT_POINT;
            m_deductPoint.startDeduct();
            stepProcessBar();

            res = true;
        }else{
            res = false;
        }
        return res;
    }

    /**
     * Converts the UUID, ID card and device ID bytes from m_login to hex strings and opens the
     * staff log with them; from then on, logToFile writes through it. Any failure is logged and
     * returns false, and the only caller ignores the result.
     */
    private Boolean openLog() {
        boolean bRet = true;
        try {
            // 字符数组转字符串

            String uuid = ToolsHexString.ByteArraytoHexString(m_login.m_UUID, 0,
                    m_login.m_UUID.length);
            String identitycardid = ToolsHexString.ByteArraytoHexString(
                    m_login.getIdentifyCardID(), 0, m_login.getIdentifyCardID().length);
            String deviceid = ToolsHexString.ByteArraytoHexString(
                    m_login.getDeviceID(), 0, m_login.getDeviceID().length);
            logStaff = new ClassLogStaff(uuid, identitycardid, deviceid, "0");

            print(1, "id:" + this.idString + ",index:" + this.indexString + ",info:" + idInfoString);
            SimpleDateFormat formatter = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss");

            // m_startDate comes from the parent class; setFinishMessage later measures the session
            // length from the same value.
            print(1, getString(R.string.work_business_start_time, formatter.format(m_startDate)));
            print(1,
                    getString(R.string.work_server_name,
                            ModelManager.GetClassConfig().GetWorkServer().name));

            print(1, getString(R.string.work_main_version)
                    + Version.getAppLocalVersion());

        } catch (Exception e1) {
            e1.printStackTrace();
            print(3, "异常404:" + e1.getLocalizedMessage());
            bRet = false;
        }

        return bRet;
    }

    private void setLogFlag(Object obj) {
        if (obj instanceof Bundle) {
            Bundle bundle = (Bundle) obj;
            String vdString = bundle.getString("vdstring");
            // A missing vdstring is stored as an empty string; both values are trimmed before the
            // update.
            if (vdString == null) {
                vdString = "";
            }
            if (logStaff != null) {
                try {
                    String uuid = ToolsHexString.ByteArraytoHexString(
                            m_login.m_UUID, 0, m_login.m_UUID.length);
                    logStaff.UpdateChassisnumber(uuid.trim(), vdString.trim());
                } catch (Exception ex) {
                    print(3,
                            "异常428:" + ex.getLocalizedMessage());
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * @param value
     * @brief 写日志
     * -----------------------------------------------------------------------
     */
    @Override
    public void logToFile(String value) {
        // Text is dropped until openLog has created logStaff, and a null value is ignored.
        if (logStaff != null && value != null) {
            try {
                logStaff.LogInfo("0", value);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private void setFinishMessage(Boolean blnSuccess) {
        int idFinish;
        if (blnSuccess.booleanValue()) {
            idFinish = R.string.work_work_isfinish;
        } else {
            idFinish = R.string.work_work_isfailed;
        }
        String strRes = getString(idFinish);
        SendCommandToUI(UiProtocol.addResult, strRes);

        Date dteEnd = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");
        SendCommandToUI(UiProtocol.addResult,
                getString(R.string.work_business_end_time, formatter.format(dteEnd)));

        // The elapsed time in whole seconds is split into hours, minutes and seconds. For example,
        // 3,725,000 ms gives 3725 s: 3725 % 60 = 5 seconds, (3725 / 60) % 60 = 2 minutes and 3725
        // / 3600 = 1 hour.
        Long lngCost = dteEnd.getTime() - m_startDate.getTime();
        lngCost = lngCost / 1000;
        int intSecord = (int) (lngCost % 60);
        int intMinute = (int) ((lngCost / 60) % 60);
        int intHour = (int) ((lngCost / 3600) % 60);
        SendCommandToUI(UiProtocol.addResult,
                getString(R.string.work_business_cost_time, intHour, intMinute, intSecord));
    }

    /**
     * descrip  保存用户日志记录
     * -----------------------------------------------------------------
     * @param strReplyInfo 日志内容
     */
    @Override
    protected void saveRecord(String strReplyInfo) {
        // Reached through jsReqClientLogData. The record is keyed by the login UUID and the
        // session start; on failure, the text that could not be stored is logged.
        try {
            ClassLogUser.inserUserLogDetail(m_login.getUUID(),
                    m_startDate,
                    idInfoString, strReplyInfo);

        } catch (Exception ex) {
            print(1, "入库失败：" + strReplyInfo);
            ex.printStackTrace();

        }
    }

    /**
     * Every flow except deduction is built here and shares the activity's HTTP client;
     * reportResult creates the deduction flow when it is first needed.
     */
    private void initObject() {
        m_login = new FlowLogin(this.getAsyncHttpClient(), this);
        m_downfile = new FlowDownfile(this.getAsyncHttpClient(), this);
        m_upload = new FlowUploadfile(this.getAsyncHttpClient(), this);
        m_loadHwProgram = new FlowLoadHardwareProgram(this);
        m_FuncStartOperator = new FlowFuncStartOperator(this,this.getAsyncHttpClient());
        m_deductPointFix = new FlowDeductPointFix(this, this.getAsyncHttpClient());
        m_logout = new FlowLogout(this, this.getAsyncHttpClient());
    }

    private enum QuitState{
        NONE,
        QUITING,
        QUITTED
    }
    /**
     * Selects the ending in wantQuit: Command_1101 sends the save-log command, and every other
     * value starts deduction.
     */
    public enum QuitType{
        Over,
        Interrupt,
        Fail,
        Command_1101
    }

    @Override
    protected void onDestroy() {

        // Cleanup follows super.onDestroy. The finally block releases the data route and closes
        // the network even when cleanup throws.
        super.onDestroy();

        try {
            // The heartbeat, the device worker and the business thread stop first, before the
            // plugins' clean-up.
            if (m_login != null)
                m_login.clear();
            if (m_Process != null)
                m_Process.stop();
            if (mHandler != null)
                mHandler.getLooper().quit();
            // The page is blanked and the plugins are told to shut down only when a webView
            // exists; pluginManager is nulled afterwards either way.
            if (webView != null) {
                webView.loadUrl("about:blank");
                pluginManager.onDestroy();
            }
            // Fields are nulled so the activity drops its references; the retry counter and
            // resultReported keep their values.
            m_login = null;
            m_downfile = null;
            m_upload = null;
            m_loadHwProgram = null;
            m_FuncStartOperator = null;
            m_deductPointFix = null;
            m_deductPoint = null;
            logStaff = null;
            loadHardwareProgramOk.set(false);
            m_logout = null;
            pluginManager = null;
            m_MsgQueue = null;
            m_Process = null;

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            UnBindObj();        //注销网络权限
            closeNet();
        }

    }

    /**
     * Synchronized, so concurrent calls close the channel and resume the heartbeat one at a time.
     * CONTINUE_HEARTBEAT pairs with the suspends sent by startBusiness and after a hardware load;
     * with no handler, only an error is logged.
     */
    private synchronized void closeNet() {
        // 软件退出关闭父模块netManager

        ModelManager.GetNetModel().CloseNet(
                LocalProtocol.Net.NET_SEND_TO_H);

        ClassHardinfo.getInstance();
        if (ClassHardinfo.m_handler == null) {
            Log.e("", "空指针");
        } else {
            ClassHardinfo.getInstance();
            ClassHardinfo.m_handler.sendEmptyMessage(
                    LocalProtocol.YHHardwareInfo.YHHARDWAREINFO_CONTINUE_HEARTBEAT);
        }
    }

    public FlowLogin getM_login() {
        return m_login;
    }

    /**
     * Null until openLog has run.
     */
    public ClassLogStaff getLogStaff() {
        return logStaff;
    }

    /**
     * Null before startBusiness, and also afterwards when indexString is 1000 or more.
     */
    public NormalProcess getM_Process() {
        return m_Process;
    }
}
