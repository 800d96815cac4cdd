/*
 * Finds a writable storage directory with enough free space, trying the primary external storage
 * first and then mount points parsed from the output of the mount command. A single shared
 * instance caches the outcome: hasAvailableDirectory runs checkStorageDir only while checked is
 * false, and setMinBlockSize or getClassStorageDirectory(true) clear that flag to force a fresh
 * probe. A successful check records the directory in storageDir, which getLanmerelAvailableDir and
 * getAvailableMemorySize then read, so those belong after a check that returned true.
 * lastErrorString holds the reason the most recent probe failed.
 */
package com.common;

import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/* 描述:
 *  本类主要提供了可用存储目录的获取
 *  优先级1.sdcard目录 2.其它挂载的目录如usb或其它
 */
public class ClassStorageDirectory
{
	private static ClassStorageDirectory classStorageDirectory=null;
	public static String ERROR_NODIRECTORY="directory not found";
	public static String ERROR_UNWRITABLE="unwritable";
	public static String ERROR_UNENOUTHSPACE="no space";
	public static String ERROR_NONE="no error";
	
	private String storageDir=null;
	private String lastErrorString;
	/**
	 * Required free space in bytes; checkDir compares it in whole kilobytes.
	 */
	private long minBlockSize=0;
	private boolean hasStorageDir=false;
	private boolean checked=false;
	
	/**
	 * Lazily creates the shared instance; passing true only marks the cached result stale, and the
	 * actual probe runs on the next hasAvailableDirectory call.
	 */
	public synchronized static ClassStorageDirectory getClassStorageDirectory(boolean reCheck)
	{
		if(classStorageDirectory==null)
		{
			classStorageDirectory=new ClassStorageDirectory();	
		}
		if(reCheck==true)
		{
			classStorageDirectory.checked=false;
		}
		return classStorageDirectory;
	}
	
	/* 描述:设置最小可用空间
	 * 参数:判断是否存在可用目录时，存储空间的限制
	 * 注:如不设置默认为0，表明判断可用的目录只需要判断可写
	 */
	public synchronized void setMinBlockSize(long minBlockSizeCheck)
	{
		minBlockSize=minBlockSizeCheck;
		checked=false;
	}
	
	public synchronized String getLanmerelAvailableDir()
	{
		return storageDir+File.separator+"lanmerel";	
	}
	
	/* 获取目录的可写空间 以字节为单位
	 */
	public synchronized long getAvailableMemorySize()
	{
		StatFs statfs=new StatFs(storageDir);
		long availableBlocks=0;
		long blockSize=0;
		long totalSize=0;
		
		blockSize=statfs.getBlockSize();
		availableBlocks=statfs.getAvailableBlocks();
		// Result is in bytes, for example 4096-byte blocks with 250 available give 1,024,000;
		// storageDir is only set by a successful check.
		totalSize=blockSize*availableBlocks;
		return totalSize;
	}
	
	public synchronized String getLastErrorString()
	{
		return lastErrorString;
	}
	
	/* 描述:是否存在可用目录
	 * 返回:true存在
	 * 		false 不存在
	 * 注:如果想获得最新判断结果可调用checkStorageDir
	 */
	public synchronized boolean hasAvailableDirectory()
	{
		if(checked==false){
			hasStorageDir=checkStorageDir(minBlockSize);
		}
		return hasStorageDir;
	}
	
