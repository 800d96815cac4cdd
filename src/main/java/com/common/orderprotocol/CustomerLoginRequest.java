/*
 * Builds and parses a fixed 320-byte client login request. The public constructor normalizes each
 * input into fixed-width fields: the version is stored in reverse, strings are NUL-padded, and
 * byte arrays are copied up to their width. getBytes lays the fields out in protocol order, and
 * getPackage goes the other way through initPack, reading the same fields in the same order into a
 * fresh instance. packSize is set only once getBytes or initPack has run.
 */
package com.common.orderprotocol;

import com.common.tools.ToolsByteLH;
import com.common.tools.ToolsString;

/**
 * 客户端登录请求
 * 格式	第 0-3 字节	4 字节软件类型（1：安卓系统，2：Windows系统）
 * 第 4-5 字节	2 字节软件版本第一部分
 * 第 6-7 字节	2 字节软件版本第二部分
 * 第 8-9 字节	2 字节软件版本第三部分
 * 第 10-11 字节	2 字节软件版本第四部分
 * 第 12-19 字节	8 字节软件语言种类（中文简体：chs，中文繁体：cht，英文：en）
 * 第 20-35 字节	16 字节功能消息Id，即启动的功能模块的版本号（或名称）
 * 第 36-51 字节	16 字节设备Id（留作到期控制的时候，设备标识）
 * 第 52-307 字节	256 字节rsa数据，为使用AES密钥加密数据后，RSA证书密钥进行加密的数据
 * 第 308-315 字节	8 字节安全验证移动逻辑加密的版本，预留
 * 第 316-319 字节	4 字节商家编号，识别终端使用者，预留
 */
public class CustomerLoginRequest {

    // 软件版本部分个数
    public static final int SOFTVERSIONLEN = 4;
    // 软件语言种类字节个数
    public static final int LANGUAGELEN = 8;
    //	功能消息Id字节个数
    public static final int FUNCTIONIDLEN = 16;
    //	设备ID字节个数
    public static final int DEVICEIDLEN = 16;
    //	RSA数据字节个数
    public static final int RSADATALEN = 256;
    //	安全验证字节个数
    public static final int SECURITYVERLEN = 8;
    //	商家编号字节个数
    public static final int INDEXLEN = 4;

    // 软件类型 1 安卓 2 WINDOWS
    private int softwareType;
    // 软件版本	2个字节 版本号 第0-1字节.第2-3字节.第4-5字节.第6-7字节
    private short[] softwareVersion = new short[SOFTVERSIONLEN];
    // 软件语言种类 chs cht en Android一般采用"chs"，WINDOWS采用系统的“LCID”语言类型标识，比如“en”
    private String softwareLanguage;
    // 功能消息Id
    private String functionID;
    // 设备ID
    private byte[] deviceIDBuf = new byte[DEVICEIDLEN];
    // RSA数据
    private byte[] rsaData = new byte[RSADATALEN];
    //	安全验证移动逻辑加密的版本，预留
    private Long securityVersion;
    //	商家编号，识别终端使用者，预留
    private String businessIndex;
    //	请求包大小
    protected int packSize;

    /**
     * Used only by getPackage, whose initPack call fills every field.
     */
    private CustomerLoginRequest() {

    }

    /**
     * 构造函数
     *
     * @param clientType     软件类型
     * @param index          商家编号
     * @param clientVersion  软件版本
     * @param clientLanguage 软件语言种类
     * @param function       功能消息Id
     * @param deviceid       设备ID
     * @param rsabuf         RSA数据
     * @param securityVersion 安全验证移动逻辑加密的版本
     */
    public CustomerLoginRequest(int clientType, String index, short[] clientVersion,
                                String clientLanguage, String function, byte[] deviceid,
                                byte[] rsabuf, long securityVersion) {
        // clientLanguage and function must not be null, since their setters call length() on them.
        this.softwareType = clientType;
        // 设置商家编号
        setBusinessIndex(index);
        // 设置软件版本
        setSoftwareVersion(clientVersion);
        // 设置语言种类
        setSoftwareLanguage(clientLanguage);
        // 设置功能消息ID
        setFunctionID(function);
        // RSA数据
        setRSAData(rsabuf, 0);
        // 设备ID
        setDeviceID(deviceid, 0);
        // 安全验证
        this.securityVersion = securityVersion;
    }

