// 导航前台服务的接口：保活辅助服务绑定成功后回调。
package com.eldedor.xbr.xbr_gaode_navi_amap;

interface INaviServiceAIDL {
    void onFinishBind();
}
