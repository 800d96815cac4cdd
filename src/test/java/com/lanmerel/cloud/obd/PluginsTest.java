/*
 * Exercises a function page's plugins end to end under Robolectric: each test opens a flow screen
 * the way the app does, calls the WebView's "external" bridge object by reflection as page script
 * would, and reads the app's replies from the javascript: URLs loaded into the view. A shadow
 * WebView records every loaded URL, Page ties one flow screen to that record, and the helpers
 * decode quoted arguments and read reply fields regardless of key case. AppRun.standIns() and
 * AppRun.launch() must run before a page is opened, which both open helpers do. Replies arrive
 * asynchronously, so every check polls with a 20-second limit.
 */
package com.lanmerel.cloud.obd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.lanmerel.cloud.obd.three.build.config.YhConfig;
import com.lanmerel.cloud.obd.three.net.http.StartFlow;
import com.lanmerel.cloud.obd.three.ui.NavigationActivity;
import com.lanmerel.cloud.obd.two.R;
import com.lanmerel.cloud.obd.two.db.log.ServerConfig;
import com.lanmerel.cloud.obd.two.dev.SaveUserFileMap;
import com.lanmerel.cloud.obd.two.modelmanager.ModelManager;
import com.lanmerel.cloud.obd.two.plugin.gson.bean.BeanPluginSaveFileInfo;
import com.lanmerel.cloud.obd.two.ui.activity.DispActivity;
import com.lanmerel.cloud.obd.two.ui.activity.FlowControl;
import com.lanmerel.cloud.obd.two.ui.activity.FlowWithoutLogined;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import stubs.server.CloudServer;

