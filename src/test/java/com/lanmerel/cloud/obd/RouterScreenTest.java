/*
 * Drives SettingRouterActivity under Robolectric against the local router server from AppRun,
 * covering the work mode switches, the upstream network list in AP+client mode and the admin page
 * link. setUp puts the router back to a known state through the same POST form endpoints the app
 * uses, sets the phone's Wi-Fi to CCDP_0001 and starts a fresh app process. Each test clicks views
 * and then polls with runClock, which advances the main looper while the screen's own threads talk
 * to the router. router and routerMode read the router's state directly to confirm what the screen
 * did. pollers and workers inspect live threads to check that the screen leaves none behind.
 */
package com.lanmerel.cloud.obd;

import static com.lanmerel.cloud.obd.SettingsScreensTest.lastShown;
import static com.lanmerel.cloud.obd.SettingsScreensTest.open;
import static com.lanmerel.cloud.obd.SettingsScreensTest.rowText;
import static com.lanmerel.cloud.obd.SettingsScreensTest.rowTexts;
import static com.lanmerel.cloud.obd.SettingsScreensTest.rows;
import static com.lanmerel.cloud.obd.SettingsScreensTest.settingsFromHome;
import static com.lanmerel.cloud.obd.SettingsScreensTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmerel.cloud.obd.three.myview.CustomProgressDialog;
import com.lanmerel.cloud.obd.three.ui.ConnectActivity;
import com.lanmerel.cloud.obd.three.ui.SettingRouterActivity;
import com.lanmerel.cloud.obd.three.ui.SettingWifiActivity;
import com.lanmerel.cloud.obd.three.wifi.ConnectWifiDialog;
import com.lanmerel.cloud.obd.two.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The router screen (SettingRouterActivity) against the router stand-in (stubs.router.RouterStub):
 * work mode, upstream Wi-Fi and the router's admin page. The phone is on the device's hotspot
 * CCDP_0001; the router starts in standard mode with no upstream network.
 */
@RunWith(RobolectricTestRunner.class)
public class RouterScreenTest {
    /**
     * Robolectric's WifiManager for the application. phoneOn sets its connection info, and
     * savedOnPhone and configured add and look up networks in it, so it must be assigned before
     * any of them run.
     */
    WifiManager wifiManager;

    @Before
    public void setUp() throws Exception {
        AppRun.standIns();
        // The router's state persists between tests, so it is reset before the process starts:
        // available, mode 1 (what the standard switch sets) and the client uplink disabled. That
        // is why no upstream row starts out joined.
        AppRun.router().setAvailable(true);
        router("settingWorkMode", "BaseMode=1");
        router("settingWlan", "ApCliSsid=-&ApCliEnable=0");
        wifiManager = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // The phone is on the device's own hotspot, so the switches act;
        // switchesNeedTheDevicesWifi moves it to HomeNet to reach the other branch.
        phoneOn("CCDP_0001");
        AppRun.newProcess();
    }

    // ---------------------------------------------------------------- jobs

    /** The router screen shows the router's mode; the three switches set 3G, AP+client, standard. */
    @Test
    public void workModeShownAndEachSwitchSetsIt() throws Exception {
        Activity screen = routerFromHome();
        TextView threeG = screen.findViewById(R.id.tv_3g_switch);
        TextView standard = screen.findViewById(R.id.tv_standard_switch);
        TextView ap = screen.findViewById(R.id.tv_AP_switch);
        // The mode is fetched off the main thread, so the test polls; the standard label reads
        // "当前" once the fetched mode 1 has reached the screen.
        assertTrue(runClock(() -> "当前".contentEquals(standard.getText()), 5));
        assertEquals("切换", threeG.getText().toString());
        // The same progress dialog object is reused by the switch below, which is why it is taken
        // once here and checked for showing again after the click.
        Dialog progress = lastShown(CustomProgressDialog.class);
        assertFalse("the progress closes", progress.isShowing());

        threeG.performClick();
        // The progress shows at once on the click, before any router answer, and its success text
        // then replaces the connecting text in that same dialog.
        assertTrue(progress.isShowing());
        assertTrue(dialogTexts(progress).contains("3g无线拨号正在连接..."));
        assertTrue(runClock(() -> dialogTexts(progress).contains("3g无线路由模式切换成功"), 5));
        assertTrue(runClock(() -> "当前".contentEquals(threeG.getText()), 5));
        assertEquals("切换", standard.getText().toString());
        // The 3G switch leaves the router in mode "0"; the AP switch below gives "4" and standard
        // gives "1".
        assertEquals("0", routerMode());

        ap.performClick();
        // AP+client gets 8 s rather than 5 s, since the switch is followed by the upstream list
        // being loaded.
        assertTrue(runClock(() -> "当前".contentEquals(ap.getText()), 8));
        assertEquals("4", routerMode());
        ListView upstream = screen.findViewById(R.id.setting_router_wifi);
        assertEquals(View.VISIBLE, upstream.getVisibility());

        standard.performClick();
        assertTrue(runClock(() -> "当前".contentEquals(standard.getText()), 8));
        assertEquals("1", routerMode());
        assertEquals("切换", ap.getText().toString());
        assertEquals(View.GONE, upstream.getVisibility());
    }

