// Stand-in for Flutter's Android embedding (io.flutter.plugin.common.MessageCodec).
package io.flutter.plugin.common;

/** Marks how a channel's values would be encoded; the stand-in passes objects as they are. */
public interface MessageCodec<T> {
}
