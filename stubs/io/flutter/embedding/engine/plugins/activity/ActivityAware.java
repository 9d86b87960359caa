// Stand-in for Flutter's Android embedding (io.flutter.embedding.engine.plugins.activity.ActivityAware).
package io.flutter.embedding.engine.plugins.activity;

/** A plugin that wants the activity the engine runs in. */
public interface ActivityAware {
    void onAttachedToActivity(ActivityPluginBinding binding);

    void onDetachedFromActivityForConfigChanges();

    void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding);

    void onDetachedFromActivity();
}
