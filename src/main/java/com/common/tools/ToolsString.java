package com.common.tools;

import java.nio.charset.Charset;
import java.util.StringTokenizer;

/**
 * BYTE i字符串互相转换工具
 *
 */
 
public class ToolsString {
	
	/**
	 * byte[]转字符串，当时以'\0'结尾的ascii字符
	 * @param valArr
	 * @param srcPos
	 * @param maxLen
	 * @return
	 */
	@Deprecated
	public static String byteToString(byte[] valArr, int srcPos, int maxLen){
		String ret;
		int index = 0;
		// Stops at the first zero byte, after maxLen bytes or at the array end. Decodes with the
		// platform default charset.
		while(index + srcPos < valArr.length && index < maxLen && valArr[index + srcPos] != 0){
			index ++;
		}
		byte[] temp = new byte[index];
		System.arraycopy(valArr, srcPos, temp, 0, index);
		ret = new String(temp);
		
		return ret;
	}
	
	/**byte[]转字符串，字符串编码由应用层指定
	 * @param valArr
	 * @param srcPos
	 * @param maxLen
	 * @param charsetName
	 * @return
	 */
	public static String byteArrayToString(byte[] valArr, int srcPos, int maxLen,final String charsetName){
		// Decodes exactly maxLen bytes. trim drops leading and trailing characters up to space,
		// which includes NUL padding.
		return new String(valArr,srcPos, maxLen,Charset.forName(charsetName)).trim();
	}
	/**转化结果存入原byte[],写入到指定位置，超过数组长度舍弃。客户端使用机器默认字符集
	 * @param stringIn
	 * @param buffer
	 * @param destPos
	 * @return
	 */
	public static int stringToByteArray(String stringIn, byte[] buffer, int destPos){
		byte temp[] = stringIn.getBytes();
		if (temp != null) {
			int maxlen = temp.length;
			// Truncates to fit: with buffer length 10, destPos 8 and 5 bytes, 2 bytes are written
			// and 10 is returned.
			if (temp.length + destPos > buffer.length) {
				maxlen = buffer.length - destPos;
			}
			System.arraycopy(temp, 0, buffer, destPos, maxlen);
			destPos += maxlen;
		}
		
		return destPos;
	}
	/**转化结果存入原byte[],指定字符串编码
	 * @param stringIn
	 * @param buffer
	 * @param destPos
	 * @param charsetName
	 * @return
	 */
	public static int stringToByteArray(String stringIn, byte[] buffer, int destPos,String charsetName){
		byte temp[] = stringIn.getBytes(Charset.forName(charsetName));
		if (temp != null) {
			int maxlen = temp.length;
			if (temp.length + destPos > buffer.length) {
				maxlen = buffer.length - destPos;
			}
			System.arraycopy(temp, 0, buffer, destPos, maxlen);
			destPos += maxlen;
		}
		
		return destPos;
	}
	/**字符串分隔，去除分隔字符串
	 * @param str:原字符串
	 * @param divisionChar:分隔符
	 * @return
	 */
	public static String[] stringSplit(String str, String divisionChar){
		// Every character of divisionChar is a delimiter and empty tokens are dropped: "a,,b" with
		// "," gives {"a","b"}.
		StringTokenizer tokenizer = new StringTokenizer(str, divisionChar);
		String strArray[] = new String[tokenizer.countTokens()];
		int index = 0;
		while(tokenizer.hasMoreElements()){
			strArray[index] = tokenizer.nextToken();
			index++;
		}
		return strArray;
	}
	
	
}