	/* 描述:重新判断是否存在可用目录
	 * 返回:true存在
	 * 		false 不存在
	 * 注:调用本方法将实时重新判断存储目录的情况并设置本对象到已判断状态
	 */
	public boolean checkStorageDir(long minBlockSize)
	{
		// Resetting state up front leaves the object marked as checked with a false result unless
		// some directory passes.
		this.minBlockSize=minBlockSize;
		//初始化
		lastErrorString=ERROR_NODIRECTORY;
		checked=true;
		hasStorageDir=false;
		//首先判断sdcard目录是否存在
		String state=android.os.Environment.getExternalStorageState();
		log("getExternalStorageState:"+state);
		if(state.equals(android.os.Environment.MEDIA_MOUNTED))
		{
			File file=Environment.getExternalStorageDirectory();
			log("sdcardDir:"+file.getPath());
			if(checkDir(file.getPath(),this.minBlockSize))
			{
				storageDir=file.getPath();
				hasStorageDir=true;
				lastErrorString=ERROR_NONE;
				return hasStorageDir;
			}
		}
		Process process=null;
		InputStream inputStream=null;
		InputStreamReader inputStreamReader=null;
		BufferedReader bufferedReader=null;
		try {
			//然后其它目录
			process=Runtime.getRuntime().exec("mount");
			inputStream=process.getInputStream();
			inputStreamReader=new InputStreamReader(inputStream);
			String mount=new String();
			String s;
			bufferedReader=new BufferedReader(inputStreamReader);
			//循环获取mount命令的输出
			while((s=bufferedReader.readLine())!=null)
			{
				if(s.contains("secure")){
					continue;
				}
				if(s.contains("asec")){
					continue;
				}
				if(s.contains("fat"))
				{
					String [] strings = s.split(" ");
					if(strings!=null&&strings.length>1)
					{
						mount=mount.concat(strings[1]+"*");
					}
				}else if(s.contains("fuse")){
					String [] strings = s.split(" ");
					if(strings!=null&&strings.length>1)
					{
						mount=mount.concat(strings[1]+"*");
					}
				}
			}
			//分割得到的目录
			String[] filesStrings=mount.split("\\*");
			if(filesStrings==null||filesStrings.length==0)
			{
				lastErrorString=ERROR_NODIRECTORY;
				hasStorageDir=false;
			}else{
				// Candidates are tried in the order mount printed them and the first one passing
				// checkDir wins; checkDir also leaves lastErrorString describing the last
				// candidate tried.
				for(int i=0;i<filesStrings.length;i++)
				{
					log("check dir:"+filesStrings[i]);
					if(checkDir(filesStrings[i],this.minBlockSize))
					{
						storageDir=filesStrings[i];
						hasStorageDir=true;
						break;
					}
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			hasStorageDir=false;
		} catch (IOException e) {
			e.printStackTrace();
			hasStorageDir=false;
		}finally{
			try {
				if(inputStream!=null)
				{
					inputStream.close();
				}
				if(inputStreamReader!=null)
				{
					inputStreamReader.close();
				}
				if(bufferedReader!=null)
				{
					bufferedReader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			if(process!=null)
			{
				process.destroy();
			}
		}
		return hasStorageDir;
	}
	
	private boolean checkDir(String dir,long minBlockSize)
	{
		long ablockSize=0;
		long blockCounts=0;
		long totalSize=0;
		// Writability is tested by creating and deleting a throwaway file; an IOException from
		// createNewFile marks the directory unwritable.
		File file=new File(dir,"test.txt");
		try {
			if(file.getParentFile()!=null&&file.getParentFile().exists()==false){
				lastErrorString=ERROR_NODIRECTORY;
				log("目录不存在:"+dir);
			}
			file.createNewFile();
			if(file.exists()){
				file.delete();
			}
			//判断目录下可写空间是否满足指定要求
			StatFs statfs=new StatFs(dir);
			ablockSize=statfs.getBlockSize();
			blockCounts=statfs.getAvailableBlocks();
			// Requirements up to 1024 bytes are met by any single free block of at least 1 KB.
			if(minBlockSize<=1024&&ablockSize>=1024&&blockCounts>=1)
			{
				lastErrorString=ERROR_NONE;
				return true;
			}
			// Otherwise free space is compared in kilobytes: 4096-byte blocks with 100 free give
			// 400, against 1024 for a 1,048,576-byte requirement, so the check fails with
			// ERROR_UNENOUTHSPACE.
			totalSize=(ablockSize/1024)*blockCounts;
			if((totalSize>=(minBlockSize/1024)))
			{
				lastErrorString=ERROR_NONE;
				return true;
			}
			lastErrorString=ERROR_UNENOUTHSPACE;
		} catch (IOException e) {
			lastErrorString=ERROR_UNWRITABLE;
			e.printStackTrace();
			log(e.getLocalizedMessage());
		}
		return false;
	}
	
	private void log(String msg){
		Log.i("main", msg);
	}
}