    /**
     * In AP+client mode the router's networks in range are listed; a tap on one the phone
     * has not saved asks its password, sets it on the router, adds it on the phone and lists it
     * first as joined.
     */
    @Test
    public void upstreamNetworkJoinedWithItsPassword() throws Exception {
        // The mode is set on the router before the screen opens, so the first fetch already shows
        // the upstream list.
        router("settingWorkMode", "BaseMode=4");
        Activity screen = routerFromHome();
        ListView upstream = screen.findViewById(R.id.setting_router_wifi);
        // The four rows are the networks the router reports in range, in the router's order; rows
        // and rowTexts come from SettingsScreensTest.
        assertTrue(runClock(() -> rows(upstream) == 4, 5));
        assertEquals(Arrays.asList("HomeNet", "Workshop", "Cafe Guest", "OldLink"), rowTexts(upstream, R.id.item_extranet_ssid));
        assertEquals(Arrays.asList("", "", "", ""), rowTexts(upstream, R.id.item_extranet_dec));

        // HomeNet has no configuration on the phone, so the tap must open the password dialog
        // instead of joining.
        tapRow(upstream, 0);
        Dialog ask = lastShown(ConnectWifiDialog.class);
        assertNotNull(ask);
        assertEquals("HomeNet", ((TextView) ask.findViewById(R.id.txt_wifi_name)).getText().toString());
        assertEquals("WPA2PSK", ((TextView) ask.findViewById(R.id.txt_security_level)).getText().toString());
        ((EditText) ask.findViewById(R.id.edt_password)).setText("home12345");
        ask.findViewById(R.id.txt_btn_connect).performClick();

        // Once the join succeeds, the joined network moves to row 0 with the "已连接" status.
        assertTrue(runClock(() -> "已连接".equals(rowText(upstream, 0, R.id.item_extranet_dec)), 8));
        assertEquals("HomeNet", rowText(upstream, 0, R.id.item_extranet_ssid));
        assertFalse(ask.isShowing());
        WifiConfiguration added = configured("HomeNet");
        assertNotNull(added);
        // The phone's configuration holds the key in quotes, as WifiConfiguration stores PSKs. The
        // "Account" preferences hold the bare password under the SSID, the same form savedOnPhone
        // writes.
        assertEquals("\"home12345\"", added.preSharedKey);
        assertEquals("home12345", screen.getSharedPreferences("Account", 0).getString("HomeNet", null));
    }

    /**
     * The admin page link opens the router's page in a browser (also from the older Wi-Fi
     * screen and the pop-up list); without a browser the screen says so.
     */
    @Test
    public void adminPageOpensInABrowser() throws Exception {
        Activity screen = routerFromHome();
        screen.findViewById(R.id.tv_router_setting).performClick();
        // Robolectric's package manager has no handler for an http view intent until
        // installBrowser runs, so this first click takes the no-browser path.
        assertEquals("您设备上没有安装浏览器", ShadowToast.getTextOfLatestToast());

        installBrowser();
        screen.findViewById(R.id.tv_router_setting).performClick();
        assertAdminPage(shadowOf(screen).getNextStartedActivity());

        Activity older = Robolectric.buildActivity(SettingWifiActivity.class).setup().get();
        older.findViewById(R.id.setting_route_mode).performClick();
        assertAdminPage(shadowOf(older).getNextStartedActivity());
        Activity popup = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        popup.findViewById(R.id.route).performClick();
        assertAdminPage(shadowOf(popup).getNextStartedActivity());
        // The pop-up list screen finishes itself after starting the browser.
        assertTrue(popup.isFinishing());
    }

