/*
 * Holds the DDL for the eight tables as paired constants: a TABLE_NAME_ string that
 * DatabaseHelper.onUpgrade drops and a C_TABLE_ string that onCreate runs. Column names are
 * bracket-quoted, which lets words such as index and time serve as columns. Four CREATE strings
 * write the table name literally instead of using the constant, so renaming one of those tables
 * means editing both strings.
 */
package com.lanmerel.cloud.obd.two.db;

public class TableConstant
{


    //WIFI
    public static final String TABLE_NAME_WIFI = "wifisave";
    /**
     * id is an AUTOINCREMENT key, so ids of deleted rows are not reused. When an insert omits
     * them, isdefault starts at 0 and type at 1.
     */
    public static final String C_TABLE_WIFI = "Create TABLE wifisave( [id]INTEGER PRIMARY KEY AUTOINCREMENT" +
            ",[ssid] varchar(64)  NULL" +
            ",[password] varchar(64)  NULL" +
			",[isdefault] int DEFAULT 0" +
            ",[type] int DEFAULT 1);";

    public static final String TABLE_NAME_workserver = "workserver";
    /**
     * Like every C_TABLE_ constant this lacks IF NOT EXISTS, so running it when the table exists
     * throws, which is why onUpgrade drops first. All columns but the last three are NOT NULL with
     * no default, so every insert must supply them.
     */
    public static final String C_TABLE_workserver = "Create TABLE workserver("
            + "[index] char(16)  NOT NULL," + "[serverid] char(16)  NOT NULL,"
            + "[name] char(128) NOT NULL," + "[note] char(256) NOT NULL,"
            + "[ip] char(64) NOT NULL," + "[commport] char(16) NOT NULL,"
            + "[webport] char(16) NOT NULL,"
            + "[webmaindir] char(64) NOT NULL,"
            + "[webserverroot] char(64) NOT NULL,"
            + "[langindex] char(16) NOT NULL,"
            + "[langlcid] char(16) NOT NULL," + "[langname] char(32) NOT NULL,"
            + "[websubdir] char(64) NOT NULL," + "[strVoid1] char(64),"
            + "[strVoid2] char(64)," + "[intVoid] int);";

    public static final String TABLE_NAME_serverinfo = "serverinfo";
    /**
     * Same columns as workserver, plus a required langtype placed before langindex.
     */
    public static final String C_TABLE_serverinfo = "Create TABLE serverinfo("
            + "[index] char(16)  NOT NULL,"
            + "[serverid] char(16)  NOT NULL,"
            + "[name] char(128) NOT NULL,"
            + "[note] char(256) NOT NULL,"
            + "[ip] char(64) NOT NULL,"
            + "[commport] char(16) NOT NULL,"
            + "[webport] char(16) NOT NULL,"
            + "[webmaindir] char(64) NOT NULL,"
            + "[webserverroot] char(64) NOT NULL,"
            + "[langtype] char(2) NOT NULL,"
            + "[langindex] char(16) NOT NULL,"
            + "[langlcid] char(16) NOT NULL,"
            + "[langname] char(32) NOT NULL,"
            + "[websubdir] char(64) NOT NULL,"
            + "[strVoid1] char(64),"
            + "[strVoid2] char(64)," + "[intVoid] int);";

    //员工核查表存储

    public final static String TABLE_NAME_StaffCheck = "StaffCheck";
    /**
     * There is no key or unique constraint, so the same uuid can appear in several rows.
     */
    public final static String C_TABLE_StaffCheck = "Create TABLE " + TABLE_NAME_StaffCheck
            + "(" + "[uuid] varchar(32) NOT NULL," + "[source] int NOT NULL,"
            + "[msgtext] text NOT NULL," + "[strvoid1] varchar(64)," + "[strvoid2] varchar(64)"
            + ");";

    //员工核查索引表存储
    public final static String TABLE_NAME_StaffCheckIndex = "StaffCheckIndex";
    /**
     * uuid and time are each UNIQUE. The default time has one-second resolution, so two rows that
     * rely on it must be inserted in different seconds.
     */
    public final static String C_TABLE_StaffCheckIndex = "Create TABLE " + TABLE_NAME_StaffCheckIndex
            + "(" + "[uuid] varchar(32) UNIQUE NOT NULL" + ",[identitycardid] varchar(32) NOT NULL"
            + ",[deviceid] varchar(32) NOT NULL"
            + ",[chassisnumber] varchar(100)"
            + ",[type] varchar(8) NOT NULL"
            + ",[time] datetime UNIQUE NOT NULL DEFAULT DATETIME DEFAULT (datetime('now','localtime'))"
            + ",[upload] int NOT NULL"
            + ",[strvoid1] varchar(32)"
            + ",[strvoid2] varchar(32)" + ");";


    //外接硬件 connect:
    public static final String TABLE_NAME_hardwareconnect = "hardwareconnect";
    /**
     * The leading space is ignored by SQLite. The address, port and id columns must all be
     * supplied.
     */
    public static final String C_TABLE_hardwareconnect = " Create TABLE hardwareconnect("
            + "[hardware_ip] char(32) NOT NULL,"
            + "[hardware_port] int NOT NULL,"
            + "[hardware_id] char(64) NOT NULL," + "[strVoid1] char(64),"
            + "[strVoid2] char(64)," + "[intVoid] int);";


    //ObdUploadFile:
    public final static String TABLE_NAME_ObdUploadFile = "ObdUploadFile";
    /**
     * time is UNIQUE here too, and encrypttype and upload have no defaults, so every insert must
     * give them.
     */
    public final static String C_TABLE_ObdUploadFile = "Create TABLE " + TABLE_NAME_ObdUploadFile
            + "(" + "[uuid] varchar(128) NOT NULL," + "[path] varchar(128) NOT NULL,"
            + "[source] int NOT NULL,"
            + "[encrypttype] int NOT NULL,"
            + "[upload] int NOT NULL" + ",[time] datetime UNIQUE NOT NULL DEFAULT DATETIME DEFAULT (datetime('now','localtime'))"
            + ");";

    //UserLogDetail:
    public final static String TABLE_NAME_UserLogDetail = "UserLogDetail";
    /**
     * uuid is the only nullable column. stime is plain text supplied by the caller, separate from
     * time, which defaults to local time.
     */
    public final static String C_TABLE_UserLogDetail = "Create TABLE " + TABLE_NAME_UserLogDetail
            + "( " + "[uuid] varchar(32)"
            + ",[stime] varchar(32)  NOT NULL"
            + ",[name] varchar(96)  NOT NULL"
            + ",[time] datetime NOT NULL DEFAULT DATETIME DEFAULT (datetime('now','localtime'))"
            + ",[message] varchar(96) NOT NULL" + ");";


}
