package com.dravovel.agiapp.agi_app;

public final class R {
  private R() {}

  public static final class drawable {
    public static int bg_splash = 0x7f070061;

    public static int icon_splash = 0x7f07008f;

    public static int launch_background = 0x7f070091;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0c0000;

    private mipmap() {}
  }

  public static final class raw {
    public static int sound_begin = 0x7f0d0000;

    public static int sound_end = 0x7f0d0001;

    private raw() {}
  }

  public static final class style {
    public static int LaunchTheme = 0x7f0f00a4;

    public static int NormalTheme = 0x7f0f00a5;

    private style() {}
  }

  public static final class xml {
    public static int file_paths = 0x7f110000;

    public static int network_security_config = 0x7f110003;

    private xml() {}
  }
}
