package com.common.devprotocol;

import java.nio.ByteBuffer;

/**
 * COM 错误返回包，有可能只有错误码
 *
 */
public class ComErrorPackage {

    // 错误码
    private short errorID;

    public ComErrorPackage(Integer error) {
        // Only the low 16 bits are kept, so 65535 is stored as 0xFFFF and getError returns -1.
        errorID = error.shortValue();
    }

    /**
     * 获取错误码
     *
     * @return 错误码
     */
    public int getError() {
        return errorID;
    }

    /**
     * 获取字节流
     *
     * @return 2个字节的byte数组
     */
    public byte[] getBytes() {

        ByteBuffer temp = ByteBuffer.allocate(2);

        // Written as two bytes, big-endian.
        temp.putShort(errorID);

        return temp.array();
    }

    /**
     * 根据BYTE数组生成COM 错误提示包
     *
     * @param buffer
     * @param size
     * @return COM 错误提示包
     */
    public static ComErrorPackage getPackage(byte[] buffer, int size) {
        //放入包缓存
        ByteBuffer temp = ByteBuffer.wrap(buffer, 0, size);
        // 获取错误代码
        int error = temp.getShort();
        // The code is taken from the first two bytes of buffer, big-endian.
        ComErrorPackage comErrorPackage = new ComErrorPackage(error);

        return comErrorPackage;
	}
}
