package com.lanmerel.cloud.obd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanmerel.cloud.obd.three.HardwareManager;
import com.lanmerel.cloud.obd.three.WelcomActivity;
import com.lanmerel.cloud.obd.three.wifi.YhWifiManager;
import com.norroro.common.utils.wifi.WifiAdmin;
import com.lanmerel.cloud.obd.two.db.DatabaseOptManager;
import com.lanmerel.cloud.obd.two.db.log.ServerConfig;
import com.lanmerel.cloud.obd.two.modelmanager.ClassHardinfo;
import com.lanmerel.cloud.obd.two.modelmanager.ModelManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import stubs.device.DeviceStub;
import stubs.router.RouterStub;
import stubs.server.CloudServer;

/**
 * Starts the app as the launcher does, with its settings pointed at this machine (127.0.0.1),
 * and shows what a screen holds.
 */
public final class AppRun {
    private AppRun() {
    }

    private static CloudServer server;
    private static RouterStub router;
    private static DeviceStub device;

    /** The cloud server stand-in, started once for the whole run. */
    public static synchronized CloudServer server() throws IOException {
        if (server == null) {
            server = CloudServer.start(0);
        }
        return server;
    }

    /** The router stand-in; url.properties' router URLs are pointed at it (system properties of the same keys). */
    public static synchronized RouterStub router() throws IOException {
        if (router == null) {
            router = RouterStub.start(0);
            for (String key : new String[]{"fetchConnStatus", "fetchCliStatus", "settingWorkMode", "fetchWorkMode", "settingWlan", "fetchWirelessList"}) {
                System.setProperty(key, "http://127.0.0.1:" + router.port() + "/goform/" + key);
            }
        }
        return router;
    }

    /** The diagnostic device stand-in, on free UDP and TCP ports. */
    public static synchronized DeviceStub device() throws IOException {
        if (device == null) {
            device = new DeviceStub();
            device.start(0, 0);
        }
        return device;
    }

    /**
     * Starts the stand-ins and points the app's settings at them: the work server, the router
     * URLs and the device address that the search goes to (table hardwareconnect). The device
     * links of an earlier test are closed first, and the database is opened for this test's app.
     */
    public static void standIns() throws Exception {
        newProcess();
        ClassHardinfo.getInstance().Exit();
        ModelManager.GetNetModel().CloseNet(0x04000000);
        // a search of the test before, not yet answered, is dropped: its answer could reach this test
        DeviceStub d = device();
        int udp = d.udpPort();
        int tcp = d.tcpPort();
        d.stop();
        d.start(udp, tcp);
        DatabaseOptManager db = DatabaseOptManager.getInstance();
        if (db != null) {
            db.close();
        }
        DatabaseOptManager.initDatabaseOpt(RuntimeEnvironment.getApplication());
        pointWorkServerAt(server().port());
        router();
        ServerConfig.HardwareSaddr addr = new ServerConfig.HardwareSaddr();
        addr.hardware_ip = "127.0.0.1";
        addr.hardware_port = String.valueOf(device().udpPort());
        ModelManager.GetClassConfig().SetAddrHardware(addr);
        // the app's task shows the launcher's screen until a test opens another
        listTask(new ComponentName(RuntimeEnvironment.getApplication(), WelcomActivity.class));
    }

    /**
     * One app process per test: the singletons that keep an application context or a link state
     * are built anew on this test's application, as MainApplication.onCreate builds them when the
     * process starts.
     */
    public static void newProcess() {
        ReflectionHelpers.setStaticField(YhWifiManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(WifiAdmin.class, "mInstance", null);
        ReflectionHelpers.setStaticField(HardwareManager.class, "instance", null);
        YhWifiManager.init(RuntimeEnvironment.getApplication());
    }

    /** Saves the work server: the app then never calls the default server addresses. */
    public static void pointWorkServerAt(int port) {
        ServerConfig.SAddr addr = new ServerConfig.SAddr();
        addr.index = "0";
        addr.serverid = "100";
        addr.name = "本机";
        addr.note = "127.0.0.1";
        addr.ip = "127.0.0.1";
        addr.commport = "9191";
        addr.webport = String.valueOf(port);
        addr.webmaindir = "CCDPWebServer/ccdp_web";
        addr.webserverroot = "CCDPWebServer";
        addr.langtype = "0";
        addr.langindex = "0";
        addr.lcid = "2052";
        addr.langname = "中文";
        addr.websubdir = "zh-cn";
        ModelManager.GetClassConfig().UpdataWorkServer(addr);
    }

    /** WelcomActivity unpacks the web files, then after its delay opens the next screen. */
    public static Activity launch() {
        WelcomActivity welcome = Robolectric.buildActivity(WelcomActivity.class).setup().get();
        Intent next = nextAfterWelcome(welcome);
        if (next == null) {
            throw new IllegalStateException("WelcomActivity opened no screen");
        }
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(activityClass(next), next);
        listTask(screen.get().getComponentName());
        Activity main = screen.setup().get();
        ShadowLooper.idleMainLooper();
        return main;
    }

    /** Runs WelcomActivity's delay, then until the unpacking on its own thread is done and the next screen is started; that screen's intent, or null. */
    public static Intent nextAfterWelcome(Activity welcome) {
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        long end = System.nanoTime() + Duration.ofSeconds(30).toNanos();
        while (shadowOf(welcome).peekNextStartedActivity() == null && System.nanoTime() < end) {
            LockSupport.parkNanos(10_000_000L);
            ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        return shadowOf(welcome).getNextStartedActivity();
    }

    /** The app's task with that screen on top, as Android lists it (MainActivity reads the top of the running tasks). */
    public static void listTask(ComponentName top) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = top;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** One line a visible view: its class, id name and text. */
    public static String describe(Activity activity) {
        return describe(activity.getWindow().getDecorView(), "screen: " + activity.getClass().getName());
    }

    public static String describe(View root, String title) {
        StringBuilder sb = new StringBuilder(title + "\n");
        describe(root, 0, sb);
        return sb.toString();
    }

    private static void describe(View v, int depth, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = "";
        if (v.getId() > 0) {
            try {
                id = " #" + v.getResources().getResourceEntryName(v.getId());
            } catch (RuntimeException e) {
                id = "";
            }
        }
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        if (!id.isEmpty() || !text.isEmpty()) {
            sb.append("  ".repeat(depth)).append(v.getClass().getSimpleName()).append(id).append(text).append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                describe(g.getChildAt(i), depth + 1, sb);
            }
        }
    }

    /** Draws the activity's window into a PNG file. */
    public static File screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        int w = Math.max(root.getWidth(), 1);
        int h = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Lets the app run for a while, its clock moving with the real one. */
    public static void runFor(Duration time) throws InterruptedException {
        long end = System.nanoTime() + time.toNanos();
        while (System.nanoTime() < end) {
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
    }

    /** Runs the main looper until the condition holds or the time is up. */
    public static boolean waitFor(java.util.function.BooleanSupplier condition, Duration limit) throws InterruptedException {
        long end = System.nanoTime() + limit.toNanos();
        while (System.nanoTime() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }
}
