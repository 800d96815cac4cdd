/*
 * Reads the phone battery level by registering a receiver for battery-change broadcasts and
 * waiting up to five seconds for it to report. The receiver and getElectricity share the
 * m_electricity array as both lock and state: slot 0 holds the state, and slots 1 and 2 hold the
 * level and scale.
 */
package com.lanmerel.cloud.obd.two.modelmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class ClassPhoneControl {
	private final int SIGN_INIT = 0;
	private final int SIGN_CHECKPOWER = 1;
	private final int SIGN_CHECKPOWER_ACK = 2;
	
	Context m_pContext = null;
	byte[] m_electricity = {SIGN_INIT,0,0};
	public ClassPhoneControl(Context context) {
		super();
		m_pContext = context;
	}


	/**
	 * 获取手机当前电量
	 * @return 电量百分比
	 */
	public float getElectricity()
	{
		float fret = -1;
		synchronized (m_electricity)
		{
			// wait() releases the lock, so a second caller arriving during a check sees
			// SIGN_CHECKPOWER and gets -1 at once.
			if (m_electricity[0] != SIGN_CHECKPOWER) {
				m_electricity[0] = SIGN_CHECKPOWER;
				// Battery-change broadcasts are sticky, so registering normally delivers the
				// current value straight away.
				m_pContext.registerReceiver(mBatInfoReceiver,
						new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
				
				try {
					m_electricity.wait(5000);
				} catch (InterruptedException e) {e.printStackTrace();}
				
				m_pContext.unregisterReceiver(mBatInfoReceiver);
				if(m_electricity[0] == SIGN_CHECKPOWER_ACK)
				{
					// The result is a fraction, not a percentage: level 80 of scale 100 gives 0.8.
					fret = ((float)m_electricity[1])/m_electricity[2];
				}
				else
				{
					// After a timeout the state goes back to SIGN_INIT, so a later call queries
					// again.
					m_electricity[0] = SIGN_INIT;
				}
			}
		}
		return fret;
	}

	private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent)
		{

			String action = intent.getAction();
			if (Intent.ACTION_BATTERY_CHANGED.equals(action))
			{
				synchronized (m_electricity) {
					m_electricity[0] = SIGN_CHECKPOWER_ACK;
					m_electricity[1] = (byte) intent.getIntExtra("level", 0);
					m_electricity[2] = (byte) intent.getIntExtra("scale", 100);
					m_electricity.notifyAll();
				}
			}
		}
	};

}
