/*
 * Lists the servers stored for the current work server's language and lets the user pick one,
 * which switches both the app language and the work server to that entry. Server entries come from
 * the config held by ModelManager. initSettingByDB turns an SAddr array into rows of mlistdata,
 * and the SimpleAdapter reads those rows, so the list is changed in place and the adapter is then
 * notified. When no servers are stored, or refresh is pressed, a worker thread fetches the list
 * from the work server, stores it, and rebuilds the rows on the UI thread. A spinner shows during
 * the fetch, and a delayed handler message closes it after ten seconds whatever the outcome.
 */
package com.lanmerel.cloud.obd.three.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.norroro.commons.assist.Check;
import com.norroro.commons.log.LogUtils;
import com.lanmerel.cloud.obd.two.R;
import com.lanmerel.cloud.obd.two.db.log.ServerConfig;
import com.lanmerel.cloud.obd.two.modelmanager.ModelManager;
import com.lanmerel.cloud.obd.two.xml.Globalserver;
import com.lanmerel.cloud.obd.two.xml.tools.ClassSelectConfigFromServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 切换服务器窗口
 * */
public class SettingSwichServerActivity extends Activity implements View.OnClickListener {
	/**
	 * Backing list shared with madapter; it is only ever cleared and refilled, never reassigned,
	 * because the adapter keeps this same reference.
	 */
	private List<Map<String,Object>> mlistdata = new ArrayList<Map<String,Object>>();
	private ListView mListview = null;
	private SimpleAdapter madapter = null;
	private ProgressDialog mDialog;
	
	/**
	 * Server entries in row order, so a clicked row index indexes this array directly.
	 */
	private ServerConfig.SAddr[] m_serverinfo = null;
	
