package com.dravovel.lh_ali_auth;

public final class R {
  private R() {}

  public static final class anim {
    public static int in_activity = 0x7f01001a;

    public static int out_activity = 0x7f01001b;

    public static int protocol_shake = 0x7f01001c;

    private anim() {}
  }

  public static final class color {
    public static int black = 0x7f050021;

    public static int colorAccent = 0x7f050032;

    public static int colorPrimary = 0x7f050033;

    public static int colorPrimaryDark = 0x7f050034;

    public static int md_grey_700 = 0x7f050057;

    public static int navColor = 0x7f050058;

    public static int white = 0x7f050076;

    private color() {}
  }

  public static final class drawable {
    public static int background_image = 0x7f070060;

    public static int ic_launcher = 0x7f070089;

    public static int ic_launcher_background = 0x7f07008a;

    public static int ic_launcher_foreground = 0x7f07008b;

    public static int icon_back_black = 0x7f07008c;

    public static int icon_back_white = 0x7f07008d;

    public static int icon_checked = 0x7f07008e;

    public static int icon_unchecked = 0x7f070090;

    public static int login_btn_bg = 0x7f070093;

    public static int login_btn_normal = 0x7f070094;

    public static int login_btn_press = 0x7f070095;

    public static int login_btn_unable = 0x7f070096;

    public static int logo = 0x7f070097;

    public static int toast_background = 0x7f0700b1;

    private drawable() {}
  }

  public static final class id {
    public static int toast_container = 0x7f0800f8;

    public static int tv_message = 0x7f080101;

    public static int tv_result = 0x7f080102;

    private id() {}
  }

  public static final class layout {
    public static int activity_login = 0x7f0b001c;

    public static int custom_toast_layout = 0x7f0b0023;

    private layout() {}
  }

  public static final class string {
    public static int app_name = 0x7f0e001f;

    public static int custom_slogan = 0x7f0e003c;

    public static int custom_title = 0x7f0e003d;

    public static int custom_toast = 0x7f0e003e;

    public static int switch_msg = 0x7f0e005a;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 0x7f0f0005;

    public static int AppTheme_Normal = 0x7f0f0006;

    private style() {}
  }

  public static final class xml {
    public static int network_security_config = 0x7f110003;

    private xml() {}
  }
}
