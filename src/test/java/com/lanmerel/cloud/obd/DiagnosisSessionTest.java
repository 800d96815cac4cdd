/*
 * Plays whole diagnosis sessions against the device and server from AppRun: login, authorisation
 * and program loading, frames between page and device, files in both directions, the end of a
 * function, the page's plugin calls, the local database and the flow without login. Each test
 * keeps its FlowPage in page so that close destroys it. The static helpers fromServer, await,
 * transfer, uploadsSince and group are also used by DiagnosisRulesTest. Device and server counters
 * and upload lists carry over between tests, so a test reads them before a step and compares them
 * afterwards.
 */
package com.lanmerel.cloud.obd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lanmerel.cloud.obd.three.HardwareManager;
import com.lanmerel.cloud.obd.three.build.config.YhConfig;
import com.lanmerel.cloud.obd.three.ui.SettingHistoryActivity;
import com.lanmerel.cloud.obd.two.R;
import com.lanmerel.cloud.obd.two.db.Database;
import com.lanmerel.cloud.obd.two.db.DatabaseOptManager;
import com.lanmerel.cloud.obd.two.db.log.ClassLogUser;
import com.lanmerel.cloud.obd.two.ui.activity.FlowWithoutLogined;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.device.DeviceStub;
import stubs.server.CloudServer;

