/*
 * Decodes export requests that Dart sends over message channels and hands them to a
 * VideoExporterApi implementation. setup registers one BasicMessageChannel per method. Each
 * handler turns the incoming argument list into ExportOptions through fromMap, which builds Size
 * and TrimOptions from nested maps, and then calls the api. Every reply is a list: [null] after
 * the method returns, or the three entries of wrapError when anything along the way throws, so a
 * bad argument reaches Dart as an error instead of escaping the handler.
 */
package co.lorvilio.video_exporter;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Pigeon-style messages of the video_exporter plug-in: the export options that Dart sends as
 * maps, and the host API on channels
 * "dev.flutter.pigeon.VideoExporterApi.<method>". A reply is [result] or wrapError's list.
 */
public class Messages {

    public static final class Size {
        private Long width;
        private Long height;

        public Long getWidth() { return width; }

        public Long getHeight() { return height; }

        /**
         * Either side may be absent and then stays null; toLong accepts any Number, so a width
         * sent as an Integer still becomes a Long.
         */
        static Size fromMap(Map<String, Object> map) {
            Size size = new Size();
            size.width = toLong(map.get("width"));
            size.height = toLong(map.get("height"));
            return size;
        }
    }

    /** Start and end of the kept part, in milliseconds. */
    public static final class TrimOptions {
        private Long start;
        private Long end;

        public Long getStart() { return start; }

        public Long getEnd() { return end; }

        /**
         * Either bound may be missing from the map and is then null; the values are kept as sent.
         */
        static TrimOptions fromMap(Map<String, Object> map) {
            TrimOptions options = new TrimOptions();
            options.start = toLong(map.get("start"));
            options.end = toLong(map.get("end"));
            return options;
        }
    }

    public static final class ExportOptions {
        private String source;
        private String destination;
        private Size size;
        private Long rotationCount;
        private TrimOptions trimOptions;
        private Boolean mute;

        public String getSource() { return source; }

        public String getDestination() { return destination; }

        public Size getSize() { return size; }

        public Long getRotationCount() { return rotationCount; }

        public TrimOptions getTrimOptions() { return trimOptions; }

        public Boolean getMute() { return mute; }

        @SuppressWarnings("unchecked")
        static ExportOptions fromMap(Map<String, Object> map) {
            ExportOptions options = new ExportOptions();
            options.source = (String) map.get("source");
            options.destination = (String) map.get("destination");
            // The size entry must be present: a missing one reaches Size.fromMap as null, its
            // map.get throws, and handle turns that into an error reply.
            options.size = Size.fromMap((Map<String, Object>) map.get("size"));
            Long rotation = toLong(map.get("rotationCount"));
            // A missing rotation count becomes 0, so getRotationCount never returns null: {} gives
            // 0 and {rotationCount: 3} gives 3.
            options.rotationCount = rotation == null ? 0L : rotation;
            Object trim = map.get("trimOptions");
            // Trimming is optional; without the entry getTrimOptions returns null.
            options.trimOptions = trim == null ? null : TrimOptions.fromMap((Map<String, Object>) trim);
            // mute is passed through as sent and may be null.
            options.mute = (Boolean) map.get("mute");
            return options;
        }
    }

    public interface VideoExporterApi {
        void exportVideo(ExportOptions options);

        void trimAndExportVideo(ExportOptions options);

        void exportAndMergeVideos(List<ExportOptions> options, String mediaFormat);

        void cancelExport();

        /** Sets up (or, with a null api, removes) the handlers for each method. */
        static void setup(BinaryMessenger messenger, VideoExporterApi api) {
            // Passing null in place of each lambda clears that channel's handler; args.get(0) is
            // the options map sent as the single argument.
            handle(messenger, "exportVideo", api == null ? null : args -> api.exportVideo(options(args.get(0))));
            handle(messenger, "trimAndExportVideo", api == null ? null : args -> api.trimAndExportVideo(options(args.get(0))));
            handle(messenger, "exportAndMergeVideos", api == null ? null : args -> {
                List<ExportOptions> list = new ArrayList<>();
                // The first argument is a list of option maps, decoded in order; the second, the
                // media format, may be null and is passed on as is.
                for (Object item : (List<?>) args.get(0)) list.add(options(item));
                api.exportAndMergeVideos(list, (String) args.get(1));
            });
            handle(messenger, "cancelExport", api == null ? null : args -> api.cancelExport());
        }
    }

    interface Call {
        void run(List<Object> args);
    }

    @SuppressWarnings("unchecked")
    private static ExportOptions options(Object map) {
        return ExportOptions.fromMap((Map<String, Object>) map);
    }

    @SuppressWarnings("unchecked")
    private static void handle(BinaryMessenger messenger, String method, Call call) {
        // The channel name is the shared prefix plus the method name, so Dart must send on exactly
        // that name for the handler to run.
        BasicMessageChannel<Object> channel = new BasicMessageChannel<>(messenger,
                "dev.flutter.pigeon.VideoExporterApi." + method, StandardMessageCodec.INSTANCE);
        channel.setMessageHandler(call == null ? null : (message, reply) -> {
            ArrayList<Object> wrapped = new ArrayList<>();
            try {
                // A null message becomes an empty list, so a method that reads args.get(0) throws
                // IndexOutOfBoundsException, which the catch turns into an error reply.
                call.run(message == null ? new ArrayList<>() : (List<Object>) message);
                // The api methods return nothing, so a success reply is the one-element list
                // [null].
                wrapped.add(0, null);
            } catch (Throwable error) {
                // Catching Throwable also covers a ClassCastException from a wrongly typed
                // argument, so each call gets one reply either way.
                wrapped = wrapError(error);
            }
            reply.reply(wrapped);
        });
    }

    static ArrayList<Object> wrapError(Throwable exception) {
        // The entries are the exception's toString, its simple class name, and a details string
        // with the cause and the full stack trace.
        return new ArrayList<>(Arrays.asList(exception.toString(), exception.getClass().getSimpleName(),
                "Cause: " + exception.getCause() + ", Stacktrace: " + android.util.Log.getStackTraceString(exception)));
    }

    private static Long toLong(Object value) {
        // Going through Number accepts both Integer and Long, since the standard codec sends a
        // whole number that fits in 32 bits as an Integer.
        return value == null ? null : ((Number) value).longValue();
    }
}
