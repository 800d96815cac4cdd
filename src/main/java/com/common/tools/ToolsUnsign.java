/*
 * Widens signed values to their unsigned range by masking, and reads unsigned big-endian values
 * from byte arrays.
 */
package com.common.tools;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * 无符号数据处理
 *
 */
public class ToolsUnsign {
	
	public static int fromShort(short source) {
		return source & 0xFFFF;
	}

	public static short fromByte(byte source) {
		return (short) (source & 0xFF);
	}

	public static long fromInt(int source) {
		return source & 0xFFFFFFFFL;
	}

	public static long getUnsinInt(byte buffer[], int offset) {
		ByteBuffer temp = ByteBuffer.allocate(4);
		// ByteBuffer defaults to big-endian, unlike ToolsByteLH, so bytes 00 00 01 00 give 256.
		// The position is reset because put left it at the end.
		temp.put(buffer, offset,4);
		((Buffer) temp).position(0);
		long data = ToolsUnsign.fromInt(temp.getInt());
		return data;
	}
	public static int getUnsinShort(byte buffer[], int offset) {
		ByteBuffer temp = ByteBuffer.allocate(2);
		temp.put(buffer, offset,2);
		((Buffer) temp).position(0);
		int data = ToolsUnsign.fromShort(temp.getShort());
		return data;
	}
}
