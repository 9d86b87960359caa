package com.eldedor.xbr.xbr_gaode_navi_amap.search.core;

import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeResult;

/**
 * 地理编码回调：只需实现 onGeocodeSearched。
 */
public abstract class OnGeocodeSearchListener implements GeocodeSearch.OnGeocodeSearchListener {
    @Override
    public void onRegeocodeSearched(RegeocodeResult result, int rcode) {}
}
