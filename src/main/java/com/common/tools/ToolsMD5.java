/*
 * Computes MD5 digests of file contents in two ways: by streaming the file in 256 KiB chunks, or
 * by hashing a byte array read fully into memory. It also compares and renders 16-byte digests.
 * The streaming methods open and close their own streams. getFileMD5 reads through
 * ToolsFile.getFileToByte and hashes with the byte-array overload.
 */
package com.common.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 获取文件的MD5码
 *
 */
 
public class ToolsMD5 {

    /**
     * Algorithm name that getFileMD5Byte and the byte-array overload pass to
     * MessageDigest.getInstance.
     */
    public static final String Algorithm = "MD5";

    public static byte[] getFileMD5Byte(String FilePath) {

        MessageDigest mDigest = null;
        FileInputStream fis = null;
        try {
            //read file data
            fis = new FileInputStream(new File(FilePath));
            byte[] buffer = new byte[1024 * 256];
            int numRead = 0;
            mDigest = MessageDigest.getInstance(Algorithm);
            // read returns -1 at end of file, which ends the loop. If an IOException occurs
            // midway, mDigest is already set, so the method returns the digest of the bytes read
            // so far. It returns null when the file could not be opened or MD5 is unavailable.
            while ((numRead = fis.read(buffer)) > 0) {
                mDigest.update(buffer, 0, numRead);
            }

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (mDigest == null) {
            return null;
        }
        return mDigest.digest();
    }
    
    /**
     * 求出文件内容的md5数据
     * @param inputFile - 输入文件的路径
     * @return md5字节数组
     * @throws IOException 计算md5时错误，返回此异常
     */
    public static byte[] getFileDataMD5(String inputFile) throws IOException {
		// 缓冲区大小（这个可以抽出一个参数）
		int bufferSize = 256 * 1024;
		FileInputStream fileInputStream = null;
		DigestInputStream digestInputStream = null;
		byte[] resultByteArray = null;
		try {
			// 拿到一个MD5转换器（如果想要SHA1参数换一下）
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");

			// 使用DigestInputStream
			fileInputStream = new FileInputStream(inputFile);
			digestInputStream = new DigestInputStream(fileInputStream,
					messageDigest);

			// read的过程中进行MD5处理，直到读完文件
			byte[] buffer = new byte[bufferSize];
			// DigestInputStream updates the digest on every read, so the empty loop body only
			// drains the file.
			while (digestInputStream.read(buffer) > 0)
				;

			// 获取最终的MessageDigest(里面存放的就是md5结果了)
			resultByteArray = digestInputStream.getMessageDigest().digest();
		} catch (NoSuchAlgorithmException e) {
		} finally {
			// If opening the file failed, both streams are still null. The exceptions raised here
			// are swallowed, and the FileNotFoundException from opening reaches the caller.
			try {
				digestInputStream.close();
			} catch (Exception e) {
			}
			try {
				fileInputStream.close();
			} catch (Exception e) {
			}
		}
		return resultByteArray;
	}
    /**
     * 获取文件的md5
     * @param filename
     * @return
     */
    public static byte[] getFileMD5(String filename){
    	byte[] filecontent;
    	filecontent = ToolsFile.getFileToByte(new File(filename));
		// Loads the whole file into memory first. A missing or unreadable file gives null.
		return getFileDataMD5(filecontent);
    }
    public static byte[] getFileDataMD5(byte[] filecontent) {

        MessageDigest mDigest;
        if(filecontent==null){
        	return null;
        }
        try {
            mDigest = MessageDigest.getInstance(Algorithm);
            mDigest.update(filecontent);

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
        
        return mDigest.digest();
    }

    /**
     * compare the first 16 bytes of two md5 digests
     */
    public static boolean checkMD5(byte[] Md5data1, byte[] Md5data2) {
        // A null digest or one shorter than 16 bytes never matches, and any bytes beyond the
        // sixteenth are ignored.
        if (Md5data1 == null || Md5data2 == null || Md5data1.length < 16 || Md5data2.length < 16 ) {

            return false;
        }

        for(int i=0; i<16; i++){
            if(Md5data1[i] == Md5data2[i])
                continue;
            else
                return false;
        }

        return true;
    }
    public static String Md5ByteToString(byte[] md5){
    	StringBuffer buf = new StringBuffer("");
        
        int i;
        for (int offset = 0; offset < md5.length; offset++) {

            i = md5[offset];

            // Turns the signed byte into 0..255 and pads values below 16 with a zero, giving two
            // lowercase hex digits per byte. A 16-byte digest therefore yields 32 characters.
            if (i < 0)
                i += 256;
            if (i < 16)
                buf.append("0");

            buf.append(Integer.toHexString(i));
        }
         
        // The substring(8, 24) printed below needs at least 12 input bytes, or it throws.
        String result = buf.toString(); // 32位的md5字符串
        
        // 16位的md5字符串
        System.out.println("mdt 16bit: " + buf.toString().substring(8, 24));
        System.out.println("md5 32bit: " + buf.toString());
        return result;
    }
}
