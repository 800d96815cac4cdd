/*
 * Parses a login response: a 16-byte UUID followed by 16 bytes of server time, held as eight
 * little-endian shorts. initPack turns the time into a "yyyy-MM-dd HH:mm:ss" string, skipping the
 * weekday and millisecond fields, and getPackage is the entry point that runs it on a fresh
 * instance.
 */
package com.common.orderprotocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 客户端登录应答
 * 格式	第 0-15 字节	16 字节UUID - 长度为 32 的16进制的字符串 需要在后续验证通讯中一直使用
 * 第 16-31 字节	16 字节服务器时间(双字节)”年YYYY/月MM/星期DA/日DD/小时HH/分钟MI/秒SS/毫秒MS
 */
public class CustomerLoginResponse {

    public static final int UUIDSIZE = 16;
    public static final int serverTimeSize = 16;

    // 登录生成的UUID 需要在后续验证通讯中一直使用
    private byte[] UUID = new byte[UUIDSIZE];

    //服务器时间(双字节)”年YYYY/月MM/星期DA/日DD/小时HH/分钟MI/秒SS/毫秒MS
    private String serverTime;
    //	应答包大小
    private int packSize;

    public byte[] getUUID() {
        return UUID;
    }

    /**
     * 返回使用的字节流长度
     *
     * @param buffer
     * @param srcPos
     * @return 返回使用的字节流长度
     */
    protected int initPack(byte[] buffer, int srcPos) {

        // The UUID is copied only when the offset is in range and at least 16 bytes remain;
        // otherwise srcPos is not advanced and the time is read from the original offset.
        if (srcPos >= 0 && srcPos < buffer.length) {

            if ((buffer.length - srcPos) >= UUID.length) {
                System.arraycopy(buffer, srcPos, UUID, 0, UUID.length);
                srcPos += UUID.length;
            }
        }
        //通过字节流转换为服务器时间格式
        ByteBuffer byteBuffer = ByteBuffer.wrap(buffer, srcPos, serverTimeSize);
        //设置字单位为short字节序为小端序
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        // 年YYYY
        int year = byteBuffer.getShort();
        //月MM
        int month = byteBuffer.getShort();
        //星期DA（跳过）
        byteBuffer.getShort();
        // 日DD
        int day = byteBuffer.getShort();
        // 小时HH
        int hour = byteBuffer.getShort();
        //分钟MI
        int minute = byteBuffer.getShort();
        //秒SS
        int second = byteBuffer.getShort();
        //毫秒MS（跳过）
        byteBuffer.getShort();
        Calendar calendar = Calendar.getInstance();
        // Calendar months start at zero, so a wire month of 1 maps to January. Milliseconds keep
        // the current time's value, but the format does not print them.
        calendar.set(year, month - 1, day, hour, minute, second);

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        serverTime = simpleDateFormat.format(calendar.getTime());
        srcPos += serverTimeSize;
        // Full input gives 32.
        packSize = srcPos;

        return srcPos;
    }

    public static CustomerLoginResponse getPackage(byte[] buffer) {
        CustomerLoginResponse response = null;

        // A null buffer returns null.
        if (null != buffer) {

            response = new CustomerLoginResponse();
            response.initPack(buffer, 0);
        }

        return response;
    }
}
