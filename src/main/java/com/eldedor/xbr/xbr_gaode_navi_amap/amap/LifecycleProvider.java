package com.eldedor.xbr.xbr_gaode_navi_amap.amap;

import androidx.lifecycle.Lifecycle;

/**
 * 提供宿主 Activity 的生命周期，地图 View 以此注册生命周期观察者。
 */
public interface LifecycleProvider {
    Lifecycle getLifecycle();
}
