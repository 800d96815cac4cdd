/*
 * A stand-in for the diagnostic device (the box the app finds over UDP and talks to over TCP),
 * on 127.0.0.1. Written from the app's own protocol code; JDK only. Frames: DeviceFrame
 * (A5 5A | SEQ | ID | LEN | BODY | CS). Every answer is computed from the request and the state
 * below; a positive answer starts with the request's first body byte + 0x40 (A0 → E0, C0 → 00,
 * 13 → 53 ...), a refusal of a card/device command is 7F CMD NRC (NRC 11 not supported, 12 bad
 * sub-command, 13 bad length, 22 conditions, 24 sequence, 31 out of range, 72 check failed), a
 * refusal of a business request is 7F + its 2 bytes + 7F 1E NRC, as the app writes its own.
 *
 * UDP (search, ClassHardinfo's D1 frames; the answer goes to the sender's address):
 *   D1 · 01 ...        search        → D1 · 41 TCP16 STM8_16 MODE16 RUN DEVID16 DEVVER6 (30 bytes)
 *   D1 · 02 MODE ...   set 3G mode   → D1 · 42 + the same status (MODE 0A/0B, else 7F 02 31)
 *   RUN: 00 BIOS, 01 the loaded program runs. D1 frames on the TCP link get the same answers.
 * TCP (one link at a time; a new connection replaces the old one, so the app may close and
 * reconnect at will):
 *   card (ID A0):    A0 9B         → E0 9B CARDID16 STATE VER5 SECVER6   (STATE B0 = boot, A0 = not)
 *                    A0 11         → E0 11, the card goes to boot
 *                    A0 27 05      → E0 27 06 + 256-byte RSA block (SHA-256 of card ID, login no.;
 *                                    card must be in boot)
 *                    A0 27 07 +256 → E0 27 08 + MD5(data XOR RSA block) (16); counts one operation
 *                    A0 86 00 01   → E0 86 00 01 + the 128-byte operation record
 *                    A0 86 00 02 +128 → E0 86 00 02 FLAG32 + record: FLAG 1 when the record's first
 *                                    16 bytes are this card's ID (it is taken, resets + 1, operations
 *                                    0), else FLAG 0 and the record stays
 *                    record: [0..15] card ID, [16..19] resets, [20..23] operations since the last reset
 *   device (ID C0):  C0 9B         → 00 9B DEVID16 DEVVER6 (version ends 00 01)
 *                    C0 85 00 00 SIZE32 +128 → 00 85 00 00 SIZE32 CHUNK16 (program load starts, BIOS)
 *                    C0 2E LEN16 OFF32 data  → 00 2E LEN16 OFF32 (OFF counts from file byte 128, in order)
 *                    C0 31 SIZE32 0          → 00 31 SIZE32 CRC32 of the program (all bytes received)
 *                    C0 11 0                 → 00 11 0, the program runs (RUN 01); the search then
 *                                              reports the version of its header as STM8 version
 *   business (ID C0, NormalProcess): app 11 01 → the device sends its operation log up as a file
 *                    (as sendFile, "device.log"), then 51 01 (device leaves: BIOS, card out of boot);
 *                    13 01 → 53 01; 53 01 counted; other requests → 7F xx xx 7F 1E 11.
 *   Card taken out (setCardPresent(false)): every card command → 7F CMD 22.
 *   Started by a test: sendFile (21 07 → 22 01 chunks → 22 02, waits out 7F 22 02 7F 1E 78),
 *                    fetchFile (21 08 → 22 03 chunks → 22 02 with the MD5 of what came),
 *                    sendResult (12 01 SUB ...), sendLinkTest (13 01), sendExit (51 01),
 *                    sendFrame (any ID and body, e.g. a malformed request);
 *                    awaitTransfer gives "OK" or "FAIL <answer hex>".
 *
 * Run alone: java stubs.device.DeviceStub [udpPort [tcpPort]] (defaults: ClassHardinfo's
 * DEVICE_UDP_PORT + 1, since the app holds DEVICE_UDP_PORT on this host, and DEVICE_TCP_PORT);
 * then store 127.0.0.1 and the UDP port as the app's device address (ServerConfig.SetAddrHardware).
 */
