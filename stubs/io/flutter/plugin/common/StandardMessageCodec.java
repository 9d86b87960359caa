// Stand-in for Flutter's Android embedding (io.flutter.plugin.common.StandardMessageCodec).
package io.flutter.plugin.common;

/** Flutter's default codec; the stand-in's messages are not encoded. */
public class StandardMessageCodec implements MessageCodec<Object> {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}
