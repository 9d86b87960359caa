// Stand-in for the AMap navigation SDK (com.amap.api.navi, from navi-3dmap, whose core is Android-only native code): guidance figures at the current position.
package com.amap.api.navi.model;

public class NaviInfo {
    private final int pathRetainDistance;
    private final int pathRetainTime;
    private final int curStep;
    private final int curStepRetainDistance;
    private final int iconType;

    public NaviInfo(int pathRetainDistance, int pathRetainTime, int curStep, int curStepRetainDistance, int iconType) {
        this.pathRetainDistance = pathRetainDistance;
        this.pathRetainTime = pathRetainTime;
        this.curStep = curStep;
        this.curStepRetainDistance = curStepRetainDistance;
        this.iconType = iconType;
    }

    public int getPathRetainDistance() { return pathRetainDistance; }

    public int getPathRetainTime() { return pathRetainTime; }

    public int getCurStep() { return curStep; }

    public int getCurStepRetainDistance() { return curStepRetainDistance; }

    /** 2 left, 3 right, 8 U-turn, 9 straight, 15 destination (the SDK's IconType numbers). */
    public int getIconType() { return iconType; }
}
