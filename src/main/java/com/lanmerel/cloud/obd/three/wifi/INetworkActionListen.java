/*
 * A listener that receives a state code, either CONNECTING (1) or DISCONNECTED (2), together with
 * the related ScanResult.
 */
package com.lanmerel.cloud.obd.three.wifi;

import android.net.wifi.ScanResult;

public interface INetworkActionListen {
    
    static final int CONNECTING = 1;
    
    static final int DISCONNECTED = 2;

    public void onActionCallBack(int state,ScanResult result);

}
