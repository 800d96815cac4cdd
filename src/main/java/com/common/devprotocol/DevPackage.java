package com.common.devprotocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 收发卡机相关配置包
 * 格式	第 0 字节	1 字节消息识别码
 * 第 1-2 字节	包体长度L，1 字节对应为高字节，2 字节对应为低字节（字节顺序：字节为 8 位，32 位为 2 个字节，字节顺序以 0 字节的最高为为基准）
 * 第 3-（L+2）字节	包体
 * 第（L+3）字节	校验和（从第 0 字节-第（L+2）字节累加相加，再按照 0-累加值的结果获取校验和，字节顺序以 0 字节的最高为为基准）
 */
public class DevPackage {


    //消息识别码
    private byte command;
    // 包数据长度
    private short dataLength;
    //包体内容BUF
    private byte[] dataBuffer;

    /**
     * 生成一个待发送的包
     *
     * @param command 命令
     * @param length  数据区域长度
     * @param dataBuf 数据区域字节流
     */
    public DevPackage(byte command, Integer length, byte[] dataBuf) {

        this.command = command;

        // The body is copied only for a positive length and a non-null buffer, and dataBuf must
        // hold at least length bytes. Otherwise the body stays null and dataLength stays 0.
        if (length > 0 && dataBuf != null) {

            dataLength = length.shortValue();
            dataBuffer = new byte[length.intValue()];
            System.arraycopy(dataBuf, 0, dataBuffer, 0, length);
        }
    }

    private DevPackage() {
    }

    /**
     * 返回消息识别码
     *
     * @return 消息识别码
     */
    public byte getIdentify() {
        return command;
    }

    /**
     * 获取包体长度值
     *
     * @return 包体长度值
     */
    public int getDataLen() {

        return dataLength;
    }

    /**
     * 获取包体内容buffer
     *
     * @return 包体内容buffer
     */
    public byte[] getData() {

        return dataBuffer;
    }

    /**
     * 获取字节流
     *
     * @return 包含消息识别码、包体长度和包体的ByteBuffer
     */
    public ByteBuffer getBytes() {

        // 数据缓冲区长度
        int buffersize = (dataLength > 0) ? (dataLength) : 0;
        // 整个包的缓冲区大小
        buffersize += 3;

        // Identifier, then a 2-byte big-endian length, then the body. No checksum byte is
        // appended, so a 5-byte body gives 8 bytes.
        ByteBuffer temp = ByteBuffer.allocate(buffersize);
        temp = temp.order(ByteOrder.BIG_ENDIAN);
        // command
        temp.put(command);
        //dataLength
        temp.putShort(dataLength);
        // 如果存在则添加dataBuffer
        if (dataBuffer != null && dataLength > 0) {
            temp.put(dataBuffer);
        }
        // Returned with position at the end, not flipped. Read it through array() or flip it
        // first.
        return temp;
    }

    /**
     * 整个包按照协议格式获取校验和值
     * 校验和（从第 0 字节-第（L+2）字节累加相加，再按照 0-累加值的结果获取校验和，字节顺序以 0 字节的最高为为基准）
     *
     * @param data 整个包的字节流
     * @return 返回校验和
     */
    public static byte checkSum(byte[] data) {

        // The last byte is skipped because it is the checksum slot. Only the low 8 bits of the sum
        // matter, so the whole frame then sums to 0 mod 256. For example, bytes 01 02 plus the
        // slot give FD.
        int sum = 0;
        //遍历
        for (int i = 0; i < data.length - 1; i++) {
            sum += (data[i]);
        }

        byte temp = new Integer(sum).byteValue();

        // (从第 0 字节-第（L+2）字节累加相加，再按照 0-累加值的结果获取校验和)
        return (byte) (0 - temp);
    }

    /**
     * 计算校验和
     * 累加data的前count个字节，再按照 0-累加值的结果获取校验和
     *
     * @param data 数据
     * @param count 参与计算的字节个数
     * @return 校验数
     */
    public static byte GetSum(byte[] data, int count) {
        // Same rule as checkSum, applied to the first count bytes.
        int sum = 0;
        for (int i = 0; i < count; i++) {
            sum += data[i];
        }
        return (byte) (0 - new Integer(sum).byteValue());
    }

    /**
     * 根据一个完整包的字节流生成设备操作相关的包
     *
     * @param buf  整个包的缓存
     * @param size 缓存数据长度
     * @return 完整的设备应答包
     */
    public static DevPackage getPackage(byte[] buf, int size) {

        ByteBuffer buffer = ByteBuffer.allocate(size);
        //放入消息体
        buffer.put(buf, 0, size);

        DevPackage devPackage = new DevPackage();

        //包长度的检查
        if (size < 4 + DevPackage.getHeadSize() || buffer == null || !buffer.hasArray()) {

            // Input shorter than the four leading bytes and the header yields a package with
            // identifier 0, length 0 and no body.
            return devPackage;
        }

        // The identifier is read at offset 4 and the length at 5-6, so buf is taken to carry four
        // bytes before the frame.
        int index = 4;
        //获取消息识别码
        devPackage.command = buffer.get(index++);

        //获取包长度的值
        devPackage.dataLength = buffer.getShort(index);
        // The body is copied only when dataLength + 7 is below size, so length 5 needs size 13 or
        // more. Otherwise dataBuffer stays null while dataLength keeps the header value.
        index += 2;

        //buffer准备读取数据
        buffer.position(index);
        //buffer中有足够长度的数据可供读取
        if (devPackage.dataLength > 0 && (devPackage.dataLength + 7) < size) {
            //获取包体内容
            devPackage.dataBuffer = new byte[devPackage.dataLength];
            buffer.get(devPackage.dataBuffer, 0, devPackage.dataLength);
            index += devPackage.dataLength;
        }

        return devPackage;
    }

    /**
     * 获取包的头部定义长度，可以是最少需要的长度，也可以是所有定义的长度
     *
     * @return 包头的长度
     */
    public static int getHeadSize() {
        // 消息识别码 1个字节
        // 包体长度  2个字节
        return 3;
    }

    /**
     * 通过包头获取包体的长度
     *
     * @param head 包头
     * @return 包体的长度
     */
    public static int getBodySize(byte[] head) {

        // Bytes 1-2 are read as unsigned big-endian, so 0x01 0x02 gives 258.
        return ((head[1] & 0xFF) << 8) | (head[2] & 0xFF);
    }

    /**
     * 根据识别码判断包是否是合法的
     *
     * @param head 消息识别码
     * @return 返回 0成功，返回-1失败
     */
    public static int isFrame(byte head) {

        // Returns 0 only for the five Command codes.
        int ret = -1;

        switch (head) {
            case DevNetProtocol.Command.CARD:
            case DevNetProtocol.Command.ERROR:
            case DevNetProtocol.Command.SETTING:
            case DevNetProtocol.Command.CAN:
            case DevNetProtocol.Command.KL:
                ret = 0;
                break;
            default: {
                ret = -1;
            }
        }

        return ret;
    }
}
