package io.flutter.plugins;

import android.util.Log;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Registers the app's plugins with the engine; FlutterActivity finds this class by reflection.
 */
public final class GeneratedPluginRegistrant {
  private static final String TAG = "GeneratedPluginRegistrant";

  public static void registerWith(FlutterEngine flutterEngine) {
    try {
      flutterEngine.getPlugins().add(new com.example.lhbase.LhbasePlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin lhbase, com.example.lhbase.LhbasePlugin", e);
    }
    try {
      flutterEngine.getPlugins().add(new com.dravovel.lh_pay.LhPayPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin lh_pay, com.dravovel.lh_pay.LhPayPlugin", e);
    }
    try {
      flutterEngine.getPlugins().add(new com.dravovel.lh_ali_auth.LhAliAuthPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin lh_ali_auth, com.dravovel.lh_ali_auth.LhAliAuthPlugin", e);
    }
    try {
      flutterEngine.getPlugins().add(new com.dravovel.lh_edge_ai.LhEdgeAiPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin lh_edge_ai, com.dravovel.lh_edge_ai.LhEdgeAiPlugin", e);
    }
    try {
      flutterEngine.getPlugins().add(new com.eldedor.xbr.xbr_gaode_navi_amap.XbrGaodeNaviAmapPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin xbr_gaode_navi_amap, com.eldedor.xbr.xbr_gaode_navi_amap.XbrGaodeNaviAmapPlugin", e);
    }
    try {
      flutterEngine.getPlugins().add(new com.dravovel.shokzglass.ShokzglassPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin shokzglass, com.dravovel.shokzglass.ShokzglassPlugin", e);
    }
    try {
      flutterEngine.getPlugins().add(new com.example.flutter_vitasync_protocol.FlutterVitasyncProtocolPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin flutter_vitasync_protocol, com.example.flutter_vitasync_protocol.FlutterVitasyncProtocolPlugin", e);
    }
  }
}
