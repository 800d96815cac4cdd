/*
 * A stand-in for the device's Wi-Fi router (the box at 192.168.10.1 that com.yh.router.api.WifiModule
 * talks to), serving HTTP on 127.0.0.1. Every request needs Basic auth admin/admin (else 401 with a
 * Basic challenge, which the app's client needs before it sends its credentials).
 *
 * Paths (url.properties keys under the router's base address; requests are POSTs, form values in
 * the body or the query):
 *   /goform/fetchWorkMode      line  var basemode="M";      M read at indexOf("basemode")+10
 *   /goform/settingWorkMode    BaseMode 0 (3G), 1 (standard) or 4 (AP+client), else 400;
 *                              answers like fetchWorkMode
 *   /goform/fetchConnStatus    line  var cableDSL=S;        S read at indexOf("cableDSL")+9
 *   /goform/fetchWirelessList  a script of 18 lines; line 16 (from 0) is
 *                              var survey_list="e&e&...";   each e is
 *                              no;bssid;ssid bytes;ssid;Infra;Channel c;dBm;quality %;uplink 0/1;security
 *   /goform/fetchCliStatus     12 lines: quality %, dBm, channel, security, tx/rx link rate (Mbps),
 *                              tx/rx rate (0: no traffic passes the stand-in), ssid;bssid;Connected
 *                              (";;Disconnected" when down), WAN address, netmask, gateway
 *   /goform/settingWlan        stores the ApCli* form (ApCliSsid needed, else 400); answers like
 *                              fetchConnStatus
 *
 * State: the work mode (1 at start), the networks in range (stubs/data/router/networks.txt, read at
 * start) and the last settingWlan form. The uplink is up (S = 1) only in mode 4 with ApCliEnable 1,
 * when a network in range has the form's SSID, BSSID and channel (these two when sent), its
 * auth/cipher, and the form's ApCliWPAPSK as password or no password (security NONE). The uplink's
 * WAN addresses are 10.<5th>.<6th bssid byte>.100/24, gateway .1.
 *
 * setAvailable(false) makes the router answer every request with 503 (as while it restarts),
 * until setAvailable(true); the state above stays.
 */
