/*
 * Stand-in for the cloud work server: reads its store folder (stubs/data/server by default).
 * Nothing is cached, so a test may change a copied store while the server runs.
 *
 * Layout:
 *   server.properties        roots (webserverroot, webmaindir) and versions (app, resource, stm)
 *   serverlist.txt           servers of setting/serverlist.xml, one a line
 *   web/                     files served under base A (function pages, Function/<ID>/, Files/)
 *   resource/<version>/      web resource versions; each lies over web/ up to resource.version
 *   site/[<websubdir>/]      files served under base B (notice.html, setting/check_speed_file.txt)
 * A file stored as "name.hex" (hex digits, '#' comments, blanks ignored) is served as the bytes of
 * "name": that is how binary files such as device programs (.dev) are kept as text in git.
 */
package stubs.server;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;

final class Store {
    static final String HEX = ".hex";

    final File dir;

    Store(File dir) {
        this.dir = dir;
    }

    /** server.properties, read as UTF-8 on every call. */
    Properties props() {
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(new File(dir, "server.properties").toPath(), StandardCharsets.UTF_8)) {
            p.load(r);
        } catch (IOException e) {
            System.out.println("[CloudServer] server.properties: " + e);
        }
        return p;
    }

    /** Lines of a store text file without blank and '#' lines. */
    List<String> lines(String name) {
        List<String> out = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(new File(dir, name).toPath(), StandardCharsets.UTF_8)) {
                if (!line.trim().isEmpty() && !line.trim().startsWith("#")) {
                    out.add(line.trim());
                }
            }
        } catch (IOException e) {
            System.out.println("[CloudServer] " + name + ": " + e);
        }
        return out;
    }

    /** Version folders under resource/, oldest first, that are newer than above and not newer than upTo. */
    List<File> resourceDirs(String above, String upTo) {
        List<File> out = new ArrayList<>();
        File[] all = new File(dir, "resource").listFiles(File::isDirectory);
        if (all == null) {
            return out;
        }
        for (File f : all) {
            if ((above == null || compareVersion(f.getName(), above) > 0) && compareVersion(f.getName(), upTo) <= 0) {
                out.add(f);
            }
        }
        out.sort((a, b) -> compareVersion(a.getName(), b.getName()));
        return out;
    }

    /** The store file behind a path under A: resource versions up to resource.version (newest first), then web/. */
    File findA(String path) {
        List<File> roots = resourceDirs(null, props().getProperty("resource.version", "0"));
        Collections.reverse(roots);
        roots.add(new File(dir, "web"));
        for (File root : roots) {
            File f = find(root, path);
            if (f != null) {
                return f;
            }
        }
        return null;
    }

    /** The store file behind a path under B: site/<websubdir>/ first, then site/. */
    File findB(String websubdir, String path) {
        File f = find(new File(dir, "site/" + websubdir), path);
        return f != null ? f : find(new File(dir, "site"), path);
    }

    /** root/path or root/path.hex, only inside root. */
    static File find(File root, String path) {
        if (path.isEmpty() || path.contains("..") || path.contains("\\")) {
            return null;
        }
        File f = new File(root, path);
        if (f.isFile()) {
            return f;
        }
        f = new File(root, path + HEX);
        return f.isFile() ? f : null;
    }

    /** The bytes a store file stands for (hex files decoded). */
    static byte[] read(File f) throws IOException {
        byte[] raw = Files.readAllBytes(f.toPath());
        if (!f.getName().endsWith(HEX)) {
            return raw;
        }
        StringBuilder hex = new StringBuilder();
        for (String line : new String(raw, StandardCharsets.US_ASCII).split("\n")) {
            int c = line.indexOf('#');
            hex.append((c >= 0 ? line.substring(0, c) : line).replaceAll("\\s", ""));
        }
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }

    /** Files under root as served path (relative, '/', without ".hex") → store file, sorted by path. */
    static TreeMap<String, File> walk(File root, String prefix) {
        TreeMap<String, File> out = new TreeMap<>();
        File[] list = root.listFiles();
        if (list == null) {
            return out;
        }
        for (File f : list) {
            if (f.isDirectory()) {
                out.putAll(walk(f, prefix + f.getName() + "/"));
            } else {
                String name = f.getName();
                out.put(prefix + (name.endsWith(HEX) ? name.substring(0, name.length() - HEX.length()) : name), f);
            }
        }
        return out;
    }

    /** Dotted versions compared part by part as numbers (missing parts count as 0). */
    static int compareVersion(String a, String b) {
        String[] x = a.trim().split("\\.");
        String[] y = b.trim().split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? num(x[i]) : 0, i < y.length ? num(y[i]) : 0);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    private static int num(String s) {
        try {
            return Integer.parseInt(s.replaceAll("[^0-9]", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
