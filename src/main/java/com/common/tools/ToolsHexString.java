/*
 * Formats byte arrays as hex text through HexUtils or String.format, and parses hex text back into
 * bytes. The offset variants shorten the length to stop at the array end instead of failing.
 */
package com.common.tools;

import com.norroro.commons.assist.HexUtils;

import java.util.Arrays;

public class ToolsHexString {
	/**
	 * 字节数组转带空格的十六进制字符串
	 * @param bData
	 * @return
	 */
	public static String ByteArraytoHexString(byte[] bData,int len) {
		// Arrays.copyOf pads with zero bytes when len exceeds the array, so those extra positions
		// show as 00.
		return HexUtils.encodeHexStrWithSpase(Arrays.copyOf(bData, len), 32);
	}
	/**转十六进制字符串
	 * @param bData
	 * @param nOffSet
	 * @param nLength
	 * @return
	 */
	public static String ByteArraytoHexString(byte[] bData, int nOffSet, int nLength) {
		int nFactLen = nLength;
		// Clamps to the array end. With a 10-byte array, offset 6 and length 8 give 4 bytes.
		if (nOffSet + nLength > bData.length) {
			nFactLen = bData.length - nOffSet;
		}
		byte[] tempData = new byte[nFactLen];
		System.arraycopy(bData, nOffSet, tempData, 0, nFactLen);
		return HexUtils.encodeHexStr(tempData);
	}

	/**
	 * 字节数组转16进制十六进制字符串
	 * @param barray 
	 * @param nOffset 偏移量
	 * @param len 长度
	 * @return
	 */
	public static String ByteArrayToHexString4(byte[] barray, int nOffset, int len) {
		int nFactLen = len;
		if(nOffset + len > barray.length){
			nFactLen = barray.length - nOffset;
		}
		byte[] tempData = new byte[nFactLen];
		System.arraycopy(barray, nOffset, tempData, 0, nFactLen);
		return HexUtils.encodeHexStr(tempData, false);
	}
	/**
	 * 字节数组转16进制十六进制字符串，每4字节以空格分隔
	 * @param barray 
	 * @param len 长度
	 * @return
	 */
	public static String ByteArrayToHexString4(byte[] barray, int len){
		StringBuilder DebugOut = new StringBuilder();
		for(int i = 0; i < len; i++){
            DebugOut.append(String.format("%02X", barray[i] & 0xff));
            // Adds a space after every fourth byte except the last, so 8 bytes give "01020304
            // 05060708" with no trailing space.
            if(i%4 == 3 && i != len -1)	{
            	DebugOut.append(" ");
            }
		}
		return DebugOut.toString();
	}
	
	/**16进制字符串转字节数组
	 * @param hexString
	 * @return
	 */
	public static byte[] hexStringToByteArray(String hexString) {
		// Null or empty input yields null rather than an empty array.
		if (hexString == null || hexString.equals("")) {
			
			return null;
		}
		return HexUtils.decodeHex(hexString.toCharArray());
	}

	/**
	 * 字节数组转换成十六进制的字符串
	 * @param src
	 * @return
	 */
	public static String byteArrayToHexString(byte[] src) {
		if (src == null || src.length <= 0) {
			return null;
		}
		return  HexUtils.encodeHexStr(src);
	}
	/**整型转换16进制，长度固定为4，不足前面补零
	 * @param iValue
	 * @return
	 */
	public static String IntToHexString4(int iValue) {
		String strHex = Integer.toHexString(iValue);
		// Pads only up to four digits and keeps longer values whole. 0xAB gives "00AB", 0x12345
		// gives "12345", and a negative value gives eight digits.
		while(strHex.length() < 4){
			strHex = "0" + strHex;
		}
		return strHex.toUpperCase();
	}
}
