/*
 * One parsed response record from XmlTool: an integer code type and its text data, which stays
 * null until set.
 */
package com.lanmerel.cloud.obd.two.xml.tools;

public class ResponeItem {
    private int codetype;
    private String codedata=null;
    public int getCodetype() {
        return codetype;
    }
    public void setCodetype(int codetype) {
        this.codetype = codetype;
    }
    public String getCodedata() {
        return codedata;
    }
    public void setCodedata(String codedata) {
        this.codedata = codedata;
    }
}