package stubs.router;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class RouterStub {
    static final String FETCH_WORK_MODE = "/goform/fetchWorkMode";
    static final String SETTING_WORK_MODE = "/goform/settingWorkMode";
    static final String FETCH_CONN_STATUS = "/goform/fetchConnStatus";
    static final String FETCH_WIRELESS_LIST = "/goform/fetchWirelessList";
    static final String FETCH_CLI_STATUS = "/goform/fetchCliStatus";
    static final String SETTING_WLAN = "/goform/settingWlan";

    /** Resolved against the working directory (the project root under Maven). */
    static final String NETWORKS_FILE = "stubs/data/router/networks.txt";

    // BaseMode values, as SettingRouterActivity sends and reads them
    static final int MODE_3G = 0;
    static final int MODE_STANDARD = 1;
    static final int MODE_AP_CLIENT = 4;

    private static final String AUTHORIZATION = "Basic "
            + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8));

    private final HttpServer server;
    private final List<Network> networks;
    private int mode = MODE_STANDARD;
    /** The last settingWlan form, null before the first. */
    private Map<String, String> apcli;
    private volatile boolean available = true;

    private RouterStub(HttpServer server, List<Network> networks) {
        this.server = server;
        this.networks = networks;
    }

    /** Starts on 127.0.0.1; port 0 takes a free port. */
    public static RouterStub start(int port) throws IOException {
        List<Network> networks = Network.load(new File(NETWORKS_FILE));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        final RouterStub stub = new RouterStub(server, networks);
        server.createContext("/", stub::handle);
        server.start();
        return stub;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** false: every request gets 503 until true again. */
    public void setAvailable(boolean available) {
        this.available = available;
    }

    /** Optional argument: the port (default 0, a free one). */
    public static void main(String[] args) throws IOException {
        RouterStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("router stand-in on http://127.0.0.1:" + stub.port() + "/goform/...");
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = readAll(ex.getRequestBody());
            if (!available) {
                send(ex, 503, "503 Service Unavailable\n");
                return;
            }
            if (!AUTHORIZATION.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"router\"");
                send(ex, 401, "401 Unauthorized\n");
                return;
            }
            Map<String, String> form = parseForm(ex.getRequestURI().getRawQuery());
            form.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
            String path = ex.getRequestURI().getPath();
            String page;
            synchronized (this) {
                if (FETCH_WORK_MODE.equals(path)) {
                    page = workModePage();
                } else if (SETTING_WORK_MODE.equals(path)) {
                    page = setWorkMode(form.get("BaseMode"));
                } else if (FETCH_CONN_STATUS.equals(path)) {
                    page = connStatusPage();
                } else if (FETCH_WIRELESS_LIST.equals(path)) {
                    page = wirelessListPage();
                } else if (FETCH_CLI_STATUS.equals(path)) {
                    page = cliStatusPage();
                } else if (SETTING_WLAN.equals(path)) {
                    page = setWlan(form);
                } else {
                    send(ex, 404, "404 Not Found: " + path + "\n");
                    return;
                }
            }
            if (page == null) {
                send(ex, 400, "400 Bad Request\n");
            } else {
                send(ex, 200, page);
            }
        } finally {
            ex.close();
        }
    }

    private String workModePage() {
        return "var basemode=\"" + mode + "\";\n";
    }

    /** null (400) for a mode other than 0, 1 or 4. */
    private String setWorkMode(String baseMode) {
        if (!String.valueOf(MODE_3G).equals(baseMode) && !String.valueOf(MODE_STANDARD).equals(baseMode)
                && !String.valueOf(MODE_AP_CLIENT).equals(baseMode)) {
            return null;
        }
        mode = Integer.parseInt(baseMode);
        return workModePage();
    }

    private String connStatusPage() {
        return "var cableDSL=" + (uplink() != null ? 1 : 0) + ";\n";
    }

    /** null (400) without an SSID. */
    private String setWlan(Map<String, String> form) {
        String ssid = form.get("ApCliSsid");
        if (ssid == null || ssid.isEmpty()) {
            return null;
        }
        apcli = form;
        return connStatusPage();
    }

    private String wirelessListPage() {
        Network up = uplink();
        List<String> lines = new ArrayList<String>();
        lines.add("<script type=\"text/javascript\">");
        lines.add(var("basemode", String.valueOf(mode)));
        lines.add(var("apcli_enable", apcli == null ? "0" : apcli.get("ApCliEnable")));
        lines.add(var("apcli_ssid", apcliValue("ApCliSsid")));
        lines.add(var("apcli_bssid", apcliValue("ApCliBssid")));
        lines.add(var("apcli_channel", apcliValue("ApCliChannel")));
        lines.add(var("apcli_authmode", apcliValue("ApCliAuthMode")));
        lines.add(var("apcli_encryptype", apcliValue("ApCliWPAEncrypType")));
        lines.add(var("apcli_status", up != null ? "1" : "0"));
        lines.add(var("apcli_signal", up != null ? String.valueOf(up.signal) : "0"));
        lines.add(var("apcli_quality", up != null ? String.valueOf(quality(up.signal)) : "0"));
        lines.add(var("wan_ipaddr", address(up, 100)));
        lines.add(var("wan_netmask", up != null ? "255.255.255.0" : "0.0.0.0"));
        lines.add(var("wan_gateway", address(up, 1)));
        lines.add(var("survey_count", String.valueOf(networks.size())));
        lines.add(var("survey_fields", "no;bssid;ssidlen;ssid;type;channel;signal;quality;uplink;security"));
        // WifiModule reads the survey from line 16
        StringBuilder survey = new StringBuilder();
        for (int i = 0; i < networks.size(); i++) {
            Network n = networks.get(i);
            if (i > 0) {
                survey.append('&');
            }
            survey.append(i + 1).append(';')
                    .append(n.bssid).append(';')
                    .append(n.ssid.getBytes(StandardCharsets.UTF_8).length).append(';')
                    .append(n.ssid).append(';')
                    .append("Infra;")
                    .append("Channel ").append(n.channel).append(';')
                    .append(n.signal).append(';')
                    .append(quality(n.signal)).append(';')
                    .append(n == up ? 1 : 0).append(';')
                    .append(n.security);
        }
        lines.add("var survey_list=\"" + survey + "\";");
        lines.add("</script>");
        return join(lines);
    }

    private String cliStatusPage() {
        Network up = uplink();
        List<String> lines = new ArrayList<String>();
        if (up != null) {
            lines.add(String.valueOf(quality(up.signal)));
            lines.add(String.valueOf(up.signal));
            lines.add(String.valueOf(up.channel));
            lines.add(up.security);
            lines.add(String.valueOf(linkRate(up.signal)));
            lines.add(String.valueOf(linkRate(up.signal)));
        } else {
            lines.add("0");
            lines.add("0");
            lines.add("0");
            lines.add("NONE");
            lines.add("0");
            lines.add("0");
        }
        // nothing is routed through the stand-in, so no traffic
        lines.add("0");
        lines.add("0");
        lines.add(up != null ? up.ssid + ";" + up.bssid + ";Connected" : ";;Disconnected");
        lines.add(address(up, 100));
        lines.add(up != null ? "255.255.255.0" : "0.0.0.0");
        lines.add(address(up, 1));
        return join(lines);
    }

    /** The network the router's client is joined to, null when the uplink is down. */
    private Network uplink() {
        if (mode != MODE_AP_CLIENT || apcli == null || !"1".equals(apcli.get("ApCliEnable"))) {
            return null;
        }
        String bssid = apcliValue("ApCliBssid");
        String channel = apcliValue("ApCliChannel");
        for (Network n : networks) {
            if (n.ssid.equals(apcliValue("ApCliSsid"))
                    && (bssid.isEmpty() || n.bssid.equalsIgnoreCase(bssid))
                    && (channel.isEmpty() || channel.equals(String.valueOf(n.channel)))
                    && n.auth().equals(apcliValue("ApCliAuthMode"))
                    && n.cipher().equals(apcliValue("ApCliWPAEncrypType"))
                    && (n.password.isEmpty() || n.password.equals(apcliValue("ApCliWPAPSK")))) {
                return n;
            }
        }
        return null;
    }

    private String apcliValue(String key) {
        String value = apcli == null ? null : apcli.get(key);
        return value == null ? "" : value;
    }

    /** 0..100 from dBm: -100 or less is 0, -50 or more is 100. */
    private static int quality(int signal) {
        return Math.max(0, Math.min(100, 2 * (signal + 100)));
    }

    /** Mbps the client would negotiate at this signal. */
    private static int linkRate(int signal) {
        if (signal >= -55) {
            return 150;
        } else if (signal >= -65) {
            return 65;
        } else if (signal >= -75) {
            return 26;
        }
        return 6;
    }

    /** 10.<5th>.<6th bssid byte>.host on the uplink, 0.0.0.0 without one. */
    private static String address(Network up, int host) {
        if (up == null) {
            return "0.0.0.0";
        }
        String[] bytes = up.bssid.split(":");
        return "10." + Integer.parseInt(bytes[4], 16) + "." + Integer.parseInt(bytes[5], 16) + "." + host;
    }

    /** A script line; the value is escaped so that it stays on its line and in its quotes. */
    private static String var(String name, String value) {
        String v = value == null ? "" : value;
        v = v.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "\\r").replace("\n", "\\n");
        return "var " + name + "=\"" + v + "\";";
    }

    private static String join(List<String> lines) {
        StringBuilder sb = new StringBuilder();
        for (String line : lines) {
            sb.append(line).append('\n');
        }
        return sb.toString();
    }

    private static Map<String, String> parseForm(String encoded) throws UnsupportedEncodingException {
        Map<String, String> form = new HashMap<String, String>();
        if (encoded == null || encoded.isEmpty()) {
            return form;
        }
        for (String pair : encoded.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return form;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** One line of networks.txt. */
    static final class Network {
        final String ssid;
        final String bssid;
        final int channel;
        final int signal;
        final String security;
        final String password;

        Network(String ssid, String bssid, int channel, int signal, String security, String password) {
            this.ssid = ssid;
            this.bssid = bssid;
            this.channel = channel;
            this.signal = signal;
            this.security = security;
            this.password = password;
        }

        /** Split as WifiModule splits field 9: "auth/cipher", or one word for both. */
        String auth() {
            int slash = security.indexOf('/');
            return slash < 0 ? security : security.substring(0, slash);
        }

        String cipher() {
            int slash = security.indexOf('/');
            return slash < 0 ? security : security.substring(slash + 1);
        }

        static List<Network> load(File file) throws IOException {
            List<Network> networks = new ArrayList<Network>();
            BufferedReader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8);
            try {
                String line;
                int number = 0;
                while ((line = reader.readLine()) != null) {
                    number++;
                    if (line.trim().isEmpty() || line.startsWith("#")) {
                        continue;
                    }
                    String[] f = line.split("\\|", -1);
                    if (f.length != 6 || f[0].isEmpty() || !f[1].matches("([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}")
                            || f[4].isEmpty() || line.matches(".*[;&\"].*")
                            || ("NONE".equals(f[4]) != f[5].isEmpty())) {
                        throw new IOException(file + ":" + number + ": not ssid|bssid|channel|signal|security|password");
                    }
                    networks.add(new Network(f[0], f[1], Integer.parseInt(f[2]), Integer.parseInt(f[3]), f[4], f[5]));
                }
            } finally {
                reader.close();
            }
            return networks;
        }
    }
}
