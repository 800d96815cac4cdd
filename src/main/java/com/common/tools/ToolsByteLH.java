/*
 * Converts between Java int, short and long values and their little-endian byte layouts, with the
 * least significant byte first. Each type has a decoder that reads from the start of an array and
 * one that reads at an offset. The offset decoder copies into a zero-filled scratch array and
 * delegates to the first. Each type also has an encoder that returns a fresh array and a writer
 * that copies that array into a caller buffer and returns the position just past it. The boolean
 * overloads write in place after checking the bounds.
 */
package com.common.tools;

/**
 * BYTE  和LH互相转换工具
 *
 */
 
public class ToolsByteLH {
	/**
	 * 字节转Integer，小端序
	 * @param buffer
	 * @param sourcePos
	 * @return
	 */
	public static int byteLHToInt(byte[] buffer, int sourcePos) {
        // Only four bytes are copied. The rest of the 20-byte scratch array stays zero, and the
        // one-argument decoder reads indices 0 to 3 only. arraycopy throws if fewer than four
        // bytes follow sourcePos.
        byte[] temp = new byte[20];
        System.arraycopy(buffer, sourcePos, temp, 0, 4);
        int number = ToolsByteLH.byteLHToInt(temp);
        return number;
    }
    /**
     * 字节转Integer，小端序
     * @param buffer 
     * @return
     */
    public static int byteLHToInt(byte[] buffer) {
        int n = 0;
        for (int i = 0; i < buffer.length && i < 4; i++) {
            // Each byte is made unsigned (0 to 255) and shifted into place. The bits never
            // overlap, so adding equals OR. A top byte of 0x80 or more lands in the sign bit: 78
            // 56 34 12 gives 0x12345678, while 00 00 00 80 gives Integer.MIN_VALUE. A buffer
            // shorter than four bytes decodes only what it holds.
            int x = (buffer[i] < 0 ? buffer[i] + 256 : buffer[i]) << (8 * i);
            n += x;
        }
        return n;
    }
    /**
     * int写入字节数组，小端序，返回写入后的位置
     * @param number
     * @param buffer
     * @param destPos
     * @return
     */
    public static int intToLH(int number, byte[] buffer, int destPos) {
        byte[] temp = intToLH(number);
        System.arraycopy(temp, 0, buffer, destPos, temp.length);
        // Returns the next free index so writes can be chained, e.g. destPos 10 yields 14.
        return destPos + temp.length;
    }
    /**
     * int转字节，小端序
     * @param n
     */
    public static byte[] intToLH(int n) {
        byte[] bytes = new byte[] { (byte) (n & 0x000000FF),
                (byte) (n >> 8 & 0x000000FF),
                (byte) (n >> 16 & 0x000000FF),
                (byte) (n >> 24 & 0x000000FF) };
        return bytes;
    }

	public static boolean intToLH(byte[] b, int start, int data) {
        boolean success = true;
        // Returns false and leaves b untouched when fewer than four bytes remain after start.
        if (b.length < (start + 4)) {
            success = false;
        } else {
            b[start + 0] = (byte) (data & 0x000000FF);
            b[start + 1] = (byte) (data >> 8 & 0x000000FF);
            b[start + 2] = (byte) (data >> 16 & 0x000000FF);
            b[start + 3] = (byte) (data >> 24 & 0x000000FF);
        }
        return success;
    }
	public static boolean shortToLH(byte[] b, int start, short data) {
        boolean success = true;
        // Same bounds rule with two bytes. The short is widened to int before shifting, and the
        // mask drops the sign-extension bits.
        if (b.length < (start + 2)) {
            success = false;
        } else {
            b[start + 0] = (byte) (data & 0x000000FF);
            b[start + 1] = (byte) (data >> 8 & 0x000000FF);
        }
        return success;
    }
	
