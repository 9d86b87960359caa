package com.eldedor.xbr.xbr_gaode_navi_amap.search.core;

import com.amap.api.services.poisearch.PoiResultV2;
import com.amap.api.services.poisearch.PoiSearchV2;

/**
 * 按 ID 查询 POI 的回调：只需实现 onPoiItemSearched。
 */
public abstract class PoiIdQueryListener implements PoiSearchV2.OnPoiSearchListener {
    @Override
    public void onPoiSearched(PoiResultV2 result, int rcode) {}
}