    // ---------------------------------------------------------------- rules, branches, error paths

    /** Each mode's name shows and hides its text. */
    @Test
    public void infoTogglesShowEachModesText() throws Exception {
        // Built directly rather than from home, since only the local toggles are exercised.
        Activity screen = Robolectric.buildActivity(SettingRouterActivity.class).setup().get();
        // Each pair is {name view that is clicked, info view it shows and hides}; texts[i] is the
        // text expected inside info view i.
        int[][] toggles = {{R.id.tv_setting_3g_mode, R.id.ll_3g_decrible}, {R.id.tv_setting_standard_mode, R.id.ll_standard_decrible},
                {R.id.tv_setting_AP_mode, R.id.ll_AP_decrible}};
        String[] texts = {"通过路由器的3G网卡拨号上网。", "路由器作为普通无线路由器使用。", "路由器连接下面列出的外部WIFI上网。"};
        for (int i = 0; i < toggles.length; i++) {
            View info = screen.findViewById(toggles[i][1]);
            assertEquals(View.GONE, info.getVisibility());
            screen.findViewById(toggles[i][0]).performClick();
            assertEquals(View.VISIBLE, info.getVisibility());
            // texts walks the whole info view, so the text may sit in any TextView below it.
            assertTrue(texts[i], texts(info).contains(texts[i]));
            screen.findViewById(toggles[i][0]).performClick();
            assertEquals(View.GONE, info.getVisibility());
        }
    }

    /**
     * A network the phone has saved joins with the password stored for it, without asking; with
     * a wrong stored password the router's uplink stays down and the password is asked. A tap on
     * the joined network does nothing.
     */
    @Test
    public void savedNetworkJoinsWithItsStoredPasswordElseAsks() throws Exception {
        router("settingWorkMode", "BaseMode=4");
        // Workshop is saved with the password the router accepts. OldLink's stored password is one
        // the router rejects, so its uplink stays down.
        savedOnPhone("Workshop", "garage-888");
        savedOnPhone("OldLink", "54321");
        Activity screen = Robolectric.buildActivity(SettingRouterActivity.class).setup().get();
        ListView upstream = screen.findViewById(R.id.setting_router_wifi);
        assertTrue(runClock(() -> rows(upstream) == 4, 5));

        // Row 1 is Workshop in the router's order; it is saved, so the join goes through without a
        // dialog.
        tapRow(upstream, 1);
        assertTrue(runClock(() -> "Workshop".equals(rowText(upstream, 0, R.id.item_extranet_ssid))
                && "已连接".equals(rowText(upstream, 0, R.id.item_extranet_dec)), 8));
        assertNull("no password asked", lastShown(ConnectWifiDialog.class));

        tapRow(upstream, 0);
        // One second of app and real time passes with nothing awaited, so any dialog the tap would
        // open has had time to appear.
        runClock(() -> false, 1);
        assertNull("the joined one", lastShown(ConnectWifiDialog.class));

        tapRow(upstream, 3);
        assertTrue(runClock(() -> lastShown(ConnectWifiDialog.class) != null, 8));
        assertEquals("OldLink", ((TextView) lastShown(ConnectWifiDialog.class).findViewById(R.id.txt_wifi_name)).getText().toString());
        // fetchConnStatus is reduced to its digits; "0" means the uplink is down after the
        // rejected password.
        assertEquals("0", router("fetchConnStatus", "").replaceAll("\\D", ""));
    }

    /** A network whose name is part of a saved one's name asks its password; joining it keeps the saved one. */
    @Test
    public void nameInsideASavedNetworksNameKeepsThatNetwork() throws Exception {
        router("settingWorkMode", "BaseMode=4");
        // HomeNet5G contains HomeNet. A saved-name match by containment would take HomeNet as
        // saved; the test requires the password dialog and that HomeNet5G's configuration survives
        // the join.
        savedOnPhone("HomeNet5G", "fast-5g");
        Activity screen = Robolectric.buildActivity(SettingRouterActivity.class).setup().get();
        ListView upstream = screen.findViewById(R.id.setting_router_wifi);
        assertTrue(runClock(() -> rows(upstream) == 4, 5));
        tapRow(upstream, 0);
        assertTrue(runClock(() -> lastShown(ConnectWifiDialog.class) != null, 8));
        Dialog ask = lastShown(ConnectWifiDialog.class);
        ((EditText) ask.findViewById(R.id.edt_password)).setText("home12345");
        ask.findViewById(R.id.txt_btn_connect).performClick();
        assertTrue(runClock(() -> "已连接".equals(rowText(upstream, 0, R.id.item_extranet_dec)), 8));
        assertNotNull(configured("HomeNet"));
        assertNotNull("the saved HomeNet5G stays", configured("HomeNet5G"));
    }

