/*
 * Names the Server preference store and its SERVERLIST and WORKSERVER keys; unlike its sibling
 * stores, callers must pass the Context.
 */
package com.lanmerel.cloud.obd.three.datakeeper;

import android.content.Context;

public class YhServerPreference extends YhPreferenceBase {

	private static final String NAME = "Server";

	public static final String SERVERLIST = "SERVERLIST";

	public static final String WORKSERVER = "WORKSERVER";

	public YhServerPreference(Context context) {
		super(context, NAME);
	}

}
