/*
 * Opens a flow page the way the app does and then plays the page's side in Robolectric. open()
 * clears the recorded URLs, mounts storage with free room, launches the app, runs StartFlow on the
 * link and builds whichever DispActivity it started, then fires the page-finished event by hand.
 * The test then calls the activity's "external" JavaScript interface through reflection, and reads
 * the app's replies by decoding the javascript: URLs that RecordingWebView keeps. That list is
 * static and shared by every WebView, so calls(), got() and appData() only describe one flow when
 * open() ran first. await() pumps the main looper until a condition on those replies holds.
 */
package com.lanmerel.cloud.obd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.webkit.WebView;

import com.lanmerel.cloud.obd.three.net.http.StartFlow;
import com.lanmerel.cloud.obd.two.R;
import com.lanmerel.cloud.obd.two.ui.activity.DispActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A function page as the app opens it: StartFlow downloads the page and starts the flow activity
 * with the link; the page's part is played through the activity's {@code window.external} object,
 * and what the app sends to the page is read from the javascript: URLs it loads.
 */
final class FlowPage {
    /** A081 as MainActivity opens it. */
    static final String A081 = "empty.htm#ID=A081&INDEX=1&PROCEDURE='stm8'&TLMAX=5&CARCODE=01&ServerType=-1&FunctionID=CCDP_Web\\zh-cn\\Business\\A081.html";

