// Stand-in for Flutter's Android embedding (io.flutter.embedding.engine.dart.DartExecutor).
// There is no Dart VM: whatever plays the Dart side (the start command, a test) sets itself
// with setDartSide and sends its calls through handleMessageFromDart.
package io.flutter.embedding.engine.dart;

import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.flutter.plugin.common.BinaryMessenger;

/** The engine's messenger: channel name to native handler, and the way out to the Dart side. */
public class DartExecutor implements BinaryMessenger {
    private final Map<String, BinaryMessageHandler> handlers = new ConcurrentHashMap<>();
    private volatile BinaryMessageHandler dartSide;

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void send(String channel, Object message, BinaryReply callback) {
        BinaryMessageHandler dart = dartSide;
        if (dart == null) {
            if (callback != null) {
                callback.reply(null);
            }
            return;
        }
        dart.onMessage(new Object[] {channel, message}, callback == null ? reply -> { } : callback);
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /** Where native-to-Dart messages go; each arrives as {channel, message}. */
    public void setDartSide(BinaryMessageHandler dart) {
        dartSide = dart;
    }

    /**
     * A message from Dart; with no handler on the channel the reply is null, as Flutter answers.
     * An exception that escapes the handler is logged and the call gets that empty reply; the app goes on.
     */
    public void handleMessageFromDart(String channel, Object message, BinaryReply reply) {
        BinaryMessageHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.reply(null);
            return;
        }
        try {
            handler.onMessage(message, reply);
        } catch (Exception e) {
            Log.e("DartMessenger", "Uncaught exception in binary message listener", e);
            reply.reply(null);
        }
    }
}
