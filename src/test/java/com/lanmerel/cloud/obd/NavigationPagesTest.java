/*
 * Tests what NavigationActivity does with the home screen's tiles, with the WebView's part played
 * by hand. tap() clicks a tile on the MainActivity launched before each test, builds the started
 * NavigationActivity and gives its WebView the frame's size. Through the shadow's WebViewClient,
 * WebChromeClient and "external" interface, the tests feed page loads, link clicks, load errors
 * and page calls. They then check the last loaded URL, started intents, toasts, the saved and
 * joined Wi-Fi, the files under WEBFILES_USING and the probe forms the CloudServer recorded.
 * pageLoads() must follow any load whose history or page events matter, since the shadow keeps no
 * history of its own.
 */
package com.lanmerel.cloud.obd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanmerel.cloud.obd.three.HardwareManager;
import com.lanmerel.cloud.obd.three.build.config.YhConfig;
import com.lanmerel.cloud.obd.three.ui.MainActivity;
import com.lanmerel.cloud.obd.three.ui.NavigationActivity;
import com.lanmerel.cloud.obd.three.wifi.YhWifiInfo;
import com.lanmerel.cloud.obd.two.R;
import com.lanmerel.cloud.obd.two.db.log.ServerConfig;
import com.lanmerel.cloud.obd.two.db.log.WifiDBManager;
import com.lanmerel.cloud.obd.two.modelmanager.ClassHardinfo;
import com.lanmerel.cloud.obd.two.modelmanager.ModelManager;
import com.lanmerel.cloud.obd.two.ui.activity.FlowControl;
import com.lanmerel.cloud.obd.two.ui.activity.FlowWithoutLogined;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.server.CloudServer;

