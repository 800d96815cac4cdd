/*
 * Shows saved log history in a two-page ViewPager. Page 0 lists the log entries and page 1 lists
 * the detail lines of the entry that was tapped. onCreate builds both pages, initHistory loads the
 * index from ClassLogUser and wires the tap that fills the detail list, and initHistoryInfo binds
 * the detail adapter. mCurrentPage records which page is showing, so the back key and the back
 * button return to the list before leaving the activity.
 */
package com.lanmerel.cloud.obd.three.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.lanmerel.cloud.obd.two.R;
import com.lanmerel.cloud.obd.two.db.log.ClassLogUser;
import com.lanmerel.cloud.obd.two.ui.adapter.AwesomePagerAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SettingHistoryActivity extends Activity implements View.OnClickListener {
    
    /**
     * Pager that holds the two pages; the item click moves it to index 1, and both back paths
     * return it to index 0.
     */
    private ViewPager       m_viewpager = null;
    /**
     * Index of the visible page, 0 for the list and 1 for the details; the page-change listener
     * and every explicit setCurrentItem call keep it up to date.
     */
    private int             mCurrentPage = 0;
    
    private LinearLayout    mHistory = null;

    private SimpleAdapter   mHistoryAdapter = null;
    private ListView        lv_History = null;
    
    /**
     * Row maps for the index list, read through the keys tag_name, tag_time and tag_No;
     * initHistory replaces the whole list before its adapter is built on it.
     */
    private List<Map<String, Object>> mListHistoryData = new ArrayList<Map<String,Object>>();
    
    private LinearLayout    mHistoryInfo = null;
    
    
    private SimpleAdapter    mHistoryInfoAdapter = null;
    private ListView         lv_HistoryInfo = null;

    /**
     * Detail rows; the detail adapter is built on this same list object, so it is refilled in
     * place with clear and addAll rather than reassigned, which lets notifyDataSetChanged show the
     * new rows.
     */
    private List<Map<String, Object>> mListHistoryInfoData = new ArrayList<Map<String,Object>>();
    
    private TextView        mHistoryInfoTitle = null;

    
    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); // 不显示标题栏
        this.setContentView(R.layout.setting_history_activity);
        // Sets up the shared title bar before the pages are inflated; it only touches views in the
        // activity's own layout.
        initView();
        
        m_viewpager = (ViewPager) findViewById(R.id.history_ViewPager);
        
        // Both pages are inflated without a parent; each one becomes a pager page through the
        // adapter below.
        mHistory = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.history, null);
        mHistoryInfo = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.history_info, null);

        // Pages are added in the order the rest of the class relies on: position 0 is the history
        // list and position 1 is the detail page.
        AwesomePagerAdapter awesomePagerAdapter = new AwesomePagerAdapter();
        awesomePagerAdapter.MaddView(mHistory);    
        awesomePagerAdapter.MaddView(mHistoryInfo);    
        
        m_viewpager.setAdapter(awesomePagerAdapter);
        m_viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int pos) {
                // Keeps mCurrentPage correct when the user swipes, not only when code changes the
                // page.
                mCurrentPage = pos;
            }
        });
        
        // initHistory registers a click listener that uses mHistoryInfoTitle and
        // mHistoryInfoAdapter, which initHistoryInfo creates next; this works because no click can
        // arrive before onCreate returns.
        initHistory();
        initHistoryInfo();
    }


    private void initView(){
        TextView tx = (TextView)findViewById(R.id.setting_title_tx);
        tx.setText(getResources().getString(R.string.ac_setting_history_title));
        findViewById(R.id.setting_back).setOnClickListener(this);
        findViewById(R.id.setting_rflesh);
    }

    
    private void initHistory() {
        try {
            // If the call throws, the field keeps its empty starting list and the page shows no
            // rows.
            mListHistoryData = ClassLogUser.getAllLogIndex();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        
        // A null result leaves the list view with no adapter and no click handling.
        if (mListHistoryData != null ) {
            lv_History = (ListView)mHistory.findViewById(R.id.history_list);
            
            // Each row map fills three views: tag_name into the message text, tag_time into the
            // time text and tag_No into the leading view.
            mHistoryAdapter = new SimpleAdapter(this, mListHistoryData, R.layout.history_item,
                    new String[]{"tag_name","tag_time", "tag_No"},
                    new int[]{R.id.history_tag_msg, R.id.history_tag_time, R.id.history_tag_first});
            lv_History.setAdapter(mHistoryAdapter);
            lv_History.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int pos,
                        long id) {
                    if (mListHistoryData.size() >= pos) {
                        mListHistoryInfoData.clear();
                        
                        // The tapped row's tag_time value is the key used to look up its detail
                        // lines.
                        String strTime = (String) mListHistoryData.get(pos).get("tag_time");
                        
                        try {
                            // If the lookup throws, the detail list stays empty, but the title is
                            // still set and the pager still moves to page 1.
                            mListHistoryInfoData.addAll(ClassLogUser.getUserLogDetail(strTime, null, null));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        
                        if (mListHistoryInfoData != null) {
                            mHistoryInfoTitle.setText((String)mListHistoryData.get(pos).get("tag_name"));
                            
                            // This is the same list object the adapter was built on, so notifying
                            // is enough to redraw it with the new rows.
                            mHistoryInfoAdapter.notifyDataSetChanged();
                            
                            // The page changes only after the data is loaded, so the detail page
                            // opens already filled; mCurrentPage is set here as well as in the
                            // listener.
                            m_viewpager.setCurrentItem(1);
                            mCurrentPage = 1;
                        }
                    }
                }
            });       
        }
    }
    
    private void initHistoryInfo() {
        mHistoryInfoTitle = (TextView)mHistoryInfo.findViewById(R.id.history_info_title);
        
        lv_HistoryInfo = (ListView)mHistoryInfo.findViewById(R.id.history_info_list);
       
        // Detail rows map tag_msg, tag_time and tag_image onto the item layout's message, time and
        // leading views.
        mHistoryInfoAdapter = new SimpleAdapter(this, mListHistoryInfoData, R.layout.history_info_item,
                new String[]{"tag_msg","tag_time", "tag_image"},
                new int[]{R.id.history_info_tag_msg, R.id.history_info_tag_time, R.id.history_info_tag_first}){
            // Returning false for every position makes the detail rows display-only: they cannot
            // be clicked or selected.
            public boolean isEnabled(int position) {
                return false;
            };            
        };
        lv_HistoryInfo.setAdapter(mHistoryInfoAdapter);
    }
    

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) { // 重写按键事件
        boolean handled = false;

        // On the detail page, back returns to the list and consumes the key; on the list page, and
        // for every other key, the default handling runs, which finishes the activity on back.
        if (keyCode == KeyEvent.KEYCODE_BACK && mCurrentPage != 0) {
            m_viewpager.setCurrentItem(0);
            mCurrentPage = 0;
            handled = true;
        }
        else {
            handled = super.onKeyDown(keyCode, event);
        }
        
        return handled;
    }


    @Override
    public void onClick(View arg0) {
        switch (arg0.getId()) {
        case R.id.setting_back:
            // Uses the same two-step back as onKeyDown: first return to the list, then close.
            if (mCurrentPage != 0) {
                m_viewpager.setCurrentItem(0);
                mCurrentPage = 0;
            }
            else {
                finish();
            }
            break;

        case R.id.setting_title_tx:
            finish();
            break;
        default:break;
        }
    }

    
}
