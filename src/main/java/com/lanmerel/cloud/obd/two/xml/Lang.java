/*
 * Binds one language entry: index, locale id, name and web subdirectory, all required. The fields
 * are public and hold raw text. The getters return the same values with edge spaces stripped by
 * GetElementText, so code reading the fields directly gets untrimmed text.
 */
package com.lanmerel.cloud.obd.two.xml;

import com.lanmerel.cloud.obd.two.xml.tools.ClassSelectConfigFromServer;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class Lang {
    @Element
    public String langindex;
    @Element
    public String lcid;
    @Element
    public String langname;
    @Element
    public String websubdir;

    public String getlangindex(){
        return ClassSelectConfigFromServer.GetElementText(langindex);
    }

    public String getlcid(){
        return ClassSelectConfigFromServer.GetElementText(lcid);
    }
    public String getlangname(){
        return ClassSelectConfigFromServer.GetElementText(langname);
    }
    public String getwebsubdir(){
        return ClassSelectConfigFromServer.GetElementText(websubdir);
    }
};
