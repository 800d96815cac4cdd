/*
 * Binds one server entry of the server-list XML through Simple XML. Every field is a required
 * child element, so a missing one makes the read fail. Each getter passes the raw text through
 * ClassSelectConfigFromServer.GetElementText, which strips leading and trailing spaces.
 */
package com.lanmerel.cloud.obd.two.xml;

import com.lanmerel.cloud.obd.two.xml.tools.ClassSelectConfigFromServer;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class Areaserver {

    @Element
    private String index;
    @Element
    private String name;
    @Element
    private String note;
    @Element
    private String ip;
    @Element
    private String commport;
    @Element
    private String webport;
    @Element
    private String webmaindir;
    @Element
    private String webserverroot;
    @Element
    private String serverid;
    /**
     * Public and read as-is, unlike the string fields; its Lang entries trim only through their
     * own getters.
     */
    @Element
    public Language language;

    /**
     * Example: a stored index of "  3 " comes back as "3".
     */
    public String getindex(){
        return ClassSelectConfigFromServer.GetElementText(index);
    }
	public String getserverid(){
		return ClassSelectConfigFromServer.GetElementText(serverid);
	}
    public String getname(){
        return ClassSelectConfigFromServer.GetElementText(name);
    }
    public String getnote(){
        return ClassSelectConfigFromServer.GetElementText(note);
    }
    public String getip(){
        return ClassSelectConfigFromServer.GetElementText(ip);
    }
	public String getcommport(){
		return ClassSelectConfigFromServer.GetElementText(commport);
	}
    public String getwebport(){
        return ClassSelectConfigFromServer.GetElementText(webport);
    }
    public String getwebmaindir(){
        return ClassSelectConfigFromServer.GetElementText(webmaindir);
    }
    public String getwebserverroot(){
        return ClassSelectConfigFromServer.GetElementText(webserverroot);
    }
};