    // 设置商家编号
    public void setBusinessIndex(String businessIndex) {
        this.businessIndex = businessIndex;
    }

    // 设置设备ID
    private int setDeviceID(byte[] deviceid, int pos) {

        int i = 0;
        if (deviceid != null) {
            i = DEVICEIDLEN;
            // Copies at most 16 bytes and returns the count. A 10-byte ID copies 10 and leaves the
            // remaining 6 bytes zero; initPack advances its read position by this count.
            if (i > deviceid.length - pos) {
                i = deviceid.length - pos;
            }
            System.arraycopy(deviceid, pos, deviceIDBuf, 0, i);
        }
        return i;
    }

    // 设置RSA数据
    private int setRSAData(byte[] rsaDataIn, int pos) {

        int i = 0;
        if (rsaDataIn != null) {
            i = RSADATALEN;
            // Same clamping as setDeviceID, with a width of 256; bytes not copied stay zero.
            if (i > rsaDataIn.length - pos) {
                i = rsaDataIn.length - pos;
            }
            System.arraycopy(rsaDataIn, pos, rsaData, 0, i);
        }
        return i;
    }

    // 设置软件版本（逆序存放）
    private void setSoftwareVersion(short[] clientVersion) {

        if (clientVersion != null) {
            int len = softwareVersion.length;
            if (len > clientVersion.length) {
                len = clientVersion.length;
            }

            // Stores the parts in reverse: {1,2,3,4} becomes {4,3,2,1}, and {1,2} gives [3]=1,
            // [2]=2 with the other two left 0.
            for (int i = 0, j = softwareVersion.length - 1; i < len && j >= 0; i++, j--) {
                softwareVersion[j] = clientVersion[i];
            }
        }
    }

    // 设置软件语言种类
    private void setSoftwareLanguage(String clientLanguage) {

        // A value of 8 or more characters is cut to 7, then padded with '\0' to exactly 8, so the
        // field always ends with a NUL. "chs\0" is padded with four more.
        if (clientLanguage.length() >= LANGUAGELEN) {
            clientLanguage = clientLanguage.substring(0, LANGUAGELEN - 1);
        }
        while (clientLanguage.length() < LANGUAGELEN) {
            clientLanguage += '\0';
        }
        softwareLanguage = clientLanguage;
    }

    // 设置功能消息ID
    private void setFunctionID(String function) {

        // Same rule as the language field, with width 16: at most 15 characters are kept, and at
        // least one NUL follows.
        if (function.length() >= FUNCTIONIDLEN) {
            function = function.substring(0, FUNCTIONIDLEN - 1);
        }
        while (function.length() < FUNCTIONIDLEN) {
            function += '\0';
        }
        functionID = function;
    }

    // 获取请求包里面的软件类型
    public int getClientType() {
        return softwareType;
    }

    // 获取请求包里面的软件版本
    public short[] getSoftWareVersion() {
        return softwareVersion;
    }

    // 获取请求包里面的软件语言种类
    public String getSoftwareLanguage() {
        return softwareLanguage;
    }

    // 获取请求包里面的功能消息ID的
    public String getFunctionID() {
        return functionID;
    }

