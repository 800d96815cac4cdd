package com.common.dlginterface;

/**
 * Implementations shown hand the refresh to the UI thread and return 0 at once.
 */
public interface AcInterface {

    /**
     * 刷新界面数据
     *
     * @param type   刷新类型
     * @param packet 是可变数组
     * @return 0
     */
    int SetRefreshFace(int type, Object[] packet);
}
