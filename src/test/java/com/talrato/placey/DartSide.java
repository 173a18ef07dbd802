package com.talrato.placey;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Plays Flutter's Dart side against the engine stand-in: calls channels and records what comes back. */
public final class DartSide {
    private final BinaryMessenger messenger;

    public DartSide(DartExecutor executor) {
        this.messenger = executor.getDartMessenger();
    }

    /** Calls a platform channel and waits (main looper idled) up to ten seconds for its reply. */
    public Reply call(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        new MethodChannel(messenger, channel).invokeMethod(method, arguments, reply);
        long end = System.currentTimeMillis() + 10_000;
        while (!reply.done && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        return reply;
    }

    /** Starts listening on an event channel; the returned list fills with the events sent. */
    public List<Object> listen(String channel) {
        List<Object> events = new CopyOnWriteArrayList<>();
        messenger.setMessageHandler(channel, (message, reply) -> events.add(message == null ? null : ((List<?>) message).get(0)));
        messenger.send(channel, new MethodCall("listen", null), null);
        return events;
    }

    /** Records the methods the app calls on a Dart channel, with their arguments. */
    public List<MethodCall> handle(String channel) {
        List<MethodCall> calls = new ArrayList<>();
        new MethodChannel(messenger, channel).setMethodCallHandler((call, result) -> {
            calls.add(call);
            result.success(null);
        });
        return calls;
    }

    public static final class Reply implements MethodChannel.Result {
        public volatile boolean done;
        public Object value;
        public String errorCode;
        public boolean notImplemented;

        @Override
        public void success(Object result) {
            value = result;
            done = true;
        }

        @Override
        public void error(String code, String message, Object details) {
            errorCode = code;
            done = true;
        }

        @Override
        public void notImplemented() {
            notImplemented = true;
            done = true;
        }
    }
}
