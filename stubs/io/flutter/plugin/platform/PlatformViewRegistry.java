// Stand-in for Flutter's Android embedding (io.flutter.plugin.platform.PlatformViewRegistry).
package io.flutter.plugin.platform;

import java.util.HashMap;
import java.util.Map;

/** Keeps the view factories by view type; the engine creates views from them on Dart's request. */
public final class PlatformViewRegistry {
    private final Map<String, PlatformViewFactory> factories = new HashMap<>();

    public boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory) {
        if (factories.containsKey(viewTypeId)) {
            return false;
        }
        factories.put(viewTypeId, factory);
        return true;
    }

    public PlatformViewFactory getFactory(String viewTypeId) {
        return factories.get(viewTypeId);
    }
}
