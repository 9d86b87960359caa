/*
 * Picks a map render frame rate: 1 unless the app is foreground and the page active, then 30 with
 * a visible map view, else 5.
 */
package com.eldedor.xbr.xbr_gaode_navi_amap.amap;

final class MapRenderFpsPolicy {

    static final int FPS_VISIBLE = 30;
    static final int FPS_HIDDEN = 5;
    static final int FPS_BACKGROUND = 1;

    private MapRenderFpsPolicy() {
    }

    static int resolveFps(boolean hasVisibleMapView, boolean appForeground, boolean pageActive) {
        boolean userVisible = appForeground && pageActive;
        if (!userVisible) {
            return FPS_BACKGROUND;
        }
        return hasVisibleMapView ? FPS_VISIBLE : FPS_HIDDEN;
    }
}
