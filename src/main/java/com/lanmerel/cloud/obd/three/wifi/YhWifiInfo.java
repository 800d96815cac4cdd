/*
 * One entry in a Wi-Fi list, backed by a ScanResult or, when that is absent, by a stored SSID. It
 * lazily derives the cipher type from the scan capabilities and cycles through a fixed password
 * array. It also records a default flag and a sort level.
 */
package com.lanmerel.cloud.obd.three.wifi;

import android.net.wifi.ScanResult;

import com.norroro.commons.assist.Check;

/**
 * use for wifi list
 */
public class YhWifiInfo {

    /**
     * Stored as 1 for default and 0 otherwise; setIsDefault and the two getters convert to and
     * from boolean.
     */
    private int            isDefault      = 0;
    private ScanResult     scanResult     = null;
    private String         mSSID          = "";
    /**
     * This is static, so one value is shared by all instances.
     */
    public static int      tryMaxTimes    = 6;                            // the max tryCount
    public YhWifiInfoSortLevel sortLevel = YhWifiInfoSortLevel.NONE;
    /**
     * There is a single entry, so mPWDCount is 1.
     */
    private String[]       mPWDs          = { "DEFAULT_WIFI_PASSWORD" };

    private final int mPWDCount  = mPWDs.length;

    private int       mWifiCipherType = 0;   // 0 unknow 1 wep 2wpa

    /**
     * An index into mPWDs, kept within 0..mPWDCount-1 by tryNextPWD and setTryWhichPWD.
     */
    private int       mTryWhichPWD    = 0;

    private int       tryCount        = 0;

    // use to pass a default pwd
    private String    passWord        = "";

    private boolean   isUsedDefaultPassWord = true;

    /**
     * use to record is have try the default pwd
     * 
     * @return the isUsedDefaultPassWord
     */
    public boolean isUsedDefaultPassWord() {
        return isUsedDefaultPassWord;
    }

    /**
     * @param isUsedDefaultPassWord the isUsedDefaultPassWord to set
     */
    public void setUsedDefaultPassWord(boolean isUsedDefaultPassWord) {
        this.isUsedDefaultPassWord = isUsedDefaultPassWord;
    }


    /**
     * @return the passWord
     */
    public String getPassWord() {
        return passWord;
    }

    /**
     * @param passWord the passWord to set
     */
    public void setPassWord(String passWord) {
        this.passWord = passWord;
    }

    public int getWifiCipherType() {

        // The type is derived only while it is still 0. A result of 0 is therefore derived again
        // on each call, and a value set through setWifiCipherType is kept. WPA is tested first, so
        // "[WPA-PSK][WEP]" gives 2.
        if (mWifiCipherType == 0 && !Check.isNull(scanResult)) {
            if (scanResult.capabilities.toUpperCase().contains("WPA")) {
                mWifiCipherType = 2;
            } else if (scanResult.capabilities.toUpperCase().contains("WEP")) {
                mWifiCipherType = 1;
            } else {
                mWifiCipherType = 0;// unkown
            }
        }
        return mWifiCipherType;
    }

    public String tryNextPWD() {
        // The index wraps modulo the array length. With one password this is (0+1)%1 = 0, so the
        // same entry always comes back, while tryCount still grows.
        mTryWhichPWD = (mTryWhichPWD + 1) % mPWDCount;
        tryCount++;
        return mPWDs[mTryWhichPWD];
    }

    public String getSSID() {
        // The scan result takes precedence over mSSID. When a scan result with an empty SSID is
        // set, the result is "<unknown ssid>" even if mSSID holds a name.
        String ssid = "<unknown ssid>";
        if (!Check.isNull(scanResult)) {
            if (!Check.isEmpty(scanResult.SSID)) {
                ssid = scanResult.SSID;
            }
        } else if (!Check.isEmpty(mSSID)) {
            ssid = mSSID;
        }
        return ssid;
    }

    public void setWifiCipherType(int type) {
        mWifiCipherType = type;
    }

    public void setSSID(String SSID) {
        this.mSSID = SSID;
    }

    public void setTryWhichPWD(int tryWhichPWD) {
        // An out-of-range index, whether negative or too large, resets to 0 instead of failing.
        if (tryWhichPWD < mPWDCount && tryWhichPWD > -1) {
            this.mTryWhichPWD = tryWhichPWD;
        } else {
            this.mTryWhichPWD = 0;
        }
    }

    public void setIsDefault(boolean isDefault) {
        if (isDefault) {
            this.isDefault = 1;
        } else {
            this.isDefault = 0;
        }
    }

    public int getIsDefaultInt() {
        return isDefault;
    }

    public boolean getIsDefaultBoolean() {
        return (isDefault == 1);
    }

    public ScanResult getScanResult() {
        return scanResult;
    }

    public void setScanResult(ScanResult scanResult) {
        this.scanResult = scanResult;
    }

    public void setSortLevel(YhWifiInfoSortLevel sortLevel) {
        this.sortLevel = sortLevel;
    }

    @Override
    public String toString() {
        // This prints the mSSID field, not getSSID, so an SSID that comes only from the scan
        // result shows as empty.
        final StringBuilder sb = new StringBuilder("YhWifiInfo{");
        sb.append("mSSID='").append(mSSID).append('\'');
        sb.append(", isDefault=").append(isDefault);
        sb.append(", mWifiCipherType=").append(mWifiCipherType);
        sb.append('}');
        return sb.toString();
    }

    public enum YhWifiInfoSortLevel {
        NONE, CONNECT, DEFAULT
    }

}
