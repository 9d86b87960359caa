// Stand-in for the AMap navigation SDK (com.amap.api.navi, from navi-3dmap, whose core is Android-only native code): the outcome of a route planning.
package com.amap.api.navi.model;

public class AMapCalcRouteResult {
    private final int errorCode;
    private final String errorDescription;
    private final int[] routeIds;

    public AMapCalcRouteResult(int errorCode, String errorDescription, int[] routeIds) {
        this.errorCode = errorCode;
        this.errorDescription = errorDescription;
        this.routeIds = routeIds;
    }

    public int getErrorCode() { return errorCode; }

    public String getErrorDescription() { return errorDescription; }

    public int[] getRouteid() { return routeIds; }
}
