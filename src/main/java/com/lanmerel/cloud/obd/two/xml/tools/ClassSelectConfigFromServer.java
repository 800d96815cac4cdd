/*
 * Downloads XML documents over HTTP from a base URL and binds them to the model classes with
 * Simple XML. It also supplies the space-trimming helper that the models' getters use.
 * SelectConfig fetches serverlist.xml and then update.xml into two static fields, so every
 * instance sees the latest results, and the getters return null until a call has finished. If the
 * second fetch throws, the first result is already stored. getComboxconfig is a separate static
 * fetch of any named file.
 */
package com.lanmerel.cloud.obd.two.xml.tools;

import com.norroro.commons.log.LogUtils;
import com.lanmerel.cloud.obd.two.xml.Globalserver;
import com.lanmerel.cloud.obd.two.xml.Versions;
import com.lanmerel.cloud.obd.two.xml.comboxconfig;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class ClassSelectConfigFromServer {
    /**
     * Static, so results are shared by all instances and replaced by each SelectConfig call.
     */
    private static Globalserver m_globalserver = null;
    private static Versions m_Version = null;

    public void SelectConfig(String strurl) throws Exception
    {
        LogUtils.i("SelectConfig:" + strurl);
        // The base must not end in '/', or the path gets a double slash.
        String st = strurl + "/setting/serverlist.xml";
        URL url = new URL(st);
        URLConnection uc = url.openConnection();
        // Allows 5 s to connect and 20 s per read; a timeout throws out of SelectConfig.
        uc.setConnectTimeout(5 * 1000);
        uc.setReadTimeout(20 * 1000);
        uc.connect();
        Serializer serializer = new Persister();
        try (InputStream in = uc.getInputStream()) {
            m_globalserver = serializer.read(Globalserver.class, in);
        }

        URL url1 = new URL(strurl + "/setting/update.xml");
        URLConnection uc1 = url1.openConnection();
        uc1.setConnectTimeout(5 * 1000);
        uc1.setReadTimeout(20 * 1000);
        uc1.connect();
        Serializer serializer1 = new Persister();
        try (InputStream in1 = uc1.getInputStream()) {
            m_Version = serializer1.read(Versions.class, in1);
        }
    }

    public Globalserver GetXMLGlobalserver() {
        return m_globalserver;
    }

    public Versions GetXMLUpdataInfo() {
        return m_Version;
    }

    public static  comboxconfig getComboxconfig(String strurl,String filename) throws Exception{
        // The file name is appended after a single '/', so it may include a subpath.
        URL url = new URL(strurl + "/" + filename);
        URLConnection uc = url.openConnection();
        uc.setConnectTimeout(5 * 1000);
        uc.setReadTimeout(20 * 1000);
        uc.connect();
        Serializer serializer = new Persister();
        comboxconfig com = serializer.read(comboxconfig.class, uc.getInputStream());
        return com;
    }

    // Strips leading and trailing spaces; a string of only spaces is returned unchanged.
    public static String GetElementText(String str) {
        String tmp = null;
        if (str == null) {
            return null;
        }

        int fristchar = 0;
        int lastchar = str.length() - 1;

        char c;
        for (fristchar = 0; fristchar < str.length(); fristchar++) {
            c = str.charAt(fristchar);
            if (c != ' ') {
                break;
            }
        }
        // Empty input also lands here: fristchar is 0 and lastchar is -1, giving an empty string.
        if (fristchar == str.length()) {
            fristchar = 0;
        } else {
            // Example: for "  ab ", fristchar stops at 2 and lastchar walks back from 4 to 3, so
            // substring(2, 4) gives "ab". Only the space character counts; tabs and newlines are
            // kept.
            while (lastchar >= 0) {
                c = str.charAt(lastchar);
                if (c != ' ') {
                    break;
                }
                lastchar--;
            }
        }
        tmp = str.substring(fristchar, lastchar + 1);
        return tmp;
    }
}