/**
 * The page plugins (RequestDataFromServer / SendToApp of a function page's window.external)
 * against the server stand-in. The page is opened as the app opens it: the demo link of
 * pages/demo.html (FunctionType=0) tapped in the navigation screen gives FlowWithoutLogined; the
 * STM8 link MainActivity starts through StartFlow gives FlowControl. The test plays the page: it
 * calls the bridge object as the WebView would and reads the javascript: URLs the app loads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PluginsTest.PageWebView.class)
public class PluginsTest {

    /** Keeps every URL a WebView is told to load: the app's answers to the page arrive that way. */
    @Implements(WebView.class)
    public static class PageWebView extends ShadowWebView {
        /**
         * Appends can happen while a test's polling loop is walking the list; a copy-on-write list
         * lets find iterate a snapshot without ConcurrentModificationException.
         */
        final List<String> loads = new CopyOnWriteArrayList<>();

        /**
         * Only the overload with headers is intercepted; the URL is recorded first and then passed
         * on, so ShadowWebView's own bookkeeping such as getLastLoadedUrl still works.
         */
        @Implementation
        @Override
        protected void loadUrl(String url, Map<String, String> headers) {
            loads.add(url);
            super.loadUrl(url, headers);
        }
    }

    /**
     * Upper bound for every wait on a reply or a started screen, so a reply that never comes fails
     * the test after 20 s instead of hanging it.
     */
    private static final Duration LIMIT = Duration.ofSeconds(20);

    /** A function page shown in its flow screen; the test is its script. */
    private static final class Page {
        /**
         * Kept so a test can drive the screen's lifecycle itself, as
         * unknownActionDoesNotStopFlowControlsCleanUp does with pause, stop and destroy.
         */
        final ActivityController<? extends DispActivity> controller;
        final DispActivity flow;
        final PageWebView view;

        Page(ActivityController<? extends DispActivity> controller) {
            this.controller = controller;
            this.flow = controller.get();
            // The extracted shadow is a PageWebView only because @Config installs that class as
            // the WebView shadow; it gives access to both the recorded loads and the registered
            // JavaScript interfaces.
            this.view = Shadow.extract(flow.findViewById(R.id.webview));
        }

        /** window.external.RequestDataFromServer(action, json, callbackId) */
        void request(int action, String json, String callbackId) throws Exception {
            call("RequestDataFromServer", action, json, callbackId);
        }

        /** window.external.SendToApp(action, json, callbackId) */
        void sendToApp(int action, String json, String callbackId) throws Exception {
            call("SendToApp", action, json, callbackId);
        }

        private void call(String name, int action, String json, String callbackId) throws Exception {
            // The bridge is looked up under the name "external", the same name the page reaches as
            // window.external.
            Object external = view.getJavascriptInterface("external");
            Method m = external.getClass().getMethod(name, int.class, String.class, String.class);
            // setAccessible lets the invocation succeed even when the bridge's class is not
            // public; getMethod alone only finds the method.
            m.setAccessible(true);
            // An exception thrown inside the bridge comes back wrapped in
            // InvocationTargetException and fails the test.
            m.invoke(external, action, json, callbackId);
        }

        /** The decoded arguments of the app's call of page function fn with this first argument (and callback id, if given); waits for it. */
        @SuppressWarnings("unchecked")
        List<String> await(String fn, String first, String callbackId) throws InterruptedException {
            // A one-element array, because the lambda may only capture effectively final locals;
            // the lambda stores the match there so it is still available after waitFor returns.
            List<String>[] found = new List[1];
            // Polls until find returns a match or LIMIT passes; on a timeout the assertion below
            // prints every recorded load to help diagnose the failure.
            AppRun.waitFor(() -> (found[0] = find(fn, first, callbackId)) != null, LIMIT);
            assertNotNull("page got no " + fn + "('" + first + "', …, '" + callbackId + "'): " + view.loads, found[0]);
            return found[0];
        }

        /**
         * Returns the first matching load in load order. The callback id is the third quoted
         * argument, so a call with fewer than three arguments can only match when callbackId is
         * null. For example, javascript:jsReceiveFromApp('3029','{…}','ls') decodes to [3029, {…},
         * ls] and matches ("jsReceiveFromApp", "3029", "ls").
         */
        List<String> find(String fn, String first, String callbackId) {
            for (String url : view.loads) {
                // The prefix check skips every load that is not a call of fn, including the page's
                // own URL.
                if (!url.startsWith("javascript:" + fn + "(")) {
                    continue;
                }
                List<String> args = args(url);
                if (args.get(0).equals(first) && (callbackId == null || (args.size() > 2 && args.get(2).equals(callbackId)))) {
                    return args;
                }
            }
            return null;
        }

        /** A reply on channel 2 (jsRecvServerData): {CodeType, CodeData}, keys and text as the app sends them. */
        JSONObject serverAnswer(String callbackId) throws Exception {
            // The first argument "2" selects the channel and the second holds the JSON payload.
            // That payload arrives upper-cased, which is why callers read it through field,
            // codeType and codeData.
            return new JSONObject(await("jsRecvServerData", "2", callbackId).get(1));
        }

        /** A plugin reply (jsReceiveFromApp) for the action. */
        JSONObject appAnswer(int action, String callbackId) throws Exception {
            // jsReceiveFromApp replies keep their keys as sent, so callers can use
            // getString("CodeType") directly.
            return new JSONObject(await("jsReceiveFromApp", String.valueOf(action), callbackId).get(1));
        }
    }

    /** The quoted arguments of a javascript: call, with the app's \\uXXXX escapes undone. */
    private static List<String> args(String url) {
        List<String> out = new ArrayList<>();
        Matcher m = Pattern.compile("'([^']*)'").matcher(url);
        while (m.find()) {
            Matcher u = Pattern.compile("\\\\u([0-9a-fA-F]{4})").matcher(m.group(1));
            StringBuffer sb = new StringBuffer();
            while (u.find()) {
                // quoteReplacement keeps a decoded "$" or "\" from being read as a group
                // reference. A character outside the BMP arrives as two escapes that decode to the
                // two UTF-16 halves in order, so the result is still correct.
                u.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(u.group(1), 16))));
            }
            u.appendTail(sb);
            out.add(sb.toString());
        }
        return out;
    }

    /** A field of a reply whatever the case of its key (channel 2 upper-cases the whole JSON). */
    private static Object field(JSONObject o, String key) {
        // The scan is linear, the first key equal ignoring case wins, and null is returned when no
        // key matches.
        for (Iterator<String> it = o.keys(); it.hasNext(); ) {
            String k = it.next();
            if (k.equalsIgnoreCase(key)) {
                return o.opt(k);
            }
        }
        return null;
    }

    private static String codeType(JSONObject o) {
        // String.valueOf turns a missing field into "null", so the assertion fails with a readable
        // value instead of a NullPointerException. Locale.ROOT keeps upper-casing the same under
        // every default locale.
        return String.valueOf(field(o, "CodeType")).toUpperCase(Locale.ROOT);
    }

    private static String codeData(JSONObject o) {
        return String.valueOf(field(o, "CodeData"));
    }

    /** Home screen → 演示 → the demo page's FunctionType=0 link tapped: StartFlow fetches the page and opens FlowWithoutLogined. */
    private static Page openDemoPage() throws Exception {
        // Same start as openFlowControlPage: prepare AppRun, then launch the main screen.
        AppRun.standIns();
        Activity main = AppRun.launch();
        main.findViewById(R.id.main_view_demo).performClick();
        // getNextStartedActivity consumes the intent, so the navigation screen is built from
        // exactly what the demo click started.
        Intent toNavigation = shadowOf(main).getNextStartedActivity();
        NavigationActivity navigation = Robolectric.buildActivity(NavigationActivity.class, toNavigation).setup().get();
        WebView navView = navigation.findViewById(R.id.navigation_webview);
        // The navigation view's last load is the demo page as a file: URI, which File(URI) needs;
        // any other scheme would throw IllegalArgumentException.
        String pageUrl = shadowOf(navView).getLastLoadedUrl();
        String html = new String(Files.readAllBytes(new File(URI.create(pageUrl)).toPath()), StandardCharsets.UTF_8);
        // Takes the first href into empty.htm whose fragment contains FunctionType=0, up to the
        // closing quote.
        Matcher m = Pattern.compile("href=\"(empty\\.htm#[^\"]*FunctionType=0[^\"]*)\"").matcher(html);
        assertTrue(pageUrl, m.find());
        // Turns &amp; back into & as a browser would, then resolves the link against the page URL
        // to get the absolute URL the WebView would hand over.
        String link = URI.create(pageUrl).resolve(m.group(1).replace("&amp;", "&")).toString();
        // Calling the client's hook directly stands for the tap; the app starts the flow from this
        // hook.
        shadowOf(navView).getWebViewClient().shouldOverrideUrlLoading(navView, link);
        // Waits instead of checking at once, because StartFlow fetches the page before it starts
        // the next screen.
        Intent toFlow = awaitStarted(navigation);
        assertEquals(FlowWithoutLogined.class.getName(), toFlow.getComponent().getClassName());
        return new Page(Robolectric.buildActivity(FlowWithoutLogined.class, toFlow).setup());
    }

    /** The STM8 function page as MainActivity starts it through StartFlow (no FunctionType): FlowControl. */
    private static Page openFlowControlPage() throws Exception {
        AppRun.standIns();
        Activity main = AppRun.launch();
        // This fragment has no FunctionType, and the assertion below shows that this leads to
        // FlowControl rather than FlowWithoutLogined.
        new StartFlow(main).doInSubclass("empty.htm#ID=A081&INDEX=1&PROCEDURE='stm8'&TLMAX=5&CARCODE=01&ServerType=-1&FunctionID=CCDP_Web\\zh-cn\\Business\\A081.html");
        Intent toFlow = awaitStarted(main);
        assertEquals(FlowControl.class.getName(), toFlow.getComponent().getClassName());
        return new Page(Robolectric.buildActivity(FlowControl.class, toFlow).setup());
    }

    private static Intent awaitStarted(Activity from) throws InterruptedException {
        // peek does not consume the intent, so the poll leaves it in place for
        // getNextStartedActivity below.
        AppRun.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null, LIMIT);
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started from " + from, next);
        return next;
    }

    /** A file under the app's folder with this text. */
    private static File appFile(String relative, String text) throws Exception {
        // The root is joined by plain concatenation, so GetAppRootDir must end with a separator;
        // the listing tests rely on this when they strip its last character.
        File f = new File(YhConfig.getInstance().GetAppRootDir() + relative);
        f.getParentFile().mkdirs();
        // Files.write overwrites an existing file, so a rerun gets the same content and size.
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /** The work server saved with a web root the server does not serve: every service answers 404. */
    private static void workServerWithoutServices() {
        // The change is saved through UpdataWorkServer, so every later request in the same test
        // goes to the missing root as well.
        ServerConfig.SAddr addr = ModelManager.GetClassConfig().GetWorkServer();
        addr.webserverroot = "NoSuchRoot";
        ModelManager.GetClassConfig().UpdataWorkServer(addr);
    }

    private static String md5(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            // b & 0xff widens the byte to 0..255, so each byte prints as exactly two lowercase hex
            // digits; the app's md5 is lower-cased before being compared with this.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private static JSONObject one(JSONArray list, String key, String value) throws Exception {
        for (int i = 0; i < list.length(); i++) {
            // Compares through String.valueOf, so a numeric or string value matches the same text.
            // The first match wins, and a miss fails with the whole array in the message.
            if (value.equals(String.valueOf(list.getJSONObject(i).opt(key)))) {
                return list.getJSONObject(i);
            }
        }
        throw new AssertionError(key + "=" + value + " not in " + list);
    }

    // ------------------------------------------------------------------ one test per plugin

    @Test
    public void download3001FetchesTheServersFileIntoTempAndAnswersItsPath() throws Exception {
        Page page = openDemoPage();
        File stored = new File(CloudServer.DEFAULT_STORE, "web/Files/vehicle_list.txt");
        File target = new File(YhConfig.getInstance().DOWNLOAD_FILE_TEMP + "vehicle_list.txt");
        // Deleted first, so the byte comparison below proves this request wrote the file and not
        // an earlier run.
        target.delete();

        page.request(3001, "{'fileName':'vehicle_list.txt','fileSize':" + stored.length() + "}", "dl");

        JSONObject answer = page.serverAnswer("dl");
        assertEquals("OK", codeType(answer));
        // Compared ignoring case because channel 2 upper-cases the whole reply, including the
        // path.
        assertTrue(codeData(answer), codeData(answer).equalsIgnoreCase(target.getAbsolutePath()));
        assertTrue(java.util.Arrays.equals(Files.readAllBytes(stored.toPath()), Files.readAllBytes(target.toPath())));
        // The progress message goes to jsRecvAppData with first argument 1002 and no callback id,
        // so null is passed to await.
        assertEquals("下载进度 100%", page.await("jsRecvAppData", "1002", null).get(1));
    }

    @Test
    public void calculate3021PostsTheValuesAndAnswersTheServersResultAsHex() throws Exception {
        Page page = openDemoPage();

        page.request(3021, "{'subURL':'Algorithm/Calc.aspx','data':[{'seed':'0102'},{'key':'A1B2C3'}]}", "calc");

        CRC32 crc = new CRC32();            // the stand-in's answer: CRC-32 of the values in key order
        crc.update(new byte[]{(byte) 0xA1, (byte) 0xB2, (byte) 0xC3});
        // The key name "key" sorts before "seed", so the 3 bytes of A1B2C3 go in before the 2
        // bytes of 0102.
        crc.update(new byte[]{1, 2});
        JSONObject answer = page.serverAnswer("calc");
        assertEquals("OK", codeType(answer));
        // %08X pads the CRC to eight upper-case digits, so a value of 0x1A2B3C reads 001A2B3C.
        // equalsIgnoreCase tolerates the reply's letter case.
        assertTrue(codeData(answer), codeData(answer).equalsIgnoreCase(String.format("%08X", crc.getValue())));
    }

    @Test
    public void search3025FindsFilesByNameUnderTheGivenFolder() throws Exception {
        Page page = openDemoPage();
        File f = appFile("plugins3025/a/b/found3025.bin", "search me");
        // A file with the same name outside plugins3025 shows that the search stays inside the
        // named folder, while the match two levels down (a/b) shows that it reaches nested
        // folders.
        appFile("elsewhere3025/found3025.bin", "not under the folder");

        page.request(3025, "{'fileName':'plugins3025/found3025.bin'}", "find");

        JSONObject answer = page.appAnswer(3025, "find");
        assertEquals("OK", answer.getString("CodeType"));
        JSONArray files = answer.getJSONArray("CodeData");
        assertEquals(files.toString(), 1, files.length());
        assertEquals(f.getAbsolutePath(), files.getJSONObject(0).getString("filePath"));
        assertEquals(f.length(), files.getJSONObject(0).getLong("fileSize"));
        assertEquals(f.lastModified(), files.getJSONObject(0).getLong("lastModifyTime"));
    }

    @Test
    public void saveFileInfo3026RecordsThePagesFileMap() throws Exception {
        Page page = openDemoPage();

        page.request(3026, "{'arrays':[{'index':26001,'pathType':1,'filePath':'vehicle_list.txt','fileType':'0001','fileSize':40},"
                + "{'index':26002,'pathType':0,'filePath':'/data/own/cal.bin','fileType':'0002','fileSize':96}]}", "save");
        // This request has no reply to wait for, so the test polls the shared map until the later
        // entry, 26002, appears.
        AppRun.waitFor(() -> SaveUserFileMap.getInstance().get("26002") != null, LIMIT);

        BeanPluginSaveFileInfo.SaveFileInfo downloaded = SaveUserFileMap.getInstance().get("26001");
        // pathType 1 gets the download temp folder prefixed to its relative path, while the
        // pathType 0 entry checked below keeps its path as given.
        assertEquals(YhConfig.getInstance().DOWNLOAD_FILE_TEMP + "vehicle_list.txt", downloaded.filePath);
        assertEquals("0001", downloaded.fileType);
        assertEquals(40L, downloaded.fileSize);
        assertEquals("/data/own/cal.bin", SaveUserFileMap.getInstance().get("26002").filePath);
    }

    @Test
    public void md5_3028HashesFilesAndStrings() throws Exception {
        Page page = openDemoPage();
        File f = appFile("plugins3028/data.bin", "file content for md5");

        // The top-level Data/Type pair and the one entry in arrays together give two results.
        page.request(3028, "{'Data':'" + f.getAbsolutePath() + "','Type':'file','arrays':[{'Data':'hello','Type':'string'}]}", "md5");

        JSONObject answer = page.appAnswer(3028, "md5");
        assertEquals("OK", answer.getString("CodeType"));
        JSONArray md5s = answer.getJSONObject("CodeData").getJSONArray("md5s");
        assertEquals(2, md5s.length());
        // Results are picked by Type, so their order in the reply does not matter.
        assertEquals(md5(Files.readAllBytes(f.toPath())), one(md5s, "Type", "file").getString("md5").toLowerCase(Locale.ROOT));
        assertEquals(md5("hello".getBytes(StandardCharsets.UTF_8)), one(md5s, "Type", "string").getString("md5").toLowerCase(Locale.ROOT));
    }

    @Test
    public void listFiles3029ListsTheAppFolder() throws Exception {
        Page page = openDemoPage();
        String root = YhConfig.getInstance().GetAppRootDir();

        page.request(3029, "{'curdir':'','ope':0}", "ls");

        JSONObject answer = page.appAnswer(3029, "ls");
        assertEquals("OK", answer.getString("CodeType"));
        JSONObject dir = answer.getJSONObject("CodeData");
        // An empty curdir lists the app root, reported without its trailing separator, and the
        // root has no parent.
        assertEquals(root.substring(0, root.length() - 1), dir.getString("curdir"));
        assertEquals(0, dir.getInt("hasparent"));
        assertEquals(1, one(dir.getJSONArray("files"), "file", "webfiles").getInt("isdir"));
        assertEquals(1, one(dir.getJSONArray("files"), "file", "temp").getInt("isdir"));
    }

    @Test
    public void timeout3030RestoresTheTenMinuteTimeoutForLongRequests() throws Exception {
        Page page = openDemoPage();
        // Setting 5000 first makes both the unchanged and the changed outcome observable.
        page.flow.getAsyncHttpClient().setTimeout(5000);     // as the server heartbeat leaves it

        page.request(3030, "{'timeOut':10000}", "t1");
        // waitFor returns when the limit passes even though the condition never holds, so this is
        // a 200 ms pause that gives the request time to act.
        AppRun.waitFor(() -> false, Duration.ofMillis(200));
        assertEquals("10 s is not more than the limit", 5000, page.flow.getAsyncHttpClient().getTimeout());

        // 10001 is just above the 10000 ms limit, and the client then gets 600000 ms (ten
        // minutes), not the value that was asked for.
        page.request(3030, "{'timeOut':10001}", "t2");
        AppRun.waitFor(() -> page.flow.getAsyncHttpClient().getTimeout() == 600000, LIMIT);
        assertEquals(600000, page.flow.getAsyncHttpClient().getTimeout());
    }

    @Test
    public void upload3032SendsTheFileToUserLogUploadAndAnswers() throws Exception {
        Page page = openDemoPage();
        CloudServer server = AppRun.server();
        // The server's upload list can already hold entries from earlier tests, so only the growth
        // from this count is checked.
        int before = server.uploads().size();
        File f = appFile("plugins3032/plugin_upload.txt", "log lines for the server\n");

        page.request(3032, "{'file':'" + f.getAbsolutePath() + "','type':'0002','serverPath':'logs/'}", "up");

        JSONObject answer = page.appAnswer(3032, "up");
        assertEquals("OK", answer.getString("CodeType"));
        assertEquals("plugin_upload.txt : 上传成功", answer.getString("CodeData"));
        List<CloudServer.Upload> uploads = server.uploads();
        assertEquals(before + 1, uploads.size());
        CloudServer.Upload up = uploads.get(uploads.size() - 1);
        assertEquals("0002", up.dataType);
        // The recorded encryptType is 0001 although the request never names one.
        assertEquals("0001", up.encryptType);
        assertEquals("plugin_upload.txt", up.fileName);
        assertEquals("log lines for the server\n", new String(Files.readAllBytes(up.file.toPath()), StandardCharsets.UTF_8));
    }

    // ------------------------------------------------------------------ rules, branches, errors

    @Test
    public void downloadErrorsReachThePage() throws Exception {
        Page page = openDemoPage();

        // a name the server does not have
        page.request(3001, "{'fileName':'no_such_file.bin','fileSize':0}", "missing");
        assertEquals("SERVER ERROR", codeType(page.serverAnswer("missing")));

        // a name that leaves the download folder is refused, though the server has the file
        File outside = new File(new File(YhConfig.getInstance().DOWNLOAD_FILE_TEMP).getParentFile(), "vehicle_list.txt");
        outside.delete();
        page.request(3001, "{'fileName':'../vehicle_list.txt','fileSize':0}", "escape");
        assertEquals("INVALID ACTION", codeType(page.serverAnswer("escape")));
        assertFalse(outside.exists());

        // a request the plugin cannot read is answered as JSON, to its callback
        page.request(3001, "{'fileName':'vehicle_list.txt','fileSize':'big'}", "bad");
        JSONObject bad = page.serverAnswer("bad");
        assertEquals("DEFAULT EXCEPTION", codeType(bad));
        // CodeData carries onExecute, upper-cased like the rest of channel 2, hence the
        // case-insensitive check.
        assertTrue(codeData(bad), codeData(bad).equalsIgnoreCase("onExecute"));
    }

    @Test
    public void calculateRules() throws Exception {
        Page page = openDemoPage();

        // the data objects are flattened into one form: a key given twice keeps the later value
        page.request(3021, "{'subURL':'Algorithm/Calc.aspx','data':[{'k':'01'},{'k':'02'}]}", "twice");
        CRC32 crc = new CRC32();
        // Both objects use key k, so only '02' survives the flattening and the expected result is
        // the CRC-32 of the single byte 0x02.
        crc.update(new byte[]{2});
        JSONObject twice = page.serverAnswer("twice");
        assertEquals("OK", codeType(twice));
        assertTrue(codeData(twice), codeData(twice).equalsIgnoreCase(String.format("%08X", crc.getValue())));

        // nothing to compute: the server refuses (CodeType 1)
        page.request(3021, "{'subURL':'Algorithm/Calc.aspx','data':[]}", "empty");
        assertEquals("SERVER ERROR", codeType(page.serverAnswer("empty")));

        // the service is not there: network error, and the client's timeout is back at ten minutes
        page.flow.getAsyncHttpClient().setTimeout(5000);
        workServerWithoutServices();
        page.request(3021, "{'subURL':'Algorithm/Calc.aspx','data':[{'k':'01'}]}", "gone");
        assertEquals("NET ERROR", codeType(page.serverAnswer("gone")));
        AppRun.waitFor(() -> page.flow.getAsyncHttpClient().getTimeout() == 600000, LIMIT);
        assertEquals(600000, page.flow.getAsyncHttpClient().getTimeout());
    }

    @Test
    public void searchRules() throws Exception {
        Page page = openDemoPage();
        // "0123456789" is 10 bytes and "abcdefg" is 7; other.bin's text is also 17 bytes, so the
        // size search below finds both files.
        File f = appFile("plugins3025s/deep/dir/only3025s.bin", "0123456789abcdefg");   // 17 bytes
        appFile("plugins3025s/other.bin", "17 bytes as well!");

        // a name without a folder is looked for in the whole app folder
        page.request(3025, "{'fileName':'only3025s.bin'}", "bare");
        JSONObject bare = page.appAnswer(3025, "bare");
        assertEquals("OK", bare.getString("CodeType"));
        assertEquals(f.getAbsolutePath(), bare.getJSONArray("CodeData").getJSONObject(0).getString("filePath"));

        // a folder without a name finds the files of the size
        page.request(3025, "{'fileName':'plugins3025s/','fileSize':17}", "size");
        JSONArray bySize = page.appAnswer(3025, "size").getJSONArray("CodeData");
        assertEquals(bySize.toString(), 2, bySize.length());

        // a file type alone finds the files of that type in the whole app folder
        File typed = appFile("plugins3025s/typed/log.t3025s", "typed");
        page.request(3025, "{'fileType':'t3025s'}", "type");
        JSONArray byType = page.appAnswer(3025, "type").getJSONArray("CodeData");
        assertEquals(byType.toString(), 1, byType.length());
        assertEquals(typed.getAbsolutePath(), byType.getJSONObject(0).getString("filePath"));

        // nothing found
        page.request(3025, "{'fileName':'plugins3025s/none.bin'}", "none");
        // A miss is reported in CodeType itself, not as OK with an empty list.
        assertEquals("File not found", page.appAnswer(3025, "none").getString("CodeType"));
    }

    @Test
    public void md5Rules() throws Exception {
        Page page = openDemoPage();
        File f = appFile("plugins3028r/data.bin", "the file's bytes");

        // a string that names a file is hashed as text; a missing file or a missing type gives no md5
        page.request(3028, "{'arrays':[{'Data':'" + f.getAbsolutePath() + "','Type':'string'},"
                + "{'Data':'" + f.getAbsolutePath() + ".gone','Type':'file'},{'Data':'x'}]}", "rules");
        JSONObject answer = page.appAnswer(3028, "rules");
        assertEquals("OK", answer.getString("CodeType"));
        JSONArray md5s = answer.getJSONObject("CodeData").getJSONArray("md5s");
        // Three entries come back even though two of them have no md5, and here they are read by
        // position in request order.
        assertEquals(3, md5s.length());
        assertEquals(md5(f.getAbsolutePath().getBytes(StandardCharsets.UTF_8)), md5s.getJSONObject(0).getString("md5").toLowerCase(Locale.ROOT));
        assertFalse(md5s.getJSONObject(1).has("md5"));
        assertFalse(md5s.getJSONObject(2).has("md5"));

        // a request that is not JSON is still answered
        page.request(3028, "not json", "bad");
        // Malformed input still reaches the callback, with CodeType in this mixed case because
        // jsReceiveFromApp keeps the text as sent.
        assertEquals("Default Exception", page.appAnswer(3028, "bad").getString("CodeType"));
    }

    @Test
    public void listFilesRules() throws Exception {
        Page page = openDemoPage();
        String root = YhConfig.getInstance().GetAppRootDir();
        appFile("plugins3029/sub/inner.txt", "x");
        appFile("plugins3029/five.txt", "12345");

        // a subfolder has a parent; files carry their size
        page.request(3029, "{'curdir':'" + root + "plugins3029','ope':0}", "sub");
        JSONObject sub = page.appAnswer(3029, "sub").getJSONObject("CodeData");
        assertEquals(1, sub.getInt("hasparent"));
        // 5 is the length of "12345"; entries come back with the key file, plus isdir and
        // filesize.
        assertEquals(5, one(sub.getJSONArray("files"), "file", "five.txt").getLong("filesize"));
        assertEquals(0, one(sub.getJSONArray("files"), "file", "five.txt").getInt("isdir"));
        assertEquals(1, one(sub.getJSONArray("files"), "file", "sub").getInt("isdir"));

        // ope 1 goes up one folder
        page.request(3029, "{'curdir':'" + root + "plugins3029/sub/','ope':1}", "up");
        // ope 1 on plugins3029/sub/ gives plugins3029, without a trailing separator.
        assertEquals(root + "plugins3029", page.appAnswer(3029, "up").getJSONObject("CodeData").getString("curdir"));

        // a folder outside the app's folder lists the app's folder instead, also one written from inside it with ..
        page.request(3029, "{'curdir':'/','ope':0}", "out");
        assertEquals(root.substring(0, root.length() - 1), page.appAnswer(3029, "out").getJSONObject("CodeData").getString("curdir"));
        // The dotted path resolves above the root, so it falls back to the root just like "/".
        page.request(3029, "{'curdir':'" + root + "plugins3029/../../','ope':0}", "dots");
        assertEquals(root.substring(0, root.length() - 1), page.appAnswer(3029, "dots").getJSONObject("CodeData").getString("curdir"));
    }

    @Test
    public void uploadRules() throws Exception {
        Page page = openDemoPage();
        CloudServer server = AppRun.server();
        File a = appFile("plugins3032r/a.txt", "first");
        File b = appFile("plugins3032r/b.txt", "second");
        // A temp file lies outside the app folder; deleteOnExit removes it when the JVM ends.
        File outside = File.createTempFile("outside", ".txt");
        outside.deleteOnExit();
        int before = server.uploads().size();

        // two uploads in flight: each answer reaches its own callback with its own file
        page.request(3032, "{'file':'" + a.getAbsolutePath() + "','type':'0002'}", "up-a");
        // Both requests are sent before either reply is read, so the callback ids are all that
        // tells the two answers apart.
        page.request(3032, "{'file':'" + b.getAbsolutePath() + "','type':'0002'}", "up-b");
        assertEquals("a.txt : 上传成功", page.appAnswer(3032, "up-a").getString("CodeData"));
        assertEquals("b.txt : 上传成功", page.appAnswer(3032, "up-b").getString("CodeData"));

        // a file outside the app's folder, or none, is not sent
        page.request(3032, "{'file':'" + outside.getAbsolutePath() + "','type':'0002'}", "out");
        JSONObject out = page.appAnswer(3032, "out");
        assertEquals("File not found", out.getString("CodeType"));
        assertEquals(outside.getName() + " : 文件不存在", out.getString("CodeData"));
        page.request(3032, "{'file':'" + a.getAbsolutePath() + ".gone','type':'0002'}", "gone");
        assertEquals("File not found", page.appAnswer(3032, "gone").getString("CodeType"));
        // Only the two good uploads reached the server; the outside file and the missing one were
        // never sent.
        assertEquals(before + 2, server.uploads().size());

        // the service is not there
        workServerWithoutServices();
        page.request(3032, "{'file':'" + a.getAbsolutePath() + "','type':'0002'}", "down");
        JSONObject down = page.appAnswer(3032, "down");
        // A failed upload is reported in CodeType as Server Error, and CodeData names the file.
        assertEquals("Server Error", down.getString("CodeType"));
        assertEquals("a.txt : 上传失败", down.getString("CodeData"));
    }

    @Test
    public void flowControlSendToApp3030SetsTheTimeout() throws Exception {
        Page page = openFlowControlPage();
        page.flow.getAsyncHttpClient().setTimeout(5000);     // as the server heartbeat leaves it

        // Goes through SendToApp with double-quoted JSON and an empty callback id; 60000 is above
        // the 10000 ms limit, so the client moves to 600000.
        page.sendToApp(3030, "{\"timeOut\":60000}", "");

        AppRun.waitFor(() -> page.flow.getAsyncHttpClient().getTimeout() == 600000, LIMIT);
        assertEquals(600000, page.flow.getAsyncHttpClient().getTimeout());
    }

    @Test
    public void unknownActionDoesNotStopFlowControlsCleanUp() throws Exception {
        Page page = openFlowControlPage();
        FlowControl flow = (FlowControl) page.flow;
        // Checked first so that the null after destroy shows onDestroy cleared it.
        assertNotNull(flow.getM_login());

        // 3011 gets no awaited reply; the next request shows that the bridge keeps working after
        // it.
        page.request(3011, "{}", "unknown");
        page.request(3029, "{'curdir':'','ope':0}", "ls");
        assertEquals("OK", page.appAnswer(3029, "ls").getString("CodeType"));   // later actions still work
        // Drives the lifecycle through onDestroy, where the login is expected to be cleared.
        page.controller.pause().stop().destroy();

        assertNull("onDestroy stopped before the login was cleared", flow.getM_login());
    }
}
