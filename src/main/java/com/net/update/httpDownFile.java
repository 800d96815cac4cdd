/*
 * Provides HTTP helpers: a download-speed check guarded by a watchdog timer, and two ways to save
 * a URL's content to a file. checkSpeedFromHttp starts the timer before connecting. If reading has
 * not finished within 20 seconds, the timer closes inputStream, so the blocked read fails and the
 * method returns the poor-network message. startTimer and retTimer lock on synch, so creating and
 * cancelling the timer do not overlap with the timer's own retTimer call. Both download methods
 * copy 1024-byte blocks into a file that openFile creates fresh, replacing any existing one.
 */
package com.net.update;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.norroro.commons.log.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class httpDownFile {
	/**
	 * Shared between the measuring thread and the timer thread so the timer can close it; it is
	 * set back to null after a normal close.
	 */
	InputStream inputStream = null;
	/**
	 * Empty array used only as the lock object guarding timer.
	 */
	protected byte[] synch = new byte[0];
	Timer timer = null;
    private Context context = null;
	
	public httpDownFile(Context ctx){
    	  context = ctx;
      }
	/**
     * 启动定时器
     */
    public void startTimer(){    	
    	// Cancels any earlier timer first, so only one watchdog is ever pending.
    	retTimer();
    	synchronized(synch){
        	timer = new Timer();
        	timer.schedule(new TimerTask() {			
    			@Override
    			public void run() {
                    // Clears the timer field before closing the stream, so a later retTimer call
                    // finds nothing to cancel.
                    retTimer();
                    try{
                    	if(inputStream != null){
        		            inputStream.close();
                    	}
                    }catch(IOException e){
        			   e.printStackTrace();
        			}
    			}
    		}, 20000);
        }
    }
       
    /**
     * 取消定时器
     */
    public void retTimer(){
    	synchronized(synch){
        	if(timer != null){
    		timer.cancel();
    		timer = null;
                } 
    	 }
    }
    
    /**
     * Downloads a fixed test file below the base URL ustr and measures its throughput. The message
     * is in Simplified Chinese only when the locale equals Locale.SIMPLIFIED_CHINESE, and in
     * English for every other locale.
     */
    public String checkSpeedFromHttp(String ustr){
    	long filesize = 0;
		long time1;
		long time2;
		String str = "";
		Resources res = context.getResources(); 
	    Configuration conf =res.getConfiguration(); 
	    Locale lc = conf.locale;  
	     //获取当前的语言，通过比较locale得知当前语言  
	    startTimer();
		try{
		   URL url = new URL(ustr + "/setting/check_speed_file.txt");
		   URLConnection conn = url.openConnection();
		   conn.setConnectTimeout(10000);
		   conn.connect();
		   LogUtils.d("","测速地址："+url.toString());
		   inputStream = conn.getInputStream();
	       time1 = System.currentTimeMillis();
	       byte[] buffer = new byte[1024];
	       int totalCount = 0;	       
		   do{
			  totalCount = inputStream.read(buffer);
		      filesize += totalCount;			  
		   }while(totalCount>0);
		   inputStream.close();
		   inputStream = null;
		   retTimer();
		   time2 = System.currentTimeMillis();
		}catch (Exception e) {
			// Connection errors, the 10-second connect timeout and the watchdog closing the stream
			// all end here with the poor-network message.
			e.printStackTrace();
			retTimer();
			if(lc.equals(Locale.SIMPLIFIED_CHINESE)){
			   str = "网速不佳,请检查网络!";    
			}else{
			   str = "Poor Internet connection, please check the network";
			}			
			return str;
		}
		// Speed in KB/s is truncated to a whole number but kept as a double; for example 102400
		// bytes in 2000 ms gives 50.0 and the good-network message. A result of 0 leaves str
		// empty.
		long time3 = (time2-time1);
		double sec = (time3/1000.0);
		double speed = filesize/sec;
		double speed1 = (int)(speed/1024.0);
		if(speed1 > 0 && speed1 < 50){	
			if(lc.equals(Locale.SIMPLIFIED_CHINESE)){				
				str = "网速:"+speed1+"k/s,当前跟服务器的通信网速不佳,建议不要做业务";
			}else{				
				str = "network speed:"+speed1+"k/s,The current poor with server communication speed, suggest not to do business";
			}			
		}else if(speed1 >= 50){
			if(lc.equals(Locale.SIMPLIFIED_CHINESE)){
				str = "网速:"+speed1+"k/s,当前跟服务器的通信网速良好";				

			}else{				
				str = "network speed:"+speed1+"k/s,The current server with good communication network";
			}			
		}	
		return str;	           
    }
    
	/**
	 * Saves the content to readpath exactly as given. Returns null on any error, and also when
	 * openFile cannot create the file.
	 */
	public static File GetFileFromHttp(String urlstring, String readpath) {
		try {
			URL url = new URL(urlstring);
			URLConnection conn = url.openConnection();
			conn.connect();

			InputStream is = conn.getInputStream();// 获取文件 inputstream

			File file = openFile(readpath, false);
			if (file != null) {// 判断文件是否创建成功 没有创建成功直接退出
				FileOutputStream fileout = new FileOutputStream(file);
				byte[] buffer = new byte[1024];
				int tempCount = 0;
				do {
					tempCount = is.read(buffer);
					if (tempCount <= 0) {// 文件读取完毕 退出
						break;
					} else {
						fileout.write(buffer, 0, tempCount);
					}

				} while (true);
				fileout.close();
				is.close();
				return file;
			}else{
				return file;
			}
		} catch (Exception e) {						
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Saves to the update directory under the URL's last path segment; for example a URL ending in
	 * /a/b.apk is stored as b.apk there.
	 */
	public File GetFileFromHttp(String urlstring){
		try {
			URL url = new URL(urlstring);
			URLConnection conn = url.openConnection();
			conn.connect();
			
			InputStream is = conn.getInputStream();// 获取文件 inputstream			
			File file = openFile(urlstring.substring(urlstring.lastIndexOf('/')+1),true);
			if (file != null) {// 判断文件是否创建成功 没有创建成功直接退出
				FileOutputStream fileout = new FileOutputStream(file);
				byte[] buffer = new byte[1024];
				int tempCount = 0;
				do {
					tempCount = is.read(buffer);
					if (tempCount <= 0) {// 文件读取完毕 退出
						break;
					} else {
						fileout.write(buffer, 0, tempCount);
					}
				} while (true);
				fileout.close();
				is.close();
				return file;
			}else{
				return file;
			}
		} catch (Exception e) {			
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 创建下载文件和目录
	 * @param filepath 文件路径或文件名
	 * @param inUpdateDir 为true 封装绝对路径  为false 没有封装绝对路径 */
	protected static File openFile(String filepath,boolean inUpdateDir) {
		File file;
		//封装绝对路径
		if(inUpdateDir){
			file = new File("/mnt/sdcard/acmeco/update/" + filepath);
		}else{
			file = new File(filepath);
		}
		// A failed mkdirs is only logged; createNewFile below then throws, and the method returns
		// null.
		if (!file.getParentFile().exists()) {// 目录不存在 创建目录
			if (!file.getParentFile().mkdirs()) {// 创建目录失败 打印日志
				LogUtils.e("Log创建目录失败:" + file.getParentFile());
			}
		}
		boolean ret = false;
		try {
			ret = file.createNewFile();// 创建文件
		} catch (IOException e1) {			
			e1.printStackTrace();
			return null;
		}
		if (!ret) {// 文件已存在 删除文件重新创建
			try {
				file.delete();
				file.createNewFile();
			} catch (IOException e) {		
				e.printStackTrace();
				return null;
			}
		}
		file.canWrite();// 检查文件是否可写		
		return file;
	}
}
