/*
 * Converts between byte arrays and hex text, taking each nibble from lookup tables, and parses hex
 * digits back into bytes.
 */
package com.norroro.commons.assist;

/**
 * 十六进制编解码
 */
public class HexUtils {

	private static final char[] DIGITS_LOWER = "0123456789abcdef".toCharArray();
	private static final char[] DIGITS_UPPER = "0123456789ABCDEF".toCharArray();

	/**
	 * 字节数组转带空格的大写十六进制字符串（用于日志），每 lineBytes 个字节换一行，
	 * 例如 {0x01, 0xAB} 得 "01 AB"。
	 * @param data 整个数组都会输出
	 * @param lineBytes 每行字节数，小于 1 时不换行
	 */
	public static String encodeHexStrWithSpase(byte[] data, int lineBytes) {
		if (data == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(data.length * 3);
		for (int i = 0; i < data.length; i++) {
			if (i > 0) {
				// A newline replaces the space before each byte whose index is a multiple of
				// lineBytes. For example, three bytes with lineBytes 2 give "01 02\n03".
				sb.append((lineBytes > 0 && i % lineBytes == 0) ? '\n' : ' ');
			}
			// Masking with 0x0F is needed because a negative byte sign-extends when shifted.
			sb.append(DIGITS_UPPER[(data[i] >> 4) & 0x0F]);
			sb.append(DIGITS_UPPER[data[i] & 0x0F]);
		}
		return sb.toString();
	}

	/**
	 * 字节数组转小写十六进制字符串，例如 {0x01, 0xAB} 得 "01ab"
	 */
	public static String encodeHexStr(byte[] data) {
		return encodeHexStr(data, true);
	}

	/**
	 * 字节数组转十六进制字符串
	 * @param toLowerCase true 小写，false 大写
	 */
	public static String encodeHexStr(byte[] data, boolean toLowerCase) {
		char[] digits = toLowerCase ? DIGITS_LOWER : DIGITS_UPPER;
		// Unlike encodeHexStrWithSpase, a null array throws NullPointerException here.
		char[] out = new char[data.length * 2];
		for (int i = 0, j = 0; i < data.length; i++) {
			out[j++] = digits[(data[i] >> 4) & 0x0F];
			out[j++] = digits[data[i] & 0x0F];
		}
		return new String(out);
	}

	/**
	 * 十六进制字符数组转字节数组，大小写均可
	 * @throws IllegalArgumentException 字符个数为奇数或含非十六进制字符
	 */
	public static byte[] decodeHex(char[] data) {
		int len = data.length;
		if ((len & 0x01) != 0) {
			throw new IllegalArgumentException("Odd number of characters.");
		}
		byte[] out = new byte[len >> 1];
		for (int i = 0, j = 0; j < len; i++, j += 2) {
			// The high digit comes first, so "aB" decodes to the single byte 0xAB.
			out[i] = (byte) ((toDigit(data[j], j) << 4) | toDigit(data[j + 1], j + 1));
		}
		return out;
	}

	private static int toDigit(char ch, int index) {
		if (ch >= '0' && ch <= '9') {
			return ch - '0';
		}
		if (ch >= 'a' && ch <= 'f') {
			return ch - 'a' + 10;
		}
		if (ch >= 'A' && ch <= 'F') {
			return ch - 'A' + 10;
		}
		throw new IllegalArgumentException("Illegal hexadecimal character " + ch + " at index " + index);
	}
}
