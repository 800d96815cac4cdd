/*
 * Builds the settings menu, a list with one row per setting, where a tap opens another screen or
 * runs an action. initData creates the rows in the order of the index constants, so each row's
 * constant is also its list position; onItemClick, the broadcast receiver and changeServerStatus
 * all depend on this. While the activity is in the foreground, a receiver follows device status
 * broadcasts and Wi-Fi changes, updates one shared progress dialog, and enables the Route row only
 * on a matching network. A delayed handler message closes that dialog after 15 seconds if nothing
 * else has closed it.
 */
package com.lanmerel.cloud.obd.three.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.norroro.commons.log.LogUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.lanmerel.cloud.obd.three.HardwareManager;
import com.lanmerel.cloud.obd.three.adapter.SettingNewAdapter;
import com.lanmerel.cloud.obd.three.dev.connect.status.DevConnectStatus;
import com.lanmerel.cloud.obd.two.R;
import com.lanmerel.cloud.obd.two.db.log.ServerConfig;
import com.lanmerel.cloud.obd.two.modelmanager.ModelManager;
import com.lanmerel.cloud.obd.two.ui.activity.WebServerProtocal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;

public class SettingNewActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * One menu row: index is the row's constant, imgRes and nameRes are its icon drawable and
     * title string, desRes is optional text shown with it, and isClick decides whether tapping the
     * Route row opens its screen.
     */
    public static class ResBean{
        public int index;
        public int imgRes;
        public int nameRes;
        public String desRes;
        public boolean isClick;
        public ResBean(int index,int imgRes,int nameRes,String desRes,boolean isClick){
            this.index=index;
            this.imgRes = imgRes;
            this.nameRes = nameRes;
            this.desRes = desRes;
            this.isClick=isClick;
        }
        
    }
    
    private String TAG=SettingNewActivity.class.getSimpleName();
    
    /**
     * Row identifiers 0 to 6. They double as positions in settingBeans and as the request code for
     * the server screen, so their values must match the order in which initData adds the rows.
     */
    public final int ServerChg=0;
    public final int History=1;
    public final int QRCodes=2;
    public final int Wifi=3;
    public final int Route=4;
    public final int check3G=5;
    public final int About=6;

    private SettingNewAdapter mAdapter;
    /**
     * One dialog, created in ini, is shared by showProgress, the receiver, the handler and the
     * HTTP callbacks.
     */
    private ProgressDialog mDialog;
    public ArrayList<ResBean> settingBeans;
    private boolean isConn=false;
    private TextView textView=null;
    private View view_3g=null;

    
    private final int cancelDialog=1;
    /**
     * Handles the delayed cancelDialog message queued by showProgress; the isShowing check makes a
     * late message harmless when a broadcast or an HTTP callback has already closed the dialog.
     */
    private Handler handler=new Handler(){
        public void handleMessage(Message msg) {
            switch(msg.what){
            case cancelDialog:
                if(mDialog.isShowing()){
                    mDialog.cancel();
                }
                break;
            }
            super.handleMessage(msg);
            
        }
    };
    private void initData(){
        // Non-short-circuit AND of two booleans; the result is true only when both report a
        // connection.
        isConn=HardwareManager.getInstance().getConn()&DevConnectStatus.isConnect;

        ServerConfig.SAddr workaddr = ModelManager.GetClassConfig().GetWorkServer();
        settingBeans = new ArrayList<ResBean>();
        // The description is the work server's name and langname joined by a dash; for example,
        // name "A" and langname "B" give "A-B".
        settingBeans.add(new ResBean(ServerChg, R.drawable.service, R.string.ac_setting_serverchg, workaddr.name+"-"+workaddr.langname,true));
        settingBeans.add(new ResBean(History, R.drawable.historical_records, R.string.ac_setting_history,"",true));
        settingBeans.add(new ResBean(QRCodes, R.drawable.qr_code, R.string.ac_setting_grcode,"",true));
        settingBeans.add(new ResBean(Wifi, R.drawable.wlan, R.string.ac_setting_test, "",true));
        WifiManager wifiMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
        // The Route row is added in every branch, so getItem(Route) in the receiver and
        // onItemClick always finds it.
        if (wifiInfo != null && wifiInfo.getSSID() != null){
            // The SSID is uppercased before matching, so "yh_ccdp_01" becomes "YH_CCDP_01" and
            // gets the normal icon with isClick true; any other network gets the greyed icon and
            // isClick false.
            if (wifiInfo.getSSID().toUpperCase().contains("CCDP")||wifiInfo.getSSID().toUpperCase().contains("YH_CCDP")){
                settingBeans.add(new ResBean(Route, R.drawable.router_setting, R.string.ac_setting_route, "",true));
            }else{
                settingBeans.add(new ResBean(Route, R.drawable.router_setting_down, R.string.ac_setting_route, "",false));
            }
        }else{
            settingBeans.add(new ResBean(Route, R.drawable.router_setting_down, R.string.ac_setting_route, "",false));
            }
            // check3G and About are added last, so their positions 5 and 6 match their constants.
            settingBeans.add(new ResBean(check3G, R.drawable.check_net, R.string.ac_setting_check3G, "",true));
            settingBeans.add(new ResBean(About, R.drawable.about, R.string.ac_setting_about, "",true));
     }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.setting_activity);
        view_3g=findViewById(R.id.view_3g);
        // initData must run before ini because the adapter is built from settingBeans; ini also
        // creates mDialog, which the receiver registered in onResume uses.
        initData();
        ini();
        initWork();
    }

    private void ini() {
        findViewById(R.id.setting_back).setOnClickListener(this);
        TextView tx = (TextView)findViewById(R.id.setting_title_tx);
        tx.setOnClickListener(this);
        tx.setText(getResources().getString(R.string.ac_setting_title));
        ListView list = (ListView)findViewById(R.id.setting_list);
        // The adapter is given settingBeans, the list whose rows the receiver and
        // changeServerStatus change before calling notifyDataSetChanged.
        mAdapter=new SettingNewAdapter(this, settingBeans);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(this);
    
        mDialog=new ProgressDialog(this);
    }

    private void initWork() {
        }
