/*
 * Robolectric tests that walk the app's settings screens: the menus, usage history, QR code,
 * picture viewer and the Wi-Fi lists, each reached from the home screen or built straight from an
 * intent. setUp first records the router URL system properties. It then fakes the phone's Wi-Fi
 * through the shadow WifiManager: the joined network, a sticky network-state broadcast and the
 * scan results. Only after that does it call AppRun.newProcess, and tearDown puts the properties
 * back. Tests follow each started intent with open or build, and read list rows through the
 * adapter with the row helpers. phoneOn must come before networkState, because networkState takes
 * its SSID from the connection info that phoneOn sets.
 */
package com.lanmerel.cloud.obd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lanmerel.cloud.obd.three.HardwareManager;
import com.lanmerel.cloud.obd.three.datakeeper.YhCCDPSetting;
import com.lanmerel.cloud.obd.three.ui.ConnectActivity;
import com.lanmerel.cloud.obd.three.ui.SettingAboutActivity;
import com.lanmerel.cloud.obd.three.ui.SettingActivity;
import com.lanmerel.cloud.obd.three.ui.SettingHistoryActivity;
import com.lanmerel.cloud.obd.three.ui.SettingNewActivity;
import com.lanmerel.cloud.obd.three.ui.SettingQrCodeActivity;
import com.lanmerel.cloud.obd.three.ui.SettingRouterActivity;
import com.lanmerel.cloud.obd.three.ui.SettingSwichServerActivity;
import com.lanmerel.cloud.obd.three.ui.SettingWifiActivity;
import com.lanmerel.cloud.obd.three.ui.SettingWifiNewActivity;
import com.lanmerel.cloud.obd.three.wifi.WifiConnDialog;
import com.lanmerel.cloud.obd.three.wifi.WifiStatusDialog;
import com.lanmerel.cloud.obd.three.wifi.WifiUtils;
import com.lanmerel.cloud.obd.three.wifi.YhWifiInfo;
import com.lanmerel.cloud.obd.three.wifi.YhWifiManager;
import com.lanmerel.cloud.obd.two.R;
import com.lanmerel.cloud.obd.two.db.log.ClassLogUser;
import com.lanmerel.cloud.obd.two.db.log.WifiDBManager;
import com.lanmerel.cloud.obd.two.ui.activity.ShowBitmapActivity;
import com.norroro.common.utils.wifi.WifiAdmin;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The settings menu, usage history, QR code and Wi-Fi screens, from the home screen (and, for the
 * screens nothing in the app starts, by intent). Android's Wi-Fi is Robolectric's: the phone is on
 * the device's hotspot CCDP_0001 and sees CCDP_0001, CCDP_0002 and a home network.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    /**
     * Capabilities string given to the secure hotspots; the older Wi-Fi screen shows it as "通过
     * WPA2 进行保护", while "[ESS]" alone shows as an unprotected network.
     */
    static final String WPA2 = "[WPA2-PSK-CCMP][ESS]";

    /**
     * Shadow of wifiManager; tests change its connection info, scan results and enabled networks,
     * then read the result back through the real manager.
     */
    ShadowWifiManager wifi;
    /**
     * The application's WIFI_SERVICE, fetched anew in every setUp.
     */
    WifiManager wifiManager;

    /** The router URLs that AppRun set in the JVM; a test in a sandbox of its own sets others. */
    private final java.util.Map<String, String> routerUrls = new java.util.HashMap<String, String>();

    /**
     * The steps run in order: save the properties, call AppRun.standIns, build the Wi-Fi state,
     * then call AppRun.newProcess, so the Wi-Fi state is already in place when newProcess is
     * called.
     */
    @Before
    public void setUp() throws Exception {
        // Saves each router key's value, which is null where the property is unset; tearDown skips
        // the nulls.
        for (String key : ROUTER_KEYS) {
            // Read before anything in the test can change these properties.
            routerUrls.put(key, System.getProperty(key));
        }
        AppRun.standIns();
        wifiManager = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        wifi = shadowOf(wifiManager);
        phoneOn("CCDP_0001", -45);
        // Sent after phoneOn so the broadcast carries CCDP_0001 as its SSID.
        networkState(NetworkInfo.DetailedState.CONNECTED);
        // Three networks are in range, but the hotspot screens list only the two CCDP ones; the
        // tests that wait for two rows rely on HomeNet being left out.
        inRange(hotspot("CCDP_0001", WPA2, -45), hotspot("CCDP_0002", WPA2, -60), hotspot("HomeNet", WPA2, -50));
        AppRun.newProcess();
    }

    // ---------------------------------------------------------------- jobs

    /** Jobs 1 and 3: the settings button opens the menu; each row opens its screen; the QR code screen shows its picture. */
    @Test
    public void settingsMenuRowsOpenTheirScreens() throws Exception {
        // AppRun.launch returns the home screen that the settings button lives on.
        Activity main = AppRun.launch();
        main.findViewById(R.id.main_setting).performClick();
        Activity settings = open(main, SettingNewActivity.class);
        ListView list = settings.findViewById(R.id.setting_list);
        // Rows in adapter order: row 4 is the router row and row 5 the network check.
        assertEquals(Arrays.asList("服务器切换", "历史记录", "二维码", "WLAN", "路由设置", "网络检测", "关于"), rowTexts(list, R.id.item_setting_name));
        // Row 0, server switching, shows the current server in its description.
        assertEquals("本机-中文", rowText(list, 0, R.id.item_setting_des));
        for (int i = 0; i < list.getCount(); i++) {
            assertNotNull("icon of row " + i, ((ImageView) row(list, i).findViewById(R.id.item_setting_img)).getDrawable());
        }
        // Indexed by row; null at row 5 because the network check starts no screen and answers
        // with a toast instead.
        Class<?>[] screens = {SettingSwichServerActivity.class, SettingHistoryActivity.class, SettingQrCodeActivity.class,
                SettingWifiNewActivity.class, SettingRouterActivity.class, null, SettingAboutActivity.class};
        for (int i = 0; i < screens.length; i++) {
            if (screens[i] != null) {
                tapRow(list, i);
                // getNextStartedActivity removes the intent it returns, so each pass sees only the
                // screen its own tap started.
                Intent next = shadowOf(settings).getNextStartedActivity();
                assertEquals("row " + i, screens[i].getName(), next.getComponent().getClassName());
            }
        }
        // the QR code screen shows its picture
        tapRow(list, 2);
        Activity qr = open(settings, SettingQrCodeActivity.class);
        // hasImage searches the whole decor view, so the picture counts whatever view holds it;
        // AppRun.describe supplies the failure message.
        assertTrue(AppRun.describe(qr), hasImage(qr.getWindow().getDecorView()));
        // the network check row asks the work server (the cloud stand-in)
        tapRow(list, 5);
        // The toast is polled for up to 5 s rather than read once, since the server's answer does
        // not come back within the tap.
        assertTrue(AppRun.waitFor(() -> "服务器连接正常".equals(ShadowToast.getTextOfLatestToast()), Duration.ofSeconds(5)));
    }

    /** Records listed by time and name; a tap shows that record's lines; back returns. */
    @Test
    public void historyListsRecordsAndShowsTheirLines() throws Exception {
        // Parses the fixed test timestamps in the same pattern the history rows display.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The two u1 lines share a time and tag A081 and form one record; u2's A041 line is a
        // second record one day later.
        ClassLogUser.inserUserLogDetail("u1", f.parse("2024-05-01 10:00:00"), "A081", "读取故障码");
        ClassLogUser.inserUserLogDetail("u1", f.parse("2024-05-01 10:00:00"), "A081", "清除故障码");
        ClassLogUser.inserUserLogDetail("u2", f.parse("2024-05-02 09:30:00"), "A041", "保养复位完成");
        Activity settings = settingsFromHome();
        tapRow((ListView) settings.findViewById(R.id.setting_list), 1);
        Activity h = open(settings, SettingHistoryActivity.class);
        ListView records = h.findViewById(R.id.history_list);
        // Newest first: A041 (2024-05-02) comes before A081 (2024-05-01).
        assertEquals(Arrays.asList("A041", "A081"), rowTexts(records, R.id.history_tag_msg));
        assertEquals(Arrays.asList("2024-05-02 09:30:00", "2024-05-01 10:00:00"), rowTexts(records, R.id.history_tag_time));

        // Row 1 is the A081 record; its lines appear in insertion order.
        tapRow(records, 1);
        ShadowLooper.idleMainLooper();
        assertEquals("A081", ((TextView) h.findViewById(R.id.history_info_title)).getText().toString());
        ListView lines = h.findViewById(R.id.history_info_list);
        assertEquals(Arrays.asList("读取故障码", "清除故障码"), rowTexts(lines, R.id.history_info_tag_msg));
        // The record's lines sit on page 1 of the ViewPager, and the list sits on page 0.
        assertEquals(1, ((android.support.v4.view.ViewPager) h.findViewById(R.id.history_ViewPager)).getCurrentItem());

        // The first back only turns the pager back to page 0; only the second back finishes the
        // screen.
        pressBack(h);
        assertEquals(0, ((android.support.v4.view.ViewPager) h.findViewById(R.id.history_ViewPager)).getCurrentItem());
        assertFalse(h.isFinishing());
        pressBack(h);
        assertTrue(h.isFinishing());
    }

    /**
     * The home network icon opens the CCDP hotspot list, the saved default first; tapping an
     * unjoined hotspot asks its password, joins it and saves it as the default.
     */
    @Test
    public void hotspotListJoinsTappedHotspotAndSavesItAsDefault() throws Exception {
        // Empty password, so tapping this hotspot must ask for one before joining.
        saveDefault("CCDP_0002", "");
        Activity main = AppRun.launch();
        main.findViewById(R.id.ll_network_sign).performClick();
        Activity screen = open(main, SettingWifiNewActivity.class);
        ListView list = screen.findViewById(R.id.freelook_listview);
        // Waits until the scan has filled the list and row 1, the joined CCDP_0001, reads as
        // connected.
        assertTrue(AppRun.waitFor(() -> "已连接".equals(rowText(list, 1, R.id.item_wifi_desc)), Duration.ofSeconds(5)));
        // The saved default comes first even though CCDP_0002 is weaker (-60 against -45).
        assertEquals(Arrays.asList("CCDP_0002", "CCDP_0001"), rowTexts(list, R.id.item_wifi_ssid));
        // Only the default's row shows the default marker.
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.item_wifi_default).getVisibility());
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.item_wifi_default).getVisibility());

        tapRow(list, 0);
        // lastShown looks for the newest dialog of this class, so another dialog shown after it
        // cannot hide it.
        Dialog dialog = lastShown(WifiConnDialog.class);
        assertNotNull(dialog);
        assertEquals("CCDP_0002", ((TextView) dialog.findViewById(R.id.txt_wifi_name)).getText().toString());
        ((EditText) dialog.findViewById(R.id.edt_password)).setText("pw-0002");
        // Connect takes the typed password; the main looper is then idled so the join runs.
        dialog.findViewById(R.id.txt_btn_connect).performClick();
        ShadowLooper.idleMainLooper();
        WifiConfiguration added = configured("CCDP_0002");
        assertNotNull(added);
        // WifiConfiguration keeps a text passphrase inside double quotes, so pw-0002 is stored as
        // "pw-0002".
        assertEquals("\"pw-0002\"", added.preSharedKey);
        // The tapped row moves to the connecting state.
        assertTrue(AppRun.waitFor(() -> "正在连接...".equals(rowText(list, 0, R.id.item_wifi_desc)), Duration.ofSeconds(5)));
        // After the join the default in the database holds both the SSID and the password that was
        // typed.
        YhWifiInfo saved = WifiDBManager.getDefault();
        assertEquals("CCDP_0002", saved.getSSID());
        assertEquals("pw-0002", saved.getPassWord());
    }

    /** The older settings menu, started by intent, opens its screens. */
    @Test
    public void olderSettingsMenuOpensItsScreens() throws Exception {
        // SettingActivity is built from a plain intent, since nothing in the app starts it.
        Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ListView list = settings.findViewById(R.id.setting_list);
        assertEquals(Arrays.asList("设备连接", "服务器切换", "历史记录", "二维码", "WLAN", "网络检测", "关于"), rowTexts(list, R.id.item_setting_name));
        // Rows 0 (device connection) and 5 (network check) start no screen; here the WLAN row, row
        // 4, opens SettingWifiActivity, not SettingWifiNewActivity.
        Class<?>[] screens = {null, SettingSwichServerActivity.class, SettingHistoryActivity.class, SettingQrCodeActivity.class,
                SettingWifiActivity.class, null, SettingAboutActivity.class};
        for (int i = 0; i < screens.length; i++) {
            if (screens[i] != null) {
                tapRow(list, i);
                // getNextStartedActivity removes each intent, as in the newer menu's loop.
                assertEquals("row " + i, screens[i].getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
            }
        }
    }

    /** SettingWifiActivity lists the hotspots under its pull header and pulls a fresh scan. */
    @Test
    public void olderWifiScreenRefreshesOnPull() throws Exception {
        Activity screen = Robolectric.buildActivity(SettingWifiActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.freelook_listview);
        // Polls until both CCDP hotspots are listed, strongest first; HomeNet stays out.
        assertTrue(AppRun.waitFor(() -> rowTexts(list, R.id.item_wifi_ssid).equals(Arrays.asList("CCDP_0001", "CCDP_0002")), Duration.ofSeconds(5)));
        // The joined hotspot shows as connected, and the other one shows the security its
        // capabilities name.
        assertEquals("已连接", rowText(list, 0, R.id.item_wifi_desc));
        assertEquals("通过 WPA2 进行保护", rowText(list, 1, R.id.item_wifi_desc));

        // A new scan now holds an open CCDP_0003 whose capabilities are only "[ESS]".
        inRange(hotspot("CCDP_0001", WPA2, -45), hotspot("CCDP_0002", WPA2, -60), hotspot("CCDP_0003", "[ESS]", -70));
        // A pull on the list asks for a fresh scan; the new hotspot then appears without any scan
        // broadcast from the test.
        pullDown(list);
        assertTrue(AppRun.waitFor(() -> rowTexts(list, R.id.item_wifi_ssid).contains("CCDP_0003"), Duration.ofSeconds(5)));
        // The row is found by SSID because the test does not fix CCDP_0003's position.
        assertEquals("未受保护的网络", rowText(list, rowTexts(list, R.id.item_wifi_ssid).indexOf("CCDP_0003"), R.id.item_wifi_desc));
    }

    /**
     * SettingWifiActivity's automatic-connect switch is stored as WIFI_CONNECT_AUTOMATICALLY
     * and YhWifiManager then joins the saved default hotspot when a scan finds it.
     */
    @Test
    public void autoConnectSwitchIsStoredAndJoinsTheDefault() throws Exception {
        // The default has a password, so joining it needs no dialog.
        saveDefault("CCDP_0002", "pw-0002");
        // The app process is started before the Wi-Fi screen.
        AppRun.launch();
        Activity screen = Robolectric.buildActivity(SettingWifiActivity.class).setup().get();
        ToggleButton toggle = screen.findViewById(R.id.toggleButton);
        // The stored switch value defaults to false, so the switch starts off.
        assertFalse(toggle.isChecked());
        toggle.performClick();
        // The click only asks; the switch stays off until the answer is given.
        assertFalse("waits for the answer", toggle.isChecked());
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("系统将会监控CCDP设备WIFI，并自动尝试连接，是否开启？", shadowOf(ask).getMessage().toString());
        // Confirming turns the switch on, stores the setting and, on the next scan that finds
        // CCDP_0002, joins it.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(toggle.isChecked());
        assertTrue(new YhCCDPSetting().get("WIFI_CONNECT_AUTOMATICALLY", false));
        WifiConfiguration joined = configured("CCDP_0002");
        assertNotNull("joined the default on the scan", joined);
        assertEquals("\"pw-0002\"", joined.preSharedKey);
        // The join enables the new network in the shadow manager.
        assertTrue(wifi.isNetworkEnabled(joined.networkId));
    }

    /**
     * SettingWifiActivity's external 3G switch sends the mode through ClassHardinfo to the
     * device (stand-in), found from the older menu's device row, and shows the mode it reports.
     */
    @Test
    public void threeGSwitchSetsTheDevicesMode() throws Exception {
        // The app process is needed for the device search started below.
        AppRun.launch();
        Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ListView list = settings.findViewById(R.id.setting_list);
        // Row 0 starts the device search; its description changes once the device answers, and the
        // test allows 10 s for that.
        tapRow(list, 0);
        assertTrue("device found", AppRun.waitFor(() -> "设备已连接".equals(rowText(list, 0, R.id.item_setting_des)), Duration.ofSeconds(10)));
        // Row 4, WLAN, opens SettingWifiActivity, which has the 3G switch.
        tapRow(list, 4);
        Activity screen = open(settings, SettingWifiActivity.class);
        ToggleButton threeG = screen.findViewById(R.id.setting_3g_switch);
        TextView state = screen.findViewById(R.id.textview3gstate);
        // the device keeps its mode from run to run: switch to the other one
        boolean external = AppRun.device().threeGMode() == 0x0B;
        // Makes the switch show the present mode before the click flips it.
        threeG.setChecked(external);
        threeG.performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The question names the direction: turning external off when it is on, on when it is off.
        assertEquals(external ? "是否关闭外置3G模式？" : "是否启用外置3G模式？", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // If external was true the label must change to the built-in card, otherwise to the
        // external card.
        String shown = external ? "当前3g模式：内置3g卡" : "当前3g模式：外置3g卡";
        assertTrue(AppRun.waitFor(() -> shown.contentEquals(state.getText()), Duration.ofSeconds(10)));
        assertEquals(!external, threeG.isChecked());
        // Example: the device reports 0x0B, external is true, the dialog asks to close, the switch
        // ends unchecked and the device now reports 0x0A.
        assertEquals(external ? 0x0A : 0x0B, AppRun.device().threeGMode());
    }

    /** ConnectActivity, the pop-up hotspot list, with its switch and links below the list. */
    @Test
    public void popupHotspotListShowsFiveThenMore() throws Exception {
        // Eight hotspots CCDP_0001..CCDP_0008 at levels -41..-48, so CCDP_0001 is the strongest.
        List<ScanResult> many = new ArrayList<ScanResult>();
        for (int i = 1; i <= 8; i++) {
            many.add(hotspot("CCDP_000" + i, WPA2, -40 - i));
        }
        wifi.setScanResults(many);
        Activity popup = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        ListView list = popup.findViewById(R.id.freelook_listview);
        TextView more = popup.findViewById(R.id.more);
        // The pop-up first shows five rows and a visible "more" link.
        assertTrue(AppRun.waitFor(() -> rowTexts(list, R.id.item_wifi_ssid).size() == 5 && more.getVisibility() == View.VISIBLE, Duration.ofSeconds(5)));
        assertEquals("CCDP_0001", rowText(list, 0, R.id.item_wifi_ssid));
        assertTrue(((ToggleButton) popup.findViewById(R.id.wifi_switch)).isChecked());
        // No wait is needed after "more": the list grows to all eight at once and the link hides
        // itself.
        more.performClick();
        assertEquals(8, rowTexts(list, R.id.item_wifi_ssid).size());
        assertEquals(View.GONE, more.getVisibility());

        // Row 3 is tapped and its dialog must name the same hotspot as the row.
        tapRow(list, 3);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof WifiConnDialog);
        assertEquals(rowText(list, 3, R.id.item_wifi_ssid), ((TextView) dialog.findViewById(R.id.txt_wifi_name)).getText().toString());
    }

    /** ShowBitmapActivity shows the picture its URL names (here one the cloud stand-in serves). */
    @Test
    public void pictureByUrlIsShown() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShowBitmapActivity.class);
        // The URL points at AppRun.server() on the loopback address and port it reports.
        intent.putExtra("URL", "http://127.0.0.1:" + AppRun.server().port() + "/CCDPWebServer/ccdp_web/zh-cn/images/car.png");
        Activity screen = Robolectric.buildActivity(ShowBitmapActivity.class, intent).setup().get();
        ImageView picture = screen.findViewById(R.id.dragimageview);
        // The picture is fetched off the main thread, so the test polls up to 15 s.
        assertTrue(AppRun.waitFor(() -> picture.getDrawable() != null, Duration.ofSeconds(15)));
        // The decoded picture is 64 by 48 pixels.
        assertEquals(64, picture.getDrawable().getIntrinsicWidth());
        assertEquals(48, picture.getDrawable().getIntrinsicHeight());
    }

    // ---------------------------------------------------------------- rules, branches, error paths

    /** The router row opens only while the phone is on a CCDP Wi-Fi; it follows network changes. */
    @Test
    public void routerRowOpensOnlyOnCcdpWifi() throws Exception {
        // HomeNet is joined before the screen is built, so the router row starts out disabled.
        phoneOn("HomeNet", -50);
        Activity settings = Robolectric.buildActivity(SettingNewActivity.class).setup().get();
        ListView list = settings.findViewById(R.id.setting_list);
        // The router row is adapter item 4; the test keeps that same object to watch its icon
        // change.
        SettingNewActivity.ResBean router = (SettingNewActivity.ResBean) list.getAdapter().getItem(4);
        // Off a CCDP network the icon is the router_setting_down drawable, and a tap starts
        // nothing.
        assertEquals(R.drawable.router_setting_down, router.imgRes);
        tapRow(list, 4);
        assertNull(shadowOf(settings).getNextStartedActivity());

        // An SSID such as YH_ccdp_7 counts as CCDP Wi-Fi; the CONNECTED broadcast after it makes
        // the screen check again.
        phoneOn("YH_ccdp_7", -50);
        networkState(NetworkInfo.DetailedState.CONNECTED);
        // The screen updates the same item object in place rather than replacing it.
        assertEquals(R.drawable.router_setting, router.imgRes);
        tapRow(list, 4);
        assertEquals(SettingRouterActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    /** The joined hotspot's row shows its status (signal, security, IP) and disconnects it. */
    @Test
    public void joinedHotspotShowsStatusAndDisconnects() throws Exception {
        Activity screen = Robolectric.buildActivity(SettingWifiNewActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.freelook_listview);
        // Row 0 is the joined CCDP_0001 once the scan has filled the list.
        assertTrue(AppRun.waitFor(() -> "已连接".equals(rowText(list, 0, R.id.item_wifi_desc)), Duration.ofSeconds(5)));
        assertEquals("CCDP_0001", rowText(list, 0, R.id.item_wifi_ssid));
        tapRow(list, 0);
        // Tapping the joined row opens the status dialog instead of the password dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof WifiStatusDialog);
        assertEquals("CCDP_0001", text(dialog, R.id.dialog_status_name));
        assertEquals("WPA2", text(dialog, R.id.dialog_status_security));
        // Security and address come from the capabilities and the connection info set in setUp.
        assertEquals("192.168.10.23", text(dialog, R.id.dialog_status_ip));
        assertFalse(text(dialog, R.id.dialog_status_signal).isEmpty());
        // Network 1, the id phoneOn gives the joined network, is enabled so the disconnect has
        // something to turn off.
        wifiManager.enableNetwork(1, false);
        dialog.findViewById(R.id.dialog_status_disconnect).performClick();
        assertFalse(wifi.isNetworkEnabled(1));
        // After the disconnect the row's description is empty.
        assertTrue(AppRun.waitFor(() -> "".equals(rowText(list, 0, R.id.item_wifi_desc)), Duration.ofSeconds(5)));
    }

    /** The switch turns the Wi-Fi radio off and on. */
    @Test
    public void wifiSwitchTurnsTheRadioOffAndOn() throws Exception {
        Activity screen = Robolectric.buildActivity(SettingWifiNewActivity.class).setup().get();
        ToggleButton radio = screen.findViewById(R.id.wifi_switch);
        // The switch starts on because Wi-Fi is enabled in the shadow manager.
        assertTrue(radio.isChecked());
        // Each click changes the radio at once; no wait is needed.
        radio.performClick();
        assertFalse(wifiManager.isWifiEnabled());
        radio.performClick();
        assertTrue(wifiManager.isWifiEnabled());
    }

    /**
     * The list shows the last scan at once (before the screen's own scan answers), then follows
     * new scans and network changes.
     */
    @Test
    public void hotspotListShowsCachedScanThenFollowsChanges() throws Exception {
        // A scan made before the screen exists fills YhWifiManager's cache with the two CCDP
        // hotspots; HomeNet is left out.
        YhWifiManager.getInstance().startScan();
        ShadowLooper.idleMainLooper();
        assertEquals(2, YhWifiManager.getInstance().getScanResult().size());
        List<ScanResult> later = Arrays.asList(hotspot("CCDP_0001", WPA2, -45), hotspot("CCDP_0002", WPA2, -60), hotspot("CCDP_0003", "[ESS]", -70));
        // With empty results, any rows the screen shows right after setup can only come from the
        // cache.
        wifi.setScanResults(new ArrayList<ScanResult>()); // the screen's scan finds nothing yet

        Activity screen = Robolectric.buildActivity(SettingWifiNewActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.freelook_listview);
        // Read with no wait: the cached rows are there as soon as setup ends.
        assertEquals(2, rows(list));

        wifi.setScanResults(later);
        // The scan-results broadcast makes the list take the three hotspots.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        assertTrue(AppRun.waitFor(() -> rows(list) == 3, Duration.ofSeconds(5)));

        phoneOn("CCDP_0003", -70);
        // networkStateIntent turns OBTAINING_IPADDR into the CONNECTING state; the row shows that
        // an address is being fetched.
        networkState(NetworkInfo.DetailedState.OBTAINING_IPADDR);
        assertTrue(AppRun.waitFor(() -> "正在获取ip地址...".equals(descOf(list, "CCDP_0003")), Duration.ofSeconds(5)));
        networkState(NetworkInfo.DetailedState.CONNECTED);
        // Row positions can shift between scans, so descOf finds the row by SSID.
        assertTrue(AppRun.waitFor(() -> "已连接".equals(descOf(list, "CCDP_0003")), Duration.ofSeconds(5)));
    }

    /** The status receivers still work after the screen was paused and resumed. */
    @Test
    public void statusReceiversWorkAfterPauseAndResume() throws Exception {
        ActivityController<SettingWifiNewActivity> wifiScreen = Robolectric.buildActivity(SettingWifiNewActivity.class).setup();
        // Right after setup the newest dialog is the screen's scan spinner.
        Dialog scanning = ShadowDialog.getLatestDialog();
        assertTrue(scanning.isShowing());
        // The receivers must still be registered after the pause-and-resume cycle.
        wifiScreen.pause().resume();
        // The device status broadcast closes the spinner.
        deviceStatus("STATUS_CANCONN");
        assertFalse("the device status closes the scan spinner", scanning.isShowing());

        ActivityController<ConnectActivity> popup = Robolectric.buildActivity(ConnectActivity.class).setup();
        popup.pause().resume();
        // A DISCONNECTED network state turns off the pop-up's router link.
        networkState(NetworkInfo.DetailedState.DISCONNECTED);
        assertFalse("a disconnect disables the router link", popup.get().findViewById(R.id.route).isClickable());
    }

    /** A tap on the pop-up's footer row is no hotspot tap. */
    @Test
    public void footerRowIsNotAHotspot() throws Exception {
        Activity popup = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        ListView list = popup.findViewById(R.id.freelook_listview);
        // The two CCDP hotspots fill the data rows; position 2 comes after them.
        assertTrue(AppRun.waitFor(() -> rows(list) == 2, Duration.ofSeconds(5)));
        Dialog before = ShadowDialog.getLatestDialog();
        tapPosition(list, 2);
        // The newest dialog must be the same object as before, so any new dialog fails the test.
        assertEquals("no dialog for the footer", before, ShadowDialog.getLatestDialog());
    }

    /**
     * Each Wi-Fi list opens the hotspot of the tapped row, also while its worker already holds a
     * newer scan that the list does not show yet; the screen's result thread ends when it is
     * destroyed.
     */
    @Test
    public void wifiListsTapTheShownRowAndEndTheirWorkerOnDestroy() throws Exception {
        // The same checks run for each of the three list screens.
        for (Class<? extends Activity> c : Arrays.<Class<? extends Activity>>asList(ConnectActivity.class, SettingWifiActivity.class, SettingWifiNewActivity.class)) {
            // Scan results are set again each round, before the screen starts.
            inRange(hotspot("CCDP_0001", WPA2, -45), hotspot("CCDP_0002", WPA2, -60));
            // Threads alive beforehand are recorded so that only the new screen's thread is
            // counted.
            List<Thread> before = resultThreads(c);
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(c).setup();
            ListView list = screen.get().findViewById(R.id.freelook_listview);
            assertTrue(AppRun.waitFor(() -> rows(list) == 2, Duration.ofSeconds(5)));
            assertEquals(Arrays.asList("CCDP_0001", "CCDP_0002"), rowTexts(list, R.id.item_wifi_ssid));

            // a scan that sees one hotspot; the main looper does not run before the tap
            YhWifiManager.getInstance().onScanResult(true, 1, Arrays.asList(hotspot("CCDP_0001", WPA2, -45)), wifiManager.getConnectionInfo(),
                    ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            Thread.sleep(1000); // the worker has the one-row list; the screen has not shown it yet
            assertEquals(2, rows(list));
            // The tap must use the row on screen, CCDP_0002, and not look up index 1 in the
            // worker's one-item list.
            tapRow(list, 1);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(c.getSimpleName(), dialog instanceof WifiConnDialog);
            assertEquals("CCDP_0002", text(dialog, R.id.txt_wifi_name));

            // Exactly one new CustomerThread belongs to this screen.
            List<Thread> mine = resultThreads(c);
            mine.removeAll(before);
            assertEquals(1, mine.size());
            // Gives pending work time to run before the screen is torn down.
            AppRun.runFor(Duration.ofMillis(300));
            screen.pause().stop().destroy();
            // Waits up to 5 s for the thread to end after destroy.
            mine.get(0).join(5000);
            assertFalse(c.getSimpleName() + "'s result thread ends", mine.get(0).isAlive());
        }
    }

    /**
     * A hotspot joined with a wrong password is tried at most seven times in all, one try per
     * 15 s (YhWifiManager's clock is the test's here: its package is instrumented, in a sandbox of
     * its own).
     */
    @Test
    @Config(instrumentedPackages = "com.lanmerel.cloud.obd.three.wifi")
    public void refusedHotspotIsTriedALimitedNumberOfTimes() throws Exception {
        // The phone is on no network, so nothing already joined gets in the way of the join.
        phoneOff();
        Activity screen = Robolectric.buildActivity(SettingWifiNewActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.freelook_listview);
        assertTrue(AppRun.waitFor(() -> rows(list) == 2, Duration.ofSeconds(5)));
        // The row is found by SSID because the test does not fix the list order.
        tapRow(list, rowTexts(list, R.id.item_wifi_ssid).indexOf("CCDP_0002"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edt_password)).setText("wrong");
        dialog.findViewById(R.id.txt_btn_connect).performClick();
        // Each of 10 rounds counts a configuration the app has added and then removes it, so the
        // next round sees only a new try. It then moves the clock 16 s, past the 15 s gap, and
        // sends an authentication failure. Seven rounds finding a try and three finding none gives
        // 7.
        int attempts = 0;
        for (int i = 0; i < 10; i++) {
            WifiConfiguration tried = configured("CCDP_0002");
            if (tried != null) {
                attempts++;
                wifiManager.removeNetwork(tried.networkId);
            }
            // Advances the looper clock 16 s; the instrumented package reads this clock.
            ShadowLooper.idleMainLooper(16, TimeUnit.SECONDS);
            Intent refused = new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
            // The Parcelable cast chooses the putExtra overload that stores the enum as a
            // Parcelable.
            refused.putExtra(WifiManager.EXTRA_NEW_STATE, (android.os.Parcelable) SupplicantState.DISCONNECTED);
            refused.putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, WifiManager.ERROR_AUTHENTICATING);
            RuntimeEnvironment.getApplication().sendBroadcast(refused);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(7, attempts);
    }

    /** Two missing networks are not the same network; the Wi-Fi lock is taken and let go. */
    @Test
    public void wifiHelpersOnMissingNetworksAndTheLock() {
        // checkSsidEqual gives false when both SSIDs are null.
        assertFalse(WifiUtils.checkSsidEqual(null, null));
        // init comes before getInstance.
        WifiAdmin.init(RuntimeEnvironment.getApplication());
        WifiAdmin.getInstance().acquireWifiLock();
        WifiAdmin.getInstance().releaseWifiLock();
    }

    // ---------------------------------------------------------------- helpers

    static final String[] ROUTER_KEYS = {"fetchConnStatus", "fetchCliStatus", "settingWorkMode", "fetchWorkMode", "settingWlan", "fetchWirelessList"};

    /**
     * Puts back router URLs that were set before this test: a test in a sandbox of its own
     * (refusedHotspotIsTriedALimitedNumberOfTimes) starts its own router stand-in and points them
     * at it.
     */
    @After
    public void tearDown() {
        // Only keys that held a value are put back; a key unset before the test keeps whatever
        // value the test set.
        for (String key : ROUTER_KEYS) {
            if (routerUrls.get(key) != null) {
                System.setProperty(key, routerUrls.get(key));
            }
        }
    }

    /** The phone is joined to ssid (network id 1, 192.168.10.23); the system's sticky state says so. */
    void phoneOn(String ssid, int rssi) throws Exception {
        // Only the shadow's connection info changes here; screens learn of it through a later
        // networkState call.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID("02:00:00:00:00:01");
        // Network id 1 is the id that joinedHotspotShowsStatusAndDisconnects enables and checks.
        shadowOf(info).setNetworkId(1);
        shadowOf(info).setRssi(rssi);
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.10.23"));
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        wifi.setConnectionInfo(info);
    }

    /** The phone is on no network. */
    void phoneOff() {
        // An empty WifiInfo stands for no joined network.
        wifi.setConnectionInfo(ShadowWifiInfo.newInstance());
        // The sticky DISCONNECTED broadcast carries no SSID.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(networkStateIntent(NetworkInfo.DetailedState.DISCONNECTED, null));
        ShadowLooper.idleMainLooper();
    }

    void inRange(ScanResult... results) {
        // Replaces the whole scan list with a new ArrayList.
        wifi.setScanResults(new ArrayList<ScanResult>(Arrays.asList(results)));
    }

    static ScanResult hotspot(String ssid, String capabilities, int level) {
        ScanResult r = new ScanResult();
        r.SSID = ssid;
        // BSSID from the SSID's length and a hash byte, so one SSID always gets the same BSSID;
        // for example CCDP_0001, of length 9, gives 02:00:00:00:09 followed by its hash byte.
        r.BSSID = String.format("02:00:00:00:%02x:%02x", ssid.length(), Math.abs(ssid.hashCode()) % 256);
        r.capabilities = capabilities;
        r.level = level;
        r.frequency = 2437;
        return r;
    }

    /** The system reports a network state change of the current connection. */
    void networkState(NetworkInfo.DetailedState state) {
        // Takes the SSID of whatever phoneOn or phoneOff last set.
        String ssid = wifiManager.getConnectionInfo().getSSID();
        // Sticky, so a receiver registered later still gets the last state on registering.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(networkStateIntent(state, ssid));
        ShadowLooper.idleMainLooper();
    }

    static Intent networkStateIntent(NetworkInfo.DetailedState state, String ssid) {
        // CONNECTED and DISCONNECTED keep their own state; every other detail, such as
        // OBTAINING_IPADDR, counts as CONNECTING.
        NetworkInfo.State s = state == NetworkInfo.DetailedState.CONNECTED ? NetworkInfo.State.CONNECTED
                : state == NetworkInfo.DetailedState.DISCONNECTED ? NetworkInfo.State.DISCONNECTED : NetworkInfo.State.CONNECTING;
        NetworkInfo info = ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0, true, s);
        // The SSID travels in the NetworkInfo's extra info.
        shadowOf(info).setExtraInfo(ssid);
        Intent intent = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intent.putExtra(WifiManager.EXTRA_NETWORK_INFO, info);
        return intent;
    }

    /** A device status broadcast as HardwareManager sends it. */
    static void deviceStatus(String status) {
        // The status goes under "status" in a Bundle, which goes under "KEY" in a STATUS_ACTION
        // broadcast.
        Bundle b = new Bundle();
        b.putString("status", status);
        Intent intent = new Intent("STATUS_ACTION");
        intent.putExtra("KEY", b);
        // Not sticky: only receivers already registered get it.
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }

    /** The saved default hotspot (table wifisave), as the app stores it when the user joins one. */
    static void saveDefault(String ssid, String password) {
        YhWifiInfo info = new YhWifiInfo();
        info.setSSID(ssid);
        info.setPassWord(password);
        info.setWifiCipherType(2);
        // Stores the hotspot as the one default.
        WifiDBManager.setOneDefault(info);
    }

    WifiConfiguration configured(String ssid) {
        for (WifiConfiguration c : wifiManager.getConfiguredNetworks()) {
            // Configured SSIDs are stored in quotes; the first match is returned, or null when
            // none matches.
            if (("\"" + ssid + "\"").equals(c.SSID)) {
                return c;
            }
        }
        return null;
    }

    static Activity settingsFromHome() {
        Activity main = AppRun.launch();
        main.findViewById(R.id.main_setting).performClick();
        return open(main, SettingNewActivity.class);
    }

    /** The screen `from` started, built as the system would; it must be of class `expected`. */
    static Activity open(Activity from, Class<? extends Activity> expected) {
        // Takes the next started intent from `from`'s queue.
        return build(from, expected).get();
    }

    static <T extends Activity> ActivityController<T> build(Activity from, Class<T> expected) {
        // Removes the intent from the queue, so a second call needs a second start.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started", next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        // Built with the started intent so its extras reach the new screen; setup runs it through
        // to resumed.
        return Robolectric.buildActivity(expected, next).setup();
    }

    /** The number of data rows (header and footer rows left out). */
    static int rows(ListView list) {
        // A null adapter counts as 0 rows; the header and footer rows the adapter includes are
        // left out.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** Data row `i` as the list's adapter draws it. */
    static View row(ListView list, int i) {
        // A null convertView makes the adapter build a new view from its current data, not read
        // the one on screen.
        return list.getAdapter().getView(i + list.getHeaderViewsCount(), null, list);
    }

    static String rowText(ListView list, int i, int id) {
        // Out-of-range rows give null, so waitFor conditions can poll before the list fills
        // without throwing.
        if (i < 0 || i >= rows(list)) {
            return null;
        }
        return ((TextView) row(list, i).findViewById(id)).getText().toString();
    }

    /** The text of view `id` in each data row. */
    static List<String> rowTexts(ListView list, int id) {
        List<String> texts = new ArrayList<String>();
        // rows is read again on each pass.
        for (int i = 0; i < rows(list); i++) {
            texts.add(rowText(list, i, id));
        }
        return texts;
    }

    static String descOf(ListView list, String ssid) {
        // Gives null when the SSID is not listed.
        int i = rowTexts(list, R.id.item_wifi_ssid).indexOf(ssid);
        return i < 0 ? null : rowText(list, i, R.id.item_wifi_desc);
    }

    /** A tap on data row `i`. */
    static void tapRow(ListView list, int i) {
        // Shifts by the header count so data row 0 lands on the first data position.
        tapPosition(list, i + list.getHeaderViewsCount());
    }

    /** A tap on the list's row at `position`, header rows counted. */
    static void tapPosition(ListView list, int position) {
        // getChildAt may return null for a row off screen; the click still reaches the list's item
        // listener, and the looper is then idled.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
        ShadowLooper.idleMainLooper();
    }

    /** The live result threads of the screens of class `screen`. */
    static List<Thread> resultThreads(Class<?> screen) {
        List<Thread> found = new ArrayList<Thread>();
        // Looks at every live thread in the JVM and matches by the inner class name
        // <screen>$CustomerThread.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getClass().getName().equals(screen.getName() + "$CustomerThread")) {
                found.add(t);
            }
        }
        return found;
    }

    /** The dialog of class c shown last in this test, null if none. */
    static Dialog lastShown(Class<? extends Dialog> c) {
        // Newest last, so the walk goes backwards.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (c.isInstance(shown.get(i))) {
                return shown.get(i);
            }
        }
        return null;
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    static void pressBack(Activity activity) {
        // A press and a release, since the back key is acted on at the release.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
    }

    /** A finger pulls the list down from its top and lets go. */
    static void pullDown(ListView list) {
        // Down at y=10, moves every 30 px through y=390 at times t+y ms, then up at y=400 at
        // t+500.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 30; y <= 400; y += 30) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 100, 400, 0));
        ShadowLooper.idleMainLooper();
    }

    static boolean hasImage(View v) {
        // Depth-first search; it checks only the ImageView's own visibility, not its parents'.
        if (v instanceof ImageView && v.getVisibility() == View.VISIBLE && ((ImageView) v).getDrawable() != null) {
            return true;
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                if (hasImage(g.getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }
}
