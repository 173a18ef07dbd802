/*
 * Routes Dart calls for video playback to a VideoPlayerHostApi and lets native code ask Dart for
 * cached files. setup gives each host method its own channel. handle unpacks the argument list by
 * position, calls the api and replies with [result], or with wrapError's three entries when
 * anything throws. takeSnapshot is the one asynchronous method: its handler returns before
 * replying, and a SnapshotReply sends the answer later through the Result callbacks.
 * getFileFromCache works the other way, sending a key to Dart and passing Dart's reply to a Kotlin
 * callback.
 */
package co.lorvilio.video_player;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Pigeon-style messages of the video_player plug-in. The host API answers on
 * "dev.flutter.pigeon.VideoPlayerHostApi.<method>" with the arguments as a
 * list; a reply is [result] or wrapError's [message, code, details]. The Flutter API asks Dart on
 * "dev.flutter.pigeon.VideoPlayerFlutterApi.getFileFromCache".
 */
public class Messages {

    static final boolean assertionsOff;

    static {
        // Set to false here and never changed in this class.
        assertionsOff = false;
    }

    /**
     * Completes an asynchronous host method: in SnapshotReply, success sends [result] and error
     * sends wrapError's list.
     */
    public interface Result<T> {
        void success(T result);

        void error(Throwable error);
    }

    public static final class PositionMessage {
        private Long mediaItemIndex;
        private Long position;

        public Long getMediaItemIndex() { return mediaItemIndex; }

        public Long getPosition() { return position; }

        /** As sent to Dart: [mediaItemIndex, position]. */
        public List<Object> toList() { return new ArrayList<>(Arrays.asList(mediaItemIndex, position)); }

        public static final class Builder {
            private Long mediaItemIndex;
            private Long position;

            public Builder setMediaItemIndex(Long value) {
                mediaItemIndex = value;
                return this;
            }

            public Builder setPosition(Long value) {
                position = value;
                return this;
            }

            public PositionMessage build() {
                PositionMessage message = new PositionMessage();
                message.mediaItemIndex = mediaItemIndex;
                message.position = position;
                return message;
            }
        }
    }

    public interface VideoPlayerHostApi {
        void initialize();

        Boolean startServer(Long port);

        Long create(List<String> assets, List<String> uris, String packageName, Map<String, String> httpHeaders,
                    Boolean usePlatformView, Boolean skipForcePause, Boolean isFromFile,
                    List<Map<String, Long>> trimmingRangeList, Boolean enableAutoErrorHandling, Boolean enableDecoderFallback);

        void dispose(Long textureId);

        PositionMessage position(Long textureId);

        Boolean isPlaying(Long textureId);

        Boolean play(Long textureId);

        Boolean pause(Long textureId);

        Boolean seekTo(Long textureId, Long mediaItemIndex, Long position);

        Boolean setLooping(Long textureId, Boolean isLooping);

        Boolean setVolume(Long textureId, Double volume);

        Boolean setMute(Long textureId, Boolean isMuted);

        Boolean hasAudio(Long textureId);

        void setTrimmingRange(Long textureId, Long mediaItemIndex, Long startPos, Long endPos);

        void setSeekParameters(Long textureId, Boolean isExact);

        void setSeekToDelayTime(Long textureId, Long delayTime);

        void requestSyncValue(Long textureId);

        void takeSnapshot(Long textureId, Result<String> result);