    // 获取请求包
    public byte[] getBytes() {

        // Field widths add up to 4+8+8+16+16+256+8+4 = 320.
        int destPos = 0;
        // 320个字节
        int pack_size = 4 + SOFTVERSIONLEN * 2 + LANGUAGELEN + FUNCTIONIDLEN
                + DEVICEIDLEN + RSADATALEN + SECURITYVERLEN + INDEXLEN;
        byte[] buffer = new byte[pack_size];
        // 软件类型
        destPos = ToolsByteLH.intToLH(this.softwareType, buffer, destPos);
        // 软件版本
        for (int i = 0; i < softwareVersion.length; i++) {
            destPos = ToolsByteLH.shortToLH(this.softwareVersion[i], buffer,
                    destPos);
        }
        // 软件语言种类
        ToolsString.stringToByteArray(this.softwareLanguage, buffer, destPos,
                "US-ASCII");
        // The position moves by the fixed field width rather than by what the helper wrote, so
        // every later field lands at its protocol offset.
        destPos += LANGUAGELEN;
        // 功能消息ID
        ToolsString.stringToByteArray(this.functionID, buffer, destPos,
                "US-ASCII");
        destPos += FUNCTIONIDLEN;
        // 设备ID
        System.arraycopy(this.deviceIDBuf, 0, buffer, destPos, DEVICEIDLEN);
        destPos += DEVICEIDLEN;
        // RSA数据
        System.arraycopy(this.rsaData, 0, buffer, destPos, RSADATALEN);
        destPos += RSADATALEN;
        // 安全验证字节
        byte[] securityVersionArray = ToolsByteLH
                .longToLH(this.securityVersion);
        System.arraycopy(securityVersionArray, 0, buffer, destPos,
                securityVersionArray.length);
        destPos += securityVersionArray.length;
        // 商家编号
        ToolsString.stringToByteArray(this.businessIndex, buffer, destPos,
                "US-ASCII");
        destPos += INDEXLEN;

        // Records the bytes actually written, 320 when each helper fills its field.
        packSize = destPos;

        return buffer;
    }

    /**
     * 返回使用的字节流长度
     *
     * @param buffer  字节流
     * @param srcPos 起始长度
     * @return 返回使用的字节流长度
     */
    protected int initPack(byte[] buffer, int srcPos) {

        int index = srcPos;

        // 软件类型
        softwareType = ToolsByteLH.byteLHToInt(buffer, index);
        index += 4;

        // 软件版本
        for (int i = 0; i < softwareVersion.length; i++) {
            // The parts are read in wire order with no reversal, so after parsing
            // getSoftWareVersion returns the reverse of what the constructor was given.
            softwareVersion[i] = ToolsByteLH.byteLHToShort(buffer, index);
            index += 2;
        }
        // 软件语言种类
        softwareLanguage = ToolsString.byteArrayToString(buffer, index,
                LANGUAGELEN, "US-ASCII");
        index += LANGUAGELEN;
        // 功能消息ID
        functionID = ToolsString.byteArrayToString(buffer, index, FUNCTIONIDLEN,
                "US-ASCII");
        index += FUNCTIONIDLEN;
        // 设备ID
        int len = setDeviceID(buffer, index);
        // Advances by the number of bytes copied, which equals the full width only when the buffer
        // holds all of them.
        index += len;
        // RAS数据
        len = setRSAData(buffer, index);
        index += len;
        // 安全验证移动逻辑加密的版本
        securityVersion = ToolsByteLH.byteLHToLong(buffer, index);
        index += SECURITYVERLEN;

        // 商家ID
        businessIndex = ToolsString.byteArrayToString(buffer, index, INDEXLEN,
                "US-ASCII");
        index += INDEXLEN;

        packSize = index;

        return packSize;
    }

    /**
     * 根据字节流生成一个客户端登陆请求 包
     *
     * @param buffer 请求包字节流
     * @return
     */
    public static CustomerLoginRequest getPackage(byte[] buffer) {

        CustomerLoginRequest pack = null;

        // A null buffer yields null rather than an empty request.
        if (buffer != null) {
            pack = new CustomerLoginRequest();
            pack.initPack(buffer, 0);
        }
        return pack;
    }

    /**
     * 定义软件平台类型
     *
     */
    public interface Platform {
        /**
         * Values stored in softwareType.
         */
        int ANDROID = 1;
        int PC = 2;
    }

    public interface Language {
        String CHS = "chs\0";
        String CHT = "cht\0";
        String ENG = "en\0";
    }
}
