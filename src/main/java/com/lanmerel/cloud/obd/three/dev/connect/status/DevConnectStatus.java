/*
 * Holds one static volatile flag, so a write from one thread is seen by the others.
 */
package com.lanmerel.cloud.obd.three.dev.connect.status;

public class DevConnectStatus {

	// 为true表示设备连接，更新数据，false表示设备没连接，不用更新数据
	public static volatile boolean isConnect = true;

}
