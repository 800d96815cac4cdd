/*
 * Launches the app under Robolectric with native graphics and records what it shows rather than
 * checking it: nothing is asserted, so the run fails only when a step throws. All reading happens
 * after the nine-second run, so the output describes the screen once start-up has settled.
 */
package com.lanmerel.cloud.obd;

import android.app.Activity;
import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

/**
 * The app's start under Robolectric: mvn -q test -Dtest=StartApp
 * Starts the stand-ins in stubs/ on 127.0.0.1, points the app's settings at them, launches the
 * app as the launcher does, prints the screen that shows and saves it as
 * target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        AppRun.standIns();
        Activity shown = AppRun.launch();
        // the start-up checks answer, and the device search runs 5 s after the start
        AppRun.runFor(Duration.ofSeconds(9));
        System.out.println(AppRun.describe(shown));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // getLatestDialog keeps returning the last dialog even after it is dismissed, so isShowing
        // limits the output to a dialog still on screen.
        if (dialog != null && dialog.isShowing()) {
            System.out.println(AppRun.describe(dialog.getWindow().getDecorView(), "dialog"));
        }
        File png = AppRun.screenshot(shown, new File("target/start-screen.png"));
        System.out.println("saved " + png.getAbsolutePath());
    }
}
