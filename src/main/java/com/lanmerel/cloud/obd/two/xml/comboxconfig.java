/*
 * Binds the small config XML fetched by ClassSelectConfigFromServer.getComboxconfig: an address,
 * port, version and two file names. Every element is optional, so a missing one leaves its field
 * null. Each getter then returns null through GetElementText rather than failing, and present
 * values come back with edge spaces stripped.
 */
package com.lanmerel.cloud.obd.two.xml;

import com.lanmerel.cloud.obd.two.xml.tools.ClassSelectConfigFromServer;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class comboxconfig {
    @Element(required=false)
    private String addr;
    @Element(required=false)
    private String port;
    @Element(required=false)
    private String version;
    @Element(required=false)
    private String fileapk;
    @Element(required=false)
    private String filelanguage;

    public String getaddr() {
        return ClassSelectConfigFromServer.GetElementText(addr);
    }
    public String getport() {
        return ClassSelectConfigFromServer.GetElementText(port);
    }
    public String getversion() {
        return ClassSelectConfigFromServer.GetElementText(version);
    }

    public String getfileapk() {
        return ClassSelectConfigFromServer.GetElementText(fileapk);
    }
    public String getfilelanguage() {
        return ClassSelectConfigFromServer.GetElementText(filelanguage);
    }

};
