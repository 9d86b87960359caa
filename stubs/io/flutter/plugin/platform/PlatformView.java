// Stand-in for Flutter's Android embedding (io.flutter.plugin.platform.PlatformView).
package io.flutter.plugin.platform;

import android.view.View;

/** A native view embedded in the Flutter UI. */
public interface PlatformView {
    View getView();

    void dispose();
}
