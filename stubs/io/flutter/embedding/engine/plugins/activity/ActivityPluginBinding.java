// Stand-in for Flutter's Android embedding (io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding).
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

/** The running activity, as handed to ActivityAware plugins. */
public interface ActivityPluginBinding {
    Activity getActivity();
}
