/*
 * Models a CAN frame as an int ID plus a small payload, and converts it to and from a byte layout:
 * a 4-byte ID, a 1-byte length, then the payload. The constructor clamps the length to what the
 * source array holds after the offset and copies those bytes into a buffer of its own. getBytes
 * writes that layout, and the static getPackage reads it back through the same constructor.
 */
package com.common.devprotocol;

import java.nio.ByteBuffer;

/**
 * CAN包
 *
 */
public class CANPackage {

    public static final int MAXDATASIZE = 8;
    public static final int MINDATASIZE = 1;

    // can包id
    private int canID;
    // 有效数据长度
    private byte dataSize;
    // 通过can传送过来的数据区域
    private ByteBuffer canData;

    public CANPackage(int ID, byte[] data, int srcoffset, int datalen) {
        setID(ID);
        setData(data, srcoffset, datalen);
    }

    /**
     * 设置CAN id
     *
     * @param ID
     */
    private void setID(int ID) {
        canID = ID;
    }

    /**
     * 设置CAN数据
     *
     * @param data
     * @param datalen 字节长度应该在MINDATASIZE和MAXDATASIZE，之间，并且datalen长度小于等于data部分的长度
     */
    private void setData(byte[] data, int srcoffset, int datalen) {
        if (data == null) {
            return;
        }
        // Only the low 8 bits of datalen are kept; for example, datalen 8 gives dataSize 8.
        dataSize = (byte) (datalen & 0xFF);
        // Clamps the copy so it cannot run past the source array: with a 6-byte array, offset 2
        // and datalen 8, dataSize becomes 4.
        if (dataSize + srcoffset > data.length) {
            dataSize = (byte) (data.length - srcoffset);
        }

        // When the size is not positive, canData stays null, so getCANData returns null and
        // getBytes writes no payload.
        if (dataSize > 0) {
            canData = ByteBuffer.allocate(dataSize);
            canData.put(data, srcoffset, dataSize);
        }
    }

    /**
     * 获取CAN ID
     *
     * @return can id
     */
    public int getCANID() {
        return canID;
    }

    /**
     * 获取CAN 数据
     *
     * @return 字节长度值在MINDATASIZE和MAXDATASIZE，之间
     */
    public int getDataLen() {
        return dataSize;
    }

    /**
     * 获取CAN 包的有效数据
     *
     * @return
     */
    public byte[] getCANData() {
        byte[] temp = null;
        if ((canData != null) && (canData.hasArray())) {
            // Hands out the buffer's backing array itself, sized exactly dataSize, so a caller's
            // changes show up in later getBytes output.
            temp = canData.array();
        }
        return temp;
    }

    /**
     * 获取CAN 包字节流
     *
     * @return BYTE数组
     */
    public byte[] getBytes() {

        // 4 ID bytes plus 1 length byte; 3 payload bytes give an 8-byte frame.
        int packsize = dataSize + 5;
        ByteBuffer tempBuffer = ByteBuffer.allocate(packsize);
        // 放入CANID
        tempBuffer.putInt(this.canID);
        // 放入有效数据长度
        tempBuffer.put(this.dataSize);
        // 放入有效数据
        if (this.canData != null) {
            byte[] temp = canData.array();
            tempBuffer.put(temp);
        }
        return tempBuffer.array();
    }

    /**
     * 根据缓冲区BUFFER生成一个CAN包
     *
     * @param buffer CAN包字节流
     * @param size   字节流长度
     * @return 生成的CAN 包
     */
    public static CANPackage getPackage(byte[] buffer, int size) {

        // 放入缓存
        ByteBuffer temp = ByteBuffer.allocate(size);
        temp.put(buffer, 0, size);
        // Rewinds after the put so reads start at the first byte; the default big-endian order
        // matches putInt in getBytes.
        temp.position(0);
        //读取ID
        int ID = temp.getInt();
        // 读取数据长度
        byte datalen = temp.get();
        // 读取数据
        byte[] data = new byte[datalen];
        // size must be at least 5 plus the length byte, or this read underflows.
        temp.get(data);
        CANPackage canPackage = new CANPackage(ID, data, 0, datalen);
        return canPackage;
    }
}
