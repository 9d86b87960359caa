// Stand-in for OpenCV's Android loader (org.opencv.android.OpenCVLoader): loads the natives of the
// served OpenCV Java package (org.openpnp:opencv) for this machine.
package org.opencv.android;

import android.util.Log;

/** Loads OpenCV's native library once. */
public class OpenCVLoader {
    private static final String TAG = "OpenCVLoader";

    /** True when the native library is (or already was) loaded. */
    public static boolean initDebug() {
        try {
            nu.pattern.OpenCV.loadLocally();
            return true;
        } catch (Throwable e) {
            Log.e(TAG, "OpenCV natives failed to load", e);
            return false;
        }
    }
}
