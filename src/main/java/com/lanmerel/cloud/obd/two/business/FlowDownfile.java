/*
 * Downloads a list of server files one at a time into the local download folder and tells
 * FlowControl to load them once all are done. downLoadOperate fills m_fileMap from the given
 * paths, then downLoadFile starts the first entry not yet downloaded. Each success marks its entry
 * and calls downLoadFile again, so the files form a chain until none remain. getHwFile and
 * getSecurityFile then pick names from the same map, and deleteFiles removes the saved copies.
 */
package com.lanmerel.cloud.obd.two.business;

import com.common.LocalProtocol;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.lanmerel.cloud.obd.three.build.config.YhConfig;
import com.lanmerel.cloud.obd.two.R;
import com.lanmerel.cloud.obd.two.ui.activity.FlowControl;
import com.lanmerel.cloud.obd.two.ui.activity.WebServerProtocal;
import com.lanmerel.cloud.obd.two.ui.activity.UiProtocol;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.Header;

public class FlowDownfile {
	//用于记录文件列表的下载、保存情况
	private HashMap<String, FileInfo> m_fileMap = new HashMap<String, FileInfo>();

	//用于回调主界面提示信息、加载文件、下一步业务逻辑等
	private FlowControl ctx = null;

	//下载文件时，需要用到异步请求对象，由主界面传入
	private AsyncHttpClient asyncHttpClient = null;

	//带两个参数的构造函数
	public FlowDownfile(AsyncHttpClient httpClient,FlowControl acwork)
	{
		ctx = acwork;
		asyncHttpClient = httpClient;
	}

	//外部接口：获取本地硬件文件
	public String getHwFile()
	{
		return getFile(".dev");		
	}
	
	//外部接口：获取本地安全文件
	public String getSecurityFile()
	{
		return getFile(".sec");		
	}
	
	//根据扩展名(后缀)获取需要的文件
	private String getFile(String suffix)
	{
		if(m_fileMap == null || m_fileMap.size() == 0)
			return "";
		else{
			Iterator<String> iterator = m_fileMap.keySet().iterator();
			while(iterator.hasNext()){
				String key = iterator.next();
				FileInfo fi = m_fileMap.get(key);
				// Case-insensitive substring match; the first hit in HashMap order wins, e.g.
				// "A.DEV" matches ".dev", and "" is returned when nothing matches.
				if(fi.getFileName().toLowerCase().contains(suffix))	//包括
					return fi.getFileName();
			}
		}
		return "";		
	}
	
	//业务：开始下载操作
	public void downLoadOperate(Object obj)
	{
		try
		{    
			if (obj != null && (obj instanceof String[]))
			{
				String[] filesPaths = (String[])obj;
				for (String filePath : filesPaths)
				{
					// Keeps the text after the last slash, e.g. "fw/a.dev" gives "a.dev"; paths
					// ending in the same name overwrite each other in the map.
					String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);

					FileInfo file = new FileInfo(WebServerProtocal.getBaseServerUrl()
							+ filePath, fileName, false);
					m_fileMap.put(fileName, file);
				}
			}
		} 
		catch (Exception e)
		{
			e.printStackTrace();
			failFinish("文件列表解析异常");
			ctx.print(1, "文件列表解析异常");
		}

