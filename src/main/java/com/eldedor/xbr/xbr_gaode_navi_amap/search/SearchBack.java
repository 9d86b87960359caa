package com.eldedor.xbr.xbr_gaode_navi_amap.search;

import java.util.Map;

/**
 * 搜索结果回调：rcode 为高德返回码（1000 成功），body 为结果。
 */
public interface SearchBack {
    void back(int rcode, Map<String, Object> body);
}