package stubs.device;

import com.lanmerel.cloud.obd.two.modelmanager.ClassHardinfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

public class DeviceStub {

    public static final int BIOS = 0x00;
    public static final int APP = 0x01;

    private static final int ID_CARD = 0xA0;
    private static final int ID_DEVICE = 0xC0;
    private static final int ID_SEARCH = 0xD1;
    private static final int RECORD_SIZE = 128;
    private static final int RSA_SIZE = 256;
    private static final int NAME_SIZE = 32;

    private enum Xfer { NONE, UP_INFO, UP_DATA, UP_CHECK, DOWN_INFO, DOWN_DATA, DOWN_CHECK }

    // identity
    private final byte[] deviceId;
    private final byte[] deviceVersion = {0x02, 0x01, 0x00, 0x03, 0x00, 0x01};
    private final byte[] cardId;
    private final byte[] cardVersion = {0x01, 0x00, 0x00, 0x02, 0x07};
    private final byte[] securityVersion = {0x00, 0x00, 0x01, 0x02, 0x00, 0x05};

    // state, guarded by this
    private int stm8Version = 0x0102;
    private int threeGMode = 0x0000;
    private int runState = BIOS;
    private boolean cardInBoot = false;
    private int logins = 0;
    private byte[] rsaBlock = null;
    private final byte[] record = new byte[RECORD_SIZE];
    private byte[] program = null;
    private int programReceived = 0;
    private boolean programChecked = false;
    private byte[] runningProgram = null;
    private int chunkSize = 1024;
    private final Map<String, byte[]> filesReceived = new LinkedHashMap<String, byte[]>();
    private final Map<String, byte[]> filesSent = new LinkedHashMap<String, byte[]>();
    private final List<String> appFrames = new ArrayList<String>();
    private int searches = 0;
    private boolean cardPresent = true;
    private int accepts = 0;
    private int linkTestReplies = 0;

    // the transfer the device started
    private Xfer xfer = Xfer.NONE;
    private String xferName;
    private byte[] xferData;
    private int xferOffset;
    private long downSize;
    private ByteArrayOutputStream down;
    private String xferResult;
    private boolean leaveAfterTransfer = false;

    // network
    private boolean running = false;
    private int udpPort;
    private int tcpPort;
    private DatagramSocket udp;
    private ServerSocket server;
    private Thread udpThread;
    private Thread acceptThread;
    private Socket link;
    private OutputStream linkOut;
    private int udpSeq = 0;
    private int tcpSeq = 0;

    public volatile boolean verbose = false;

    public DeviceStub() {
        this("0001");
    }

    /** IDs follow from the serial, so two stand-ins with different serials are different devices. */
    public DeviceStub(String serial) {
        deviceId = Arrays.copyOf(sha256(("device/" + serial).getBytes(StandardCharsets.US_ASCII)), 16);
        cardId = Arrays.copyOf(sha256(("card/" + serial).getBytes(StandardCharsets.US_ASCII)), 16);
        System.arraycopy(cardId, 0, record, 0, cardId.length);
    }