/**
 * The home screen's feature tiles open NavigationActivity: local pages, the notice, function links,
 * the page bridge (window.external) and the server probe. The WebView's part (page events, links,
 * calls into window.external) is played through the clients and the interface object it was given.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationPagesTest {
    /**
     * The exact toast text the app shows when the work-server probe fails, as
     * unreachableServerIsReported waits for.
     */
    private static final String PROBE_TOAST = "服务器连接不通畅，请检查网络是否正常";

    /**
     * A fresh MainActivity for each test. Every tile is tapped on it.
     */
    private MainActivity home;

    @Before
    public void startApp() throws Exception {
        // AppRun.standIns() runs before launch in every test, so each test starts the app anew.
        AppRun.standIns();
        home = (MainActivity) AppRun.launch();
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void tilesOpenLocalPagesAndBackWalksHistoryThenLeaves() {
        // Tiles and pages pair up by index.
        int[] tiles = {R.id.main_view_upkeep, R.id.main_view_configuration, R.id.main_view_demo, R.id.main_view_program};
        String[] pages = {"Maintenance_reset.html", "code_configuration.html", "demo.html", "Diagnosis_Program.html"};
        ActivityController<NavigationActivity> c = null;
        // Each tap builds a new NavigationActivity. Only the last controller is kept, so the
        // history checks below concern the Diagnosis_Program screen.
        for (int i = 0; i < tiles.length; i++) {
            c = tap(tiles[i]);
            assertEquals(pageUrl("zh-cn", pages[i]), shown(c));
            // The page is served from a local file that exists, not from the network.
            assertTrue(new File(pageDir("zh-cn"), pages[i]).isFile());
        }
        // Records Diagnosis_Program as the first history entry.
        pageLoads(c);

        // True means the app loads the in-folder link itself.
        assertTrue(client(c).shouldOverrideUrlLoading(web(c), pageUrl("zh-cn", "demo.html")));
        assertEquals(pageUrl("zh-cn", "demo.html"), shown(c));
        pageLoads(c);
        // Error -2 on demo.html replaces it with the bundled error page.
        client(c).onReceivedError(web(c), -2, "net::ERR_FAILED", pageUrl("zh-cn", "demo.html"));
        assertEquals("file:///android_asset/android_web/androiderror.htm", shown(c));
        pageLoads(c);

        // History is Diagnosis_Program, demo, then the error page. One back lands on
        // Diagnosis_Program, so the failed demo page is passed over as well.
        back(c);
        assertEquals(pageUrl("zh-cn", "Diagnosis_Program.html"), shown(c));
        assertFalse(c.get().isFinishing());
        pageLoads(c);
        // At the first history entry, back finishes the activity.
        back(c);
        assertTrue(c.get().isFinishing());
    }

    @Test
    public void noticeTileLoadsNoticeFromWorkServerUncached() throws Exception {
        ActivityController<NavigationActivity> c = tap(R.id.main_view_notic);
        // Unlike the other tiles, the notice comes over http from the work server's port.
        String url = "http://127.0.0.1:" + AppRun.server().port() + "/CCDPWebServer/ccdp_web/zh-cn/notice.html";
        assertEquals(url, shown(c));
        assertEquals(WebSettings.LOAD_NO_CACHE, web(c).getSettings().getCacheMode());
        // what the WebView then gets from that address
        assertEquals(new String(Files.readAllBytes(new File("stubs/data/server/site/zh-cn/notice.html").toPath()), StandardCharsets.UTF_8),
                fetch(url));
    }

    @Test
    public void functionLinkGetsScreenSizeAndOpensThroughStartFlow() throws Exception {
        ActivityController<NavigationActivity> c = tap(R.id.main_view_demo);
        pageLoads(c);
        String href = linkOf(c);
        // The demo page's link carries FunctionType=0 and points at A041.
        assertTrue(href, href.contains("empty.htm#ID=A041&") && href.contains("&FunctionType=0&FunctionID=CCDP_Web/zh-cn/Business/A041.html"));

        // True keeps the WebView off the link; StartFlow downloads the page and starts the flow.
        assertTrue(client(c).shouldOverrideUrlLoading(web(c), href));
        Intent started = waitForStarted(c.get());
        assertEquals(FlowWithoutLogined.class.getName(), started.getComponent().getClassName());
        WebView w = web(c);
        // The size set in tap(); zero would make the size parameters meaningless.
        assertTrue(w.getWidth() > 0 && w.getHeight() > 0);
        float density = c.get().getResources().getDisplayMetrics().density;
        // Pixels and dips, with dips rounded to nearest, e.g. 721 px at density 2.0 gives
        // (int)(360.5 + 0.5) = 361.
        String size = "&screenWidth=" + w.getWidth() + "&screenHeight=" + w.getHeight()
                + "&screenWidthDip=" + (int) (w.getWidth() / density + 0.5f) + "&screenHeightDip=" + (int) (w.getHeight() / density + 0.5f);
        // The size parameters go in just before FunctionID; the rest of the link is unchanged.
        assertEquals(href.replace("&FunctionID=", size + "&FunctionID="), started.getStringExtra("url"));
        // the function page was downloaded from the work server into the web folder
        assertEquals(new String(Files.readAllBytes(new File("stubs/data/server/web/CCDP_Web/zh-cn/Business/A041.html").toPath()), StandardCharsets.UTF_8),
                new String(Files.readAllBytes(new File(YhConfig.getInstance().WEBFILES_USING + "CCDP_Web/zh-cn/Business/A041.html").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void pageBridgeSavesAndJoinsWifiShowsDeviceStateAndCloses() throws Exception {
        ActivityController<NavigationActivity> c = tap(R.id.main_view_program);
        pageLoads(c);
        NavigationActivity.JavaScriptInterface external = bridge(c);

        // Mode 1 is saved as cipher type 2. The joined config wraps SSID and key in double quotes,
        // as WifiConfiguration expects.
        external.JsSettingWifiInfo("{\"ssid\":\"CCDP_A1\",\"password\":\"pw-12345678\",\"mode\":1}");
        ShadowLooper.idleMainLooper();
        YhWifiInfo saved = WifiDBManager.getDefault();
        assertEquals("CCDP_A1", saved.getSSID());
        assertEquals("pw-12345678", saved.getPassWord());
        assertEquals(2, saved.getWifiCipherType());
        WifiConfiguration joined = joined();
        assertEquals("\"CCDP_A1\"", joined.SSID);
        assertEquals("\"pw-12345678\"", joined.preSharedKey);

        // the home screen's device search finds the device stand-in
        assertTrue(running(() -> "javascript:jsRecvDevConnectStatus(1)".equals(shown(c)), Duration.ofSeconds(20)));
        deviceState(false);   // as ClassHardinfo reports a heartbeat left unanswered
        assertEquals("javascript:jsRecvDevConnectStatus(0)", shown(c));

        // Going back -1 from the first page closes the screen.
        external.SendJsGoBack(-1);
        ShadowLooper.idleMainLooper();
        assertTrue(c.get().isFinishing());
    }

    @Test
    public void openingScreenProbesServerQuietlyWhenReachable() throws Exception {
        CloudServer server = AppRun.server();
        // Forms recorded before the tap are skipped, so only this test's probes count.
        int before = server.ccdp2Forms().size();
        tap(R.id.main_view_upkeep);
        assertTrue(AppRun.waitFor(() -> probes(server, before) > 0, Duration.ofSeconds(10)));
        // Leaves 300 ms for a late toast to show up before checking that none did.
        idle(Duration.ofMillis(300));
        assertFalse(ShadowToast.showedToast(PROBE_TOAST));
    }

    // ------------------------------------------------------------------ local pages

    @Test
    public void loadErrorPageFollowsServerLanguage() throws Exception {
        ActivityController<NavigationActivity> c = tap(R.id.main_view_program);
        // Both 1033 and 1041 get the _en error page; 2052 gets androiderror.htm.
        Map<String, String> expected = new HashMap<>();
        expected.put("2052", "androiderror.htm");
        expected.put("1033", "androiderror_en.htm");
        expected.put("1041", "androiderror_en.htm");
        for (Map.Entry<String, String> e : expected.entrySet()) {
            ServerConfig.SAddr addr = ModelManager.GetClassConfig().GetWorkServer();
            addr.lcid = e.getKey();
            ModelManager.GetClassConfig().UpdataWorkServer(addr);
            // Loads demo again before each error so the error has a page to fail.
            client(c).shouldOverrideUrlLoading(web(c), pageUrl("zh-cn", "demo.html"));
            client(c).onReceivedError(web(c), -2, "net::ERR_FAILED", pageUrl("zh-cn", "demo.html"));
            assertEquals(e.getKey(), "file:///android_asset/android_web/" + e.getValue(), shown(c));
            // The chosen error page exists in the assets.
            assertTrue(asset("android_web/" + e.getValue()).contains("<html"));
        }
    }

    @Test
    public void pathOutsideWebFolderIsRefused() {
        ActivityController<NavigationActivity> c = tap(R.id.main_view_program);
        String base = pageUrl("zh-cn", "");
        // base is WEBFILES_USING + "CCDP_Web/zh-cn/pages/". The first link resolves to
        // WEBFILES_USING/x.html, the second to the sibling CCDP_Web2, whose name begins with
        // "CCDP_Web". Both lie outside CCDP_Web and must be refused.
        for (String outside : new String[]{"../../../x.html", "../../../CCDP_Web2/zh-cn/pages/demo.html"}) {
            client(c).shouldOverrideUrlLoading(web(c), base + outside);
            assertEquals(outside, "file:///android_asset/android_web/androiderror.htm", shown(c));
        }
        // A refused page is not copied from the assets either.
        assertFalse(new File(YhConfig.getInstance().WEBFILES_USING, "CCDP_Web2").exists());
        // ".." that stays inside the web folder is a page like any other
        client(c).shouldOverrideUrlLoading(web(c), base + "../../zh-cn/pages/demo.html");
        // The shown URL keeps its ".." as given.
        assertEquals(base + "../../zh-cn/pages/demo.html", shown(c));
    }

    @Test
    public void missingPageIsCopiedFromZhCnAssetsUnderAnyLanguageFolder() throws Exception {
        File demo = new File(pageDir("zh-cn"), "demo.html");
        // With the file gone, the tap copies it back from the assets before showing it.
        assertTrue(demo.delete());
        ActivityController<NavigationActivity> c = tap(R.id.main_view_demo);
        assertEquals(pageUrl("zh-cn", "demo.html"), shown(c));
        assertEquals(asset("CCDP_Web/zh-cn/pages/demo.html"), new String(Files.readAllBytes(demo.toPath()), StandardCharsets.UTF_8));

        // an English server: the assets hold zh-cn pages only, so its folder gets the zh-cn page
        ServerConfig.SAddr addr = ModelManager.GetClassConfig().GetWorkServer();
        // The page folder follows websubdir, but its content still comes from the zh-cn assets.
        addr.websubdir = "en-us";
        addr.lcid = "1033";
        ModelManager.GetClassConfig().UpdataWorkServer(addr);
        c = tap(R.id.main_view_program);
        assertEquals(pageUrl("en-us", "Diagnosis_Program.html"), shown(c));
        assertEquals(asset("CCDP_Web/zh-cn/pages/Diagnosis_Program.html"),
                new String(Files.readAllBytes(new File(pageDir("en-us"), "Diagnosis_Program.html").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void revisitedPageDropsTheHistoryAboveIt() {
        ActivityController<NavigationActivity> c = tap(R.id.main_view_program);
        pageLoads(c);
        // Ending on Diagnosis_Program again drops demo and Maintenance_reset from history, so one
        // back finishes the screen.
        for (String page : new String[]{"demo.html", "Maintenance_reset.html", "Diagnosis_Program.html"}) {
            client(c).shouldOverrideUrlLoading(web(c), pageUrl("zh-cn", page));
            pageLoads(c);
        }
        back(c);
        assertTrue(c.get().isFinishing());
    }

    // ------------------------------------------------------------------ links

    @Test
    public void linksAreRoutedByTheirForm() throws Exception {
        ActivityController<NavigationActivity> c = tap(R.id.main_view_program);
        pageLoads(c);
        String page = shown(c);
        // Both links are consumed (true) yet neither loads a page nor starts anything.
        String[] ignored = {"tel:4008001234", pageUrl("zh-cn", "empty.htm#TB=1&ID=99900001&FunctionID=CCDP_Web/zh-cn/Business/A041.html")};
        for (String href : ignored) {
            assertTrue(client(c).shouldOverrideUrlLoading(web(c), href));
            // Leaves 300 ms for a delayed load or start to show up.
            idle(Duration.ofMillis(300));
            assertEquals(href, page, shown(c));
            assertNull(href, shadowOf(c.get()).peekNextStartedActivity());
        }

        String site = "http://www.autoemaster.com/index.html";
        // An outside http link goes to an ACTION_VIEW intent and the page stays put.
        assertTrue(client(c).shouldOverrideUrlLoading(web(c), site));
        Intent browser = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(site, browser.getDataString());
        assertEquals(page, shown(c));

        // a link to the notice goes to the work server, like the notice tile
        client(c).shouldOverrideUrlLoading(web(c), pageUrl("zh-cn", "notice.html"));
        assertEquals("http://127.0.0.1:" + AppRun.server().port() + "/CCDPWebServer/ccdp_web/zh-cn/notice.html", shown(c));
    }

    @Test
    public void functionWithoutFunctionTypeOpensInFlowControl() throws Exception {
        ActivityController<NavigationActivity> c = tap(R.id.main_view_program);
        pageLoads(c);
        String href = linkOf(c);
        // Without FunctionType the link opens FlowControl, while FunctionType=0 opened
        // FlowWithoutLogined.
        assertFalse(href, href.contains("FunctionType"));
        client(c).shouldOverrideUrlLoading(web(c), href);
        Intent started = waitForStarted(c.get());
        assertEquals(FlowControl.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getStringExtra("url").endsWith("&FunctionID=CCDP_Web/zh-cn/Business/A101.html"));
    }

    @Test
    public void functionThatCannotBeHadOpensNothing() throws Exception {
        ActivityController<NavigationActivity> c = tap(R.id.main_view_program);
        // Both cases below differ only in the path after FunctionID=.
        String base = pageUrl("zh-cn", "empty.htm#ID=A999&INDEX=1&CARCODE=01&FunctionID=");
        // not on the server
        client(c).shouldOverrideUrlLoading(web(c), base + "CCDP_Web/zh-cn/Business/A999.html");
        // The download runs in the background, so the failure toast is waited for.
        assertTrue(AppRun.waitFor(() -> ShadowToast.showedToast("功能加载失败"), Duration.ofSeconds(10)));
        assertNull(shadowOf(c.get()).peekNextStartedActivity());
        // outside the web folder: refused before any download
        ShadowToast.reset();
        // A backslash path that climbs out is refused at once, so the toast is there without
        // waiting.
        client(c).shouldOverrideUrlLoading(web(c), base + "..\\..\\x.html");
        assertTrue(ShadowToast.showedToast("功能加载失败"));
        // 500 ms to show that no late start follows.
        idle(Duration.ofMillis(500));
        assertNull(shadowOf(c.get()).peekNextStartedActivity());
    }

    // ------------------------------------------------------------------ bridge

    @Test
    public void reflashReloadsTheFailedPageAndGoForwardStaysPut() {
        ActivityController<NavigationActivity> c = tap(R.id.main_view_program);
        pageLoads(c);
        client(c).shouldOverrideUrlLoading(web(c), pageUrl("zh-cn", "demo.html"));
        pageLoads(c);
        client(c).onReceivedError(web(c), -2, "net::ERR_FAILED", pageUrl("zh-cn", "demo.html"));
        pageLoads(c);

        // Reloads the page that failed, not the error page.
        bridge(c).SendJsReflash(0);
        ShadowLooper.idleMainLooper();
        assertEquals(pageUrl("zh-cn", "demo.html"), shown(c));
        pageLoads(c);

        // With no forward entry, the page stays and the screen stays open.
        bridge(c).SendJsGoForward(1);
        ShadowLooper.idleMainLooper();
        assertEquals(pageUrl("zh-cn", "demo.html"), shown(c));
        assertFalse(c.get().isFinishing());
    }

    @Test
    public void deviceStateReachesPageOnChangeOnlyWhileShown() throws Exception {
        ActivityController<NavigationActivity> c = tap(R.id.main_view_program);
        // Keeps real device searches from sending states of their own.
        noDevice();
        pageLoads(c);
        String page = shown(c);
        // A state is sent only when it differs from the last one sent: false at start sends
        // nothing, true sends 1.
        deviceState(false);   // the page starts with "not connected": nothing to send
        assertEquals(page, shown(c));
        deviceState(true);
        assertEquals("javascript:jsRecvDevConnectStatus(1)", shown(c));
        client(c).shouldOverrideUrlLoading(web(c), page);
        // Even after the page is shown again, an unchanged true sends nothing.
        deviceState(true);
        assertEquals(page, shown(c));

        c.pause();
        // While paused nothing is sent. After resume the same false is sent, since the last state
        // sent was 1.
        deviceState(false);
        assertEquals(page, shown(c));
        c.resume();
        deviceState(false);
        assertEquals("javascript:jsRecvDevConnectStatus(0)", shown(c));
    }

    @Test
    public void wifiFromPageWithoutPasswordTriesDefaultPasswordAndBadJsonChangesNothing() {
        ActivityController<NavigationActivity> c = tap(R.id.main_view_program);
        // An empty password joins with "DEFAULT_WIFI_PASSWORD" in quotes, while the SSID is still
        // saved.
        bridge(c).JsSettingWifiInfo("{\"ssid\":\"CCDP_B2\",\"password\":\"\",\"mode\":0}");
        ShadowLooper.idleMainLooper();
        assertEquals("CCDP_B2", WifiDBManager.getDefault().getSSID());
        assertEquals("\"DEFAULT_WIFI_PASSWORD\"", joined().preSharedKey);

        int networks = wifiManager().getConfiguredNetworks().size();
        // Cut-off JSON leaves the saved Wi-Fi and the number of configured networks unchanged.
        bridge(c).JsSettingWifiInfo("{\"ssid\":\"CCDP_C3\",");
        ShadowLooper.idleMainLooper();
        assertEquals("CCDP_B2", WifiDBManager.getDefault().getSSID());
        assertEquals(networks, wifiManager().getConfiguredNetworks().size());
        // nor does an empty one
        bridge(c).JsSettingWifiInfo("");
        ShadowLooper.idleMainLooper();
        assertEquals("CCDP_B2", WifiDBManager.getDefault().getSSID());
        assertEquals(networks, wifiManager().getConfiguredNetworks().size());
    }

    @Test
    public void pageAlertIsConfirmedWithoutDialog() {
        ActivityController<NavigationActivity> c = tap(R.id.main_view_program);
        boolean[] done = {false};
        // The receiver marks that the result was settled. getResult() true shows it was confirmed,
        // not cancelled.
        JsResult result = new JsResult(r -> done[0] = true);
        // True tells the WebView the alert was handled, so no dialog appears.
        assertTrue(shadowOf(web(c)).getWebChromeClient().onJsAlert(web(c), shown(c), "提示", result));
        assertTrue(done[0]);
        assertTrue(result.getResult());
    }

    // ------------------------------------------------------------------ probe

    @Test
    public void unreachableServerIsReported() throws Exception {
        int closed;
        // Binds port 0 for a free port, then closes it, leaving a port nothing listens on.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        AppRun.pointWorkServerAt(closed);
        tap(R.id.main_view_configuration);
        // Up to 20 seconds for the connection attempt to fail and the toast to appear.
        assertTrue(AppRun.waitFor(() -> ShadowToast.showedToast(PROBE_TOAST), Duration.ofSeconds(20)));
    }

    // ------------------------------------------------------------------ helpers

    /** Taps a home tile and opens the screen it starts. */
    private ActivityController<NavigationActivity> tap(int tile) {
        // True means the tile has a click listener.
        assertTrue(home.findViewById(tile).performClick());
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(NavigationActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<NavigationActivity> c = Robolectric.buildActivity(NavigationActivity.class, next).setup();
        // 100 ms on the looper's clock, so layout and drawing have run.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);   // drawn and laid out, as the user sees it
        // the shadow WebView has no provider to set its frame: it gets the match_parent size a real one takes
        View frame = (View) web(c).getParent();
        // mLeft and mTop stay 0, so getWidth() and getHeight() equal the frame's size.
        ReflectionHelpers.setField(web(c), "mRight", frame.getWidth());
        ReflectionHelpers.setField(web(c), "mBottom", frame.getHeight());
        return c;
    }

    private static WebView web(ActivityController<NavigationActivity> c) {
        return c.get().findViewById(R.id.navigation_webview);
    }

    private static ShadowWebView shadow(ActivityController<NavigationActivity> c) {
        return shadowOf(web(c));
    }

    private static WebViewClient client(ActivityController<NavigationActivity> c) {
        return shadow(c).getWebViewClient();
    }

    /**
     * The last URL passed to loadUrl, javascript: calls included.
     */
    private static String shown(ActivityController<NavigationActivity> c) {
        return shadow(c).getLastLoadedUrl();
    }

    private static NavigationActivity.JavaScriptInterface bridge(ActivityController<NavigationActivity> c) {
        // The cast lets tests call the bridge's methods directly, without reflection.
        return (NavigationActivity.JavaScriptInterface) shadow(c).getJavascriptInterface("external");
    }

    /** The WebView's part of a load: a history entry, then the page events. */
    private static void pageLoads(ActivityController<NavigationActivity> c) {
        // History first, then started, then finished, as a real WebView orders them.
        String url = shown(c);
        shadow(c).pushEntryToHistory(url);
        client(c).onPageStarted(web(c), url, null);
        client(c).onPageFinished(web(c), url);
    }

    private static void back(ActivityController<NavigationActivity> c) {
        // Calls onKeyDown directly, without key dispatch.
        c.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    private static String pageDir(String websubdir) {
        return YhConfig.getInstance().WEBFILES_USING + "CCDP_Web/" + websubdir + "/pages/";
    }

    private static String pageUrl(String websubdir, String name) {
        // E.g. "file:" + WEBFILES_USING + "CCDP_Web/zh-cn/pages/demo.html".
        return "file:" + pageDir(websubdir) + name;
    }

    /** The shown page's function link, resolved against the page as the WebView does. */
    private static String linkOf(ActivityController<NavigationActivity> c) throws Exception {
        String url = shown(c);
        String html = new String(Files.readAllBytes(new File(url.substring("file:".length())).toPath()), StandardCharsets.UTF_8);
        // Finds the first anchor written exactly as <a class="func" href="…">, with attributes in
        // that order.
        Matcher m = Pattern.compile("<a class=\"func\" href=\"([^\"]*)\"").matcher(html);
        assertTrue(url, m.find());
        // The relative href is joined to the page's directory, and only &amp; is decoded.
        return url.substring(0, url.lastIndexOf('/') + 1) + m.group(1).replace("&amp;", "&");
    }

    /**
     * No device answers in this test: searches (also those started by the home screens of earlier
     * tests, whose delayed device connect runs on) go to a closed port, so only this test's own
     * states reach the page.
     */
    private static void noDevice() throws Exception {
        // Stops ClassHardinfo first, then points the device address at a UDP port that was just
        // closed.
        ClassHardinfo.getInstance().Exit();
        ServerConfig.HardwareSaddr addr = new ServerConfig.HardwareSaddr();
        addr.hardware_ip = "127.0.0.1";
        try (DatagramSocket closed = new DatagramSocket(0)) {
            addr.hardware_port = String.valueOf(closed.getLocalPort());
        }
        ModelManager.GetClassConfig().SetAddrHardware(addr);
    }

    /** HardwareManager's device-state broadcast, as ClassHardinfo makes it. */
    private static void deviceState(boolean canConnect) {
        Message msg = new Message();
        msg.arg1 = canConnect ? 1 : 0;
        // arg1 carries 1 or 0, with an empty map alongside. The idle delivers it to the page.
        HardwareManager.getInstance().SetRefreshFace(0x01000007, new Object[]{msg, new HashMap<String, String>()});
        ShadowLooper.idleMainLooper();
    }

    private static WifiManager wifiManager() {
        return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
    }

    /** The network the app last enabled. */
    private static WifiConfiguration joined() {
        // .first is the network id. It is matched in the configured list, and an AssertionError
        // follows if it is gone.
        int id = shadowOf(wifiManager()).getLastEnabledNetwork().first;
        for (WifiConfiguration w : wifiManager().getConfiguredNetworks()) {
            if (w.networkId == id) {
                return w;
            }
        }
        throw new AssertionError("no network " + id);
    }

    /** Reachability probes the server got since the first before forms. */
    private static int probes(CloudServer server, int before) {
        List<Map<String, String>> forms = server.ccdp2Forms();
        int n = 0;
        // Skips forms from before. A probe is a form with ServerType 99, DataType 0 and DataPack
        // 123, exactly.
        for (Map<String, String> f : forms.subList(before, forms.size())) {
            if ("99".equals(f.get("ServerType")) && "0".equals(f.get("DataType")) && "123".equals(f.get("DataPack"))) {
                n++;
            }
        }
        return n;
    }

    private static Intent waitForStarted(Activity a) throws InterruptedException {
        // peek while waiting, then get, which takes the intent off the queue.
        assertTrue(AppRun.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null, Duration.ofSeconds(10)));
        return shadowOf(a).getNextStartedActivity();
    }

    /** Lets the app run, its clock moving with the real one (device search and heartbeat), until cond. */
    private static boolean running(java.util.function.BooleanSupplier cond, Duration limit) throws InterruptedException {
        long end = System.nanoTime() + limit.toNanos();
        // Checks before each round, then moves the looper clock 50 ms and sleeps 50 ms of real
        // time.
        while (!cond.getAsBoolean() && System.nanoTime() < end) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        return cond.getAsBoolean();
    }

    private static void idle(Duration d) throws InterruptedException {
        // The condition never holds, so this always takes the whole duration.
        AppRun.waitFor(() -> false, d);
    }

    private static String asset(String path) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(path)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String fetch(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = conn.getInputStream()) {
            // getInputStream throws for an error status, so reaching this line already means a
            // success code. The assert pins it to 200.
            assertEquals(200, conn.getResponseCode());
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            conn.disconnect();
        }
    }
}