        /** Sets up (or, with a null api, removes) the handler of each method. */
        @SuppressWarnings("unchecked")
        static void setup(BinaryMessenger messenger, VideoPlayerHostApi api) {
            // Methods with no result return null from the body, so Dart receives [null].
            handle(messenger, "initialize", api == null ? null : a -> { api.initialize(); return null; });
            handle(messenger, "startServer", api == null ? null : a -> api.startServer(num(a.get(0))));
            // The ten arguments are read by position in the order of create's parameters; the
            // casts are unchecked, so a wrongly typed element inside the lists or map only shows
            // up when the api uses it.
            handle(messenger, "create", api == null ? null : a -> api.create((List<String>) a.get(0), (List<String>) a.get(1),
                    (String) a.get(2), (Map<String, String>) a.get(3), (Boolean) a.get(4), (Boolean) a.get(5), (Boolean) a.get(6),
                    (List<Map<String, Long>>) a.get(7), (Boolean) a.get(8), (Boolean) a.get(9)));
            handle(messenger, "dispose", api == null ? null : a -> { api.dispose(num(a.get(0))); return null; });
            handle(messenger, "position", api == null ? null : a -> {
                PositionMessage position = api.position(num(a.get(0)));
                // A PositionMessage is sent as its two-element list; a null position gives the
                // reply [null].
                return position == null ? null : position.toList();
            });
            handle(messenger, "isPlaying", api == null ? null : a -> api.isPlaying(num(a.get(0))));
            handle(messenger, "play", api == null ? null : a -> api.play(num(a.get(0))));
            handle(messenger, "pause", api == null ? null : a -> api.pause(num(a.get(0))));
            handle(messenger, "seekTo", api == null ? null : a -> api.seekTo(num(a.get(0)), num(a.get(1)), num(a.get(2))));
            handle(messenger, "setLooping", api == null ? null : a -> api.setLooping(num(a.get(0)), (Boolean) a.get(1)));
            // The volume is read as a Number and converted, so it must not be null; a null here
            // throws and becomes an error reply.
            handle(messenger, "setVolume", api == null ? null : a -> api.setVolume(num(a.get(0)), ((Number) a.get(1)).doubleValue()));
            handle(messenger, "setMute", api == null ? null : a -> api.setMute(num(a.get(0)), (Boolean) a.get(1)));
            handle(messenger, "hasAudio", api == null ? null : a -> api.hasAudio(num(a.get(0))));
            handle(messenger, "setTrimmingRange", api == null ? null : a -> {
                api.setTrimmingRange(num(a.get(0)), num(a.get(1)), num(a.get(2)), num(a.get(3)));
                return null;
            });
            handle(messenger, "setSeekParameters", api == null ? null : a -> { api.setSeekParameters(num(a.get(0)), (Boolean) a.get(1)); return null; });
            handle(messenger, "setSeekToDelayTime", api == null ? null : a -> { api.setSeekToDelayTime(num(a.get(0)), num(a.get(1))); return null; });
            handle(messenger, "requestSyncValue", api == null ? null : a -> { api.requestSyncValue(num(a.get(0))); return null; });
            // takeSnapshot does not go through handle, because its reply must wait for the Result
            // and not for a return value.
            BasicMessageChannel<Object> snapshot = channel(messenger, "takeSnapshot");
            snapshot.setMessageHandler(api == null ? null : (message, reply) -> {
                ArrayList<Object> wrapped = new ArrayList<>();
                try {
                    // Unlike handle, this does not replace a null message with an empty list; the
                    // cast and get(0) then throw and are caught below.
                    api.takeSnapshot(num(((List<Object>) message).get(0)), new SnapshotReply(wrapped, reply));
                } catch (Throwable error) {
                    // Only an exception thrown while takeSnapshot runs is reported here; a failure
                    // after it returns has to come through SnapshotReply.error.
                    reply.reply(wrapError(error));
                }
            });
        }
    }

    public static class VideoPlayerFlutterApi {
        private final BinaryMessenger messenger;

        public VideoPlayerFlutterApi(BinaryMessenger messenger) {
            this.messenger = messenger;
        }

        /** Asks Dart for the cached file of key; the reply is its path or null. */
        public void getFileFromCache(String key, kotlin.jvm.functions.Function1<String, kotlin.Unit> callback) {
            // A new channel is made for each request, the key is sent as a one-element list, and
            // the reply is cast to String and handed to the callback.
            new BasicMessageChannel<Object>(messenger, "dev.flutter.pigeon.VideoPlayerFlutterApi.getFileFromCache",
                    StandardMessageCodec.INSTANCE).send(new ArrayList<>(Arrays.asList(key)), reply -> callback.invoke((String) reply));
        }
    }

    interface Body {
        Object run(List<Object> args);
    }

    private static BasicMessageChannel<Object> channel(BinaryMessenger messenger, String method) {
        return new BasicMessageChannel<>(messenger, "dev.flutter.pigeon.VideoPlayerHostApi." + method, StandardMessageCodec.INSTANCE);
    }

    @SuppressWarnings("unchecked")
    private static void handle(BinaryMessenger messenger, String method, Body body) {
        // A null body clears the channel's handler, which is how setup with a null api removes a
        // method.
        channel(messenger, method).setMessageHandler(body == null ? null : (message, reply) -> {
            ArrayList<Object> wrapped = new ArrayList<>();
            try {
                // The body's return value becomes the only element, so isPlaying returning true is
                // sent as [true]; a null message is read as an empty argument list.
                wrapped.add(0, body.run(message == null ? new ArrayList<>() : (List<Object>) message));
            } catch (Throwable error) {
                wrapped = wrapError(error);
            }
            reply.reply(wrapped);
        });
    }

    private static Long num(Object value) {
        // Any Number becomes a Long, because the standard codec sends whole numbers that fit in 32
        // bits as Integer.
        return value == null ? null : ((Number) value).longValue();
    }

    static ArrayList<Object> wrapError(Throwable exception) {
        // The entries are the exception's toString, its simple class name, and details with the
        // cause and full stack trace; SnapshotReply uses this list as well.
        return new ArrayList<>(Arrays.asList(exception.toString(), exception.getClass().getSimpleName(),
                "Cause: " + exception.getCause() + ", Stacktrace: " + android.util.Log.getStackTraceString(exception)));
    }
}
