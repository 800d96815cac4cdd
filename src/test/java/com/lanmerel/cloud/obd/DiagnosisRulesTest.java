/*
 * Runs a started diagnosis session through FlowPage against the device and server that AppRun
 * returns, and checks how the session handles an unpaid device, a missing card, malformed or
 * out-of-order business frames, file transfers and teardown. Each test calls start, which keeps
 * the page in a field so that close can destroy it after the test. Close also puts the card back,
 * so a test that removed it does not leave it removed for later tests. Most checks read what the
 * page was sent through FlowPage.appData and FlowPage.got, or the frames the app wrote as the
 * device recorded them, and they wait for delayed effects with DiagnosisSessionTest.await. The
 * thread checks find session threads by class name through Thread.getAllStackTraces, and field
 * reads private state by reflection.
 */
package com.lanmerel.cloud.obd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanmerel.cloud.obd.three.build.config.YhConfig;
import com.lanmerel.cloud.obd.two.business.FlowLogin;
import com.lanmerel.cloud.obd.two.R;
import com.lanmerel.cloud.obd.two.ui.activity.FlowControl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import stubs.device.DeviceStub;

/** The rules, branches and error paths of the diagnosis session (FlowControl, NormalProcess). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FlowPage.RecordingWebView.class)
public class DiagnosisRulesTest {
    /**
     * Frame ID used for business frames in this class; the device records frames sent under it
     * with the "C0:" prefix.
     */
    private static final int C0 = 0xC0;
    /**
     * Null until start runs, which is why close checks it before destroying.
     */
    private FlowPage page;

    @After
    public void close() throws Exception {
        // Runs before the page check, so the card comes back even when start failed and no page
        // was kept.
        AppRun.device().setCardPresent(true);
        if (page != null) {
            page.destroy();
        }
    }

    private String text(int id) {
        // Needs start to have run first; the tests compare page lines with the app's own string
        // resources rather than with literals.
        return page.activity.getString(id);
    }

    /** The text before the first format argument. */
    private String prefix(int id) {
        String s = text(id);
        // For example, a resource "Error: %1$s" gives "Error: ", and a resource with no '%' comes
        // back whole; tests use this where a formatted value follows the fixed text.
        int cut = s.indexOf('%');
        return cut < 0 ? s : s.substring(0, cut);
    }

    private FlowPage start(boolean paid) throws Exception {
        // The page is stored before returning, so close destroys it even when a later assertion
        // fails.
        page = FlowPage.started(paid);
        return page;
    }

    private static long count(List<String> frames, String prefix) {
        // Comparing a count taken before a session with one taken after shows whether frames of
        // that kind were sent during it, because the device keeps frames from earlier tests.
        return frames.stream().filter(f -> f.startsWith(prefix)).count();
    }

    @Test
    public void unpaidDeviceStopsAtAuthorisationAndSaysWhy() throws Exception {
        DeviceStub device = AppRun.device();
        // The count is taken before the session starts; an equal count at the end means no such
        // frame was written for this unpaid session.
        long loads = count(device.appFrames(), "C0:C085");
        start(false);

        assertTrue(FlowPage.got("jsRecvAppData 1000"));
        String why = FlowPage.appData(1007).get(0);
        // The reason must hold both the unpaid marker and the device ID in hex; the line itself is
        // the failure message.
        assertTrue(why, why.contains("未付费") && why.contains(device.deviceIdHex()));
        // no start, no download, no program
        assertFalse(FlowPage.appData(1001).stream().anyMatch(l -> l.contains("已启动")));
        assertEquals(loads, count(device.appFrames(), "C0:C085"));
        assertTrue(FlowPage.appData(1005).isEmpty());
        // the logs still go up and the session logs out
        assertTrue(FlowPage.appData(1001).contains("退出登录成功"));
    }

    @Test
    public void deviceSideLoginFailureEndsTheSession() throws Exception {
        // With the card absent, login fails on the device side before the server is contacted,
        // which the last assertion confirms.
        AppRun.device().setCardPresent(false);
        start(true);

        assertTrue(FlowPage.got("jsRecvAppData 1000"));
        // Exactly one reason line and one end line are expected, each equal to the resource text.
        assertEquals(List.of(text(R.string.work_req_card_state_failed)), FlowPage.appData(1007));
        assertEquals(List.of(text(R.string.work_work_isfailed)), FlowPage.appData(1000));
        assertFalse(FlowPage.appData(1001).contains(text(R.string.work_login_server)));
    }

    @Test
    public void businessFramesAreCheckedBeforeTheyAreActedOn() throws Exception {
        DeviceStub device = AppRun.device();
        start(true);
        // Business frames are sent only once the ready line (1005) has come, so they reach a
        // running function.
        assertTrue(FlowPage.got("jsRecvAppData 1005"));

        // a request shorter than its layout: 7F + request + 7F 1E 13
        device.sendFrame(C0, new byte[]{0x21, 0x07, 'a', 'b'});
        assertTrue(DiagnosisSessionTest.await(() -> device.appFrames().contains("C0:7F21077F1E13")));

        // a file chunk without a transfer is refused in the text, not written
        device.sendFrame(C0, ByteBuffer.allocate(12).put((byte) 0x22).put((byte) 0x01).putInt(0).putInt(2).put((byte) 1).put((byte) 2).array());
        // Matched on the prefix because the refusal text carries a formatted value after it.
        assertTrue(DiagnosisSessionTest.await(() -> FlowPage.appData(1001).stream().anyMatch(l -> l.startsWith(prefix(R.string.file_transstate_error)))));

        // a file the device asks for with size 0: transfer conditions not met
        device.sendFrame(C0, fileInfo(0x08, "none.bin", new byte[0]));
        assertTrue(DiagnosisSessionTest.await(() -> device.appFrames().contains("C0:7F21087F1E70")));

        // communication error frames (ID B0) are shown with their code
        device.sendFrame(0xB0, new byte[]{0x12, 0x34});
        // Spaces are removed before matching, so "12 34" and "1234" both pass as the code.
        assertTrue(DiagnosisSessionTest.await(() -> FlowPage.appData(1001).stream().anyMatch(l -> l.startsWith(text(R.string.communicate_error)) && l.replace(" ", "").endsWith("1234"))));
        // frames of other sources are not business frames and do not reach the page
        device.sendFrame(0xA0, new byte[]{0x31, 0x02});
        // The C0 frame follows the A0 frame, so once it has reached the page the A0 frame has had
        // its chance, and the negative check below is meaningful.
        device.sendFrame(C0, new byte[]{0x31, 0x03});
        assertTrue(DiagnosisSessionTest.await(() -> FlowPage.got("jsRecvDeviceData 1 3103")));
        assertFalse(FlowPage.got("jsRecvDeviceData 1 3102"));

        // a device file whose MD5 does not match what came: 7F 22 02 7F 1E 91, nothing uploaded
        int uploads = AppRun.server().uploads().size();
        byte[] data = "wrong sum".getBytes(StandardCharsets.US_ASCII);
        // The info frame carries the true MD5 of the content, and the app accepts it with 61 07.
        device.sendFrame(C0, fileInfo(0x07, "bad.log", data));
        assertTrue(DiagnosisSessionTest.await(() -> device.appFrames().stream().anyMatch(f -> f.startsWith("C0:6107"))));
        device.sendFrame(C0, ByteBuffer.allocate(10 + data.length).put((byte) 0x22).put((byte) 0x01).putInt(0).putInt(data.length).put(data).array());
        assertTrue(DiagnosisSessionTest.await(() -> device.appFrames().contains("C0:6201")));
        // The end frame has the name padded to 32 bytes, the size and 16 zero bytes, which do not
        // match the MD5 of what came, so the app answers 7F 22 02 7F 1E 91.
        device.sendFrame(C0, ByteBuffer.allocate(54).put((byte) 0x22).put((byte) 0x02).put(Arrays.copyOf("bad.log".getBytes(StandardCharsets.US_ASCII), 32))
                .putInt(data.length).put(new byte[16]).array());
        assertTrue(DiagnosisSessionTest.await(() -> device.appFrames().contains("C0:7F22027F1E91")));
        assertEquals(uploads, AppRun.server().uploads().size());

        // an unknown result sub-command ends the function as failed
        device.sendResult(5, new byte[]{1});
        assertTrue(DiagnosisSessionTest.await(() -> FlowPage.got("jsRecvAppData 1000")));
        assertTrue(FlowPage.appData(1001).stream().anyMatch(l -> l.startsWith(text(R.string.receive_invalid_command)) && l.replace(" ", "").contains("120105")));
    }

    @Test
    public void fileAlreadyInTempGoesToTheDeviceWithoutAskingTheServer() throws Exception {
        DeviceStub device = AppRun.device();
        start(true);
        assertTrue(FlowPage.got("jsRecvAppData 1005"));
        // the page downloads the file into the temp folder first (plugin 3001)
        byte[] list = DiagnosisSessionTest.fromServer("Files/vehicle_list.txt");
        // Plugin 3001 puts the file in the temp folder; the forms are counted only after that, so
        // the check below covers just the device's fetch.
        page.requestDataFromServer(3001, "{'fileName':'vehicle_list.txt','fileSize':" + list.length + "}");
        assertTrue(DiagnosisSessionTest.await(() -> FlowPage.got("jsRecvServerData 2")));
        int forms = AppRun.server().ccdp2Forms().size();

        device.fetchFile("vehicle_list.txt", list.length, MessageDigest.getInstance("MD5").digest(list), 1, 0);
        assertEquals("OK", DiagnosisSessionTest.transfer(device));
        assertArrayEquals(list, device.filesReceived().get("vehicle_list.txt"));
        List<java.util.Map<String, String>> asked = AppRun.server().ccdp2Forms();
        // No ServerType 8 form after the count means the app served the file from temp without
        // asking the server.
        assertFalse(asked.subList(forms, asked.size()).stream().anyMatch(f -> "8".equals(f.get("ServerType"))));
    }

    /** A file the device fetches in chunks that cross the 256 KB edge of the app's file window comes whole. */
    @Test
    public void fetchedChunksAcrossTheFileWindowEdgeComeWhole() throws Exception {
        DeviceStub device = AppRun.device();
        start(true);
        assertTrue(FlowPage.got("jsRecvAppData 1005"));
        // 300000 bytes reaches past the 262144-byte (256 KB) edge; seed 18 makes the content the
        // same on every run.
        byte[] data = new byte[300000];
        new Random(18).nextBytes(data);
        Files.write(new File(YhConfig.getInstance().DOWNLOAD_FILE_TEMP, "big.bin").toPath(), data);
        // chunk 263 covers bytes 262000-262999
        device.setChunkSize(1000);
        try {
            device.fetchFile("big.bin", data.length, MessageDigest.getInstance("MD5").digest(data), 1, 0);
            assertEquals("OK", DiagnosisSessionTest.transfer(device));
        } finally {
            // Restored in finally, so a failed transfer still leaves the 1024-byte chunk size for
            // later tests.
            device.setChunkSize(1024);
        }
        assertArrayEquals(data, device.filesReceived().get("big.bin"));
    }

    /** 21 07 / 21 08 NAME32 SIZE32 MD5 ENC16 TYPE16 for the given content. */
    private static byte[] fileInfo(int sub, String name, byte[] content) throws Exception {
        // 2 + 32 + 4 + 16 + 2 + 2 = 58 bytes; Arrays.copyOf cuts the name or pads it with zeros to
        // 32, then come the size, the MD5 of the content, encoding 1 and type 0.
        return ByteBuffer.allocate(58).put((byte) 0x21).put((byte) sub)
                .put(Arrays.copyOf(name.getBytes(StandardCharsets.US_ASCII), 32)).putInt(content.length)
                .put(MessageDigest.getInstance("MD5").digest(content)).putShort((short) 1).putShort((short) 0).array();
    }

    @Test
    public void workerAndHeartbeatEndWithTheActivity() throws Exception {
        start(true);
        assertTrue(FlowPage.got("jsRecvAppData 1005"));
        // The login object is taken before destroy, because its heartbeat state is read after the
        // activity has gone.
        FlowLogin login = ((FlowControl) page.activity).getM_login();
        assertTrue(workerAlive());

        page.destroy();

        assertTrue(DiagnosisSessionTest.await(() -> !workerAlive()));
        // Two levels: the login's "timer" field holds an object whose own "timer" field must be
        // null once the activity ends.
        Object heartbeat = field(login, "timer");
        assertNull("heartbeat timer still set", field(heartbeat, "timer"));
    }

    /** A repeated start leaves one business thread (FlowControl's looper); it ends with the activity. */
    @Test
    public void repeatedStartKeepsOneBusinessThread() throws Exception {
        // Threads still alive from earlier tests are recorded so they can be removed from the
        // later set.
        Set<Thread> earlier = sessionThreads();
        start(true);
        assertTrue(FlowPage.got("jsRecvAppData 1005"));
        // Plugin 3027 starts the session again while one is already running.
        page.sendToApp(3027, "");
        Set<Thread> now = sessionThreads();
        now.removeAll(earlier);
        // the new business thread and the worker
        assertTrue(DiagnosisSessionTest.await(() -> now.stream().filter(Thread::isAlive).count() == 2));

        page.destroy();
        assertTrue(DiagnosisSessionTest.await(() -> now.stream().noneMatch(Thread::isAlive)));
    }

    private static Set<Thread> sessionThreads() {
        Set<Thread> set = new HashSet<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            String name = t.getClass().getName();
            // Matching by prefix also catches NormalProcess's nested and anonymous thread classes;
            // the business thread is matched by its nested-class suffix.
            if (t.isAlive() && (name.startsWith("com.lanmerel.cloud.obd.two.dev.NormalProcess") || name.endsWith("FlowControl$BusinessThread"))) {
                set.add(t);
            }
        }
        return set;
    }

    private static boolean workerAlive() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // True for any live NormalProcess thread, including one left from another session.
            if (t.isAlive() && t.getClass().getName().startsWith("com.lanmerel.cloud.obd.two.dev.NormalProcess")) {
                return true;
            }
        }
        return false;
    }

    private static Object field(Object o, String name) throws Exception {
        Class<?> c = o.getClass();
        // Walks up the superclasses because getDeclaredField sees only the fields a class declares
        // itself.
        while (c != null) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
            }
        }
        // Reached only when no class in the chain declares the field.
        throw new NoSuchFieldException(name);
    }
}
