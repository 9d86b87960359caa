// Stand-in for Flutter's Android embedding (io.flutter.embedding.engine.FlutterEngine).
package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;
import io.flutter.plugin.platform.PlatformViewRegistry;

/**
 * Holds the messenger, the plugins and the platform views. Dart asks for a platform view on the
 * channel "flutter/platform_views" with create{id, viewType, params} and dispose{id}.
 */
public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final PlatformViewRegistry platformViewRegistry = new PlatformViewRegistry();
    private final PluginRegistry plugins;
    private final Map<Integer, PlatformView> platformViews = new HashMap<>();
    private Activity activity;

    public FlutterEngine(Context context) {
        plugins = new PluginRegistry(new FlutterPlugin.FlutterPluginBinding(
                context.getApplicationContext(), dartExecutor, platformViewRegistry));
        new MethodChannel(dartExecutor, "flutter/platform_views").setMethodCallHandler((call, result) -> {
            if ("create".equals(call.method)) {
                Integer id = call.argument("id");
                String viewType = call.argument("viewType");
                PlatformViewFactory factory = platformViewRegistry.getFactory(viewType);
                if (factory == null || id == null || activity == null || platformViews.containsKey(id)) {
                    result.error("error", "Cannot create platform view " + viewType + " #" + id, null);
                    return;
                }
                PlatformView view = factory.create(activity, id, call.argument("params"));
                platformViews.put(id, view);
                activity.addContentView(view.getView(), new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                result.success(id);
            } else if ("dispose".equals(call.method)) {
                Integer id = call.argument("id");
                PlatformView view = platformViews.remove(id);
                if (view == null) {
                    result.error("error", "No platform view #" + id, null);
                    return;
                }
                View v = view.getView();
                if (v != null && v.getParent() instanceof ViewGroup) {
                    ((ViewGroup) v.getParent()).removeView(v);
                }
                view.dispose();
                result.success(null);
            } else {
                result.notImplemented();
            }
        });
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public PluginRegistry getPlugins() {
        return plugins;
    }

    public PlatformView getPlatformView(int id) {
        return platformViews.get(id);
    }

    /** Called by FlutterActivity once the engine is configured. */
    public void attachToActivity(Activity activity) {
        this.activity = activity;
        plugins.attachToActivity(activity);
    }

    public void destroy() {
        for (PlatformView view : platformViews.values()) {
            view.dispose();
        }
        platformViews.clear();
        plugins.removeAll();
        activity = null;
    }
}
