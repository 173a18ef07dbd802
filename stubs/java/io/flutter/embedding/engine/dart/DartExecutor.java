// Stand-in for Flutter's DartExecutor (the Flutter host can't be had here). No Dart code runs:
// it is the messenger between the two sides. getBinaryMessenger() is the platform side, where the
// app registers its channels; getDartMessenger() is the Dart side, which a test or the start
// command uses to call those channels and to receive what the app sends to Dart. As in Flutter,
// what the app sends to a Dart channel before Dart listens there waits until it does.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, BinaryMessageHandler> platformHandlers = new ConcurrentHashMap<>();
    private final Map<String, BinaryMessageHandler> dartHandlers = new ConcurrentHashMap<>();
    private final Map<String, List<Object[]>> waitingForDart = new ConcurrentHashMap<>();
    private final BinaryMessenger dartMessenger = new BinaryMessenger() {
        @Override
        public void setMessageHandler(String channel, BinaryMessageHandler handler) {
            List<Object[]> waiting;
            synchronized (DartExecutor.this) {
                register(dartHandlers, channel, handler);
                waiting = handler == null ? null : waitingForDart.remove(channel);
            }
            if (waiting != null) {
                for (Object[] message : waiting) {
                    deliver(dartHandlers, channel, message[0], (BinaryReply) message[1]);
                }
            }
        }

        @Override
        public void send(String channel, Object message, BinaryReply callback) {
            deliver(platformHandlers, channel, message, callback);
        }
    };

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    public BinaryMessenger getDartMessenger() {
        return dartMessenger;
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        register(platformHandlers, channel, handler);
    }

    @Override
    public void send(String channel, Object message, BinaryReply callback) {
        synchronized (this) {
            if (!dartHandlers.containsKey(channel)) {
                waitingForDart.computeIfAbsent(channel, c -> new ArrayList<>()).add(new Object[] {message, callback});
                return;
            }
        }
        deliver(dartHandlers, channel, message, callback);
    }

    private static void register(Map<String, BinaryMessageHandler> handlers, String channel, BinaryMessageHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    private static void deliver(Map<String, BinaryMessageHandler> handlers, String channel, Object message, BinaryReply callback) {
        BinaryMessageHandler handler = handlers.get(channel);
        BinaryReply reply = callback != null ? callback : ignored -> { };
        if (handler == null) {
            reply.reply(null);
        } else {
            handler.onMessage(message, reply);
        }
    }
}
