/*
 * Base for the app's named DataKeeper stores. The one-argument constructor fetches the context
 * from the MainApplication singleton, so that singleton must exist before any such store is built.
 */
package com.lanmerel.cloud.obd.three.datakeeper;

import android.content.Context;

import com.norroro.commons.datakeeper.DataKeeper;
import com.lanmerel.cloud.obd.two.base.MainApplication;

abstract class YhPreferenceBase extends DataKeeper {

	public YhPreferenceBase(String name) {
		super(getApplicationContext(), name);
	}

	public YhPreferenceBase(Context context, String name) {
		super(context, name);
	}

	protected static Context getApplicationContext() {
		return MainApplication.getInstance().getApplicationContext();
	}
}