    /**
     * short写入字节数组，小端序，返回写入后的位置
     * @param number
     * @param buffer
     * @param destPos
     * @return
     */
    public static int shortToLH(short number, byte[] buffer, int destPos) {
        byte[] temp = ToolsByteLH.shortToLH(number);
        System.arraycopy(temp, 0, buffer, destPos, temp.length);
        return destPos + temp.length;
    }
    public static byte[] shortToLH(short number) {
        byte[] bytes = new byte[] { (byte) (number & 0x000000FF),
                (byte) (number >> 8 & 0x000000FF) };
        return bytes;
    }
    /**
     * 字节转short，小端序
     * @param buffer
     * @param sourcePos
     * @return
     */
    public static short byteLHToShort(byte[] buffer, int sourcePos) {
        byte[] temp = new byte[20];
        System.arraycopy(buffer, sourcePos, temp, 0, 2);
        short number = ToolsByteLH.byteLHToShort(temp);
        return number;
    }
    /**
     * 字节转short，小端序
     * @param buffer
     * @return
     */
    public static short byteLHToShort(byte[] buffer) {
        short s0 = (short) ((buffer[0] < 0 ? buffer[0] + 256 : buffer[0]) & 0xff);
        short s1 = (short) ((buffer[1] < 0 ? buffer[1] + 256 : buffer[1]) & 0xff);
        // The compound shift narrows back to short, so a high byte of 0xFF becomes 0xFF00, read as
        // -256, before the OR with the low byte.
        s1 <<= 8;
        short n = (short) (s0 | s1);
        return n;
    }
    /**字节转short，小端序
     * @param buffer
     * @param sourcePos
     * @return
     */
    public static short byteLHToShort_feng(byte[] buffer, int sourcePos){
    	return byteLHToShort(buffer, sourcePos);
    }
    
    
    
    /**
     * long写入字节数组，小端序，返回写入后的位置
     * @param number
     * @param buffer
     * @param destPos
     * @return
     */
    public static int longToLH(long number, byte[] buffer, int destPos) {
        byte[] temp = ToolsByteLH.longToLH(number);
        System.arraycopy(temp, 0, buffer, destPos, temp.length);
        return destPos + temp.length;
    }
    /**
     * long转字节，小端序
     */
    public static byte[] longToLH(long number) {
        long temp = number;
        byte[] b = new byte[8];
        // Takes the low byte eight times, shifting right after each. The arithmetic shift fills
        // with sign bits, but only the eight original bytes are ever written.
        for (int i = 0, j = 7; i < b.length && j >= 0; i++, j--) {
            b[i] = new Long(temp & 0xff).byteValue();
            temp = temp >> 8;
        }
        return b;
    }
    /**
     * 字节转long，小端序
     * @param buffer
     * @param sourcePos
     * @return
     */
    public static long byteLHToLong(byte[] buffer, int sourcePos) {
        byte[] temp = new byte[20];
        System.arraycopy(buffer, sourcePos, temp, 0, 8);
        long number = ToolsByteLH.byteLHToLong(temp);
        return number;
    }
    /**
     * 字节转long，小端序
     * 
     * @param b
     * @return
     */
    public static long byteLHToLong(byte[] b) {
        // The 0xff mask alone fixes each term to the unsigned value of b[0] through b[7] in order,
        // whichever branch the sign test picks, so b[0] is the least significant byte.
        long s0 = (b[7] < 0 ? b[0] + 256 : b[0]) & 0xff;
        long s1 = (b[6] < 0 ? b[1] + 256 : b[1]) & 0xff;
        long s2 = (b[5] < 0 ? b[2] + 256 : b[2]) & 0xff;
        long s3 = (b[4] < 0 ? b[3] + 256 : b[3]) & 0xff;
        long s4 = (b[3] < 0 ? b[4] + 256 : b[4]) & 0xff;
        long s5 = (b[2] < 0 ? b[5] + 256 : b[5]) & 0xff;
        long s6 = (b[1] < 0 ? b[6] + 256 : b[6]) & 0xff;
        long s7 = (b[0] < 0 ? b[7] + 256 : b[7]) & 0xff;
        // s0不变
        s1 <<= 8;
        s2 <<= 16;
        s3 <<= 24;
        s4 <<= 8 * 4;
        s5 <<= 8 * 5;
        s6 <<= 8 * 6;
        s7 <<= 8 * 7;
        // The shifted terms occupy separate bytes, so OR assembles the value. For example, 01 00
        // 00 00 00 00 00 80 gives 0x8000000000000001.
        long n = s0 | s1 | s2 | s3 | s4 | s5 | s6 | s7;

        return n;
    }
}
