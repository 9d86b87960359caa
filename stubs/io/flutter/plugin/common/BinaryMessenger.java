// Stand-in for Flutter's Android embedding (io.flutter.plugin.common.BinaryMessenger).
// Messages travel as Java objects; the codec step of the real messenger is left out.
package io.flutter.plugin.common;

/** Routes channel messages between the native handlers and the Dart side. */
public interface BinaryMessenger {
    /** Takes a message on a channel and answers it once through the reply. */
    interface BinaryMessageHandler {
        void onMessage(Object message, BinaryReply reply);
    }

    /** One answer to one message; null means nobody handled it. */
    interface BinaryReply {
        void reply(Object reply);
    }

    /** Native to Dart. */
    void send(String channel, Object message, BinaryReply callback);

    /** The native handler of a channel; null removes it. */
    void setMessageHandler(String channel, BinaryMessageHandler handler);
}
