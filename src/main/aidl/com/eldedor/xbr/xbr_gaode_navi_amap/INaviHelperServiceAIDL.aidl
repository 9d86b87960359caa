// 保活辅助服务的接口：导航前台服务绑定成功后回调，带上前台通知的 id。
package com.eldedor.xbr.xbr_gaode_navi_amap;

interface INaviHelperServiceAIDL {
    void onFinishBind(int notificationId);
}
