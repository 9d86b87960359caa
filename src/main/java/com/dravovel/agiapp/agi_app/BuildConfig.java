package com.dravovel.agiapp.agi_app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final String APPLICATION_ID = "com.dravovel.agiapp.homer";
  public static final String GDT_APP_SECRET_KEY = "";
  public static final String GDT_USER_ACTION_SET_ID = "";
  public static final String APK_CHANNEL = "main";
  public static final String BUILD_TIME = "20261027102643";
  public static final boolean DEBUG = false;
  // Field from build type: release
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 101030007;
  public static final String VERSION_NAME = "1.3.0";
}
