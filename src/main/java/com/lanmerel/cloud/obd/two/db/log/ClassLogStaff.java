/*
 * Records staff check entries in two tables: one index row per session in StaffCheckIndex, created
 * by the four-argument constructor with upload flag '0', and timestamped message rows in
 * StaffCheck keyed by the same uuid. thisParam carries the current session's fields between calls,
 * so LogInfo and getText act on whichever uuid a constructor or UpdateChassisnumber last stored
 * there. getText and getUnloadText join the two tables into one text file per session.
 * getUnloadText also sets each exported session's upload flag to '1'.
 */
package com.lanmerel.cloud.obd.two.db.log;

import android.database.Cursor;

import com.common.tools.ToolsFile;
import com.lanmerel.cloud.obd.two.db.Database;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ClassLogStaff extends Database {

    /**
     * Output stream of the file currently being written; it is reopened for each export and closed
     * before the method returns normally.
     */
    private FileOutputStream m_locallog = null;

    /**
     * Plain holder for one StaffCheckIndex row plus its exported file; getUnloadText builds one
     * for each pending row.
     */
    public class parameter {
        public String m_uuid = null; // 消息id
        public String m_identitycardid = null; // 身份证
        public String m_deviceid = null; // 设备id
        public String m_chassisnumber = null; // 车架号
        public String m_type = null; // 类型 上班 下班
        public String m_time = null; // 时间
        public String m_update = null; // 是否上载了
        public File m_file = null;
    }

    public parameter thisParam = new parameter();

    public ClassLogStaff() {
        ;
    }

    public ClassLogStaff(String uuid) {
        thisParam.m_uuid = uuid;
    }

    /**
     * Besides filling thisParam, inserts the index row at once with upload '0', so the new session
     * counts as pending for getUnloadText; the insert supplies no chassisnumber or time values.
     */
    public ClassLogStaff(String uuid, String identitycardid, String deviceid, String type) throws Exception {
        thisParam.m_uuid = uuid;
        thisParam.m_identitycardid = identitycardid;
        thisParam.m_deviceid = deviceid;
        thisParam.m_type = type;

        String sql = "insert into MAIN.[StaffCheckIndex] (uuid,identitycardid,deviceid,type,upload) values (?,?,?,?,'0')";
        Object[] objs = new Object[]{uuid, identitycardid, deviceid, type};
        executeSql(sql, objs);
    }

    /**
     * Stores the trimmed message prefixed with the current local time and a colon under
     * thisParam.m_uuid, e.g. "  engine on " becomes "<yyyy-MM-dd HH:mm:ss>:engine on"; msgtext
     * must be non-null because trim is called on it.
     */
    public void LogInfo(String source, String msgtext) throws Exception {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");
        String s = dateFormat.format(c.getTime());
        s = s + ":" + msgtext.trim();

        String sql = "insert into MAIN.[StaffCheck] (uuid,source,msgtext) values (?,?,?)";
        Object[] objs = new Object[]{thisParam.m_uuid, source, s};
        executeSql(sql, objs);
    }

    /**
     * Also makes uuid the current session in thisParam, so later LogInfo and getText calls use it.
     */
    public void UpdateChassisnumber(String uuid, String num) throws Exception {

        thisParam.m_uuid = uuid;
        thisParam.m_chassisnumber = num;

        String sql = "update  MAIN.[StaffCheckIndex] set chassisnumber = ? where uuid = ?";
        Object[] objs = new Object[]{num, uuid};
        executeSql(sql, objs);

    }

    public void deleteitem(String uuid) throws Exception {
        String sql = "delete from  MAIN.[StaffCheckIndex] where uuid = ?";
        Object[] objs = new Object[]{uuid};
        executeSql(sql, objs);
    }

    /**
     * Looks up the current session's index row, then writes its messages to a file named from the
     * row's time with colons replaced by dashes; e.g. time "08:30:00" gives
     * "08-30-00_YH_WORK_LOG.txt" appended directly to path, so path needs its own trailing
     * separator. Returns null when the index row is missing, and also when it exists but has no
     * messages, in which case the created file is left empty.
     */
    public File getText(String path) throws Exception {
        String sql = "select * from MAIN.[StaffCheckIndex] where uuid = ?";
        Cursor result = select(sql, new String[]{thisParam.m_uuid});
        result.moveToFirst();
        if (result.getCount() <= 0) {
            result.close();
            return null;
        } else {
            // Index columns are read by position: 1 identity card, 2 device, 3 chassis number, 4
            // type, 5 time, 6 upload flag; column 0 is the uuid already held.
            thisParam.m_identitycardid = result.getString(1);
            thisParam.m_deviceid = result.getString(2);
            thisParam.m_chassisnumber = result.getString(3);
            thisParam.m_type = result.getString(4);
            thisParam.m_time = result.getString(5);
            thisParam.m_update = result.getString(6);
            result.close();

            String timeString = thisParam.m_time.replace(":", "-");
            thisParam.m_file = ToolsFile.openFile(path + timeString
                    + "_YH_WORK_LOG.txt");
            this.m_locallog = new FileOutputStream(thisParam.m_file);
        }

        sql = "select source,msgtext  from MAIN.[StaffCheck] where uuid = ?";
        result = select(sql, new String[]{thisParam.m_uuid});
        result.moveToFirst();

        if (result.getCount() <= 0) {
            result.close();
            m_locallog.close();
            return null;
        } else {
            // File layout is a uuid header line, then one CRLF-ended line per message; column 1 of
            // this query is msgtext, so source is not written.
            m_locallog.write(("uuid = " + thisParam.m_uuid + "\r\n").getBytes());
            while (!result.isAfterLast()) {
                m_locallog.write((result.getString(1) + "\r\n").getBytes());

                result.moveToNext();
            }
            result.close();

            m_locallog.close();

            return thisParam.m_file;
        }
    }

    /**
     * Exports every session whose upload flag is '0', newest time first, one file each, and marks
     * each one as uploaded right after its file is closed. Returns null when nothing is pending; a
     * session with no messages still gets an empty file and is still marked.
     */
    public parameter[] getUnloadText(String path) throws Exception {
        parameter[] tmp = null;
        String sql = "select * from MAIN.[StaffCheckIndex] where upload = '0' ORDER BY time DESC";
        Cursor result = select(sql, null);
        result.moveToFirst();

        if (result.getCount() <= 0) {
            result.close();
            return null;
        } else {
            tmp = new parameter[result.getCount()];

            // Loops by row count rather than by cursor position; the outer cursor is closed after
            // the moveToNext that passes the last row.
            for (int i = 0; i < result.getCount(); i++) {

                tmp[i] = new parameter();
                tmp[i].m_uuid = result.getString(0);
                tmp[i].m_identitycardid = result.getString(1);
                tmp[i].m_deviceid = result.getString(2);
                tmp[i].m_chassisnumber = result.getString(3);
                tmp[i].m_type = result.getString(4);
                tmp[i].m_time = result.getString(5);
                tmp[i].m_update = result.getString(6);

                String timeString = tmp[i].m_time.replace(":", "-");
                tmp[i].m_file = ToolsFile.openFile(path + timeString
                        + "_YH_WORK_LOG.txt");
                this.m_locallog = new FileOutputStream(tmp[i].m_file);

                sql = "select source,msgtext  from MAIN.[StaffCheck] where uuid = ?";
                Cursor resulttmp = select(sql, new String[]{tmp[i].m_uuid});
                resulttmp.moveToFirst();

                if (resulttmp.getCount() > 0) {
                    m_locallog.write(("uuid = " + tmp[i].m_uuid + "\r\n").getBytes());
                    while (!resulttmp.isAfterLast()) {
                        m_locallog.write((resulttmp.getString(1) + "\r\n")
                                .getBytes());

                        resulttmp.moveToNext();
                    }
                }
                resulttmp.close();

                m_locallog.close();

                // Marking happens per row inside the loop, so an exception part way through leaves
                // the earlier sessions at '1' and the rest at '0'.
                sql = "update MAIN.[StaffCheckIndex] set upload = '1' where uuid = ?";
                Object[] objs = new Object[]{tmp[i].m_uuid};
                executeSql(sql, objs);

                result.moveToNext();
                if (result.isAfterLast()) {
                    result.close();
                }

            }
        }
        return tmp;
    }
}
