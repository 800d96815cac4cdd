/*
 * Activity base that routes its Handler's messages to an overridable handleMessage and moves
 * SetRefreshFace calls onto the UI thread, where subclasses draw in GetRefreshFace. SendCommand
 * does nothing here and returns 0.
 */
package com.common.dlginterface;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.common.SendCommon;

public class ACFaceCommon extends Activity implements AcInterface, SendCommon {

    /**
     * Created with the instance, so it uses the Looper of the constructing thread.
     */
    protected Handler m_Handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ACFaceCommon.this.handleMessage(msg);
        }
    };

    protected void handleMessage(Message msg) {

    }

    public Handler getHandler() {
        return m_Handler;
    }

    public Context getContext() {
        return this;
    }

    @Override
    public int SetRefreshFace(final int type, final Object[] packet) {
        // Runs at once if already on the UI thread, otherwise posts it, so the 0 may be returned
        // before the refresh runs.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                GetRefreshFace(type, packet);
            }
        });
        return 0;
    }

    protected void GetRefreshFace(int type, Object[] packet) {

    }

    @Override
    public int SendCommand(int commandID, Object pack) {
        return 0;
    }
}
