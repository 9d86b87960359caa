package com.eldedor.xbr.xbr_gaode_navi_amap.search.core;

import com.amap.api.services.core.PoiItemV2;
import com.amap.api.services.poisearch.PoiSearchV2;

/**
 * POI 列表搜索回调：只需实现 onPoiSearched。
 */
public abstract class PoiQueryListener implements PoiSearchV2.OnPoiSearchListener {
    @Override
    public void onPoiItemSearched(PoiItemV2 poiItem, int rcode) {}
}
