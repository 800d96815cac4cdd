/*
 * Sets up process-wide state when the app starts: it stores the instance, initialises
 * YhWifiManager, and registers callbacks so every activity refreshes the display configuration as
 * it is created. IMAGE_CACHE is one cache shared by the whole process, and SafeExit is the
 * matching teardown for the database pool.
 */
package com.lanmerel.cloud.obd.two.base;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.lanmerel.cloud.obd.three.wifi.YhWifiManager;
import com.lanmerel.cloud.obd.two.db.DatabaseOptManager;
import com.lanmerel.cloud.obd.two.modelmanager.ModelManager;

/**
 * 应用入口：保存实例，初始化 WIFI 管理，并在每个 Activity 创建时用它初始化显示配置（ServerConfig.Init 需要 Activity）。
 */
public class MainApplication extends Application {

	/**
	 * Null until onCreate runs; getInstance returns it as it is.
	 */
	private static MainApplication instance = null;

	/**
	 * 图片缓存
	 */
	public static final ImageCache IMAGE_CACHE = new ImageCache();

	public static MainApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// 先保存实例：YhWifiManager 初始化时读取的设置要用到它
		instance = this;
		YhWifiManager.init(this);
		// Only onActivityCreated does any work; the other callbacks are empty because the
		// interface requires them.
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
				// 屏幕与字体大小（ClassNewTextView 用到）
				ModelManager.GetClassConfig().Init(activity);
			}

			@Override
			public void onActivityStarted(Activity activity) {
			}

			@Override
			public void onActivityResumed(Activity activity) {
			}

			@Override
			public void onActivityPaused(Activity activity) {
			}

			@Override
			public void onActivityStopped(Activity activity) {
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
			}
		});
	}

	/**
	 * 主界面销毁时调用：关闭进程共用的数据库连接池（主界面创建时 DatabaseOptManager.initDatabaseOpt 会重新打开）。
	 * 图片缓存保存、网络与设备的关闭由 MainActivity 的退出流程完成。
	 */
	public void SafeExit() {
		DatabaseOptManager db = DatabaseOptManager.getInstance();
		// A null from getInstance is skipped, so calling SafeExit when no pool exists does
		// nothing.
		if (db != null) {
			db.close();
		}
	}
}