/**
 * The diagnosis session's jobs from the app's start: StartFlow opens function A081 in FlowControl,
 * the page's part is played through window.external, against the device and server stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FlowPage.RecordingWebView.class)
public class DiagnosisSessionTest {
    /**
     * Null in tests that never open a page, which is why close checks it.
     */
    private FlowPage page;

    @After
    public void close() {
        if (page != null) {
            page.destroy();
        }
    }

    static byte[] fromServer(String pathUnderA) throws Exception {
        // Reads over HTTP from the local server's port under CCDPWebServer, so the expected bytes
        // are the same files the app receives.
        try (InputStream in = new URL("http://127.0.0.1:" + AppRun.server().port() + "/CCDPWebServer/" + pathUnderA).openStream()) {
            return in.readAllBytes();
        }
    }

    static boolean await(BooleanSupplier cond) throws InterruptedException {
        // Gives up after 30 seconds and returns the condition's last result rather than failing,
        // so callers assert on what it returns.
        return FlowPage.await(cond, Duration.ofSeconds(30));
    }

    /** Waits (with the app running) for the transfer the device started: "OK" or "FAIL …". */
    static String transfer(DeviceStub device) throws InterruptedException {
        // A one-element array lets the lambda store the result it polls.
        final String[] result = new String[1];
        await(() -> {
            try {
                // Polled inside await, so the app keeps running between polls; if the wait times
                // out, result[0] stays null and null is returned, which fails the callers'
                // comparison with "OK".
                result[0] = device.awaitTransfer(1);
            } catch (InterruptedException e) {
                // BooleanSupplier cannot throw checked exceptions, so the interrupt is rethrown
                // unchecked.
                throw new IllegalStateException(e);
            }
            return result[0] != null;
        });
        return result[0];
    }

    static List<CloudServer.Upload> uploadsSince(int n) throws Exception {
        List<CloudServer.Upload> all = AppRun.server().uploads();
        // Callers pass the size taken before a step, so the list holds only that step's uploads,
        // oldest first.
        return all.subList(n, all.size());
    }

    @Test
    public void connectAndLogIn() throws Exception {
        DeviceStub device = AppRun.device();
        // Counted before the start, because the point fix must reset the card record exactly once
        // during this login.
        int resets = device.resets();
        page = FlowPage.started(false);

        List<String> lines = FlowPage.appData(1001);
        // The page shows IDs in 8-digit groups, so the device's hex IDs go through group before
        // comparing.
        assertTrue(lines.contains("设备ID：" + group(device.deviceIdHex())));
        assertTrue(lines.contains("加密卡ID：" + group(device.cardIdHex())));
        assertTrue(FlowPage.appData(1006).contains("{\"CARDID\":\"" + group(device.cardIdHex()) + "\",\"DEVID\":\"" + group(device.deviceIdHex()) + "\"}"));
        assertTrue(lines.contains("登录服务器成功！"));
        // the card answered the RSA and AES exchanges, then the point fix reset its record with
        // the server's copy
        List<String> frames = device.appFrames();
        assertTrue(frames.contains("A0:A02705"));
        // Matched by prefix because data follows these bytes in the frame.
        assertTrue(frames.stream().anyMatch(f -> f.startsWith("A0:A02707")));
        assertEquals(resets + 1, device.resets());
        assertEquals(0, device.operations());
        assertTrue(lines.contains("扣点修正成功"));
    }

    /** "1234ABCD…" as the app shows IDs: groups of 8 hex digits. */
    static String group(String hex) {
        StringBuilder sb = new StringBuilder();
        // For example, "1234ABCD5678" becomes "1234ABCD 5678"; Math.min keeps a short last group,
        // and an empty string gives "".
        for (int i = 0; i < hex.length(); i += 8) {
            sb.append(i == 0 ? "" : " ").append(hex, i, Math.min(hex.length(), i + 8));
        }
        return sb.toString();
    }

    @Test
    public void authoriseStartDownloadAndLoadProgram() throws Exception {
        DeviceStub device = AppRun.device();
        // Counted before the start; the session reconnects twice while authorising and loading, so
        // the count rises by 2.
        int accepts = device.accepts();
        page = FlowPage.started(true);

        List<String> lines = FlowPage.appData(1001);
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("授权成功：功能 A081")));
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("功能 A081 已启动")));
        assertTrue(FlowPage.appData(1002).contains("正在加载硬件程序：100%"));
        assertArrayEquals(fromServer("Function/A081/A081.dev"), device.runningProgram());
        assertEquals(DeviceStub.APP, device.runState());
        // reconnected to the started program, then ready
        assertEquals(accepts + 2, device.accepts());
        assertTrue(lines.contains("功能已就绪"));
        // Exactly one ready line is allowed; a second would show the session signalled ready
        // twice.
        assertEquals(List.of("SERVERREADY"), FlowPage.appData(1005));

        // the device runs the STM8 program it got: the app's next search reads that program's version
        List<String> stm8 = new CopyOnWriteArrayList<>();
        // Collects str_stm8 from every status broadcast; String.valueOf turns a missing value into
        // "null" instead of failing inside the receiver.
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                stm8.add(String.valueOf(intent.getBundleExtra(HardwareManager.DEV_STATUS_KEY).getString("str_stm8")));
            }
        }, new IntentFilter(HardwareManager.DEV_STATUS_ACTION));
        // Passes only once a search has succeeded and one of the broadcasts reported the new
        // program's version.
        assertTrue(await(() -> HardwareManager.getInstance().SelectHard() == 0 && stm8.contains("0106")));
    }

    /** A paid session from each home tile's function link reaches ServerReady (A101 loads its program, A201 and A301 none). */
    @Test
    public void homeTileFunctionsReachServerReady() throws Exception {
        for (String tile : new String[]{"Diagnosis_Program", "Maintenance_reset", "code_configuration"}) {
            // The first empty.htm link in each tile's page is the function link, and &amp; is
            // unescaped before it is used as the start URL.
            String html = new String(Files.readAllBytes(new File("src/main/assets/CCDP_Web/zh-cn/pages/" + tile + ".html").toPath()), StandardCharsets.UTF_8);
            Matcher href = Pattern.compile("href=\"(empty\\.htm#[^\"]+)\"").matcher(html);
            assertTrue(tile, href.find());
            page = FlowPage.started(true, href.group(1).replace("&amp;", "&"));
            assertEquals(tile, List.of("SERVERREADY"), FlowPage.appData(1005));
            page.destroy();
            // the next session starts in another second, as a person's would: a session's staff
            // log row is keyed by its start second (StaffCheckIndex.time is UNIQUE)
            Thread.sleep(1100);
        }
        // After the loop the device still runs A101's program, because the later tiles load none.
        assertArrayEquals(fromServer("Function/A101/A101.dev"), AppRun.device().runningProgram());
    }

    @Test
    public void pageAndDeviceExchangeFrames() throws Exception {
        DeviceStub device = AppRun.device();
        page = FlowPage.started(true);
        assertTrue(FlowPage.got("jsRecvAppData 1005"));

        // The frame is not one the device knows, so its refusal coming back to the page shows the
        // full round trip.
        page.sendJsDataToDev("3101AABB");
        // the stand-in refuses a request it does not know; NormalProcess hands that to the page
        assertTrue(await(() -> FlowPage.got("jsRecvDeviceData 1 7F31017F1E11")));
        assertTrue(device.appFrames().contains("C0:3101AABB"));
    }

    @Test
    public void deviceFilesGoToServerAndServerFilesToDevice() throws Exception {
        DeviceStub device = AppRun.device();
        page = FlowPage.started(true);
        int uploads = AppRun.server().uploads().size();

        // device → app → UserLogUpload.aspx
        byte[] log = "A081 device log\n0123456789\n".repeat(200).getBytes(StandardCharsets.US_ASCII);
        device.sendFile("A081_ecu.log", log, 1, 5);
        assertEquals("OK", transfer(device));
        CloudServer.Upload up = uploadsSince(uploads).get(0);
        assertTrue(up.fileName.endsWith("_A081_ecu.log"));
        // The last two sendFile arguments come back in the upload as four-digit fields: 5 as
        // "0005" and 1 as "0001".
        assertEquals("0005", up.dataType);
        assertEquals("0001", up.encryptType);
        assertArrayEquals(log, Files.readAllBytes(up.file.toPath()));
        assertTrue(FlowPage.got("jsRecvDeviceData 1 2107"));

        // app → device: a file the app fetches from the server (ServerType 8)
        byte[] list = fromServer("Files/vehicle_list.txt");
        // The name, the size, the MD5 of the server's copy and two further arguments describe the
        // file that the device asks the app for.
        device.fetchFile("vehicle_list.txt", list.length, MessageDigest.getInstance("MD5").digest(list), 1, 0);
        assertEquals("OK", transfer(device));
        assertArrayEquals(list, device.filesReceived().get("vehicle_list.txt"));

        // link test
        int replies = device.linkTestReplies();
        device.sendLinkTest();
        assertTrue(await(() -> device.linkTestReplies() == replies + 1));

        // the device leaves: logs go up, logout, end texts
        device.sendExit();
        assertTrue(await(() -> FlowPage.got("jsRecvAppData 1000")));
        assertEquals(List.of("功能执行完成"), FlowPage.appData(1000));
    }

    @Test
    public void endDeductsSavesLogAndLogsOut() throws Exception {
        DeviceStub device = AppRun.device();
        String dev = device.deviceIdHex();
        page = FlowPage.started(true);
        int deductions = AppRun.server().deductions(dev);
        int uploads = AppRun.server().uploads().size();
        // The message sent through 3023 is checked later in the phone log upload.
        page.sendToApp(3023, "{'message':'A081 检查完毕'}");

        // Result 0 is the success path: deduction, device log save, uploads and logout.
        device.sendResult(0, new byte[0]);
        assertTrue(await(() -> FlowPage.got("jsRecvAppData 1000")));

        assertTrue(FlowPage.appData(1001).contains("编程成功"));
        assertEquals(deductions + 1, AppRun.server().deductions(dev));
        List<String> frames = device.appFrames();
        int save = frames.lastIndexOf("C0:1101");
        // The save frame must come after the last A0:A0860001 frame.
        assertTrue(save > frames.lastIndexOf("A0:A0860001"));
        // the device left its program after saving its log
        assertEquals(DeviceStub.BIOS, device.runState());
        // the device's log went up through the app, then the phone's log of this session, with the
        // page's staff log line
        CloudServer.Upload deviceLog = uploadsSince(uploads).get(0);
        assertTrue(deviceLog.fileName.endsWith("_device.log"));
        assertArrayEquals(device.filesSent().get("device.log"), Files.readAllBytes(deviceLog.file.toPath()));
        CloudServer.Upload phoneLog = uploadsSince(uploads).get(1);
        assertEquals("FFFF", phoneLog.dataType);
        assertTrue(new String(Files.readAllBytes(phoneLog.file.toPath()), StandardCharsets.UTF_8).contains("A081 检查完毕"));
        assertTrue(FlowPage.appData(1001).contains("退出登录成功"));
        assertEquals(List.of("功能执行完成"), FlowPage.appData(1000));
    }

    @Test
    public void pageRecordsAndActions() throws Exception {
        // An unpaid session ends at once, so the plugin calls below run against a finished session
        // whose activity is still open.
        page = FlowPage.started(false);
        assertTrue(FlowPage.got("jsRecvAppData 1000"));

        page.sendToApp(3022, "{'message':'A081 使用记录'}");
        SettingHistoryActivity history = Robolectric.buildActivity(SettingHistoryActivity.class).setup().get();
        ListAdapter rows = ((ListView) history.findViewById(R.id.history_list)).getAdapter();
        // The 3022 message is saved as a usage record that the history screen lists; the first row
        // must contain 'stm8'.
        assertTrue(rows.getCount() > 0 && rows.getItem(0).toString().contains("'stm8'"));

        page.sendToApp(3033, "{'op':1}");
        WebView help = page.activity.findViewById(R.id.business_help);
        assertEquals(View.VISIBLE, help.getVisibility());
        // op 1 shows the help view, loaded from the WEBFILES_USING folder; op 0 hides it again.
        assertEquals("file:" + YhConfig.getInstance().WEBFILES_USING + "CCDP_Web/zh-cn/Business/help/A041_help.html", shadowOf(help).getLastLoadedUrl());
        page.sendToApp(3033, "{'op':0}");
        assertEquals(View.GONE, help.getVisibility());

        page.sendToApp(3997, "");
        page.sendToApp(3998, "");
        // Both clears are checked after both calls, so this does not show which plugin does which.
        assertTrue(page.web().wasClearCacheCalled());
        assertTrue(page.web().wasClearHistoryCalled());

        // Back asks first; "cancel" stays
        page.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(page.activity.getString(R.string.work_if_quit_work), shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs posted main-thread work so that a finish triggered by cancel would already be
        // visible.
        ShadowLooper.idleMainLooper();
        assertFalse(page.activity.isFinishing());

        // the page's exit
        page.sendToApp(3999, "");
        assertTrue(page.activity.isFinishing());

        // the menu's force quit writes the phone log, with that line
        page.activity.onOptionsItemSelected(new RoboMenuItem(0));
        boolean written = false;
        for (File f : new File(YhConfig.getInstance().MOBILE_LOG).listFiles()) {
            written |= new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).contains("用户强制退出流程");
        }
        assertTrue(written);

    }

    /** The app's local database: a record without a date, failing statements, handles taken by threads at once. */
    @Test
    public void localDatabaseRecordsAndPool() throws Exception {
        AppRun.standIns();
        AppRun.launch();
        // Inserted with a null date, then read back by uuid to show that the record was saved.
        ClassLogUser.inserUserLogDetail("db16", null, "'stm8'", "无日期的记录");
        assertEquals(1, ClassLogUser.getUserLogDetail(null, "db16", null).size());

        // a failing statement, alone or in a list, leaves no transaction open; the list is undone whole
        String insert = "insert into MAIN.[UserLogDetail] (uuid,stime,name,message) values ";
        // executeSql reports the refused insert by returning -1 rather than by throwing.
        assertEquals(-1, Database.executeSql(insert + "(?,?,?,?)", new Object[]{"db16", "2024-01-01 00:00:00", null, "m"}));
        // The second statement has a null stime; the first row, 'db16b', must be rolled back with
        // it, as checked below.
        Database.executeSql(Arrays.asList(insert + "('db16b','2024-01-01 00:00:00','n','m')", insert + "('db16b',null,'n','m')"));
        DatabaseOptManager pool = DatabaseOptManager.getInstance();
        SQLiteDatabase db = pool.getConnection();
        // The handle is returned before the assertion, so a failure does not keep it out of the
        // pool.
        boolean open = db.inTransaction();
        pool.returnConnection(db);
        assertFalse(open);
        assertTrue(ClassLogUser.getUserLogDetail(null, "db16b", null).isEmpty());

        // threads taking and returning handles at once each get one
        List<Throwable> errors = new CopyOnWriteArrayList<>();
        Thread[] threads = new Thread[8];
        for (int i = 0; i < threads.length; i++) {
            threads[i] = new Thread(() -> {
                try {
                    // Eight threads each take and return a handle 50000 times, to force them to
                    // contend for the pool.
                    for (int n = 0; n < 50000; n++) {
                        SQLiteDatabase c = pool.getConnection();
                        assertNotNull(c);
                        pool.returnConnection(c);
                    }
                } catch (Throwable t) {
                    errors.add(t);
                }
            });
            threads[i].start();
        }
        for (Thread t : threads) {
            t.join();
        }
        assertEquals(List.of(), errors);
    }

    @Test
    public void functionWithoutLoginOpensPageWithPlugins() throws Exception {
        AppRun.standIns();
        DeviceStub device = AppRun.device();
        int accepts = device.accepts();
        // FunctionType=0 in the start URL sends the start to FlowWithoutLogined instead of the
        // login flow.
        page = FlowPage.open(FlowPage.A081.replace("&FunctionID=", "&FunctionType=0&FunctionID="));
        assertTrue(page.activity instanceof FlowWithoutLogined);
        assertTrue(FlowPage.got("jsRecvAppData 1003"));

        page.requestDataFromServer(3029, "{'curdir':'','ope':0}");
        assertTrue(await(() -> FlowPage.got("jsReceiveFromApp 3029")));
        page.sendToApp(3027, "");
        page.sendJsDataToDev("3101");
        // A condition that is never true just keeps the app running for half a second before the
        // counts are read.
        FlowPage.await(() -> false, Duration.ofMillis(500));
        // No new accept and no ID line show that the start, the device frame and the plugins never
        // connected to the device.
        assertEquals(accepts, device.accepts());
        assertTrue(FlowPage.appData(1006).isEmpty());
    }
}