    public static void main(String[] args) throws Exception {
        int udpPort = args.length > 0 ? Integer.parseInt(args[0]) : ClassHardinfo.DEVICE_UDP_PORT + 1;
        int tcpPort = args.length > 1 ? Integer.parseInt(args[1]) : ClassHardinfo.DEVICE_TCP_PORT;
        final DeviceStub device = new DeviceStub();
        device.verbose = true;
        device.start(udpPort, tcpPort);
        System.out.println("device stand-in: udp 127.0.0.1:" + device.udpPort() + ", tcp 127.0.0.1:" + device.tcpPort()
                + ", device " + device.deviceIdHex() + ", card " + device.cardIdHex());
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                device.stop();
            }
        }));
        Thread.currentThread().join();
    }

    // ------------------------------------------------------------------ start / stop

    /** Port 0 picks a free port; udpPort()/tcpPort() tell which. State survives stop/start. */
    public synchronized void start(int udpPort, int tcpPort) throws IOException {
        if (running) {
            throw new IllegalStateException("already running");
        }
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        final ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(lo, tcpPort));
        final DatagramSocket ds;
        try {
            ds = new DatagramSocket(new InetSocketAddress(lo, udpPort));
        } catch (IOException e) {
            ss.close();
            throw e;
        }
        server = ss;
        udp = ds;
        this.tcpPort = ss.getLocalPort();
        this.udpPort = ds.getLocalPort();
        running = true;
        udpThread = daemon("device-udp", new Runnable() {
            @Override
            public void run() {
                udpLoop(ds);
            }
        });
        acceptThread = daemon("device-accept", new Runnable() {
            @Override
            public void run() {
                acceptLoop(ss);
            }
        });
        log("started udp " + this.udpPort + " tcp " + this.tcpPort);
    }

    /**
     * The device goes away: sockets and the link close (the app sees the TCP link drop). Returns
     * once the ports are free, so start may take them again at once.
     */
    public void stop() {
        Thread[] loops;
        synchronized (this) {
            if (!running) {
                return;
            }
            running = false;
            udp.close();
            try {
                server.close();
            } catch (IOException e) {
                // closing
            }
            closeLink("device stopped");
            loops = new Thread[]{udpThread, acceptThread};
        }
        // a socket closed under a blocked receive/accept is released when that loop leaves it
        try {
            for (Thread t : loops) {
                t.join();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        log("stopped");
    }

    public synchronized int udpPort() {
        return udpPort;
    }

    public synchronized int tcpPort() {
        return tcpPort;
    }

    // ------------------------------------------------------------------ state for tests

    public String deviceIdHex() {
        return DeviceFrame.hex(deviceId);
    }

    public String cardIdHex() {
        return DeviceFrame.hex(cardId);
    }

    /** A card taken out refuses every card command (7F CMD 22). */
    public synchronized void setCardPresent(boolean present) {
        cardPresent = present;
    }

    public synchronized void setStm8Version(int version) {
        stm8Version = version & 0xFFFF;
    }

    /** Chunk size the device names in its program-load answer and uses for its own transfers. */
    public synchronized void setChunkSize(int size) {
        chunkSize = size;
    }

    public synchronized int threeGMode() {
        return threeGMode;
    }

    public synchronized int runState() {
        return runState;
    }

    public synchronized boolean cardInBoot() {
        return cardInBoot;
    }

    public synchronized byte[] record() {
        return record.clone();
    }

    public synchronized int resets() {
        return ByteBuffer.wrap(record).getInt(16);
    }

    public synchronized int operations() {
        return ByteBuffer.wrap(record).getInt(20);
    }

    /** The program last loaded and started (C0 11), or null. */
    public synchronized byte[] runningProgram() {
        return runningProgram == null ? null : runningProgram.clone();
    }

    /** Files fetched from the app (fetchFile), by name. */
    public synchronized Map<String, byte[]> filesReceived() {
        return new LinkedHashMap<String, byte[]>(filesReceived);
    }

    /** Files the app took (sendFile answered 62 02), by name. */
    public synchronized Map<String, byte[]> filesSent() {
        return new LinkedHashMap<String, byte[]>(filesSent);
    }

    /** Every frame the app sent over TCP, as "ID:BODY" in hex, e.g. "C0:1101". */
    public synchronized List<String> appFrames() {
        return new ArrayList<String>(appFrames);
    }

    public synchronized int searches() {
        return searches;
    }

    public synchronized int accepts() {
        return accepts;
    }

    public synchronized int linkTestReplies() {
        return linkTestReplies;
    }

    public synchronized boolean isLinked() {
        return link != null;
    }

    /** Waits until the app holds a TCP link. */
    public synchronized boolean awaitLink(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (link == null) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return false;
            }
            wait(left);
        }
        return true;
    }

    // ------------------------------------------------------------------ device-initiated frames

    /** Uploads a file to the app: 21 07, then 22 01 chunks, then 22 02. */
    public synchronized void sendFile(String name, byte[] content, int encryptType, int fileType) {
        requireIdle();
        xferName = name;
        xferData = content.clone();
        xferOffset = 0;
        xferResult = null;
        xfer = Xfer.UP_INFO;
        ByteBuffer b = ByteBuffer.allocate(58);
        b.put((byte) 0x21).put((byte) 0x07).put(name32(name)).putInt(content.length).put(md5(content))
                .putShort((short) encryptType).putShort((short) fileType);
        sendTcp(ID_DEVICE, b.array());
    }

    /** Fetches a file from the app: 21 08, then 22 03 chunks, then 22 02 with the MD5 of what came. */
    public synchronized void fetchFile(String name, long size, byte[] md5, int encryptType, int fileType) {
        requireIdle();
        xferName = name;
        xferResult = null;
        down = new ByteArrayOutputStream();
        xfer = Xfer.DOWN_INFO;
        ByteBuffer b = ByteBuffer.allocate(58);
        b.put((byte) 0x21).put((byte) 0x08).put(name32(name)).putInt((int) size).put(Arrays.copyOf(md5, 16))
                .putShort((short) encryptType).putShort((short) fileType);
        sendTcp(ID_DEVICE, b.array());
    }

    /** "OK", "FAIL <answer hex>", or null when the transfer has not ended within millis. */
    public synchronized String awaitTransfer(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (xferResult == null) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            wait(left);
        }
        return xferResult;
    }

    /** 12 01 SUB + detail: 00 done, 01/02 failed. */
    public synchronized void sendResult(int sub, byte[] detail) {
        byte[] b = new byte[3 + detail.length];
        b[0] = 0x12;
        b[1] = 0x01;
        b[2] = (byte) sub;
        System.arraycopy(detail, 0, b, 3, detail.length);
        sendTcp(ID_DEVICE, b);
    }

    /** 13 01; the app's 53 01 is counted in linkTestReplies(). */
    public synchronized void sendLinkTest() {
        sendTcp(ID_DEVICE, new byte[]{0x13, 0x01});
    }

    /** One frame as the device would send it, whatever it holds. */
    public synchronized void sendFrame(int id, byte[] body) {
        sendTcp(id, body);
    }

    /** 51 01: the device leaves its application. */
    public synchronized void sendExit() {
        sendTcp(ID_DEVICE, new byte[]{0x51, 0x01});
        leave();
    }

    // ------------------------------------------------------------------ network loops

    private void udpLoop(DatagramSocket ds) {
        byte[] buf = new byte[2048];
        while (true) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                ds.receive(p);
            } catch (IOException e) {
                return;
            }
            DeviceFrame f = DeviceFrame.parse(p.getData(), p.getLength());
            if (f == null || f.id != ID_SEARCH) {
                continue;
            }
            byte[] out;
            synchronized (this) {
                byte[] answer = search(f.body);
                if (answer == null) {
                    continue;
                }
                out = DeviceFrame.build(udpSeq, ID_SEARCH, answer);
                udpSeq = (udpSeq + 1) & 0xFFFF;
            }
            try {
                ds.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
            } catch (IOException e) {
                log("udp send failed: " + e);
            }
        }
    }

    private void acceptLoop(ServerSocket ss) {
        while (true) {
            final Socket s;
            try {
                s = ss.accept();
                s.setTcpNoDelay(true);
            } catch (IOException e) {
                return;
            }
            synchronized (this) {
                closeLink("replaced by a new link");
                try {
                    linkOut = s.getOutputStream();
                } catch (IOException e) {
                    continue;
                }
                link = s;
                tcpSeq = 0;
                accepts++;
                log("link from " + s.getRemoteSocketAddress());
                notifyAll();
            }
            daemon("device-link", new Runnable() {
                @Override
                public void run() {
                    readLoop(s);
                }
            });
        }
    }

    private void readLoop(Socket s) {
        DeviceFrame.Reader reader = new DeviceFrame.Reader();
        byte[] buf = new byte[4096];
        try {
            InputStream in = s.getInputStream();
            int n;
            while ((n = in.read(buf)) != -1) {
                List<DeviceFrame> frames = reader.feed(buf, n);
                synchronized (this) {
                    if (link != s) {
                        return;
                    }
                    for (DeviceFrame f : frames) {
                        frame(f);
                    }
                }
            }
        } catch (IOException e) {
            // link closed
        }
        synchronized (this) {
            if (link == s) {
                closeLink("closed by the app");
            }
        }
    }

    private void closeLink(String why) {
        if (link == null) {
            return;
        }
        try {
            link.close();
        } catch (IOException e) {
            // closing
        }
        link = null;
        linkOut = null;
        log("link closed: " + why);
        if (xfer != Xfer.NONE) {
            finish("FAIL link closed");
        }
        notifyAll();
    }

    private void sendTcp(int id, byte[] body) {
        if (linkOut == null) {
            throw new IllegalStateException("no link to the app");
        }
        try {
            linkOut.write(DeviceFrame.build(tcpSeq, id, body));
            linkOut.flush();
            tcpSeq = (tcpSeq + 1) & 0xFFFF;
            log("to app " + String.format("%02X:", id) + DeviceFrame.hex(body));
        } catch (IOException e) {
            closeLink("write failed: " + e);
        }
    }

    /** Answers on the link if there is one (replies to frames of a link that just closed are dropped). */
    private void answer(int id, byte[] body) {
        if (linkOut != null && body != null) {
            sendTcp(id, body);
        }
    }

    // ------------------------------------------------------------------ frames from the app

    private void frame(DeviceFrame f) {
        byte[] b = f.body;
        appFrames.add(String.format("%02X:", f.id) + DeviceFrame.hex(b));
        log("from app " + String.format("%02X:", f.id) + DeviceFrame.hex(b));
        if (f.id == ID_SEARCH) {
            answer(ID_SEARCH, search(b));
        } else if (b.length == 0) {
            return;
        } else if (f.id == ID_CARD && (b[0] & 0xFF) == ID_CARD) {
            answer(ID_CARD, cardPresent ? card(b) : refuse(b.length > 1 ? b[1] & 0xFF : 0, 0x22));
        } else if (f.id == ID_DEVICE && (b[0] & 0xFF) == ID_DEVICE) {
            answer(ID_DEVICE, device(b));
        } else {
            business(b);
        }
    }

    /** D1 frames: 01 search, 02 MODE set the 3G mode; the answer carries the status. */
    private byte[] search(byte[] b) {
        if (b.length < 1) {
            return null;
        }
        int cmd = b[0] & 0xFF;
        if (cmd == 0x02) {
            int mode = b.length > 1 ? b[1] & 0xFF : 0;
            if (mode != 0x0A && mode != 0x0B) {
                return new byte[]{0x7F, b[0], 0x31};
            }
            threeGMode = mode;
            log("3G mode " + String.format("%04X", mode));
        } else if (cmd == 0x01) {
            searches++;
        } else {
            return null;
        }
        ByteBuffer r = ByteBuffer.allocate(30);
        r.put((byte) (b[0] + 0x40)).putShort((short) tcpPort).putShort((short) stm8Version)
                .putShort((short) threeGMode).put((byte) runState).put(deviceId).put(deviceVersion);
        return r.array();
    }

    private byte[] card(byte[] b) {
        int cmd = b.length > 1 ? b[1] & 0xFF : 0;
        byte ok = (byte) (b[0] + 0x40);
        switch (cmd) {
            case 0x9B: {
                if (b.length != 2) {
                    return refuse(cmd, 0x13);
                }
                ByteBuffer r = ByteBuffer.allocate(30);
                r.put(ok).put(b[1]).put(cardId).put((byte) (cardInBoot ? 0xB0 : 0xA0)).put(cardVersion).put(securityVersion);
                return r.array();
            }
            case 0x11:
                if (b.length != 2) {
                    return refuse(cmd, 0x13);
                }
                cardInBoot = true;
                return new byte[]{ok, b[1]};
            case 0x27: {
                int sub = b.length > 2 ? b[2] & 0xFF : -1;
                if (sub == 0x05) {
                    if (b.length != 3) {
                        return refuse(cmd, 0x13);
                    }
                    if (!cardInBoot) {
                        return refuse(cmd, 0x22);
                    }
                    rsaBlock = rsaBlock(++logins);
                    return concat(new byte[]{ok, b[1], (byte) (sub + 1)}, rsaBlock);
                }
                if (sub == 0x07) {
                    if (rsaBlock == null) {
                        return refuse(cmd, 0x24);
                    }
                    if (b.length != 3 + RSA_SIZE) {
                        return refuse(cmd, 0x13);
                    }
                    byte[] x = new byte[RSA_SIZE];
                    for (int i = 0; i < RSA_SIZE; i++) {
                        x[i] = (byte) (b[3 + i] ^ rsaBlock[i]);
                    }
                    rsaBlock = null;
                    putInt(record, 20, getInt(record, 20) + 1);
                    return concat(new byte[]{ok, b[1], (byte) (sub + 1)}, md5(x));
                }
                return refuse(cmd, 0x12);
            }
            case 0x86: {
                int sub = b.length >= 4 ? ((b[2] & 0xFF) << 8) | (b[3] & 0xFF) : -1;
                if (sub == 0x0001) {
                    if (b.length != 4) {
                        return refuse(cmd, 0x13);
                    }
                    return concat(new byte[]{ok, b[1], b[2], b[3]}, record);
                }
                if (sub == 0x0002) {
                    if (b.length != 4 + RECORD_SIZE) {
                        return refuse(cmd, 0x13);
                    }
                    byte[] given = Arrays.copyOfRange(b, 4, 4 + RECORD_SIZE);
                    int flag = Arrays.equals(Arrays.copyOf(given, 16), cardId) ? 1 : 0;
                    if (flag == 1) {
                        int resets = getInt(given, 16) + 1;
                        System.arraycopy(given, 0, record, 0, RECORD_SIZE);
                        putInt(record, 16, resets);
                        putInt(record, 20, 0);
                    }
                    ByteBuffer r = ByteBuffer.allocate(8 + RECORD_SIZE);
                    r.put(ok).put(b[1]).put(b[2]).put(b[3]).putInt(flag).put(record);
                    return r.array();
                }
                return refuse(cmd, 0x12);
            }
            default:
                return refuse(cmd, 0x11);
        }
    }

    private byte[] device(byte[] b) {
        int cmd = b.length > 1 ? b[1] & 0xFF : 0;
        byte ok = (byte) (b[0] + 0x40);
        switch (cmd) {
            case 0x9B:
                if (b.length != 2) {
                    return refuse(cmd, 0x13);
                }
                return concat(concat(new byte[]{ok, b[1]}, deviceId), deviceVersion);
            case 0x85: {
                if (b.length != 8 + 128) {
                    return refuse(cmd, 0x13);
                }
                int size = getInt(b, 4);
                if (size < 128) {
                    return refuse(cmd, 0x31);
                }
                program = new byte[size];
                System.arraycopy(b, 8, program, 0, 128);
                programReceived = 128;
                programChecked = false;
                runState = BIOS;
                ByteBuffer r = ByteBuffer.allocate(10);
                r.put(ok).put(b[1]).put(b[2]).put(b[3]).putInt(size).putShort((short) chunkSize);
                return r.array();
            }
            case 0x2E: {
                if (program == null) {
                    return refuse(cmd, 0x24);
                }
                if (b.length < 8) {
                    return refuse(cmd, 0x13);
                }
                int len = ((b[2] & 0xFF) << 8) | (b[3] & 0xFF);
                int off = getInt(b, 4);
                if (b.length != 8 + len) {
                    return refuse(cmd, 0x13);
                }
                if (128 + off != programReceived || programReceived + len > program.length) {
                    return refuse(cmd, 0x31);
                }
                System.arraycopy(b, 8, program, programReceived, len);
                programReceived += len;
                return concat(new byte[]{ok}, Arrays.copyOfRange(b, 1, 8));
            }
            case 0x31: {
                if (program == null) {
                    return refuse(cmd, 0x24);
                }
                if (b.length != 10) {
                    return refuse(cmd, 0x13);
                }
                int size = getInt(b, 2);
                if (size != program.length || programReceived != program.length) {
                    return refuse(cmd, 0x72);
                }
                programChecked = true;
                CRC32 crc = new CRC32();
                crc.update(program);
                ByteBuffer r = ByteBuffer.allocate(10);
                r.put(ok).put(b[1]).putInt(size).putInt((int) crc.getValue());
                return r.array();
            }
            case 0x11: {
                if (b.length != 6) {
                    return refuse(cmd, 0x13);
                }
                if (!programChecked) {
                    return refuse(cmd, 0x24);
                }
                runningProgram = program;
                program = null;
                programChecked = false;
                runState = APP;
                // header: "CCDPDEV1", function ID (8), version (u16 BE)
                stm8Version = ((runningProgram[16] & 0xFF) << 8) | (runningProgram[17] & 0xFF);
                log("program of " + runningProgram.length + " bytes runs");
                return concat(new byte[]{ok}, Arrays.copyOfRange(b, 1, 6));
            }
            default:
                return refuse(cmd, 0x11);
        }
    }

    private void business(byte[] b) {
        if (b.length < 2) {
            return;
        }
        int c0 = b[0] & 0xFF;
        int cmd = (c0 << 8) | (b[1] & 0xFF);
        switch (cmd) {
            case 0x1101:// save the log: it goes up to the app first, then the device answers and leaves
                if (leaveAfterTransfer) {
                    return;
                }
                if (xfer == Xfer.NONE && linkOut != null) {
                    leaveAfterTransfer = true;
                    sendFile("device.log", operationLog(), 0x0001, 0x0000);
                    return;
                }
                answer(ID_DEVICE, new byte[]{(byte) (b[0] + 0x40), b[1]});
                leave();
                return;
            case 0x1301:
                answer(ID_DEVICE, new byte[]{(byte) (b[0] + 0x40), b[1]});
                return;
            case 0x5301:
                linkTestReplies++;
                return;
            default:
                break;
        }
        if (c0 == 0x7F || (c0 & 0x40) != 0) {
            transferAnswer(b);
        } else {
            answer(ID_DEVICE, new byte[]{0x7F, b[0], b[1], 0x7F, 0x1E, 0x11});
        }
    }

    /** Answers of the app to the transfer the device runs. */
    private void transferAnswer(byte[] b) {
        int c0 = b[0] & 0xFF;
        int c1 = b[1] & 0xFF;
        boolean pending = c0 == 0x7F && b.length >= 6 && (b[4] & 0xFF) == 0x1E && (b[5] & 0xFF) == 0x78;
        switch (xfer) {
            case UP_INFO:
                if (c0 == 0x61 && c1 == 0x07) {
                    xfer = Xfer.UP_DATA;
                    uploadNext();
                } else if (refusal(b, 0x21, 0x07)) {
                    finish("FAIL " + DeviceFrame.hex(b));
                }
                break;
            case UP_DATA:
                if (c0 == 0x62 && c1 == 0x01) {
                    uploadNext();
                } else if (refusal(b, 0x22, 0x01)) {
                    finish("FAIL " + DeviceFrame.hex(b));
                }
                break;
            case UP_CHECK:
                if (pending) {
                    log("app busy with the upload");
                } else if (c0 == 0x62 && c1 == 0x02) {
                    filesSent.put(xferName, xferData);
                    finish("OK");
                } else if (refusal(b, 0x22, 0x02)) {
                    finish("FAIL " + DeviceFrame.hex(b));
                }
                break;
            case DOWN_INFO:
                if (pending) {
                    log("app fetching the file");
                } else if (c0 == 0x61 && c1 == 0x08 && b.length >= 54) {
                    downSize = getInt(b, 34) & 0xFFFFFFFFL;
                    xfer = Xfer.DOWN_DATA;
                    downloadNext();
                } else if (refusal(b, 0x21, 0x08)) {
                    finish("FAIL " + DeviceFrame.hex(b));
                }
                break;
            case DOWN_DATA:
                if (c0 == 0x62 && c1 == 0x03 && b.length >= 10) {
                    int off = getInt(b, 2);
                    int len = getInt(b, 6);
                    if (off != down.size() || b.length != 10 + len) {
                        finish("FAIL " + DeviceFrame.hex(Arrays.copyOf(b, 10)));
                    } else {
                        down.write(b, 10, len);
                        downloadNext();
                    }
                } else if (refusal(b, 0x22, 0x03)) {
                    finish("FAIL " + DeviceFrame.hex(b));
                }
                break;
            case DOWN_CHECK:
                if (c0 == 0x62 && c1 == 0x02) {
                    filesReceived.put(xferName, down.toByteArray());
                    finish("OK");
                } else if (refusal(b, 0x22, 0x02)) {
                    finish("FAIL " + DeviceFrame.hex(b));
                }
                break;
            default:
                log("answer without a transfer");
                break;
        }
    }

    private void uploadNext() {
        if (xferOffset < xferData.length) {
            int len = Math.min(chunkSize, xferData.length - xferOffset);
            ByteBuffer b = ByteBuffer.allocate(10 + len);
            b.put((byte) 0x22).put((byte) 0x01).putInt(xferOffset).putInt(len).put(xferData, xferOffset, len);
            xferOffset += len;
            sendTcp(ID_DEVICE, b.array());
        } else {
            xfer = Xfer.UP_CHECK;
            sendCheck(xferData);
        }
    }

    private void downloadNext() {
        int have = down.size();
        if (have < downSize) {
            int len = (int) Math.min(chunkSize, downSize - have);
            ByteBuffer b = ByteBuffer.allocate(10);
            b.put((byte) 0x22).put((byte) 0x03).putInt(have).putInt(len);
            sendTcp(ID_DEVICE, b.array());
        } else {
            xfer = Xfer.DOWN_CHECK;
            sendCheck(down.toByteArray());
        }
    }

    /** 22 02 NAME32 SIZE32 MD5. */
    private void sendCheck(byte[] data) {
        ByteBuffer b = ByteBuffer.allocate(54);
        b.put((byte) 0x22).put((byte) 0x02).put(name32(xferName)).putInt(data.length).put(md5(data));
        sendTcp(ID_DEVICE, b.array());
    }

    private void finish(String result) {
        log("transfer " + xferName + ": " + result);
        xfer = Xfer.NONE;
        xferResult = result;
        notifyAll();
        if (leaveAfterTransfer) {
            leaveAfterTransfer = false;
            answer(ID_DEVICE, new byte[]{0x51, 0x01});
            leave();
        }
    }

    /** The device's operation log: its IDs, the record's counters and the command of every frame the app sent. */
    private byte[] operationLog() {
        StringBuilder sb = new StringBuilder("device " + deviceIdHex() + "\ncard " + cardIdHex() + "\nresets "
                + getInt(record, 16) + "\noperations " + getInt(record, 20) + "\n");
        for (String f : appFrames) {
            sb.append(f, 0, Math.min(f.length(), 7)).append('\n');
        }
        return sb.toString().getBytes(StandardCharsets.US_ASCII);
    }

    private void requireIdle() {
        if (linkOut == null) {
            throw new IllegalStateException("no link to the app");
        }
        if (xfer != Xfer.NONE) {
            throw new IllegalStateException("a transfer is running");
        }
    }

    private void leave() {
        runState = BIOS;
        cardInBoot = false;
    }

    // ------------------------------------------------------------------ helpers

    /** The card's RSA block for login n: SHA-256(card ID, n, k) for k = 0..7. */
    private byte[] rsaBlock(int n) {
        byte[] block = new byte[RSA_SIZE];
        for (int k = 0; k * 32 < RSA_SIZE; k++) {
            byte[] h = sha256(concat(cardId, ByteBuffer.allocate(8).putInt(n).putInt(k).array()));
            System.arraycopy(h, 0, block, k * 32, 32);
        }
        return block;
    }

    private static boolean refusal(byte[] b, int r0, int r1) {
        return (b[0] & 0xFF) == 0x7F && b.length >= 3 && (b[1] & 0xFF) == r0 && (b[2] & 0xFF) == r1;
    }

    private static byte[] refuse(int cmd, int nrc) {
        return new byte[]{0x7F, (byte) cmd, (byte) nrc};
    }

    private static byte[] name32(String name) {
        return Arrays.copyOf(name.getBytes(StandardCharsets.US_ASCII), NAME_SIZE);
    }

    private static int getInt(byte[] b, int off) {
        return ByteBuffer.wrap(b, off, 4).getInt();
    }

    private static void putInt(byte[] b, int off, int v) {
        ByteBuffer.wrap(b, off, 4).putInt(v);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    private static byte[] md5(byte[] data) {
        return digest("MD5", data);
    }

    private static byte[] sha256(byte[] data) {
        return digest("SHA-256", data);
    }

    private static byte[] digest(String algorithm, byte[] data) {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Thread daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
        return t;
    }

    private void log(String s) {
        if (verbose) {
            System.out.println("[device] " + s);
        }
    }
}
