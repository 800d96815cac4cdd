/*
 * Checks that a launch from the launcher unpacks the bundled web pages under YhConfig's
 * WEBFILES_USING folder and then opens MainActivity. The version stored in
 * YhResourceCopyPreference decides whether a later launch unpacks again: a lower stored version
 * unpacks, and the same version skips. Each test calls AppRun.standIns first, and the last test
 * holds the YhConfig class monitor on a second thread while the welcome screen waits.
 */
package com.lanmerel.cloud.obd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.lanmerel.cloud.obd.three.WelcomActivity;
import com.lanmerel.cloud.obd.three.build.config.YhConfig;
import com.lanmerel.cloud.obd.three.datakeeper.YhResourceCopyPreference;
import com.lanmerel.cloud.obd.three.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

/** The launcher opens the home screen with the web folder unpacked. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private static File page(String name) {
        return new File(YhConfig.getInstance().WEBFILES_USING + "CCDP_Web/zh-cn/pages/" + name);
    }

    @Test
    public void launcherUnpacksWebFilesAndOpensHome() throws Exception {
        AppRun.standIns();
        Activity shown = AppRun.launch();
        assertTrue(shown instanceof MainActivity);
        for (String name : new String[]{"Diagnosis_Program.html", "Maintenance_reset.html", "code_configuration.html", "demo.html"}) {
            assertTrue(name, page(name).isFile());
        }
        assertEquals("1.0.3.15", new YhResourceCopyPreference().getVersion());
    }

    @Test
    public void olderCopiedVersionIsUnpackedAgain() throws Exception {
        AppRun.standIns();
        AppRun.launch();
        File stale = page("demo.html");
        // Deleting one page makes a new unpack visible as that page coming back, and the assertion
        // also proves the first launch had written it.
        assertTrue(stale.delete());
        YhResourceCopyPreference pre = new YhResourceCopyPreference();
        pre.setVersion("1.0.3.14");
        AppRun.launch();
        assertTrue(stale.isFile());
        assertTrue(pre.checkCopied());

        // the same version is not unpacked again
        assertTrue(stale.delete());
        AppRun.launch();
        // A matching stored version skips unpacking even though a page is missing.
        assertFalse(stale.exists());
    }

    /** Unpacking that outlasts the welcome delay (storage busy for 3 s) leaves the main thread free; home opens once it is done. */
    @Test
    public void slowUnpackingLeavesMainThreadFree() throws Exception {
        AppRun.standIns();
        new YhResourceCopyPreference().setCopied(false);
        // held makes sure the monitor is taken before the welcome screen is built, and delayRuns
        // keeps the 3 s hold from starting until setup has returned, so the hold overlaps the
        // looper run below.
        CountDownLatch held = new CountDownLatch(1);
        CountDownLatch delayRuns = new CountDownLatch(1);
        Thread storage = new Thread(() -> {
            synchronized (YhConfig.class) {
                held.countDown();
                try {
                    delayRuns.await();
                } catch (InterruptedException e) {
                    return;
                }
                LockSupport.parkNanos(Duration.ofSeconds(3).toNanos());
            }
        });
        storage.start();
        held.await();
        WelcomActivity welcome = Robolectric.buildActivity(WelcomActivity.class).setup().get();
        delayRuns.countDown();
        long start = System.nanoTime();
        // This runs the main-looper work that falls due within 2 s of looper time; if any of it
        // blocked on the held monitor, it would take longer than 2 s of wall-clock time and the
        // check would fail.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(System.nanoTime() - start < Duration.ofSeconds(2).toNanos());
        assertNull(shadowOf(welcome).peekNextStartedActivity());
        storage.join();
        // MainActivity is expected only after the monitor has been released.
        assertEquals(MainActivity.class.getName(), AppRun.nextAfterWelcome(welcome).getComponent().getClassName());
    }
}
