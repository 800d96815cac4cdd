/*
 * Runs the app's server jobs under Robolectric against the CloudServer from AppRun: app update,
 * resource update, STM8 version check, server check, server and language switch, and About.
 * pointAtStandIns resets shared state before each test: it closes the database, empties the three
 * web folders, swaps in a fresh WebResourceUpdate singleton and mounts storage with space. Screens
 * are built through home and open, which record controllers in opened so closeAll tears them down
 * newest first. Waiting goes through waitFor, which runs the main looper alongside real time while
 * the app's network threads work. Tests that need other server content start their own CloudServer
 * on a copied store through ownServer. Signed packages are built with keytool keys and JarSigner,
 * and phoneReads makes the package manager describe the downloaded file.
 */
package com.lanmerel.cloud.obd;

import static org.junit.Assert.assertArrayEquals;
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
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.Message;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanmerel.cloud.obd.three.HardwareManager;
import com.lanmerel.cloud.obd.three.WelcomActivity;
import com.lanmerel.cloud.obd.three.build.config.YhConfig;
import com.lanmerel.cloud.obd.three.ui.MainActivity;
import com.lanmerel.cloud.obd.three.ui.SettingAboutActivity;
import com.lanmerel.cloud.obd.three.ui.SettingNewActivity;
import com.lanmerel.cloud.obd.three.ui.SettingSwichServerActivity;
import com.lanmerel.cloud.obd.three.update.resource.WebResourceUpdate;
import com.lanmerel.cloud.obd.three.update.resource.YhWebVersionPreference;
import com.lanmerel.cloud.obd.two.R;
import com.lanmerel.cloud.obd.two.base.MainApplication;
import com.lanmerel.cloud.obd.two.db.log.ServerConfig;
import com.lanmerel.cloud.obd.two.modelmanager.ModelManager;
import com.lanmerel.cloud.obd.two.ui.activity.FlowControl;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import com.sun.net.httpserver.HttpServer;

import jdk.security.jarsigner.JarSigner;
import stubs.server.CloudServer;