    /** Off the device's Wi-Fi the switches only say so; cancelling returns to the previous screen. */
    @Test
    public void switchesNeedTheDevicesWifi() throws Exception {
        phoneOn("HomeNet");
        Activity screen = Robolectric.buildActivity(SettingRouterActivity.class).setup().get();
        screen.findViewById(R.id.tv_AP_switch).performClick();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("当前WIFI断开或者没有连接上CCDP，您是否等待其自动连接，或者点击取消返回连接页面", shadowOf(alert).getMessage().toString());
        // A second passes and the router is still in mode 1, so the refused click sent no request.
        runClock(() -> false, 1);
        assertEquals("1", routerMode());
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The negative button's work is posted, so the looper is idled before checking that the
        // screen finished.
        ShadowLooper.idleMainLooper();
        assertTrue(screen.isFinishing());
    }

    /** A switch the router refuses shows that mode's failure message. */
    @Test
    public void refusedSwitchShowsItsFailure() throws Exception {
        Activity screen = Robolectric.buildActivity(SettingRouterActivity.class).setup().get();
        assertTrue(runClock(() -> "当前".contentEquals(((TextView) screen.findViewById(R.id.tv_standard_switch)).getText()), 5));
        // The router is cut off only after the initial mode fetch has finished. The finally block
        // restores it, because router() at the end asserts a 200 answer.
        AppRun.router().setAvailable(false);
        try {
            screen.findViewById(R.id.tv_AP_switch).performClick();
            // The failure dialog is the one whose layout has tv_msg; the progress dialog does not
            // have it.
            assertTrue(runClock(() -> ShadowDialog.getLatestDialog().findViewById(R.id.tv_msg) != null, 8));
            Dialog failed = ShadowDialog.getLatestDialog();
            assertEquals("无线AP+客户端模式切换失败", ((TextView) failed.findViewById(R.id.tv_msg)).getText().toString());
            assertTrue(failed.isShowing());
            assertFalse("the progress closes", lastShown(CustomProgressDialog.class).isShowing());
            failed.findViewById(R.id.yes).performClick();
            assertFalse(failed.isShowing());
            assertEquals("切换", ((TextView) screen.findViewById(R.id.tv_AP_switch)).getText().toString());
        } finally {
            AppRun.router().setAvailable(true);
        }
        // The router still holds mode 1, so the refused switch changed nothing.
        assertEquals("1", routerMode());
    }

    /** Resuming does not add mode pollers; the workers of a switch and of the list end. */
    @Test
    public void oneModePollerAndNoLingeringWorkers() throws Exception {
        ActivityController<SettingRouterActivity> controller = Robolectric.buildActivity(SettingRouterActivity.class).setup();
        SettingRouterActivity screen = controller.get();
        for (int i = 0; i < 3; i++) {
            // Three pause/resume rounds: if resume started a poller each time, pollers would count
            // 4.
            controller.pause().resume();
        }
        assertEquals(1, pollers(screen));

        TextView ap = screen.findViewById(R.id.tv_AP_switch);
        ap.performClick();
        assertTrue(runClock(() -> "当前".contentEquals(ap.getText()) && rows((ListView) screen.findViewById(R.id.setting_router_wifi)) == 4, 8));
        // workers drops the pollers, so this waits only for the switch and list threads to end.
        assertTrue("workers end", runClock(() -> workers().isEmpty(), 5));
        controller.pause().stop().destroy();
    }

    // ---------------------------------------------------------------- helpers

    /** The router screen, opened from the settings menu of the home screen. */
    static Activity routerFromHome() {
        Activity settings = settingsFromHome();
        tapRow((ListView) settings.findViewById(R.id.setting_list), 4);
        return open(settings, SettingRouterActivity.class);
    }

