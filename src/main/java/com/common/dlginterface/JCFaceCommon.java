/*
 * Non-Activity base that keeps a Context from init and runs the subclass's GetRefreshFace on that
 * Activity's UI thread. init must be given an Activity before SetRefreshFace, which casts
 * mContext.
 */
package com.common.dlginterface;

import android.app.Activity;
import android.content.Context;

public abstract class JCFaceCommon implements AcInterface {

    protected Context mContext = null;

    public void init(Context ctx) {
        mContext = ctx;
    }

    @Override
    public int SetRefreshFace(final int type, final Object[] packet) {
        ((Activity) mContext).runOnUiThread(new Runnable() {

            @Override
            public void run() {
                GetRefreshFace(type, packet);
            }
        });
        return 0;
    }

    protected abstract void GetRefreshFace(int type, Object[] packet);
}
