package com.lanmerel.cloud.obd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.lanmerel.cloud.obd.three.build.config.YhConfig;
import com.lanmerel.cloud.obd.three.datakeeper.YhResourceCopyPreference;
import com.lanmerel.cloud.obd.three.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The launcher opens the home screen with the web folder unpacked. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private static File page(String name) {
        return new File(YhConfig.wrap().WEBFILES_USING + "CCDP_Web/zh-cn/pages/" + name);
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
        assertTrue(stale.delete());
        YhResourceCopyPreference pre = new YhResourceCopyPreference();
        pre.setVersion("1.0.3.14");
        AppRun.launch();
        assertTrue(stale.isFile());
        assertTrue(pre.checkCopied());

        // the same version is not unpacked again
        assertTrue(stale.delete());
        AppRun.launch();
        assertFalse(stale.exists());
    }
}
