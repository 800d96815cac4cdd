package com.common.orderprotocol;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 授权的时间信息
 * 第 0-3 字节	4 字节授权的时间信息：第 0 字节为年的高 2 位，第 1 字节为年的低 2 位，第 2 字节为月，第 3 字节为日
 */
public class DeviceAuthorTime {

    public static final int INFOSIZE = 4;

    //年前面的部分
    private byte frontYear;
    //年后面的部分
    private byte backYear;
    // 月
    private byte month;
    // 日
    private byte day;

    /**
     * 构造函数
     *
     * @param bfrontYear 年前面的部分
     * @param bbackYear  年后面的部分
     * @param bmonth     月
     * @param bday       日
     */
    public DeviceAuthorTime(byte bfrontYear, byte bbackYear, byte bmonth, byte bday) {
        init(bfrontYear, bbackYear, bmonth, bday);
    }

    /**
     * 构造函数
     *
     * @param year   年
     * @param bmonth 月
     * @param bday   日
     */
    public DeviceAuthorTime(int year, int bmonth, int bday) {
        init(year, bmonth, bday);
    }

    /**
     * 获取年
     *
     * @return 年
     */
    public int getYear() {
        // The year is split into hundreds and remainder, so 2024 is stored as 20 and 24 and
        // rebuilt as 20 * 100 + 24.
        return (frontYear * 100) + backYear;
    }

    /**
     * 获取月
     *
     * @return 月
     */
    public int getMonth() {
        return month;
    }

    /**
     * 获取日
     *
     * @return 日
     */
    public int getDay() {
        return day;
    }

    @Override
    public String toString() {
        Calendar c = Calendar.getInstance();
        // Month is stored 1-based, while Calendar expects 0-based.
        c.set(getYear(), getMonth() - 1, getDay());
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

        return dateFormat.format(c.getTime());
    }

    /**
     * 获取字节流
     *
     * @return INFOSIZE个字节的byte数组
     */
    public byte[] getBytes() {

        // Order is high year part, low year part, month, day, matching the 4-byte field.
        byte[] buffer = new byte[INFOSIZE];
        int i = 0;
        buffer[i++] = frontYear;
        buffer[i++] = backYear;
        buffer[i++] = month;
        buffer[i++] = day;
        return buffer;
    }

    /**
     * 设置日期
     *
     * @param bfrontYear 年前面的部分
     * @param bbackYear  年后面的部分
     * @param bmonth     月
     * @param bday       日
     */
    public void init(byte bfrontYear, byte bbackYear, byte bmonth, byte bday) {

        frontYear = bfrontYear;
        backYear = bbackYear;
        month = bmonth;
        day = bday;
    }

    public void init(int year, int bmonth, int bday) {
        // Both parts are cast to a signed byte, so the high part only fits while the year is under
        // 12800.
        byte bfrontYear = (byte) (year / 100);
        byte bbackYear = (byte) (year % 100);

        // Month and day are taken as given, and only their low 8 bits are kept.
        init(bfrontYear, bbackYear, (byte) bmonth, (byte) bday);
    }
}