@Override
    protected void onPause() {
        // Unregistering here pairs with the registration in onResume, so the receiver only runs
        // while the activity is in the foreground.
        unregisterReceiver(receiver);
        super.onPause();
    }
    @Override
    protected void onResume() {
        // One filter covers the custom STATUS_ACTION broadcasts and three Wi-Fi actions, so
        // changes in signal, network state and Wi-Fi on/off all re-check the Route row.
        IntentFilter filter = new IntentFilter("STATUS_ACTION");
        filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        registerReceiver(receiver, filter);
        super.onResume();
    }
    private BroadcastReceiver receiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("STATUS_ACTION".equals(action)){
                // Status broadcasts carry a Bundle under "KEY" whose "status" string selects the
                // step: binding and bind only change the dialog text, can-connect and
                // unable-to-connect close the dialog, and disconnect is ignored.
                Bundle b = intent.getBundleExtra("KEY");
                LogUtils.d(TAG,"Setting收到广播消息："+b.getString("status"));
                if("STATUS_BINDING".equals(b.getString("status"))){
                    mDialog.setMessage("正在绑定，请稍后");
                }else if("STATUS_BIND".equals(b.getString("status"))){
                    mDialog.setMessage("正在连接，请稍后");
                }else if("STATUS_DISCONNECT".equals(b.getString("status"))){
                    // 断开时不处理
                }else if("STATUS_CANCONN".equals(b.getString("status"))){
                    LogUtils.d(TAG,"存活");
                    mDialog.cancel();
                }else if("STATUS_UNABLECONN".equals(b.getString("status"))){
                    mDialog.cancel();
                }
            }
            // This part runs for every received action, status broadcasts included, so the Route
            // row follows the current network.
            WifiManager wifiMgr = (WifiManager)getSystemService(Context.WIFI_SERVICE); 
            WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
            if (wifiInfo != null&&wifiInfo.getSSID() != null){ 
                if(wifiInfo.getSSID().toUpperCase().contains("CCDP")||wifiInfo.getSSID().toUpperCase().contains("YH_CCDP")){
                    // Uses the same SSID rule as initData; the row at position Route is updated,
                    // and notifyDataSetChanged redraws its icon.
                    mAdapter.getItem(Route).isClick=true;
                    mAdapter.getItem(Route).imgRes=R.drawable.router_setting;
                }else{
                    mAdapter.getItem(Route).isClick=false;
                    mAdapter.getItem(Route).imgRes=R.drawable.router_setting_down;
                    }
                mAdapter.notifyDataSetChanged();
                }else{
                    // When there is no connection info or SSID, the row is disabled just as in
                    // initData.
                    mAdapter.getItem(Route).isClick=false;
                    mAdapter.getItem(Route).imgRes=R.drawable.router_setting_down;
                    mAdapter.notifyDataSetChanged();
                    }
        }
    };  
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent i=new Intent();
        // Positions are compared with the row constants, which is valid because initData adds the
        // rows in constant order.
        switch(position){
        case ServerChg:
            i.setClass(SettingNewActivity.this, SettingSwichServerActivity.class);
            // onActivityResult matches the ServerChg request code to refresh the server
            // description.
            startActivityForResult(i,ServerChg);
            break;
        case History:
            i.setClass(this, SettingHistoryActivity.class);
            startActivity(i);
            break;
        case QRCodes:
            i.setClass(this, SettingQrCodeActivity.class);
            startActivity(i);
            break;
        case Wifi:
            i.setClass(this, SettingWifiNewActivity.class);
            startActivity(i);
            break;
        case Route:
            // Reads the flag that the receiver keeps current; a tap on a disabled Route row does
            // nothing.
            if(((ResBean) parent.getAdapter().getItem(Route)).isClick){
                i.setClass(this, SettingRouterActivity.class);
                startActivity(i);
            }
            break;
        case check3G:
            // This row runs its check in place instead of opening a screen.
            check3G();
            break;
        case About:
            i.setClass(this, SettingAboutActivity.class);
            startActivity(i);
            break;
        default:
            break;
        }
    }
    private void DeviceConn(){
        boolean connect=HardwareManager.getInstance().getConn()&DevConnectStatus.isConnect;
        if(!connect){
            HardwareManager.getInstance().SelectHard();
            showProgress("正在搜索，请稍后");
            
        }else{
            showToastShort("设备已连接");
        }
    }
    private void showProgress(String msg){
        // Each call reuses the single dialog from ini, so a newer message replaces the older one.
        mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mDialog.setMessage(msg);
        mDialog.setIndeterminate(false);
        mDialog.setCancelable(true);
        mDialog.show();
        // Queues the fallback close: after 15000 ms, that is 15 seconds, the spinner is closed if
        // no other path has closed it.
        handler.sendEmptyMessageDelayed(cancelDialog, 15000);
    }
    
    private void changeConnStatus(boolean ok){
        String strSet;
        if(ok){
            strSet = getResources().getString(R.string.ac_setting_device_conn);
        }else{
            strSet = getResources().getString(R.string.ac_setting_device_des);
        }

        for (int i = 0; i < settingBeans.size(); i++) {
            ResBean res = settingBeans.get(i);
            if (res.index == ServerChg) {//这里使用索引
                if(strSet.equals(res.desRes))
                    continue;
                res.desRes = strSet;
                mAdapter.notifyDataSetChanged();
            
                showToastShort(ok?R.string.ac_setting_device_succeed:R.string.ac_setting_device_fail);

                break;
            }
        }
    }
    
    private void changeServerStatus(){
        String strSet;
        // Refreshes the ServerChg row's description from the current work server; if none is set,
        // the old text stays, but the list is still redrawn.
        ServerConfig.SAddr workaddr = ModelManager.GetClassConfig().GetWorkServer();
        if(workaddr!=null && settingBeans.get(ServerChg)!=null){
            strSet=workaddr.name+"-"+workaddr.langname;
            settingBeans.get(ServerChg).desRes=strSet;
        }
        mAdapter.notifyDataSetChanged();
    }
    
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the server screen's request code is handled, and the description is refreshed
        // whatever resultCode that screen returned.
        switch(requestCode){
        case ServerChg:
            changeServerStatus();
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    protected void onDestroy() {
        
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
        case R.id.setting_back:
            finish();
            break;
        }
    }
    
    private void check3G(){
        // The spinner is shown first; the HTTP callbacks close it, with the 15-second handler
        // message as a fallback.
        showProgress("正在检查，请稍后");
        Map<String,String> map=new HashMap<String,String>();
        // Fixed form fields posted as a connectivity probe; only whether the request succeeds is
        // used.
        map.put("ServerType", "99");
        map.put("DataType", "0");
        map.put("DataPack", "123");
        RequestParams reqpar = new RequestParams(map);
        AsyncHttpClient httpClient=new AsyncHttpClient();
        // A 5000 ms timeout makes an unreachable server end in onFailure.
        httpClient.setTimeout(5000);
        LogUtils.d("测速"+WebServerProtocal.getCCDP2Server());
        httpClient.post(WebServerProtocal.getCCDP2Server(), reqpar, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Any success callback counts as a working connection; the status code and body
                // are not checked.
                mDialog.cancel();
                showToastShort("服务器连接正常");
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Reached on an error status, a timeout or a network failure; all of these show
                // the same long toast.
                mDialog.cancel();
                showToastLong("服务器连接不通畅，请检查网络是否正常");
            }
        });
    }
    
    private void showToastShort(int msgres) {
        Toast.makeText(this, msgres, Toast.LENGTH_SHORT).show();
    }
    private void showToastShort(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }
    private void showToastLong(int msgres) {
        // Long toasts use the application context, while the short ones use the activity.
        Toast.makeText(getApplicationContext(),msgres,Toast.LENGTH_LONG).show();
    }
    private void showToastLong(String msg) {
        Toast.makeText(getApplicationContext(),msg,Toast.LENGTH_LONG).show();
    }
    
    
}
