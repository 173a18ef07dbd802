// Stand-in for Flutter's engine (Flutter is the app's host and can't be had here): the messenger
// that joins channel names on the platform side to the Dart side. Messages are passed as Java
// objects, not encoded bytes.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Registers (or, with null, removes) the handler for messages sent to {@code channel}. */
    void setMessageHandler(String channel, BinaryMessageHandler handler);

    /** Sends a message to the other side's handler for {@code channel}; a missing handler replies null. */
    void send(String channel, Object message, BinaryReply callback);

    interface BinaryMessageHandler {
        void onMessage(Object message, BinaryReply reply);
    }

    interface BinaryReply {
        void reply(Object reply);
    }
}