/**
 * The server jobs from the app's start against the cloud server stand-in: app update,
 * web resource update, STM8 version (which opens its function through StartFlow), server
 * reachability, server/language switch and About; then the rules and error paths they rest on.
 * Opening a function from a page's link is run by NavigationPagesTest.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    /**
     * The most real time any network wait may take; every wait returns as soon as its condition
     * holds.
     */
    private static final Duration NET = Duration.ofSeconds(10);
    private static final String APK_TYPE = "application/vnd.android.package-archive";

    /** A stand-in of this test's own, on a copy of the store, when a test needs other versions. */
    private CloudServer own;
    /**
     * Every controller this test built, in build order; closeAll reverses it, and close removes
     * one early.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void pointAtStandIns() throws Exception {
        AppRun.standIns();
        // Clears any package file or version an earlier test set on the shared server; closeAll
        // clears it again.
        AppRun.server().setApkFile(null, null);
        // as on a new install: an earlier run's database is closed (reopened at start for this
        // one), the web folders are empty (unpacked at start) and the resource updater starts
        // unchecked
        MainApplication.getInstance().SafeExit();
        // Each folder is deleted and recreated; mkdirs returning false fails the test, since the
        // folder would then not be empty and new.
        for (String dir : new String[]{YhConfig.getInstance().WEBFILES_USING, YhConfig.getInstance().WEBFILES_DOWNLOAD, YhConfig.getInstance().WEBFILES_BACKUP}) {
            FileUtils.deleteDirectory(new File(dir));
            assertTrue(new File(dir).mkdirs());
        }
        Constructor<WebResourceUpdate> c = WebResourceUpdate.class.getDeclaredConstructor();
        c.setAccessible(true);
        Field instance = WebResourceUpdate.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // A new instance made through the private constructor replaces the static one.
        // WebResourceUpdate.get(), whose isCheckOk home() waits on, then starts from a new
        // object's state, not the last test's.
        instance.set(null, c.newInstance());
        // the phone's storage card is there with room
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers total, free and available block counts of 100000, 50000 and 50000 for the
        // storage directory.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
    }

    @After
    public void closeAll() throws Exception {
        // Reversed so the newest screen closes first, e.g. About before settings before home.
        Collections.reverse(opened);
        for (ActivityController<?> a : opened) {
            try {
                a.pause().stop().destroy();
            } catch (RuntimeException e) {
                // already gone
            }
        }
        AppRun.server().setApkFile(null, null);
        if (own != null) {
            own.stop();
        }
    }

    // ------------------------------------------------------------------ jobs

    /** The start-up check finds 2.2.4; "立即更新" downloads CloudOBD.apk with progress, checks it and starts the installer. */
    @Test
    public void appUpdateFromHomeDownloadsApkAndStartsInstaller() throws Exception {
        // Signed with the same "release" key that phoneReads installs as the app's own signature,
        // so the download passes the signer check.
        File apk = signedApk("release");
        AppRun.server().setApkFile(apk, "2.2.4");
        phoneReads(apk);
        MainActivity home = home().get();
        AlertDialog prompt = dialog("发现新版本");
        assertEquals("当前版本：2.2.3\n最新版本：2.2.4\n\n修正服务器切换后的当前服务器标记\n资源更新完成后显示新版本\n", message(prompt));
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The installer is a view intent of the package type on the downloaded file, and its bytes
        // equal the served ones.
        Intent installer = started(home, Intent.ACTION_VIEW);
        assertEquals(APK_TYPE, installer.getType());
        assertEquals(DOWNLOAD.get().getPath(), installer.getData().getPath());
        assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(DOWNLOAD.get().toPath()));
        // lastDialog also finds a dismissed dialog, so the bar is read after the download
        // finished.
        ProgressBar progress = lastDialog("软件更新").findViewById(R.id.progressBar);
        assertEquals(100, progress.getProgress());
    }

    /** Jobs 2 and 7: the home screen offers 1.0.3.16, copies it in use and About shows it with the app's version. */
    @Test
    public void resourceUpdateFromHomeCopiesFilesAndAboutShowsVersion() throws Exception {
        // The server has no newer app version here, so the start-up check goes straight on to the
        // resource prompt.
        MainActivity home = home().get();
        AlertDialog prompt = dialog("检测到有新资源文件更新");
        assertTrue(message(prompt).contains("1.0.3.16"));
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        assertEquals("资源文件更新成功", toast());
        assertFalse(lastDialog("下载资源文件中").isShowing());
        File using = new File(YhConfig.getInstance().WEBFILES_USING + "CCDP_Web/zh-cn/Business/A082.html");
        assertTrue(new String(Files.readAllBytes(using.toPath()), StandardCharsets.UTF_8).contains("1.0.3.16"));
        assertEquals("1.0.3.16", new YhWebVersionPreference().getWebVersion());

        // Row 6 of the settings list opens About.
        Activity about = openRow(openSettings(home), 6, SettingAboutActivity.class);
        assertEquals("应用版本：2.2.3", text(about, R.id.odv_version));
        assertEquals("资源版本：1.0.3.16", text(about, R.id.resource_version));
    }

    /** The device reports STM8 0102, the server has 0106: the prompt's confirm opens A081 in FlowControl. */
    @Test
    public void newerStm8ProgramPromptsAndOpensA081() throws Exception {
        MainActivity home = home().get();
        reportDeviceCanConnect("0102");
        AlertDialog prompt = dialog("stm8版本升级提示");
        // This message separates its lines with \r\n, unlike the app update prompt's \n.
        assertEquals("当前版本：0102\r\n最新版本：0106", message(prompt));
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // A null action accepts whatever the next started intent is; the component is checked
        // instead.
        Intent flow = started(home, null);
        assertEquals(FlowControl.class.getName(), flow.getComponent().getClassName());
        // In Java source, "\\" is a single backslash, so FunctionID carries a backslash-separated
        // path.
        assertTrue(flow.getStringExtra("url").contains("ID=A081&") && flow.getStringExtra("url").contains("FunctionID=CCDP_Web\\zh-cn\\Business\\A081.html"));
        assertTrue(new File(YhConfig.getInstance().WEBFILES_USING + "CCDP_Web/zh-cn/Business/A081.html").isFile());
    }

    /** The settings' check row posts ServerType 99 and says the server answers. */
    @Test
    public void settingsCheckRowSaysServerReachable() throws Exception {
        Activity settings = openSettings(home().get());
        // Counting before the click proves exactly one form was posted by it.
        int before = AppRun.server().ccdp2Forms().size();
        clickRow(settings, R.id.setting_list, 5);
        assertEquals("服务器连接正常", toast());
        List<Map<String, String>> forms = AppRun.server().ccdp2Forms();
        assertEquals(Map.of("ServerType", "99", "DataType", "0", "DataPack", "123"), forms.get(forms.size() - 1));
        assertEquals(before + 1, forms.size());
    }

    /** The switch screen downloads and lists serverlist.xml; a tap switches server and language; the settings row shows it. */
    @Test
    public void switchServerListsServersAndTapSwitchesServerAndLanguage() throws Exception {
        Activity settings = openSettings(home().get());
        clickRow(settings, R.id.setting_list, 0);
        // The intent is kept because it is needed later to deliver the switch screen's result to
        // settings.
        Intent open = shadowOf(settings).getNextStartedActivityForResult().intent;
        Activity swich = open(open, SettingSwichServerActivity.class);
        ListView list = swich.findViewById(R.id.setting_server_listview);
        // The list arrives over the network, so rows are awaited on the list view itself.
        waitRows(list, 4);
        assertEquals(List.of("云端服务-中文", "云端服务-English", "备用服务-中文", "备用服务-English"), rowTexts(list));

        // Position 3 is 备用服务-English, which sets name, lcid, web folder, address and locale
        // together.
        shadowOf(list).performItemClick(3);
        ServerConfig.SAddr work = ModelManager.GetClassConfig().GetWorkServer();
        assertEquals("备用服务", work.name);
        assertEquals("1033", work.lcid);
        assertEquals("en-us", work.websubdir);
        assertEquals("127.0.0.1:" + AppRun.server().port(), work.ip + ":" + work.webport);
        assertEquals(Locale.ENGLISH, swich.getResources().getConfiguration().locale);

        swich.findViewById(R.id.setting_back).performClick();
        assertTrue(swich.isFinishing());
        // The result is delivered as cancelled, yet settings' first row shows the new server, so
        // the row does not depend on an OK result.
        shadowOf(settings).receiveResult(open, Activity.RESULT_CANCELED, null);
        assertEquals("备用服务-English", rowTexts(settings.findViewById(R.id.setting_list)).get(0));
    }

    // ------------------------------------------------------------------ rules and error paths

    /** Same app version on the server: no app prompt, the home screen goes on to the resource check; About's update row says up to date. */
    @Test
    public void appNotNewerGoesOnToResourceCheck() throws Exception {
        MainActivity home = home().get();
        dialog("检测到有新资源文件更新");
        // The resource prompt appearing means the app check finished without an app prompt.
        assertNull(shownDialog("发现新版本"));

        Activity about = openRow(openSettings(home), 6, SettingAboutActivity.class);
        about.findViewById(R.id.update_layout).performClick();
        assertEquals("当前版本：2.2.3\n已是最新版本，无需更新", message(dialog("已是最新版本")));
        assertNull(shownDialog("发现新版本"));
    }

    /** A server version that only adds a part to the app's own (2.2.3.1 over 2.2.3) is newer: the start-up check prompts. */
    @Test
    public void longerServerVersionIsNewer() throws Exception {
        // Only the version changes and no file is set; the comparison alone must rate the extra
        // ".1" part as newer.
        AppRun.server().setApkFile(null, "2.2.3.1");
        home();
        assertTrue(message(dialog("发现新版本")).startsWith("当前版本：2.2.3\n最新版本：2.2.3.1\n"));
    }

    /** A download signed by another key, or no package at all, is deleted and reported; no installer starts (home screen and About's row). */
    @Test
    public void downloadNotOfThisAppIsDeletedAndReported() throws Exception {
        // The "other" key differs from the release certificate phoneReads installs as the app's
        // signature.
        File otherKey = signedApk("other");
        AppRun.server().setApkFile(otherKey, "2.2.4");
        phoneReads(otherKey);
        MainActivity home = home().get();
        dialog("发现新版本").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("更新下载失败，请稍后重试", toast());
        assertFalse(DOWNLOAD.get().exists());
        assertNull(shadowOf(home).getNextStartedActivity());

        // A plain text file: phoneReads then registers whatever the archive parser gives for it,
        // and reads signers only when that is not null.
        Path notApk = Files.createTempFile("CloudOBD", ".apk");
        Files.write(notApk, "not a package".getBytes(StandardCharsets.UTF_8));
        AppRun.server().setApkFile(notApk.toFile(), "2.2.4");
        phoneReads(notApk.toFile());
        // Toasts are reset so toast() returns this failure's toast, not the one from the home
        // screen.
        ShadowToast.reset();
        Activity about = openRow(openSettings(home), 6, SettingAboutActivity.class);
        about.findViewById(R.id.update_layout).performClick();
        dialog("发现新版本").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("更新下载失败，请稍后重试", toast());
        assertFalse(DOWNLOAD.get().exists());
        assertNull(shadowOf(about).getNextStartedActivity());
    }

    /** Resault 0 (up to date) prompts neither on the home screen nor in About, which shows the server's message. */
    @Test
    public void resourcesUpToDatePromptNowhere() throws Exception {
        ownServer("resource.version", "1.0.3.15");
        MainActivity home = home().get();
        waitFor(() -> WebResourceUpdate.get().isCheckOk, NET);
        // One more app-time second lets any prompt posted after the check reach the screen.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(shownDialog("检测到有新资源文件更新"));

        Activity about = openRow(openSettings(home), 6, SettingAboutActivity.class);
        about.findViewById(R.id.resource_update_layout).performClick();
        assertEquals("当前版本：1.0.3.15\n已是最新资源版本 1.0.3.15", message(dialog("已是最新资源版本")));
        assertNull(shownDialog("检测到有新资源文件更新"));
    }

    /** Downloaded files with no CCDP_Web folder to copy into use: reported once, as a failure; the old version stays. */
    @Test
    public void failedCopyIsReportedOnceAsFailure() throws Exception {
        File store = ownServer();
        File version = new File(store, "resource/1.0.3.16");
        // Moving CCDP_Web/zh-cn up one level leaves the download without a CCDP_Web folder to
        // copy.
        Files.move(new File(version, "CCDP_Web/zh-cn").toPath(), new File(version, "zh-cn").toPath());
        home();
        dialog("检测到有新资源文件更新").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("资源文件更新失败", toast());
        // A further second passes so that a second report would show up in the toast count.
        waitFor(() -> false, Duration.ofSeconds(1));
        assertEquals(1, ShadowToast.shownToastCount());
        assertFalse(lastDialog("下载资源文件中").isShowing());
        // The downloaded files stay in the download folder under zh-cn, without the CCDP_Web
        // level.
        assertTrue(new File(YhConfig.getInstance().WEBFILES_DOWNLOAD + "zh-cn/Business/A082.html").isFile());
        assertEquals("1.0.3.15", new YhWebVersionPreference().getWebVersion());
    }

    /** Two files of one name in one update (pages/ and Business/): both are downloaded and copied into use. */
    @Test
    public void updateFilesOfOneNameAreAllCopied() throws Exception {
        // A second A081.html is added under pages/ in the copied version, next to the Business/
        // one of the same name.
        File page = new File(ownServer(), "resource/1.0.3.16/CCDP_Web/zh-cn/pages/A081.html");
        assertTrue(page.getParentFile().mkdirs());
        Files.write(page.toPath(), "<p>pages 1.0.3.16</p>".getBytes(StandardCharsets.UTF_8));
        home();
        dialog("检测到有新资源文件更新").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("资源文件更新成功", toast());
        String using = YhConfig.getInstance().WEBFILES_USING + "CCDP_Web/zh-cn/";
        assertEquals("<p>pages 1.0.3.16</p>", Files.readString(new File(using + "pages/A081.html").toPath()));
        assertTrue(Files.readString(new File(using + "Business/A081.html").toPath()).contains("1.0.3.16"));
    }

    /** A listed file the server no longer has: the download fails, is reported and nothing is copied. */
    @Test
    public void resourceFileGoneFromServerIsReportedAsFailure() throws Exception {
        File store = ownServer();
        home();
        AlertDialog prompt = dialog("检测到有新资源文件更新");
        // The resource folder is removed after the prompt (the list is already read) and before
        // confirming. Reverse order deletes children before parents, since a non-empty directory
        // cannot be deleted.
        try (Stream<Path> files = Files.walk(new File(store, "resource").toPath())) {
            files.sorted(Collections.reverseOrder()).forEach(p -> p.toFile().delete());
        }
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("资源文件更新失败", toast());
        assertFalse(lastDialog("下载资源文件中").isShowing());
        assertEquals("1.0.3.15", new YhWebVersionPreference().getWebVersion());
        assertFalse(new File(YhConfig.getInstance().WEBFILES_USING + "CCDP_Web/zh-cn/Business/A082.html").exists());
    }

    /** A listed file that changed on the server since the list was read does not match its MD5: reported as a failure, nothing is copied. */
    @Test
    public void resourceFileNotMatchingItsMd5IsReportedAsFailure() throws Exception {
        File store = ownServer();
        home();
        AlertDialog prompt = dialog("检测到有新资源文件更新");
        // The file is rewritten after the list was read, so its content no longer matches the
        // listed MD5.
        Files.write(new File(store, "resource/1.0.3.16/CCDP_Web/zh-cn/Business/A081.html").toPath(), "<p>changed</p>".getBytes(StandardCharsets.UTF_8));
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("资源文件更新失败", toast());
        assertEquals("1.0.3.15", new YhWebVersionPreference().getWebVersion());
        // The mismatching file is not kept in the download folder either.
        assertFalse(new File(YhConfig.getInstance().WEBFILES_DOWNLOAD + "CCDP_Web/zh-cn/Business/A081.html").exists());
        assertFalse(new File(YhConfig.getInstance().WEBFILES_USING + "CCDP_Web/zh-cn/Business/A082.html").exists());
    }

    /** About left (its spinner cancelled, then back) while the up-to-date answer waits its 2 s: no message on the closed screen. */
    @Test
    public void aboutLeftDuringResourceCheckShowsNoMessage() throws Exception {
        ownServer("resource.version", "1.0.3.15");
        Activity about = openRow(openSettings(home().get()), 6, SettingAboutActivity.class);
        // The version object is compared by reference; a new object means the check has answered.
        Object before = WebResourceUpdate.get().getYhVersion();
        about.findViewById(R.id.resource_update_layout).performClick();
        assertTrue(waitFor(() -> WebResourceUpdate.get().getYhVersion() != before, NET));
        ShadowDialog.getLatestDialog().cancel();
        close(about);
        // Three seconds covers the 2 s the up-to-date answer waits before its message.
        waitFor(() -> false, Duration.ofSeconds(3));
        assertNull(shownDialog("已是最新资源版本"));
    }

    /** About's resource check takes the updater's listener; back on the home screen, its waiting prompt reports to the home screen again. */
    @Test
    public void homeGetsResourceResultsBackAfterAboutChecked() throws Exception {
        ActivityController<MainActivity> home = home();
        AlertDialog homePrompt = dialog("检测到有新资源文件更新");

        // Home is paused first, as when another screen is opened on top of it.
        home.pause();
        Activity settings = openSettings(home.get());
        Activity about = openRow(settings, 6, SettingAboutActivity.class);
        about.findViewById(R.id.resource_update_layout).performClick();
        // homePrompt is excluded so the wait finds About's own prompt, not home's one still
        // showing.
        AlertDialog aboutPrompt = dialog("检测到有新资源文件更新", homePrompt);
        aboutPrompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        close(about);
        close(settings);
        home.resume();

        // Home's earlier prompt is confirmed only after About is gone; the toast and the closed
        // progress show results reach home again.
        homePrompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("资源文件更新成功", toast());
        assertFalse(lastDialog("下载资源文件中").isShowing());
    }

    /** Nobody listening at the work server: the check row says it is unreachable. */
    @Test
    public void unreachableServerIsReported() throws Exception {
        MainActivity home = home().get();
        // closedPort's port was just bound and released, so no server answers there.
        AppRun.pointWorkServerAt(closedPort());
        clickRow(openSettings(home), R.id.setting_list, 5);
        assertEquals("服务器连接不通畅，请检查网络是否正常", toast());
    }

    /**
     * "(当前)" follows the saved work server when the list is reloaded for the other language, and
     * a pick whose language has no list yet keeps the shown one usable: an English pick (no
     * English list), a Chinese pick from the same list, then a refresh stores a shorter English
     * list, whose first row, picked, reloads the Chinese list where that index is another server.
     */
    @Test
    public void switchMarksThePickedServerAfterListsChange() throws Exception {
        File store = ownServer();
        Activity settings = openSettings(home().get());
        clickRow(settings, R.id.setting_list, 0);
        Activity swich = open(shadowOf(settings).getNextStartedActivityForResult().intent, SettingSwichServerActivity.class);
        ListView list = swich.findViewById(R.id.setting_server_listview);
        waitRows(list, 4);

        shadowOf(list).performItemClick(1); // 云端服务-English
        // An English pick with no English list yet: the work server takes that lcid while the
        // Chinese list stays shown.
        assertEquals("1033", ModelManager.GetClassConfig().GetWorkServer().lcid);
        shadowOf(list).performItemClick(2); // 备用服务-中文, from the list still shown
        assertEquals("备用服务", ModelManager.GetClassConfig().GetWorkServer().name);
        // Both rows of the picked server carry the mark "(当前)".
        assertEquals(List.of("云端服务-中文", "云端服务-English", "备用服务-中文(当前)", "备用服务-English(当前)"), rowTexts(list));
        shadowOf(list).performItemClick(1); // 云端服务-English again

        // In the copied store's list file, lines starting with "0|" are removed; the refresh then
        // shows only the two 备用服务 rows.
        List<String> lines = Files.readAllLines(new File(store, "serverlist.txt").toPath(), StandardCharsets.UTF_8);
        lines.removeIf(l -> l.startsWith("0|"));
        Files.write(new File(store, "serverlist.txt").toPath(), lines, StandardCharsets.UTF_8);
        swich.findViewById(R.id.setting_rflesh).performClick();
        waitRows(list, 2);
        assertEquals(List.of("备用服务-中文", "备用服务-English"), rowTexts(list));

        shadowOf(list).performItemClick(0); // 备用服务-中文: the Chinese list comes back
        waitRows(list, 4);
        assertEquals("备用服务", ModelManager.GetClassConfig().GetWorkServer().name);
        // Index 0 of the returned Chinese list is 云端服务, yet the mark follows the saved 备用服务 rather
        // than the picked index.
        assertEquals(List.of("云端服务-中文", "云端服务-English", "备用服务-中文(当前)", "备用服务-English(当前)"), rowTexts(list));
    }

    /** Device at the server's STM8 version: no prompt; a declined prompt opens nothing. */
    @Test
    public void stm8NotNewerOrDeclinedOpensNothing() throws Exception {
        MainActivity home = home().get();
        reportDeviceCanConnect("0106");
        // Two seconds pass with the device at the server's version, giving a prompt time to
        // appear.
        waitFor(() -> false, Duration.ofSeconds(2));
        assertNull(shownDialog("stm8版本升级提示"));

        // A second home screen is built, so both home screens are checked to have started nothing
        // after the decline.
        MainActivity second = home().get();
        reportDeviceCanConnect("0105");
        dialog("stm8版本升级提示").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(() -> false, Duration.ofSeconds(1));
        assertNull(shadowOf(second).getNextStartedActivity());
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    /** The STM8 check answered with an error page (status 200, not JSON): no crash, no prompt. */
    @Test
    public void stm8AnswerNotJsonPromptsNothing() throws Exception {
        // Home's start-up checks finish against the regular server before the work server is
        // moved.
        home();
        HttpServer page = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every path gets status 200 with an HTML body, so only the parsing of the answer can
        // fail.
        page.createContext("/", ex -> {
            byte[] html = "<html><body>Server Error</body></html>".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, html.length);
            ex.getResponseBody().write(html);
            ex.close();
        });
        page.start();
        try {
            AppRun.pointWorkServerAt(page.getAddress().getPort());
            reportDeviceCanConnect("0102");
            waitFor(() -> false, Duration.ofSeconds(2));
            assertNull(shownDialog("stm8版本升级提示"));
        } finally {
            // The page server is stopped even when an assertion fails, freeing its port.
            page.stop(0);
        }
    }

    // ------------------------------------------------------------------ helpers

    /** Where UpdateTask keeps the downloaded package: the storage card's lanmerel/update/yhfourclient.apk. */
    private static final Supplier<File> DOWNLOAD = () ->
            new File(Environment.getExternalStorageDirectory(), "lanmerel" + File.separator + "update" + File.separator + "yhfourclient.apk");

    /** Signing keys (the app's release key, another one), made once per run with the JDK's keytool. */
    private static final Map<String, KeyStore.PrivateKeyEntry> KEYS = new HashMap<>();

    /**
     * Synchronized, because KEYS is a static cache shared by every test in the JVM.
     */
    private static synchronized KeyStore.PrivateKeyEntry key(String alias) throws Exception {
        if (!KEYS.containsKey(alias)) {
            File ks = new File(Files.createTempDirectory("keys").toFile(), alias + ".p12");
            // Runs the JDK's own keytool for an EC secp256r1 key pair in a PKCS12 store in a new
            // temporary folder.
            Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool",
                    "-genkeypair", "-keystore", ks.getPath(), "-storetype", "PKCS12", "-storepass", "secret", "-keypass", "secret",
                    "-alias", alias, "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=" + alias, "-validity", "3650")
                    .redirectErrorStream(true).start();
            // The tool's output is read to its end before waitFor, so the tool cannot block on a
            // full pipe.
            p.getInputStream().readAllBytes();
            assertEquals(0, p.waitFor());
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(ks.toPath())) {
                store.load(in, "secret".toCharArray());
            }
            KEYS.put(alias, (KeyStore.PrivateKeyEntry) store.getEntry(alias, new KeyStore.PasswordProtection("secret".toCharArray())));
        }
        return KEYS.get(alias);
    }

    /** The app's package as the build packs it (target/resources.ap_), signed (v1) with that key, as the server would keep it. */
    private static File signedApk(String alias) throws Exception {
        File out = Files.createTempFile("CloudOBD", ".apk").toFile();
        try (ZipFile in = new ZipFile("target/resources.ap_"); OutputStream o = Files.newOutputStream(out.toPath())) {
            // Signs every entry of the build's resource package into a new temporary jar-signed
            // file.
            new JarSigner.Builder(key(alias)).build().sign(in, o);
        }
        return out;
    }

    /**
     * The phone: the installed app is signed with the release key, and its package manager reads
     * the file UpdateTask downloads as it reads the one the server keeps: the package from the
     * framework's own parser, the v1 signers from the JDK's jar verifier (Robolectric has no
     * StrictJarFile natives, so the framework cannot collect certificates itself).
     */
    private static void phoneReads(File served) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        // The installed app's signature becomes the release certificate; the update check compares
        // the download's signer against it.
        shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature(key("release").getCertificate().getEncoded())};
        // The served file is parsed, but the result is registered under the download path, which
        // is where the app looks.
        PackageInfo info = pm.getPackageArchiveInfo(served.getPath(), 0);
        if (info != null) {
            info.signatures = signers(served);
        }
        shadowOf(pm).setPackageArchiveInfo(DOWNLOAD.get().getPath(), info);
    }

    private static Signature[] signers(File apk) throws IOException {
        // A verifying JarFile reports an entry's signers only after that entry has been read to
        // its end, hence the readAllBytes.
        try (JarFile jar = new JarFile(apk, true)) {
            for (JarEntry e : Collections.list(jar.entries())) {
                try (InputStream in = jar.getInputStream(e)) {
                    in.readAllBytes();
                }
                if (e.getCodeSigners() != null) {
                    // The first certificate of the first signed entry is returned; null means no
                    // entry was signed.
                    Certificate cert = e.getCodeSigners()[0].getSignerCertPath().getCertificates().get(0);
                    try {
                        return new Signature[]{new Signature(cert.getEncoded())};
                    } catch (java.security.cert.CertificateEncodingException x) {
                        throw new IOException(x);
                    }
                }
            }
        }
        return null;
    }

    /** The launcher's path (as AppRun.launch) keeping the home screen's controller; the system's task list shows it on top. */
    private ActivityController<MainActivity> home() throws InterruptedException {
        // Welcome's controller is recorded too, so closeAll tears it down.
        WelcomActivity welcome = opened(Robolectric.buildActivity(WelcomActivity.class).setup()).get();
        Intent next = AppRun.nextAfterWelcome(welcome);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<MainActivity> main = opened(Robolectric.buildActivity(MainActivity.class, next).setup());
        ShadowLooper.idleMainLooper();
        AppRun.listTask(main.get().getComponentName());
        // the start-up check has answered: its prompt, or the resource check that follows it
        assertTrue(waitFor(() -> shownDialog("发现新版本") != null || WebResourceUpdate.get().isCheckOk, NET));
        return main;
    }

    private <T extends Activity> ActivityController<T> opened(ActivityController<T> c) {
        opened.add(c);
        return c;
    }

    /** The screen finishes and goes, as back does. */
    private void close(Activity a) {
        // Removing inside the for-each is followed at once by return, so iteration never continues
        // over the changed list; a screen not in opened is only finished.
        a.finish();
        for (ActivityController<?> c : opened) {
            if (c.get() == a) {
                c.pause().stop().destroy();
                opened.remove(c);
                return;
            }
        }
    }

    /** Opens the screen an intent starts; it must be of that class. */
    private Activity open(Intent intent, Class<? extends Activity> expected) {
        assertNotNull("no screen was started", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        Activity a = opened(Robolectric.buildActivity(expected, intent).setup()).get();
        // Idles the looper so work the new screen posted while starting has run.
        ShadowLooper.idleMainLooper();
        return a;
    }

    private Activity openSettings(MainActivity home) {
        home.findViewById(R.id.main_setting).performClick();
        return open(shadowOf(home).getNextStartedActivity(), SettingNewActivity.class);
    }

    private Activity openRow(Activity settings, int position, Class<? extends Activity> expected) {
        clickRow(settings, R.id.setting_list, position);
        return open(shadowOf(settings).getNextStartedActivity(), expected);
    }

    private static void clickRow(Activity a, int listId, int position) {
        ListView list = a.findViewById(listId);
        // Items are populated so the row exists before it is clicked.
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(position);
    }

    /** The device's "can connect" report with its STM8 version, as ClassHardinfo hands it to HardwareManager. */
    private static void reportDeviceCanConnect(String stm8) {
        Message m = Message.obtain();
        // arg1 1 and the info map, keyed as the app reads them, are passed with the code
        // HardwareManager is given; idling then runs the posted main-thread work.
        m.arg1 = 1;
        HashMap<String, String> info = new HashMap<>();
        info.put("str_stm8", stm8);
        info.put("str_3gmode", "0000");
        HardwareManager.getInstance().SetRefreshFace(0x01000007, new Object[]{m, info});
        ShadowLooper.idleMainLooper();
    }

    /** Starts a stand-in of this test's own on a copy of the store, with settings changed (key, value, ...); returns the copy. */
    private File ownServer(String... keyValues) throws IOException {
        Path copy = Files.createTempDirectory("serverstore");
        Path from = new File(CloudServer.DEFAULT_STORE).toPath();
        try (Stream<Path> files = Files.walk(from)) {
            // Files.walk visits a directory before its contents, so directories exist before files
            // are copied into them.
            for (Path p : (Iterable<Path>) files::iterator) {
                Path to = copy.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(p, to);
                }
            }
        }
        Path props = copy.resolve("server.properties");
        List<String> lines = new ArrayList<>();
        for (String l : Files.readAllLines(props, StandardCharsets.UTF_8)) {
            for (int i = 0; i < keyValues.length; i += 2) {
                l = l.startsWith(keyValues[i] + "=") ? keyValues[i] + "=" + keyValues[i + 1] : l;
            }
            lines.add(l);
        }
        Files.write(props, lines, StandardCharsets.UTF_8);
        // Port 0 lets the server pick a free port; the work server then points at it, and closeAll
        // stops it.
        own = CloudServer.start(0, copy.toFile(), null);
        AppRun.pointWorkServerAt(own.port());
        return copy.toFile();
    }

    private static int closedPort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    private static boolean says(AlertDialog a, String titleOrMessage) {
        // String.valueOf turns a missing title into "null", so the check never dereferences null.
        return String.valueOf(shadowOf(a).getTitle()).contains(titleOrMessage) || message(a).contains(titleOrMessage);
    }

    /** The showing dialog with that title or message, or null. */
    private static AlertDialog shownDialog(String titleOrMessage) {
        // Only dialogs still showing count, and the first match is returned.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing() && says((AlertDialog) d, titleOrMessage)) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    /** The latest dialog shown with that title or message, showing or not. */
    private static AlertDialog lastDialog(String titleOrMessage) {
        // The last match in shown order wins, whether showing or not; none fails the test.
        AlertDialog found = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && says((AlertDialog) d, titleOrMessage)) {
                found = (AlertDialog) d;
            }
        }
        assertNotNull("no dialog " + titleOrMessage, found);
        return found;
    }

    /**
     * Waits for a showing dialog with that title or message (other than those given) and returns
     * the latest.
     */
    private static AlertDialog dialog(String titleOrMessage, AlertDialog... not) throws InterruptedException {
        AlertDialog[] found = new AlertDialog[1];
        assertTrue("no dialog " + titleOrMessage, waitFor(() -> {
            // Reset each pass, so a dismissed earlier match cannot satisfy the wait. Only the
            // latest match is required to be showing.
            found[0] = null;
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d instanceof AlertDialog && !List.of(not).contains(d) && says((AlertDialog) d, titleOrMessage)) {
                    found[0] = (AlertDialog) d;
                }
            }
            return found[0] != null && found[0].isShowing();
        }, NET));
        return found[0];
    }

    /** Runs the main looper, its clock going on with the real one, until the condition holds or the time is up. */
    private static boolean waitFor(BooleanSupplier condition, Duration limit) throws InterruptedException {
        long end = System.nanoTime() + limit.toNanos();
        while (System.nanoTime() < end) {
            // Each step advances the app clock 20 ms and sleeps 20 ms, so app time never runs
            // ahead of real time; NET's 10 s gives at most 10 s of app time.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    private static String message(AlertDialog a) {
        return String.valueOf(shadowOf(a).getMessage());
    }

    private static String toast() throws InterruptedException {
        // Any earlier toast satisfies the wait at once, so tests reset ShadowToast when they need
        // a later one.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null, NET);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Waits for the next screen started from there (of that action, if given). */
    private static Intent started(Activity from, String action) throws InterruptedException {
        // peek leaves the intent in place; get then takes it off the queue.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null, NET);
        Intent i = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", i);
        if (action != null) {
            assertEquals(action, i.getAction());
        }
        return i;
    }

    /** Waits until the list view itself (not only its adapter's data) has that many rows. */
    private static void waitRows(ListView list, int count) throws InterruptedException {
        waitFor(() -> list.getCount() == count, NET);
        // Asserted after the wait, so a wrong count fails with both numbers.
        assertEquals(count, list.getCount());
    }

    /** The texts of the rows the list view shows. */
    private static List<String> rowTexts(ListView list) {
        shadowOf(list).populateItems();
        // The settings list shows its text in item_setting_des; the server list uses server_name.
        int id = list.getId() == R.id.setting_list ? R.id.item_setting_des : R.id.server_name;
        List<String> out = new ArrayList<>();
        // Only the rows the list view has laid out as children are read.
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return out;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