    /** A request to the router stand-in as the app makes it (POST, Basic auth admin/admin); the answer's body. */
    static String router(String key, String form) throws Exception {
        // POST to /goform/<key> on the router's local port, with the same Basic admin credentials
        // and form encoding the app sends.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + AppRun.router().port() + "/goform/" + key).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)));
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // The status is asserted here, so any call made while the router is unavailable fails at
        // this point.
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            in.transferTo(b);
            return b.toString("UTF-8");
        }
    }

    /** The work mode the router stand-in holds. */
    static String routerMode() throws Exception {
        // All non-digits are stripped, so an answer whose only digit is 4 reads as "4"; separate
        // digit groups would run together.
        return router("fetchWorkMode", "").replaceAll("\\D", "");
    }

    /**
     * networkId 1 and the COMPLETED supplicant state make the connection read as established; the
     * SSID is set without quotes.
     */
    void phoneOn(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setNetworkId(1);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifiManager).setConnectionInfo(info);
    }

    /** A network saved on the phone, with the router password the app stored when it was joined. */
    void savedOnPhone(String ssid, String password) {
        WifiConfiguration c = new WifiConfiguration();
        // Android keeps SSID and PSK in quotes; configured matches this quoted form.
        c.SSID = "\"" + ssid + "\"";
        c.preSharedKey = "\"" + password + "\"";
        wifiManager.addNetwork(c);
        RuntimeEnvironment.getApplication().getSharedPreferences("Account", 0).edit().putString(ssid, password).commit();
    }

    /**
     * Returns the first configured network whose quoted SSID matches, or null when none does.
     */
    WifiConfiguration configured(String ssid) {
        for (WifiConfiguration c : wifiManager.getConfiguredNetworks()) {
            if (("\"" + ssid + "\"").equals(c.SSID)) {
                return c;
            }
        }
        return null;
    }

    /**
     * Registers an activity whose filter takes ACTION_VIEW http URLs in the DEFAULT and BROWSABLE
     * categories, so the app's browser intent resolves.
     */
    static void installBrowser() {
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("http");
        try {
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, filter);
        } catch (Exception e) {
            // addIntentFilterForActivity declares a checked exception, which is rethrown unchecked
            // so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    static void assertAdminPage(Intent intent) {
        assertNotNull("no page opened", intent);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The fixed admin page address each screen is expected to open.
        assertEquals("http://192.168.10.1/index.asp", intent.getDataString());
    }

    /** Runs the app, its clock moving 100 ms each step, until cond holds or `seconds` of real time passed. */
    static boolean runClock(BooleanSupplier cond, int seconds) throws InterruptedException {
        // Each step advances the app clock 100 ms and sleeps 20 ms real time. Over 5 s that is at
        // most about 250 steps, so up to 25 s of app time. The condition is checked once more
        // after the deadline.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        while (System.nanoTime() < end) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            if (cond.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return cond.getAsBoolean();
    }

    static List<String> dialogTexts(Dialog dialog) {
        // A null dialog or one without a window gives an empty list, so callers can poll before
        // the dialog exists.
        return dialog == null || dialog.getWindow() == null ? new ArrayList<String>() : texts(dialog.getWindow().getDecorView());
    }

    /**
     * Depth first, a parent's own text before its children's; TextView subclasses such as EditText
     * and buttons are included.
     */
    static List<String> texts(View v) {
        List<String> texts = new ArrayList<String>();
        if (v instanceof TextView) {
            texts.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return texts;
    }

    /** The live mode pollers of this screen. */
    static int pollers(SettingRouterActivity screen) throws Exception {
        int n = 0;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Pollers are recognised by the nested CustomThread class name. Its synthetic this$0
            // field holds the enclosing activity, which ties each thread to this screen instance.
            if (t.isAlive() && t.getClass().getName().equals(SettingRouterActivity.class.getName() + "$CustomThread")) {
                Field outer = t.getClass().getDeclaredField("this$0");
                outer.setAccessible(true);
                if (outer.get(t) == screen) {
                    n++;
                }
            }
        }
        return n;
    }

    /** Live threads running router screen code, the pollers left out. */
    static List<Thread> workers() {
        List<Thread> found = new ArrayList<Thread>();
        for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            // Any CustomThread is skipped by name suffix, whichever screen owns it.
            if (e.getKey().getClass().getName().endsWith("$CustomThread")) {
                continue;
            }
            for (StackTraceElement frame : e.getValue()) {
                // A thread counts when any stack frame is in a nested class of
                // SettingRouterActivity; break keeps each thread in the list once.
                if (frame.getClassName().startsWith(SettingRouterActivity.class.getName() + "$")) {
                    found.add(e.getKey());
                    break;
                }
            }
        }
        return found;
    }
}
