/*
 * Stand-in for the cloud work server (the app's "work server", reached through ServerConfig's
 * saved SAddr). JDK only: com.sun.net.httpserver on 127.0.0.1. Every answer is computed from the
 * request, the per-session state and the store folder (see Store for its layout).
 *
 * Base A = /<webserverroot>/ (CCDPWebServer):
 *   CCDP2Server.aspx        form ServerType/DataType/DataPack → <Root><CodeType/><CodeData/></Root>
 *                           0 sign-in, 1 point fix, 2 authorisation (billing), 3 function start,
 *                           4 deduction (billing), 7 logout, 8 file lookup, 99 probe
 *   UserLogUpload.aspx      multipart DataType/DataPack/EncryptType; the file is kept (uploads())
 *   GetSTMVersion.aspx      {"STMSersion":"hex","Resault":0}
 *   GetWebVersion_Old.aspx  ?WebVersion=x → resource update list (Resault 1 = needs update, as BaseUpdate reads it)
 *   any other POST          PluginCalculate's subURL: CRC-32 of the posted values
 *   any other GET           a store file (web/ under the resource versions)
 * Base B = /<webmaindir>/<websubdir>/ (CCDPWebServer/ccdp_web/zh-cn):
 *   setting/update.xml, setting/serverlist.xml (built), setting/CloudOBD.apk (setApkFile), other
 *   files from site/ (notice.html, setting/check_speed_file.txt).
 *
 * Sessions: the login (ServerType 0, DataType 0) opens a session and sets the cookie
 * CCDP2SESSION; later requests find it by that cookie, or else use the latest login.
 * Billing: every device is unpaid until a test calls setPaid(deviceId, true); unpaid devices are
 * refused authorisation (2) and deduction (4).
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;

public class CloudServer {
    /** Default store, relative to the project folder (where Maven runs the tests). */
    public static final String DEFAULT_STORE = "stubs/data/server";
    private static final String COOKIE = "CCDP2SESSION";
    private static final int LOGIN_SIZE = 320;
    private static final int RECORD_SIZE = 128;

    /** A file kept by UserLogUpload.aspx. */
    public static final class Upload {
        public final String dataType;
        public final String encryptType;
        public final String fileName;
        /** Device ID (hex) of the session the upload came in, "" without one. */
        public final String deviceId;
        /** The kept copy in uploadDir(). */
        public final File file;

        Upload(String dataType, String encryptType, String fileName, String deviceId, File file) {
            this.dataType = dataType;
            this.encryptType = encryptType;
            this.fileName = fileName;
            this.deviceId = deviceId;
            this.file = file;
        }
    }

    /** What a login told the server, and how far the function has got. */
    private static final class Session {
        final String id = UUID.randomUUID().toString().replace("-", "");
        String deviceId;
        String functionId;
        String index;
        String language;
        String appVersion;
        byte[] rsa;
        byte[] uuid;
        byte[] record;
        boolean authorised;
        boolean started;
    }

    private final Store store;
    private final File uploadDir;
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private volatile Session latest;
    private final Set<String> paid = ConcurrentHashMap.newKeySet();
    private final Map<String, Integer> deductions = new ConcurrentHashMap<>();
    private final List<Upload> uploads = new CopyOnWriteArrayList<>();
    private final List<Map<String, String>> ccdp2Forms = new CopyOnWriteArrayList<>();
    private final AtomicInteger uploadCount = new AtomicInteger();
    private volatile File apkFile;
    private volatile String apkVersion;
    private HttpServer http;
    private ExecutorService executor;

    private CloudServer(File storeDir, File uploadDir) {
        this.store = new Store(storeDir);
        this.uploadDir = uploadDir;
    }

    /** Starts on 127.0.0.1 with the default store; port 0 takes any free port. */
    public static CloudServer start(int port) throws IOException {
        return start(port, new File(DEFAULT_STORE), null);
    }

    /** Starts with the given store; uploads go to uploadDir, or a new folder under java.io.tmpdir if null. */
    public static CloudServer start(int port, File storeDir, File uploadDir) throws IOException {
        if (uploadDir == null) {
            uploadDir = Files.createTempDirectory("cloudserver-uploads").toFile();
        }
        uploadDir.mkdirs();
        CloudServer server = new CloudServer(storeDir, uploadDir);
        server.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "CloudServer");
            t.setDaemon(true);
            return t;
        });
        server.http.setExecutor(server.executor);
        server.http.createContext("/", server::handle);
        server.http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** Billing switch for tests: deviceId as hex (case and blanks ignored, e.g. the page's DevId). */
    public void setPaid(String deviceId, boolean isPaid) {
        if (isPaid) {
            paid.add(key(deviceId));
        } else {
            paid.remove(key(deviceId));
        }
    }

    /** How many deductions (ServerType 4) the server accepted for the device. */
    public int deductions(String deviceId) {
        return deductions.getOrDefault(key(deviceId), 0);
    }

    /** Files kept by UserLogUpload.aspx, oldest first. */
    public List<Upload> uploads() {
        return new ArrayList<>(uploads);
    }

    /** The forms posted to CCDP2Server.aspx, oldest first. */
    public List<Map<String, String>> ccdp2Forms() {
        return new ArrayList<>(ccdp2Forms);
    }

    public File uploadDir() {
        return uploadDir;
    }

    /**
     * The file served as setting/CloudOBD.apk and the app version update.xml announces for it;
     * null, null serve site/setting/CloudOBD.apk of the store if present and the store's app.version.
     */
    public void setApkFile(File apk, String version) {
        this.apkFile = apk;
        this.apkVersion = version;
    }

    /** java stubs.server.CloudServer [port [storeDir [uploadDir]]] */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        CloudServer s = start(port, new File(args.length > 1 ? args[1] : DEFAULT_STORE),
                args.length > 2 ? new File(args[2]) : null);
        Properties p = s.store.props();
        System.out.println("CloudServer A=http://127.0.0.1:" + s.port() + "/" + p.getProperty("webserverroot") + "/"
                + " B=http://127.0.0.1:" + s.port() + "/" + p.getProperty("webmaindir") + "/zh-cn/"
                + " uploads=" + s.uploadDir);
        Thread.currentThread().join();
    }

    // ------------------------------------------------------------------ routing

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            System.out.println("[CloudServer] " + ex.getRequestMethod() + " " + ex.getRequestURI());
            Properties p = store.props();
            String rootA = "/" + p.getProperty("webserverroot", "CCDPWebServer") + "/";
            String rootB = "/" + p.getProperty("webmaindir", "CCDPWebServer/ccdp_web") + "/";
            if (path.startsWith(rootB)) {
                handleB(ex, path.substring(rootB.length()), p);
            } else if (path.startsWith(rootA)) {
                handleA(ex, path.substring(rootA.length()), body, p);
            } else {
                send(ex, 404, "text/plain", bytes("no such path: " + path));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", bytes(String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    private void handleA(HttpExchange ex, String rest, byte[] body, Properties p) throws Exception {
        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
        if ("UserLogUpload.aspx".equalsIgnoreCase(rest)) {
            sendXml(ex, upload(ex, Multipart.parse(contentType, body)));
            return;
        }
        Map<String, String> form = form(ex.getRequestURI().getRawQuery(),
                contentType != null && contentType.contains("multipart") ? null : body);
        if ("CCDP2Server.aspx".equalsIgnoreCase(rest)) {
            sendXml(ex, ccdp2(ex, form));
        } else if ("GetSTMVersion.aspx".equalsIgnoreCase(rest)) {
            sendJson(ex, "{\"STMSersion\":" + json(p.getProperty("stm.version", "0")) + ",\"Resault\":0}");
        } else if ("GetWebVersion_Old.aspx".equalsIgnoreCase(rest)) {
            sendJson(ex, webVersion(form.get("WebVersion"), p));
        } else if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
            sendXml(ex, calculate(form));
        } else {
            sendFile(ex, store.findA(rest));
        }
    }

    private void handleB(HttpExchange ex, String rest, Properties p) throws IOException {
        int slash = rest.indexOf('/');
        if (slash <= 0) {
            send(ex, 404, "text/plain", bytes("no such path: " + rest));
            return;
        }
        String websubdir = rest.substring(0, slash);
        String tail = rest.substring(slash + 1);
        if (tail.equals("setting/update.xml")) {
            sendXml(ex, updateXml(p));
        } else if (tail.equals("setting/serverlist.xml")) {
            sendXml(ex, serverListXml(p));
        } else if (tail.equals("setting/CloudOBD.apk") && apkFile != null) {
            sendFile(ex, apkFile.isFile() ? apkFile : null);
        } else {
            sendFile(ex, store.findB(websubdir, tail));
        }
    }

    // ------------------------------------------------------------------ CCDP2Server.aspx

    private String ccdp2(HttpExchange ex, Map<String, String> form) throws Exception {
        String serverType = form.getOrDefault("ServerType", "");
        String dataType = form.getOrDefault("DataType", "");
        String pack = form.getOrDefault("DataPack", "");
        ccdp2Forms.add(form);
        Session s = session(ex);
        switch (serverType) {
            case "0":
                return "0".equals(dataType) ? loginRequest(ex, unb64(pack)) : "1".equals(dataType)
                        ? loginAes(s, unb64(pack)) : fail("登录: 未知 DataType " + dataType);
            case "1":
                return pointFix(s, dataType, unb64(pack));
            case "2":
                return authorise(s);
            case "3":
                return functionStart(s, dataType);
            case "4":
                return deduct(s, unb64(pack));
            case "7":
                return logout(s);
            case "8":
                return fileLookup(new String(unb64(pack), StandardCharsets.UTF_8));
            case "99":
                return ok(bytes("pong " + pack));
            default:
                return fail("未知 ServerType " + serverType);
        }
    }

    /** 320-byte CustomerLoginRequest → the 256-byte block for the card: its RSA block XOR SHA-256(session id, n). */
    private String loginRequest(HttpExchange ex, byte[] req) throws Exception {
        if (req.length < LOGIN_SIZE) {
            return fail("登录请求长度错误: " + req.length);
        }
        ByteBuffer bb = ByteBuffer.wrap(req).order(ByteOrder.LITTLE_ENDIAN);
        if (bb.getInt(0) != 1) {
            return fail("不支持的软件类型: " + bb.getInt(0));
        }
        Session s = new Session();
        // version parts are stored reversed
        s.appVersion = bb.getShort(10) + "." + bb.getShort(8) + "." + bb.getShort(6) + "." + bb.getShort(4);
        s.language = ascii(req, 12, 8);
        s.functionId = ascii(req, 20, 16);
        s.deviceId = hex(req, 36, 16);
        s.rsa = Arrays.copyOfRange(req, 52, 308);
        s.index = ascii(req, 316, 4);
        sessions.put(s.id, s);
        latest = s;
        ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + s.id + "; Path=/");
        byte[] block = new byte[s.rsa.length];
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        for (int n = 0; n * 32 < block.length; n++) {
            sha.update(bytes(s.id));
            byte[] ks = sha.digest(ByteBuffer.allocate(4).putInt(n).array());
            System.arraycopy(ks, 0, block, n * 32, Math.min(32, block.length - n * 32));
        }
        for (int i = 0; i < block.length; i++) {
            block[i] ^= s.rsa[i];
        }
        return ok(block);
    }

    /** AES key (16 B) → UUID (16 B, from SHA-256 of key, device and session) + server time as 8 LE shorts. */
    private String loginAes(Session s, byte[] aes) throws Exception {
        if (s == null || s.rsa == null) {
            return fail("没有登录请求");
        }
        if (aes.length != 16) {
            return fail("AES 数据长度错误: " + aes.length);
        }
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        sha.update(aes);
        sha.update(bytes(s.deviceId));
        sha.update(bytes(s.id));
        s.uuid = Arrays.copyOf(sha.digest(), 16);
        LocalDateTime now = LocalDateTime.now();
        ByteBuffer bb = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN);
        bb.put(s.uuid);
        bb.putShort((short) now.getYear()).putShort((short) now.getMonthValue())
                .putShort((short) (now.getDayOfWeek().getValue() % 7)).putShort((short) now.getDayOfMonth())
                .putShort((short) now.getHour()).putShort((short) now.getMinute())
                .putShort((short) now.getSecond()).putShort((short) (now.getNano() / 1000000));
        return ok(bb.array());
    }

    /** DataType 0: the card's record (≤ 128 B) is what the server keeps and hands back; DataType 1: the reset result is acknowledged. */
    private String pointFix(Session s, String dataType, byte[] record) {
        if (s == null) {
            return fail("未登录");
        }
        if (record.length == 0 || record.length > RECORD_SIZE) {
            return fail("操作记录长度错误: " + record.length);
        }
        if ("0".equals(dataType)) {
            s.record = record;
            return ok(record);
        }
        if ("1".equals(dataType)) {
            return ok(bytes("操作记录已设置: " + record.length + " 字节, CRC " + crcHex(record)));
        }
        return fail("点数修正: 未知 DataType " + dataType);
    }

    private String authorise(Session s) {
        if (s == null) {
            return fail("未登录");
        }
        if (!paid.contains(s.deviceId)) {
            return fail("设备 " + s.deviceId + " 未付费，功能 " + s.functionId + " 未授权");
        }
        s.authorised = true;
        return ok(bytes("授权成功：功能 " + s.functionId + "，设备 " + s.deviceId + "，已付费"));
    }

    /** DataType 0: start text; DataType 1: "path|path" of web/Function/<function ID>/ under A. */
    private String functionStart(Session s, String dataType) {
        if (s == null) {
            return fail("未登录");
        }
        if (!s.authorised) {
            return fail("功能 " + s.functionId + " 未授权");
        }
        if ("0".equals(dataType)) {
            s.started = true;
            return ok(bytes("功能 " + s.functionId + " 已启动（序号 " + s.index + "，语言 " + s.language + "，版本 " + s.appVersion + "）"));
        }
        if (!"1".equals(dataType)) {
            return fail("启动功能: 未知 DataType " + dataType);
        }
        if (!s.started) {
            return fail("功能 " + s.functionId + " 未启动");
        }
        String folder = "Function/" + s.functionId + "/";
        TreeMap<String, File> files = s.functionId.matches("[A-Za-z0-9_]+")
                ? Store.walk(new File(store.dir, "web/" + folder), folder) : new TreeMap<>();
        if (files.isEmpty()) {
            return fail("功能 " + s.functionId + " 没有文件");
        }
        return ok(bytes(String.join("|", files.keySet())));
    }

    /** Record (128 B) → the record handed back to the card; refused for unpaid devices. */
    private String deduct(Session s, byte[] record) {
        if (s == null) {
            return fail("未登录");
        }
        if (!paid.contains(s.deviceId)) {
            return fail("设备 " + s.deviceId + " 未付费，不能扣点");
        }
        if (record.length != RECORD_SIZE) {
            return fail("操作记录长度错误: " + record.length);
        }
        s.record = record;
        deductions.merge(s.deviceId, 1, Integer::sum);
        return ok(record);
    }

    private String logout(Session s) {
        if (s == null) {
            return fail("未登录");
        }
        sessions.remove(s.id);
        if (latest == s) {
            latest = null;
        }
        return ok(bytes("已退出：" + (s.uuid == null ? s.id : hex(s.uuid, 0, s.uuid.length))));
    }

    /** "name|size" or "name|size|encrypt|type" → paths under A of web/Files/ entries with that name (and size, if > 0). */
    private String fileLookup(String request) throws IOException {
        String[] f = request.split("\\|");
        String name = f[0].substring(f[0].lastIndexOf('/') + 1);
        long size = f.length > 1 ? parseLong(f[1]) : 0;
        List<String> found = new ArrayList<>();
        for (Map.Entry<String, File> e : Store.walk(new File(store.dir, "web/Files"), "Files/").entrySet()) {
            String path = e.getKey();
            if (path.substring(path.lastIndexOf('/') + 1).equals(name)
                    && (size <= 0 || Store.read(e.getValue()).length == size)) {
                found.add(path);
            }
        }
        return found.isEmpty() ? fail("文件不存在: " + request) : ok(bytes(String.join("|", found)));
    }

    // ------------------------------------------------------------------ other A services

    private String upload(HttpExchange ex, Map<String, Multipart.Part> parts) throws IOException {
        Multipart.Part file = parts.get("DataPack");
        if (file == null || file.fileName == null) {
            return fail("没有上传文件 DataPack");
        }
        String name = new File(file.fileName).getName().replaceAll("[^A-Za-z0-9._-]", "_");
        File kept = new File(uploadDir, uploadCount.incrementAndGet() + "_" + name);
        Files.write(kept.toPath(), file.data);
        Session s = session(ex);
        uploads.add(new Upload(text(parts.get("DataType")), text(parts.get("EncryptType")), file.fileName,
                s == null ? "" : s.deviceId, kept));
        return ok(bytes("已保存 " + file.fileName + " " + file.data.length + " 字节"));
    }

    /** Resault 1 with the files of the newer resource versions, else Resault 0 (BaseUpdate: 1/3 = needs update). */
    private String webVersion(String clientVersion, Properties p) throws IOException {
        String version = p.getProperty("resource.version", "0");
        if (clientVersion == null || clientVersion.trim().isEmpty()) {
            return "{\"Resault\":2,\"Message\":" + json("缺少 WebVersion") + ",\"VersionType\":0,\"MainVersion\":"
                    + json(version) + ",\"ItemList\":[],\"AppUpdateOpType\":0}";
        }
        boolean newer = Store.compareVersion(version, clientVersion) > 0;
        TreeMap<String, File> files = new TreeMap<>();
        if (newer) {
            for (File dir : store.resourceDirs(clientVersion, version)) {
                files.putAll(Store.walk(dir, ""));
            }
        }
        StringBuilder items = new StringBuilder();
        for (Map.Entry<String, File> e : files.entrySet()) {
            byte[] data = Store.read(e.getValue());
            items.append(items.length() == 0 ? "" : ",").append("{\"Path\":").append(json(e.getKey()))
                    .append(",\"MD5\":").append(json(md5(data))).append(",\"FileSize\":").append(data.length).append('}');
        }
        return "{\"Resault\":" + (newer ? 1 : 0)
                + ",\"Message\":" + json(newer ? "有新资源版本 " + version + "（" + files.size() + " 个文件）" : "已是最新资源版本 " + version)
                + ",\"VersionType\":" + parseLong(p.getProperty("resource.versiontype", "0"))
                + ",\"MainVersion\":" + json(version)
                + ",\"ItemList\":[" + items + "]"
                + ",\"AppUpdateOpType\":" + (newer ? 1 : 0) + "}";
    }

    /** PluginCalculate: CRC-32 (4 bytes, big-endian) over the values in key order; a value of even-length hex counts as its bytes. */
    private String calculate(Map<String, String> form) {
        if (form.isEmpty()) {
            return fail("没有计算数据");
        }
        CRC32 crc = new CRC32();
        for (String value : new TreeMap<>(form).values()) {
            crc.update(value.matches("([0-9A-Fa-f]{2})+") ? unhex(value) : bytes(value));
        }
        return ok(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    // ------------------------------------------------------------------ B services

    private String updateXml(Properties p) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<Versions id=\"")
                .append(xml(apkVersion != null ? apkVersion : p.getProperty("app.version", "0"))).append("\">\n  <infos>\n");
        for (String note : numbered(p, "app.note.")) {
            sb.append("    <info>").append(xml(note)).append("</info>\n");
        }
        return sb.append("  </infos>\n</Versions>\n").toString();
    }

    /** serverlist.txt lines "index|serverid|name|note|commport|langindex,lcid,langname,websubdir;…", each pointing at this server. */
    private String serverListXml(Properties p) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<Globalserver>\n");
        for (String line : store.lines("serverlist.txt")) {
            String[] f = line.split("\\|", -1);
            if (f.length < 6) {
                continue;
            }
            sb.append("  <areaserver>\n")
                    .append(el("index", f[0])).append(el("serverid", f[1])).append(el("name", f[2]))
                    .append(el("note", f[3])).append(el("ip", "127.0.0.1")).append(el("commport", f[4]))
                    .append(el("webport", String.valueOf(port())))
                    .append(el("webmaindir", p.getProperty("webmaindir", "CCDPWebServer/ccdp_web")))
                    .append(el("webserverroot", p.getProperty("webserverroot", "CCDPWebServer")))
                    .append("    <language>\n");
            for (String lang : f[5].split(";")) {
                String[] l = lang.split(",", -1);
                if (l.length == 4) {
                    sb.append("      <lang>").append(el("langindex", l[0]).trim()).append(el("lcid", l[1]).trim())
                            .append(el("langname", l[2]).trim()).append(el("websubdir", l[3]).trim()).append("</lang>\n");
                }
            }
            sb.append("    </language>\n  </areaserver>\n");
        }
        return sb.append("</Globalserver>\n").toString();
    }

    // ------------------------------------------------------------------ helpers

    private Session session(HttpExchange ex) {
        List<String> cookies = ex.getRequestHeaders().get("Cookie");
        if (cookies != null) {
            for (String header : cookies) {
                for (String c : header.split(";")) {
                    String[] kv = c.trim().split("=", 2);
                    if (kv.length == 2 && kv[0].equals(COOKIE) && sessions.containsKey(kv[1])) {
                        return sessions.get(kv[1]);
                    }
                }
            }
        }
        return latest;
    }

    private static Map<String, String> form(String rawQuery, byte[] body) {
        Map<String, String> form = new TreeMap<>();
        for (String part : new String[]{rawQuery, body == null ? null : new String(body, StandardCharsets.ISO_8859_1)}) {
            if (part == null || part.isEmpty()) {
                continue;
            }
            for (String pair : part.split("&")) {
                String[] kv = pair.split("=", 2);
                if (!kv[0].isEmpty()) {
                    form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                            kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
                }
            }
        }
        return form;
    }

    private static List<String> numbered(Properties p, String prefix) {
        TreeMap<Long, String> out = new TreeMap<>();
        for (String k : p.stringPropertyNames()) {
            if (k.startsWith(prefix)) {
                out.put(parseLong(k.substring(prefix.length())), p.getProperty(k));
            }
        }
        return new ArrayList<>(out.values());
    }

    private static String ok(byte[] data) {
        return root(0, Base64.getEncoder().encodeToString(data));
    }

    private static String fail(String message) {
        return root(1, message);
    }

    private static String root(int codeType, String codeData) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><Root><CodeType>" + codeType + "</CodeType><CodeData>"
                + xml(codeData) + "</CodeData></Root>";
    }

    private static String el(String name, String value) {
        return "    <" + name + ">" + xml(value) + "</" + name + ">\n";
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String json(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    private static byte[] unb64(String s) {
        try {
            return Base64.getMimeDecoder().decode(s);
        } catch (IllegalArgumentException e) {
            return new byte[0];
        }
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static String text(Multipart.Part part) {
        return part == null ? "" : part.text();
    }

    private static String key(String deviceId) {
        return deviceId.replaceAll("\\s", "").toUpperCase();
    }

    private static String ascii(byte[] b, int off, int len) {
        int end = off;
        while (end < off + len && b[end] != 0) {
            end++;
        }
        return new String(b, off, end - off, StandardCharsets.US_ASCII).trim();
    }

    private static String hex(byte[] b, int off, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = off; i < off + len; i++) {
            sb.append(String.format("%02X", b[i] & 0xff));
        }
        return sb.toString();
    }

    private static byte[] unhex(String s) {
        byte[] out = new byte[s.length() / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }

    private static String crcHex(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        return String.format("%08X", crc.getValue());
    }

    private static String md5(byte[] data) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(data), 0, 16).toLowerCase();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static long parseLong(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String mime(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(Store.HEX)) {
            return "application/octet-stream";
        }
        if (n.endsWith(".html") || n.endsWith(".htm")) {
            return "text/html; charset=utf-8";
        }
        if (n.endsWith(".txt")) {
            return "text/plain; charset=utf-8";
        }
        if (n.endsWith(".xml")) {
            return "text/xml; charset=utf-8";
        }
        if (n.endsWith(".js")) {
            return "application/javascript; charset=utf-8";
        }
        if (n.endsWith(".css")) {
            return "text/css; charset=utf-8";
        }
        if (n.endsWith(".apk")) {
            return "application/vnd.android.package-archive";
        }
        return "application/octet-stream";
    }

    private void sendFile(HttpExchange ex, File f) throws IOException {
        if (f == null) {
            send(ex, 404, "text/plain", bytes("not in store: " + ex.getRequestURI().getPath()));
        } else {
            send(ex, 200, mime(f.getName()), Store.read(f));
        }
    }

    private static void sendXml(HttpExchange ex, String xml) throws IOException {
        send(ex, 200, "text/xml; charset=utf-8", bytes(xml));
    }

    private static void sendJson(HttpExchange ex, String json) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", bytes(json));
    }

    private static void send(HttpExchange ex, int code, String contentType, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        if ("HEAD".equalsIgnoreCase(ex.getRequestMethod())) {
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }
}