	// 关闭Dialog消息
	private final int cancelDialog = 1;
	/**
	 * Created on the UI thread with the activity, so handleMessage runs there and may close the
	 * dialog; it reacts only to cancelDialog.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case cancelDialog:
				// The dialog may already be gone after a finished download or a user cancel, so
				// only a showing one is cancelled.
				if(mDialog.isShowing())
				{
					mDialog.cancel();
				}
				break;
			}
			super.handleMessage(msg);
		}
	};   
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_swichserver_activity);
		
		// initView must run first because initListView sets its adapter on mListview.
		initView();
		initListView();
		
		// Goes to the network only when the local config holds no servers for the current
		// language; otherwise the stored list is shown at once.
		if(Check.isEmpty(m_serverinfo))
		{
			DownLoadServerList();
		}
	}
	
	private void initView() {
		((TextView) findViewById(R.id.setting_title_tx)).setText(getResources()
				.getString(R.string.ac_setting_device_title));
		findViewById(R.id.setting_back).setOnClickListener(this);
		View reflesh = findViewById(R.id.setting_rflesh);
		reflesh.setVisibility(View.VISIBLE);
		findViewById(R.id.setting_title_tx).setOnClickListener(this);
		reflesh.setOnClickListener(this);
		
		mListview = (ListView)findViewById(R.id.setting_server_listview);
		
		mDialog = new ProgressDialog(this);
	}
	
	private void initListView()
	{
		ServerConfig.SAddr workaddr = ModelManager.GetClassConfig().GetWorkServer();
		// The lcid string is parsed to an int and mapped to the language key under which server
		// lists are stored.
		String langType = getLangType(Integer.valueOf(workaddr.lcid));
		
		m_serverinfo = ModelManager.GetClassConfig().GetServer(langType);
		
		// Runs before madapter exists, so the rows are filled without a notify; the adapter built
		// next reads the already filled list.
		initSettingByDB(workaddr.name,m_serverinfo);
		
		// Each row's str_server_name value is bound to the server_name text view of the row
		// layout.
		madapter = new SimpleAdapter(this, mlistdata,
                R.layout.hardware_set_list,
                new String[] {"str_server_name"},
                new int[] {R.id.server_name}
        );
		
		mListview.setAdapter(madapter);
		mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
				if (mlistdata != null) 
				{
					try {
							// Switches language first using the clicked entry's lcid; a failure is
							// only printed and the server switch still goes ahead.
							ModelManager.GetClassConfig().SwitchLanguage(SettingSwichServerActivity.this,
							m_serverinfo[index].lcid);
					} catch (Exception e) {
						e.printStackTrace();
					}

					displayServerSeting(index);
				} 
			}
		});
	}
	
	private void displayServerSeting(int index) {
		try {
			// Makes the clicked entry the work server; the current marker set below depends on
			// GetWorkServer returning it.
			ModelManager.GetClassConfig().UpdataWorkServer(m_serverinfo[index]);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Reloads the list for the chosen entry's language, which can differ from the list just
		// shown when its lcid maps to another key.
		ServerConfig.SAddr[] reloaded = ModelManager.GetClassConfig().GetServer(
				getLangType(Integer.valueOf(m_serverinfo[index].lcid)));
		
		// A null or empty reload keeps the old array and rows, so the marker stays where it was.
		if (reloaded == null)
			return;
		if (reloaded.length <= 0)
			return;
		m_serverinfo = reloaded;
		
		LogUtils.d("displayServerSeting", "个数：" + m_serverinfo.length);
		
		initSettingByDB(ModelManager.GetClassConfig().GetWorkServer().name, m_serverinfo); 
		
		if (index < m_serverinfo.length)
			LogUtils.d("displayServerSeting", "index：" + index);
	}
	
	private void progressSeting() {
		mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// 设置ProgressDialog提示信息
		mDialog.setMessage("正在刷新，请稍后");
		// 是否不明确的滚动进度条
		mDialog.setIndeterminate(false);
		// 设置ProgressDialog 是否可以按退回按键取消
		mDialog.setCancelable(true);
		// 显示ProgressDialog
		mDialog.show();
		// Closes the spinner after ten seconds even when the download thread fails and never
		// cancels it itself.
		handler.sendEmptyMessageDelayed(cancelDialog, 10000);
	}
	  
	private void DownLoadServerList() {

		progressSeting();
		
		// Each call starts a new thread, so two refresh presses run two downloads that write the
		// same language entry.
		Thread m_XmlDown = new Thread(
				new Runnable() {
			
					public void run() {

						ClassSelectConfigFromServer m_ConfigXmlFromServer = new ClassSelectConfigFromServer();

						try {
							ServerConfig.SAddr workaddr = ModelManager.GetClassConfig().GetWorkServer();
							// Built from the work server's ip, web port, main and sub directories,
							// joined with slashes.
							final String strurl = "http://" + workaddr.ip + ":" + workaddr.webport + "/"
										+ workaddr.webmaindir + "/" + workaddr.websubdir;
							
							m_ConfigXmlFromServer.SelectConfig(strurl);
							
							final String langType = getLangType(Integer.valueOf(workaddr.lcid));
							
							Globalserver server = m_ConfigXmlFromServer.GetXMLGlobalserver();
							
							// Stored under the same language key that onCreate and initListView
							// read.
							ModelManager.GetClassConfig().SetServer(
							langType,
							server);
							
							LogUtils.d("DownLoadServerList","刷新完毕");
							
							// Rows are rebuilt on the UI thread because mlistdata backs the
							// adapter and notifyDataSetChanged must run there.
							SettingSwichServerActivity.this.runOnUiThread(new Runnable() {
								  @Override
								  public void run() {
									  try {
										  m_serverinfo = ModelManager.GetClassConfig().GetServer(langType);
										  
										  initSettingByDB(workaddr.name, m_serverinfo); 
										  
									  } catch (Exception e) {
											e.printStackTrace();
									  }
								  }
							});		
						}
						catch (Exception e) {
							e.printStackTrace();
							// On failure the dialog is left for the delayed cancelDialog message
							// to close.
							return;
						}
						
						// Reached only after a successful fetch; the UI reload posted above may
						// still be pending here.
						mDialog.cancel();
					}
				});
		m_XmlDown.start();
	}
	
	/**
	 * Maps a locale id to the list key: 2052 gives "0", 1033 gives "1", and any other id, say
	 * 3082, falls to the default "0".
	 */
	private String getLangType(int lcid)
	{
		String langtype = "0";
		switch (lcid) 
		{
		case 2052:
			// 中文
			langtype = "0";
			break;
		case 1033:
			// 英文
			langtype = "1";
			break;
		default:		
			break;
		}
		
		return langtype;
	}
	
	/**
	 * Rebuilds every row from addr; a null addr leaves the current rows untouched.
	 */
	private void initSettingByDB(String selectName, ServerConfig.SAddr[] addr) {
		
		if (addr == null)
			return;

		mlistdata.clear();
		
		for (int i = 0; i < addr.length; i++) 
		{
			Map<String,Object> tmp = new HashMap<String,Object>();
			
			String dispName = addr[i].name + "-" + addr[i].langname;
			// Matched by name, so every entry with the selected name gets the marker; for name "A"
			// and langname "EN" the row reads "A-EN(当前)".
			if (selectName.equals(addr[i].name))
			{
				dispName += "(当前)";
			}
			
			tmp.put("str_server_name", dispName);
			mlistdata.add(tmp);
		}
		// madapter is still null during the first call from initListView.
		if (madapter != null)
			madapter.notifyDataSetChanged();
	}
	
	@Override
	public void onClick(View arg0) {
		// Back and the title both close the screen; refresh always downloads again, even when
		// servers are already stored.
		switch (arg0.getId()) {
		case R.id.setting_back:
		case R.id.setting_title_tx:
			finish();
			break;
		case R.id.setting_rflesh:
			DownLoadServerList();
			break;
		}
	}
}