    /** Keeps every URL a WebView loads (ShadowWebView keeps only the last). */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static, so one list serves every WebView in the process and every FlowPage. Every read
         * and write locks the list itself. Only open() clears it.
         */
        static final List<String> urls = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            synchronized (urls) {
                urls.add(url);
            }
            // a javascript: URL runs in the loaded page: no new page load
            if (!url.startsWith("javascript:")) {
                // javascript: calls never reach ShadowWebView, so its last loaded URL stays the
                // page's own URL rather than the latest call.
                super.loadUrl(url);
            }
        }
    }

    /**
     * Kept so destroy() can drive the lifecycle down in order.
     */
    final ActivityController<? extends DispActivity> controller;
    final DispActivity activity;
    /**
     * Whatever object the activity registered under the name "external". Its class is known only
     * at run time, so its methods are looked up by name through reflection.
     */
    private final Object external;

    private FlowPage(ActivityController<? extends DispActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
        WebView web = activity.findViewById(R.id.webview);
        // If the activity added no "external" interface this is null, and the first page call
        // throws a NullPointerException at external.getClass().
        this.external = ((ShadowWebView) shadowOf(web)).getJavascriptInterface("external");
    }

    /** Starts the app, then opens the function link from the home screen as the app does. */
    @SuppressWarnings("unchecked")
    static FlowPage open(String href) throws Exception {
        synchronized (RecordingWebView.urls) {
            // Forgets the replies of any earlier flow in the same test, so the decoding helpers
            // see only this flow's javascript: calls.
            RecordingWebView.urls.clear();
        }
        // the phone's storage card is there with room (FlowControl starts only then)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // 100000 blocks, of which 50000 are free and 50000 available, on the external storage
        // directory.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        Activity main = AppRun.launch();
        new StartFlow(main).doInSubclass(href);
        // peek leaves the intent in place so getNextStartedActivity below can take it. The wait
        // covers StartFlow's download, for at most 10 seconds.
        if (!AppRun.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null, Duration.ofSeconds(10))) {
            throw new IllegalStateException("StartFlow opened no flow");
        }
        Intent next = shadowOf(main).getNextStartedActivity();
        // The class comes from the started intent, so the same path builds FlowControl or
        // FlowWithoutLogined. The cast cannot be checked, hence the suppressed warning.
        Class<? extends DispActivity> type = (Class<? extends DispActivity>) Class.forName(next.getComponent().getClassName());
        // setup() runs create through resume with the started intent, which carries the link.
        FlowPage page = new FlowPage(Robolectric.buildActivity(type, next).setup());
        // the page has loaded
        WebView web = page.activity.findViewById(R.id.webview);
        // ShadowWebView never fires page events itself, so the finished event is called by hand
        // with the URL the activity loaded. The idle after it runs whatever the event posted.
        page.web().getWebViewClient().onPageFinished(web, page.web().getLastLoadedUrl());
        ShadowLooper.idleMainLooper();
        return page;
    }

    /**
     * Starts the stand-ins, sets the device's billing, opens A081 and lets the page start the
     * device work (3027); returns once the page got "ServerReady" (1005) or the session ended.
     */
    static FlowPage started(boolean paid) throws Exception {
        return started(paid, A081);
    }

    /** As started(paid), with the function link href. */
    static FlowPage started(boolean paid, String href) throws Exception {
        AppRun.standIns();
        // The billing state is keyed by the device id in hex and is set before the flow is opened.
        AppRun.server().setPaid(AppRun.device().deviceIdHex(), paid);
        FlowPage page = open(href);
        // Action 3027 with empty JSON, so the callback name is "cb3027".
        page.sendToApp(3027, "");
        // await's result is ignored. After 40 seconds this returns even if neither 1005 nor 1000
        // arrived, so callers check the replies themselves.
        await(() -> got("jsRecvAppData 1005") || got("jsRecvAppData 1000"), Duration.ofSeconds(40));
        return page;
    }

    /** The activity goes away as Android ends it. */
    void destroy() {
        // Skips a second teardown when the flow has already destroyed itself.
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        ShadowLooper.idleMainLooper();
    }

    ShadowWebView web() {
        return (ShadowWebView) shadowOf((WebView) activity.findViewById(R.id.webview));
    }

    // ------------------------------------------------------------------ the page's calls

    void sendToApp(int action, String json) throws Exception {
        // The callback name is "cb" plus the action, e.g. 3027 gives "cb3027".
        call("SendToApp", action, json, "cb" + action);
    }

    void requestDataFromServer(int action, String json) throws Exception {
        call("RequestDataFromServer", action, json, "cb" + action);
    }

    void sendJsDataToDev(String hex) throws Exception {
        Method m = external.getClass().getMethod("SendJsDataToDev", String.class);
        // Lets invoke work even when the interface's class is not public.
        m.setAccessible(true);
        m.invoke(external, hex);
        // Runs what the call posted to the main thread before returning. Work on other threads is
        // not waited for; use await for that.
        ShadowLooper.idleMainLooper();
    }

    private void call(String name, int action, String json, String cb) throws Exception {
        Method m = external.getClass().getMethod(name, int.class, String.class, String.class);
        m.setAccessible(true);
        m.invoke(external, action, json, cb);
        ShadowLooper.idleMainLooper();
    }

    // ------------------------------------------------------------------ what reached the page

    private static final Pattern CALL = Pattern.compile("javascript:(\\w+)\\('([^']*)','([^']*)'(?:,'([^']*)')?\\)");

    /** Page calls so far, decoded: "jsRecvAppData 1001 TEXT" etc. */
    static List<String> calls() {
        List<String> out = new ArrayList<>();
        synchronized (RecordingWebView.urls) {
            for (String url : RecordingWebView.urls) {
                // Matches javascript:name('a','b') with an optional third quoted argument.
                // Arguments must not contain a single quote, and the third is dropped from the
                // output. E.g. javascript:jsRecvAppData('1001','TEXT') gives "jsRecvAppData 1001
                // TEXT".
                Matcher m = CALL.matcher(url);
                // Page loads and calls of any other shape are left out.
                if (m.matches()) {
                    out.add(m.group(1) + " " + m.group(2) + " " + unescape(m.group(3)));
                }
            }
        }
        return out;
    }

    /** Texts the page got as jsRecvAppData(code, …), decoded. */
    static List<String> appData(int code) {
        List<String> out = new ArrayList<>();
        // The trailing space keeps code 100 from matching "jsRecvAppData 1001 …".
        String prefix = "jsRecvAppData " + code + " ";
        for (String c : calls()) {
            if (c.startsWith(prefix)) {
                out.add(c.substring(prefix.length()));
            }
        }
        return out;
    }

    /**
     * Plain prefix match on the decoded calls. Without a trailing space, "jsRecvAppData 1005"
     * would also match a code such as 10050.
     */
    static boolean got(String prefix) {
        for (String c : calls()) {
            if (c.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    static String unescape(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 5 < s.length() && s.charAt(i + 1) == 'u') {
                sb.append((char) Integer.parseInt(s.substring(i + 2, i + 6), 16));
                i += 5;
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Runs the main looper with its clock moving until cond holds. */
    static boolean await(BooleanSupplier cond, Duration limit) throws InterruptedException {
        // The limit is wall time. Each round moves the looper's clock 40 ms, then sleeps 20 ms so
        // other threads can progress. The condition is checked once more after the deadline.
        long end = System.nanoTime() + limit.toNanos();
        while (System.nanoTime() < end) {
            ShadowLooper.idleMainLooper(40, TimeUnit.MILLISECONDS);
            if (cond.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return cond.getAsBoolean();
    }

    static String dump() {
        // One decoded call per line, handy in assertion messages.
        return String.join("\n", calls());
    }
}