		// Runs even after a parse exception, so entries added before the failure are still
		// downloaded.
		downLoadFile();
	}
	
	//业务：下载单个文件
	private void downLoadFile()
	{
		FileInfo fileInfo = null;
		// Iterates in HashMap order, so the download order is unspecified.
		for (String key : m_fileMap.keySet())
		{
			FileInfo file = m_fileMap.get(key);
			if (!file.getIsDownloaded().booleanValue())
			{
				fileInfo = file;
				break;
			}
		}

		if (fileInfo != null)
		{
			ctx.print(1, "准备下载文件：" + fileInfo.getFileName());
			File fileSave = new File(YhConfig.getInstance().DOWNLOAD_DEV_FILES_FOLDER+ fileInfo.getFileName());
			//根据请求的URL生成文件到指定的路径
			asyncHttpClient.get(fileInfo.getURL(),getDownloadFileHandler(fileSave));
		}
		else{
			//所有文件下载完成
			ctx.print(1, "所有文件下载完成！");
			ctx.loadFile();
		}
	}
	
	//下载单个文件处理
	private FileAsyncHttpResponseHandler getDownloadFileHandler(File file)
	{
		return new FileAsyncHttpResponseHandler(file)
		{
			String strMsg = ctx.getString(R.string.work_download_program_ing);
			String strFail = ctx.getString(R.string.work_req_file_failed);
			boolean bFirst_onProgress = false;
			long lTotalSize = 0;
			
			public boolean isUpload() {
				return false;
			}

			//update the progress information
			@Override
			public void onProgress(int bytesWritten, int totalSize)
			{
				if (!bFirst_onProgress)
				{
					// The first reported total is remembered, and later calls with a different
					// total are ignored.
					lTotalSize = totalSize;
					bFirst_onProgress = true;
				}

				if (lTotalSize == totalSize)
				{
					// Widened to long because an int product would overflow past about 21 MB; e.g.
					// 512 of 2048 bytes gives 25, and a total of 0 or less shows -1.
					long scaled = (long) bytesWritten * 100;
					String myMsg = String.format("下载进度 %d%%", Long.valueOf(totalSize > 0 ? scaled / totalSize : -1L));
					ctx.SendCommandToUI(UiProtocol.addStatus, myMsg);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable,
					File file) {
				ctx.print(1, String.format(strFail, file.getName(),statusCode));
				failFinish(String.format(strFail, file.getName(), statusCode));
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, File file) {
				ctx.print(1, "下载文件成功："+file.getName());
				
				try
				{
					// Looks up the entry by the saved file's name, which is the map key built in
					// downLoadOperate.
					m_fileMap.get(file.getName()).setIsDownloaded(true);
				}catch (NullPointerException e)
				{
					failFinish(String.format(strFail, file.getName(),"E:null"));
					e.printStackTrace();
				}				
				
				// Reached both on success and after the catch; the next pending file starts or, if
				// none remains, loadFile runs.
				downLoadFile();
			}

		};
	}
	
	//提示信息至主界面，出错处理
	private synchronized void failFinish(String description)
	{
		ctx.SendCommand(LocalProtocol.WorkError.WORK_ERROR_ERROR, description);
	}
	
	//删除本地文件
	public void deleteFiles(){
	      for (Iterator iterator = m_fileMap.keySet().iterator(); iterator.hasNext();)
	      {
	        String key = (String)iterator.next();
	        FileInfo value = m_fileMap.get(key);
	        // Rebuilds the path from the folder and name the same way downLoadFile did.
	        File file = new File(YhConfig.getInstance().DOWNLOAD_DEV_FILES_FOLDER + value.fileName);
	        if (file.exists()){
	          try
	          {
	            if (!file.canWrite())
	            {
	              // Made writable first so the delete can proceed; any exception is only printed.
	              file.setWritable(true);	
	            }
	            file.delete();
	          } catch (Exception e)
	          {
	            e.printStackTrace();
	          }
	        }
	      }
	}
	
	//成员类，每个文件的基本信息记录
	private class FileInfo
	{
		private String URL;
		private String fileName;
		private Boolean isDownloaded;

		private FileInfo(String url, String fileName, boolean isDownloaded)
		{
			this.URL = url;
			this.fileName = fileName;
			this.isDownloaded = Boolean.valueOf(isDownloaded);
		}

		public String getURL()
		{
			return URL;
		}

		public String getFileName()
		{
			return fileName;
		}

		public Boolean getIsDownloaded()
		{
			return isDownloaded;
		}

		public void setIsDownloaded(boolean isDownloaded)
		{
			this.isDownloaded = Boolean.valueOf(isDownloaded);
		}

	}
}
