/*
 * Callbacks an activity must implement to use UpdateManager and UpdateTask, which cast their
 * activity to this type.
 */
package com.lanmerel.cloud.obd.three.update;

public interface IUpdateCallBack 
{
	void doNewVersionResult(boolean turnToNewVersion);
	void hasNewVersion(boolean hasNew);
	void updateSafeExit(int exitCode);
}
