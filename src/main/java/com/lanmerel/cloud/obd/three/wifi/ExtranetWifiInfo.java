/*
 * A serializable holder for one outside Wi-Fi network, kept as strings. ConnectWifiDialog reads
 * these fields, parses signalstrength as an integer, and strips a "Channel " prefix from CHANNEL.
 * A ScanResult and a "dec" text can be attached through the two-argument constructor.
 */
package com.lanmerel.cloud.obd.three.wifi;

import android.net.wifi.ScanResult;

import java.io.Serializable;

public class ExtranetWifiInfo implements Serializable {
    private String     SSID;
    private String     BSSID;
    private String     CHANNEL;
    /**
     * This must hold an integer string, because ConnectWifiDialog passes it to Integer.valueOf.
     */
    private String     signalstrength;
    private String     authmode;
    private String     wpaencryptype;

    /**
     * Scan result
     */
    private ScanResult mScanResult;
    /**
     * Set only by the constructor and setDec. Nothing shown here reads it.
     */
    private String     dec;

    public String getWpaencryptype() {
        return wpaencryptype;
    }

    public void setWpaencryptype(String wpaencryptype) {
        this.wpaencryptype = wpaencryptype;
    }

    public String getAuthmode() {
        return authmode;
    }

    public void setAuthmode(String authmode) {
        this.authmode = authmode;
    }

    public String getSignalstrength() {
        return signalstrength;
    }

    public void setSignalstrength(String signalstrength) {
        this.signalstrength = signalstrength;
    }

    public String getCHANNEL() {
        return CHANNEL;
    }

    public void setCHANNEL(String cHANNEL) {
        CHANNEL = cHANNEL;
    }

    public String getBSSID() {
        return BSSID;
    }

    public void setBSSID(String bSSID) {
        BSSID = bSSID;
    }

    public String getSSID() {
        return SSID;
    }

    public void setSSID(String sSID) {
        SSID = sSID;
    }

    /**
     * getmScanResult/setmScanResult and getScanResult/setScanResult all read and write the same
     * mScanResult field.
     */
    public ScanResult getmScanResult() {
        return mScanResult;
    }

    public void setmScanResult(ScanResult mScanResult) {
        this.mScanResult = mScanResult;
    }

    public ExtranetWifiInfo() {
        super();
    }

    public ExtranetWifiInfo(ScanResult scanResult, String dec) {
        super();
        this.mScanResult = scanResult;
        this.dec = dec;
    }

    public String getDec() {
        return dec;
    }

    public void setDec(String dec) {
        this.dec = dec;
    }

    public ScanResult getScanResult() {
        return mScanResult;
    }

    public void setScanResult(ScanResult scanResult) {
        this.mScanResult = scanResult;
    }

}
