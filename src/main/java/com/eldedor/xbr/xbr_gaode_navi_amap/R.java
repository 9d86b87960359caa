package com.eldedor.xbr.xbr_gaode_navi_amap;

/** 本插件的资源 id（与 res/values/public.xml 固定的 id 一致）。 */
public final class R {
  private R() {}

  public static final class drawable {
    public static int amap_bus = 0x7f070000;

    public static int amap_end = 0x7f070001;

    public static int amap_man = 0x7f070002;

    public static int amap_start = 0x7f070003;

    public static int arrow = 0x7f070004;

    public static int location_marker = 0x7f070005;


    private drawable() {}
  }
}
