/*
 * Provides file helpers that prune a directory down to a file count, create an empty file together
 * with its parent directories, and read a whole file into a byte array. Failures are logged or
 * printed and reported as null rather than thrown.
 */
package com.common.tools;

import android.util.Log;

import com.norroro.commons.log.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;

public class ToolsFile {
	public static void clearDirectory(String strDirectory, int MaxFile) {
        File dir = new File(strDirectory);
        if (dir.exists()) {
            File[] subFile = dir.listFiles();
            if (subFile != null) {
                int fileNum = subFile.length;
                // Nothing happens unless the entry count exceeds MaxFile. Subdirectories count
                // toward the total but are never deleted.
                if (fileNum > MaxFile) {
                    // 按文件名排序，从最前面的开始删除
                    TreeMap<String, File> tm = new TreeMap<String, File>();
                    for (int i = 0; i < fileNum; i++) {
                        if (subFile[i] != null) {
                            tm.put(subFile[i].getName(), subFile[i]);
                        }
                    }
                    int needDel = fileNum - MaxFile;
                    int j = 0;
                    int listCount = tm.size();
                    for (int i = 0; i < fileNum && j < needDel && i < listCount; i++) {
                        Map.Entry<String, File> tempEntry = tm.firstEntry();
                        File tempFile = tempEntry.getValue();
                        if (tempFile != null) {
                            if (tempFile.exists() && tempFile.isFile()) {
                                // j counts a file once delete is attempted, whatever delete
                                // returns. The entry is removed from the map either way, so the
                                // next pass takes the next name.
                                j++;
                                tempFile.delete();
                            }
                        }
                        tm.remove(tempEntry.getKey());
                    }
                }
            }
        }

    }
    public static File openFile(String strPath) {
        File FileTemp = new File(strPath);
        try {
            if (!FileTemp.getParentFile().exists())// 父目录不存在创建父目录
            {
                if (!FileTemp.getParentFile().mkdirs()) {
                    Log.e("Log", "创建目录失败:" + FileTemp.getParentFile());
                }
            }
            // createNewFile returns false when the file already exists. Deleting and recreating it
            // means callers always get an empty file.
            if (!FileTemp.createNewFile()) {
                try {
                    FileTemp.delete();
                    FileTemp.createNewFile();
                } catch (IOException ex) {
                    ex.printStackTrace();
                    return null;
                }
            }

            FileTemp.canWrite();
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return FileTemp;
    }
	public static byte[] getFileToByte(File f) {
		
		if(!f.exists()){//文件不存在
			LogUtils.e("要打开的文件不存在(" + f.getName() + ")");
			return null;
		}
		byte[] filecontent = null;
		
		InputStream in = null;
		try {
			in = new FileInputStream(f);
			// Sizes the array from available() and fills it with a single read call.
			filecontent = new byte[in.available()];
			in.read(filecontent);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			
			LogUtils.e("找不到文件(" + f.getName() + ")");
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			LogUtils.e("IO异常(" + f.getName() + ")");
			// On an IO error this returns the array if it was already allocated, possibly only
			// partly filled, and null otherwise.
			return filecontent;
		}
		finally{
			try {
				if (in!=null) {
					in.close();
				}
			} catch (Exception e2) {
				LogUtils.e("FileTools:" + e2.toString());
			}
		}
		return filecontent;
	}
}
