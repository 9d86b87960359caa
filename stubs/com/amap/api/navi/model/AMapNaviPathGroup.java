// Stand-in for the AMap navigation SDK (com.amap.api.navi, from navi-3dmap, whose core is Android-only native code): the routes of one planning.
package com.amap.api.navi.model;

import java.util.ArrayList;
import java.util.List;

public class AMapNaviPathGroup {
    private final List<AMapNaviPath> paths = new ArrayList<>();

    public AMapNaviPathGroup(List<AMapNaviPath> paths) {
        this.paths.addAll(paths);
    }

    public int getPathCount() { return paths.size(); }

    public AMapNaviPath getPath(int index) { return index >= 0 && index < paths.size() ? paths.get(index) : null; }

    public AMapNaviPath getMainPath() { return getPath(0); }
}
