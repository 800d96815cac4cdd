/*
 * Binds one file entry: its language, a four-part version, subdirectory and file name, and a
 * timestamp split into six fields. Every field is private and required, and the class has no
 * accessors, so values are set only by the Simple XML reader.
 */
package com.lanmerel.cloud.obd.two.xml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class Fileinfo {

    @Element
    private String index;
    @Element
    private String lcid;
    @Element
    private String langname;
    @Element
    private String versionmain;
    @Element
    private String versionsub1;
    @Element
    private String versionsub2;
    @Element
    private String versionsub3;
    @Element
    private String filesubdir;
    @Element
    private String filename;

    /**
     * The date and time parts are separate text elements, not one combined value.
     */
    @Element
    private String year;
    @Element
    private String month;
    @Element
    private String day;
    @Element
    private String hour;
    @Element
    private String minute;
    @Element
    private String second;


};
