/*
 * Pulls response records out of a UTF-8 XML byte array with Android's pull parser. Each Root
 * element starts a new ResponeItem, and its CodeType and CodeData children fill it. Its end tag
 * appends it to the list created at the start-document event. Records are returned in document
 * order.
 */
package com.lanmerel.cloud.obd.two.xml.tools;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class XmlTool {
    public static List<ResponeItem> getResponeInfo(byte[] xml) throws Exception{
        List<ResponeItem> rsp = null;
        ResponeItem item = null;
        XmlPullParser pullParser = Xml.newPullParser();
        pullParser.setInput(new ByteArrayInputStream(xml), "UTF-8");

        int event = pullParser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            switch (event) {
                case XmlPullParser.START_DOCUMENT:
                    rsp = new ArrayList<ResponeItem>();
                    break;

                case XmlPullParser.START_TAG:
                    if ("Root".equals(pullParser.getName())) {
                        item = new ResponeItem();
                    } else if ("CodeType".equals(pullParser.getName())) {
                        // nextText reads the element's text; a non-numeric value makes parseInt
                        // throw NumberFormatException out of the method.
                        item.setCodetype(Integer.parseInt(pullParser.nextText().trim()));
                    }else if ("CodeData".equals(pullParser.getName())) {
                        item.setCodedata(pullParser.nextText().trim());
                    }
                    break;

                case XmlPullParser.END_TAG:
                    if ("Root".equals(pullParser.getName())) {
                        // Example: two Root elements give a list of two items; item is cleared so
                        // the next Root starts fresh.
                        rsp.add(item);
                        item = null;
                    }
                    break;
            }
            event = pullParser.next();
        }
        return rsp;
    }

}
