/*
 * Shows a splash animation while a worker thread makes sure the web resources under WEBFILES_USING
 * match the build's resource version, unzipping CCDP_Web_Init.zip from assets when they do not.
 * The worker sets isInit. A main-thread runnable posted for 2000 ms later keeps re-posting itself
 * every 10 ms until isInit is true, then opens MainActivity and closes this screen.
 */
package com.lanmerel.cloud.obd.three;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.norroro.commons.assist.Check;
import com.norroro.commons.log.LogUtils;
import com.lanmerel.cloud.obd.three.asset.AssetCopyer;
import com.lanmerel.cloud.obd.three.build.config.YhConfig;
import com.lanmerel.cloud.obd.three.datakeeper.YhResourceCopyPreference;
import com.lanmerel.cloud.obd.three.ui.MainActivity;
import com.lanmerel.cloud.obd.three.update.resource.BaseUpdate;
import com.lanmerel.cloud.obd.two.BuildConfig;
import com.lanmerel.cloud.obd.two.R;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class WelcomActivity extends Activity
{
    private final int WELCOM_DELAY_TIME = 2000; //进入欢迎界面到主界面的时间

    private ImageView mLeft;

    /**
     * Written by the worker thread and read by the delayed runnable on the main thread; volatile
     * makes the write visible there.
     */
    private volatile boolean isInit = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcom_activity);

        mLeft = (ImageView) findViewById(R.id.welcom_img_in);
        //2,加载Xml动画，得到Animation对象
        Animation mAnim = AnimationUtils.loadAnimation(this, R.anim.welcom_anim);
        //3,对应控件调用startAnimation(mAnim)

        mLeft.startAnimation(mAnim);

        // Started before the delayed check is posted, so the copy overlaps the 2000 ms wait.
        init();


        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                //进入主界面
                final Intent mainIntent = new Intent(WelcomActivity.this, MainActivity.class);

                // Runs on the main thread after 2000 ms and, while this screen is open, again every
                // 10 ms without blocking it. The main screen opens only after init sets isInit, so a
                // failed unzip keeps this screen waiting.
                if (!isInit)
                {
                    if (!isFinishing())
                    {
                        new Handler().postDelayed(this, 10);
                    }
                    return;
                }

                WelcomActivity.this.startActivity(mainIntent);
                WelcomActivity.this.finish();
            }
        },
        WELCOM_DELAY_TIME
        );
    }

    private void init()
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                //检测CCDP_WEB版本
                YhResourceCopyPreference pre = new YhResourceCopyPreference();
                // Runs before the existence check: when the stored version is empty or older, the
                // directory has just been renamed away, so webFile no longer exists and the copied
                // flag is reset.
                reNameCCDP_Web_Dir(pre);
                File webFile = new File(YhConfig.getInstance().WEBFILES_USING+"CCDP_Web"+File.separator);
                String version = pre.getVersion();
                if (!webFile.exists()||Check.isEmpty(version) || BaseUpdate.compareVersion(version,BuildConfig.RESOURCEVERSION) < 0)//如果版本不匹配
                {
                    pre.setCopied(false);
                    LogUtils.d("version = " +version +"，RESOURCEVERSION = "+BuildConfig.RESOURCEVERSION);
                }

                // The version is saved only after a good unzip, so a failed one leaves the flag
                // false and the next start tries again.
                if (!pre.checkCopied())//如果没有复制成功
                {
                    boolean resout = AssetCopyer.unZip(getApplicationContext(),"CCDP_Web_Init.zip",YhConfig.getInstance().WEBFILES_USING);
                    //需要判断资源文件是否复制成功
                    LogUtils.d("资源文件拷贝成功");
                    if (resout)
                    {
                        pre.setCopied(true);
                        pre.setVersion(BuildConfig.RESOURCEVERSION);
                        isInit = true;
                    }
                    else
                    {
                        isInit = false;//进入应用失败
                    }
                }
                else
                {
                    isInit = true;
                }


            }
        }).start();

    }

    private void reNameCCDP_Web_Dir(YhResourceCopyPreference pre)
    {
        String version = pre.getVersion();
        if(Check.isEmpty(version) || BaseUpdate.compareVersion(version,BuildConfig.RESOURCEVERSION) < 0)
        {
            LogUtils.e("重命名文件");
            // Drops the last character of WEBFILES_USING; for example /a/web/ becomes /a/web,
            // which is renamed to /a/webbak.
            File dir = new File(YhConfig.getInstance().WEBFILES_USING.substring(0,YhConfig.getInstance().WEBFILES_USING.length()-1));
            dir.renameTo(new File(YhConfig.getInstance().WEBFILES_USING.substring(0,YhConfig.getInstance().WEBFILES_USING.length()-1)+"bak"));
        }
        // The backup directory is deleted on its own thread on every call, whether or not a rename
        // happened, and this may overlap the unzip.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    FileUtils.deleteDirectory(new File(YhConfig.getInstance().WEBFILES_USING.substring(0,YhConfig.getInstance().WEBFILES_USING.length()-1)+"bak"));
                    LogUtils.e("删除文件");
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }).start();

    }

}
