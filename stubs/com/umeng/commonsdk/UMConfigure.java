// Stand-in for Umeng's analytics SDK (com.umeng.commonsdk.UMConfigure): analytics can't be had here.
package com.umeng.commonsdk;

import android.content.Context;
import android.util.Log;

/** Records the pre-initialisation and sends nothing. */
public class UMConfigure {
    private static final String TAG = "UMConfigure";
    private static boolean logEnabled;

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static void preInit(Context context, String appKey, String channel) {
        if (logEnabled) {
            Log.i(TAG, "preInit appKey=" + appKey + " channel=" + channel);
        }
    }
}
