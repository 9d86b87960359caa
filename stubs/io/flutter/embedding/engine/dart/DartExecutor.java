// Stand-in for Flutter's Android embedding (io.flutter.embedding.engine.dart.DartExecutor).
// There is no Dart VM: whatever plays the Dart side (the start command, a test) sets itself
// with setDartSide and sends its calls through handleMessageFromDart.
package io.flutter.embedding.engine.dart;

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

    /** A message from Dart; with no handler on the channel the reply is null, as Flutter answers. */
    public void handleMessageFromDart(String channel, Object message, BinaryReply reply) {
        BinaryMessageHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.reply(null);
            return;
        }
        handler.onMessage(message, reply);
    }
}
