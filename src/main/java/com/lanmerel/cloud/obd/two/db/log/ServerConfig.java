/*
 * Holds server and device connection settings for the app. Server lists per language type live in
 * the serverinfo table, written by SetServer and read by GetServer. The chosen work server is kept
 * as JSON in a shared preference store under WORKSERVER, with table-based variants alongside, and
 * falls back to a built-in default that the constructor picks by build config. The hardware
 * address is a single-row hardwareconnect table. Init must run with an Activity before getDisplay
 * or getTextSize return real values.
 */
package com.lanmerel.cloud.obd.two.db.log;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import com.norroro.commons.assist.Check;
import com.lanmerel.cloud.obd.three.build.config.YhBuildConfig;
import com.lanmerel.cloud.obd.three.datakeeper.YhServerPreference;
import com.lanmerel.cloud.obd.three.update.resource.Json;
import com.lanmerel.cloud.obd.two.R;
import com.lanmerel.cloud.obd.two.base.MainApplication;
import com.lanmerel.cloud.obd.two.db.Database;
import com.lanmerel.cloud.obd.two.xml.Globalserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ServerConfig extends Database {
    /**
     * One server entry in one language: the server fields repeat for each language of the same
     * server, and every value is kept as a string as read from the database.
     */
    public static class SAddr {
        public String index = null; // 索引
        public String serverid = null; // 服务器id
        public String name = null; // 服务器名称
        public String note = null;
        public String ip = null; // 服务器地址
        public String commport = null; // 通讯端口
        public String webport = null; // WEB端口
        public String webmaindir = null; // 程序主目录
        public String webserverroot = null; // 软件安装目录
        public String langtype = null; // 语言种类-对应语言索引
        public String langindex = null; // 语言索引-对应复合_WEB子目录
        public String lcid = null; // 语言标示
        public String langname = null; // 语言名称
        public String websubdir = null; // 语言所在WEB子目录

        /**
         * Renders every field, so unset fields show as null in logs.
         */
        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("Saddr{");
            sb.append("index='").append(index).append('\'');
            sb.append(", serverid='").append(serverid).append('\'');
            sb.append(", name='").append(name).append('\'');
            sb.append(", note='").append(note).append('\'');
            sb.append(", ip='").append(ip).append('\'');
            sb.append(", commport='").append(commport).append('\'');
            sb.append(", webport='").append(webport).append('\'');
            sb.append(", webmaindir='").append(webmaindir).append('\'');
            sb.append(", webserverroot='").append(webserverroot).append('\'');
            sb.append(", langtype='").append(langtype).append('\'');
            sb.append(", langindex='").append(langindex).append('\'');
            sb.append(", lcid='").append(lcid).append('\'');
            sb.append(", langname='").append(langname).append('\'');
            sb.append(", websubdir='").append(websubdir).append('\'');
            sb.append('}');
            return sb.toString();
        }
    }

    /**
     * Fallback returned by GetWorkServer when nothing is stored; the constructor sets it in both
     * of its branches.
     */
    private volatile SAddr defaultServer = null;

    /**
     * Address of the connected hardware device, held as one row of hardwareconnect.
     */
    public static class HardwareSaddr {
        public String hardware_ip = null; //手机连接硬件设备IP地址
        public String hardware_port = null;//手机连接硬件设备端口号
        public String hardware_id = null;//硬件设备ID
    }

    /**
     * Returns up to 200 servers for the language type, built from columns 0 to 13 by position, or
     * null when none match or the query fails. The array is sized from the row count and the loop
     * also stops at the cursor's end, so it cannot read past the last row.
     */
    public SAddr[] GetServer(String langtype) {
        String s = "select * from MAIN.[serverinfo] where langtype = ? Limit 200";
        SAddr[] tmp;
        try {
            Cursor result = select(s, new String[]{String.valueOf(langtype)});
            result.moveToFirst();
            if (result.getCount() > 0) {
                tmp = new SAddr[result.getCount()];
                int i = 0;
                while (i < tmp.length) {
                    if (result.isAfterLast()) {
                        break;
                    }
                    tmp[i] = new SAddr();
                    tmp[i].index = result.getString(0);
                    tmp[i].serverid = result.getString(1);
                    tmp[i].name = result.getString(2);
                    tmp[i].note = result.getString(3);
                    tmp[i].ip = result.getString(4);
                    tmp[i].commport = result.getString(5);
                    tmp[i].webport = result.getString(6);
                    tmp[i].webmaindir = result.getString(7);
                    tmp[i].webserverroot = result.getString(8);
                    tmp[i].langtype = result.getString(9);
                    tmp[i].langindex = result.getString(10);
                    tmp[i].lcid = result.getString(11);
                    tmp[i].langname = result.getString(12);
                    tmp[i].websubdir = result.getString(13);

                    result.moveToNext();
                    i += 1;
                }
                result.close();
            } else {
                result.close();
                tmp = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            tmp = null;
        }

        return tmp;
    }

    /**
     * Replaces the whole list for one language type in a single executeSql call: one delete, then
     * one insert per server and language pair, e.g. two servers with three languages each give one
     * delete and six inserts. Every value goes through sqlText, and the three trailing columns get
     * fixed filler values.
     */
    public void SetServer(String langtype, Globalserver addrlist)
            throws Exception {
        String sql;

        int pos;
        int lang_count;
        List<String> listSQL = new ArrayList<String>();

        sql = "delete from MAIN.[serverinfo] where langtype = " + sqlText(langtype);
        listSQL.add(sql);

        pos = 0;
        while (pos < addrlist.areaserver.size()) {
            lang_count = 0;
            while (lang_count < addrlist.areaserver.get(pos).language.lang
                    .size()) {
                sql = "Insert Into MAIN.[serverinfo] ([index],[serverid],[name],[note],[ip],[commport],[webport],[webmaindir],[webserverroot],[langtype],[langindex],[langlcid],[langname],[websubdir],[strVoid1],[strVoid2],[intVoid]) values ("
                        + sqlText(addrlist.areaserver.get(pos).getindex())
                        + ","
                        + sqlText(addrlist.areaserver.get(pos).getserverid())
                        + ","
                        + sqlText(addrlist.areaserver.get(pos).getname())
                        + ","
                        + sqlText(addrlist.areaserver.get(pos).getnote())
                        + ","
                        + sqlText(addrlist.areaserver.get(pos).getip())
                        + ","
                        + sqlText(addrlist.areaserver.get(pos).getcommport())
                        + ","
                        + sqlText(addrlist.areaserver.get(pos).getwebport())
                        + ","
                        + sqlText(addrlist.areaserver.get(pos).getwebmaindir())
                        + ","
                        + sqlText(addrlist.areaserver.get(pos).getwebserverroot())
                        + ","
                        + sqlText(langtype)
                        + ","
                        + sqlText(addrlist.areaserver.get(pos).language.lang
                        .get(lang_count).getlangindex())
                        + ","
                        + sqlText(addrlist.areaserver.get(pos).language.lang
                        .get(lang_count).getlcid())
                        + ","
                        + sqlText(addrlist.areaserver.get(pos).language.lang
                        .get(lang_count).getlangname())
                        + ","
                        + sqlText(addrlist.areaserver.get(pos).language.lang
                        .get(lang_count).getwebsubdir())
                        + ",'null','null','0')";

                listSQL.add(sql);

                lang_count += 1;
            }

            pos += 1;
        }

        executeSql(listSQL);
    }

    /**
     * Quotes any value as an SQL string literal and doubles inner quotes, e.g. O'Neil becomes
     * 'O''Neil'; a null value becomes the quoted text 'null' because of String.valueOf.
     */
    private static String sqlText(Object value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Saves addr as JSON in the preference store, replacing any earlier work server; when
     * Check.isNull reports addr as null, the stored value is left as it was.
     */
    public void UpdataWorkServer(SAddr addr) {
        checkYhServerInfo();
        if (!Check.isNull(addr)) {
            yhServer.put("WORKSERVER", Json.get().toJson(addr));
        }
    }

    /**
     * Table-based form of UpdataWorkServer: clears workserver and inserts addr as its only row.
     * That table has no langtype column, so every column after webserverroot sits one position
     * earlier than in serverinfo.
     */
    public void UpdataWorkServer_old(SAddr addr) throws Exception {
        String sql;
        List<String> listSQL = new ArrayList<String>();

        sql = "delete from MAIN.[workserver]";
        listSQL.add(sql);

        sql = "Insert Into MAIN.[workserver] ([index],[serverid],[name],[note],[ip],[commport],[webport],[webmaindir],[webserverroot],[langindex],[langlcid],[langname],[websubdir],[strVoid1],[strVoid2],[intVoid]) values ("
                + sqlText(addr.index)
                + ","
                + sqlText(addr.serverid)
                + ","
                + sqlText(addr.name)
                + ","
                + sqlText(addr.note)
                + ","
                + sqlText(addr.ip)
                + ","
                + sqlText(addr.commport)
                + ","
                + sqlText(addr.webport)
                + ","
                + sqlText(addr.webmaindir)
                + ","
                + sqlText(addr.webserverroot)
                + ","
                + sqlText(addr.langindex)
                + ","
                + sqlText(addr.lcid)
                + ","
                + sqlText(addr.langname)
                + ","
                + sqlText(addr.websubdir) + ",'null','null','0')";
        listSQL.add(sql);

        executeSql(listSQL);

    }

    /**
     * Preference store shared by all instances and created lazily by checkYhServerInfo; volatile
     * together with the class lock makes the double-checked creation publish a fully built object
     * to other threads.
     */
    private static volatile YhServerPreference yhServer = null;

    /**
     * Must run before any use of yhServer; the second null check inside the lock stops two threads
     * from each creating a store.
     */
    private YhServerPreference checkYhServerInfo() {
        if (yhServer == null) {
            synchronized (ServerConfig.class) {
                if (yhServer == null) {
                    yhServer = new YhServerPreference(MainApplication.getInstance().getApplicationContext());
                }
            }
        }
        return yhServer;
    }

    /**
     * Reads the JSON saved by UpdataWorkServer, with an empty string as the lookup default; when
     * Check.isEmpty reports that text empty, it returns the defaultServer field itself, so changes
     * to the result also change the fallback.
     */
    public SAddr GetWorkServer() {
        SAddr addr;
        checkYhServerInfo();
        String strJson = yhServer.get("WORKSERVER", "");
        if (!Check.isEmpty(strJson)) {
            addr = Json.get().toObject(strJson, SAddr.class);
        } else {
            addr = defaultServer;
        }
        return addr;
    }

    /**
     * Reads the single workserver row by position, matching the layout UpdataWorkServer_old
     * writes, and falls back to defaultServer when the table is empty or the query throws.
     */
    public SAddr GetWorkServer_old() {
        Cursor result;
        try {
            result = select("select * from MAIN.[workserver] Limit 1", null);
            if (result != null && result.getCount() > 0) {
                result.moveToFirst();

                SAddr addr = new SAddr();
                addr.index = result.getString(0);
                addr.serverid = result.getString(1);
                addr.name = result.getString(2);
                addr.note = result.getString(3);
                addr.ip = result.getString(4);
                addr.commport = result.getString(5);
                addr.webport = result.getString(6);
                addr.webmaindir = result.getString(7);
                addr.webserverroot = result.getString(8);
                addr.langindex = result.getString(9);
                addr.lcid = result.getString(10);
                addr.langname = result.getString(11);
                addr.websubdir = result.getString(12);
                Log.i("GetWorkServer-addr", addr.name + "-" + addr.langname);

                result.close();
                return addr;
            }
            if (result != null) {
                result.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return defaultServer;
    }

    /**
     * Returns the first hardwareconnect row as ip, port and id by position, or null when the table
     * is empty or the query fails.
     */
    public HardwareSaddr GetAddrHardware() {
        HardwareSaddr haddr;
        try {
            Cursor result = select(
                    "select * from MAIN.[hardwareconnect] Limit 1", null);
            result.moveToFirst();
            if (result.getCount() > 0) {
                haddr = new HardwareSaddr();
                haddr.hardware_ip = result.getString(0);
                haddr.hardware_port = result.getString(1);
                haddr.hardware_id = result.getString(2);

                result.close();
            } else {
                result.close();
                haddr = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            haddr = null;
        }

        return haddr;
    }

    /**
     * Always clears the table first, so passing null removes the stored address and a non-null
     * argument leaves that single row.
     */
    public void SetAddrHardware(HardwareSaddr hardaddr) throws Exception {
        String sql;

        List<String> listSQL = new ArrayList<String>();

        sql = "delete from MAIN.[hardwareconnect];";
        listSQL.add(sql);

        if (hardaddr != null) {

            sql = "INSERT INTO MAIN.[hardwareconnect] (hardware_ip, hardware_port,hardware_id) VALUES ("
                    + sqlText(hardaddr.hardware_ip)
                    + ","
                    + sqlText(hardaddr.hardware_port)
                    + ","
                    + sqlText(hardaddr.hardware_id)
                    + ")";

            listSQL.add(sql);
        }

        executeSql(listSQL);
    }

    /**
     * Static, so one value is shared by all instances; it stays 0 until Init runs.
     */
    private static float m_TextSize = 0;

    public float getTextSize() {
        return m_TextSize;
    }

    /**
     * Held per instance and null until Init runs.
     */
    private Display m_display = null;

    public Display getDisplay() {
        return m_display;
    }


    /**
     * Chooses the built-in fallback server by build type; the two variants differ only in name,
     * note, address and web port, and share the ids, comm port, directories and language fields.
     */
    public ServerConfig() {
        if (YhBuildConfig.isIntranetServer()) {
            defaultServer = new SAddr();
            defaultServer.index = "0";
            defaultServer.serverid = "100";
            defaultServer.name = "开发专用(外网)";
            defaultServer.note = "位于南宁";
            defaultServer.ip = "203.0.113.10";
            defaultServer.commport = "9191";
            defaultServer.webport = "8091";
            defaultServer.webmaindir = "CCDPWebServer/ccdp_web";
            defaultServer.webserverroot = "CCDPWebServer";
            defaultServer.langtype = "0";
            defaultServer.langindex = "0";
            defaultServer.lcid = "2052";
            defaultServer.langname = "中文";
            defaultServer.websubdir = "zh-cn";
        } else {
            defaultServer = new SAddr();
            defaultServer.index = "0";
            defaultServer.serverid = "100";
            defaultServer.name = "云端服务";
            defaultServer.note = "位于阿里云";
            defaultServer.ip = "203.0.113.11";
            defaultServer.commport = "9191";
            defaultServer.webport = "8090";
            defaultServer.webmaindir = "CCDPWebServer/ccdp_web";
            defaultServer.webserverroot = "CCDPWebServer";
            defaultServer.langtype = "0";
            defaultServer.langindex = "0";
            defaultServer.lcid = "2052";
            defaultServer.langname = "中文";
            defaultServer.websubdir = "zh-cn";
        }
    }

    /**
     * context must be an Activity because of the cast; Init sets this instance's display and the
     * shared text size from the public_text_size dimension.
     */
    public void Init(Context context) {
        m_display = ((Activity) context).getWindowManager().getDefaultDisplay();
        m_TextSize = context.getResources().getDimension(R.dimen.public_text_size);
    }

    /**
     * Changes the locale in context's resource configuration in place and applies it with the
     * current display metrics, so resources loaded afterwards use the new language.
     */
    public void SwitchLanguage(Context context, String lcid) {
        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        DisplayMetrics dm = resources.getDisplayMetrics();
        config.locale = getLocale(lcid);
        resources.updateConfiguration(config, dm);
    }

    /**
     * lcid must be non-null. "2052" selects simplified Chinese, while "1033" or any other value
     * gives English, since English is also the starting value.
     */
    private Locale getLocale(String lcid) {
        Locale locale = Locale.ENGLISH;
        if (lcid.equals("2052")) {
            locale = Locale.SIMPLIFIED_CHINESE;
        } else if (lcid.equals("1033")) {
            locale = Locale.ENGLISH;
        }
        return locale;
    }
}
