// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2, not served at the versions tried): a media source reads its whole media through its data source when the player prepares, and
// learns duration and tracks from it (MP4 boxes; for HLS the playlist's segment lengths).
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MediaSource {
    public static final class MediaPeriodId {
        public final int periodIndex;

        public MediaPeriodId(int periodIndex) { this.periodIndex = periodIndex; }
    }

    /** What loading found: duration (ms) and the video and audio formats, either may be null. */
    public static final class Info {
        public final long durationMs;
        public final Format video;
        public final Format audio;

        Info(long durationMs, Format video, Format audio) {
            this.durationMs = durationMs;
            this.video = video;
            this.audio = audio;
        }
    }

    private final MediaItem mediaItem;
    private final DataSource.Factory factory;
    private final boolean hls;
    private final List<Object[]> listeners = new CopyOnWriteArrayList<>();

    MediaSource(MediaItem mediaItem, DataSource.Factory factory, boolean hls) {
        this.mediaItem = mediaItem;
        this.factory = factory;
        this.hls = hls;
    }

    /** Stand-in internal: the HLS factory's source. */
    public static MediaSource hls(MediaItem item, DataSource.Factory factory) { return new MediaSource(item, factory, true); }

    public MediaItem getMediaItem() { return mediaItem; }

    public void addEventListener(Handler handler, MediaSourceEventListener listener) {
        listeners.add(new Object[]{handler, listener});
    }

    public void removeEventListener(MediaSourceEventListener listener) {
        listeners.removeIf(l -> l[1] == listener);
    }

    /** Stand-in internal: reports a load error to the listeners, each on its handler. */
    public void dispatchLoadError(int windowIndex, IOException error) {
        for (Object[] l : listeners) {
            ((Handler) l[0]).post(() -> ((MediaSourceEventListener) l[1]).onLoadError(windowIndex, new MediaPeriodId(0),
                    new LoadEventInfo(), new MediaLoadData(), error, false));
        }
    }

    /** Stand-in internal: reads the media (blocking). */
    public Info load() throws IOException {
        DataSource source = factory.createDataSource();
        byte[] data = read(source, mediaItem.uri);
        if (!hls) return parseMp4(data);
        long durationMs = 0;
        Info first = null;
        for (String line : new String(data, StandardCharsets.UTF_8).split("\n")) {
            line = line.trim();
            if (line.startsWith("#EXTINF:")) {
                durationMs += Math.round(Double.parseDouble(line.substring(8).split(",")[0]) * 1000);
            } else if (!line.isEmpty() && !line.startsWith("#")) {
                Info segment = parseMp4(read(source, resolve(mediaItem.uri, line)));
                if (first == null) first = segment;
            }
        }
        return new Info(durationMs, first == null ? null : first.video, first == null ? null : first.audio);
    }

    private static Uri resolve(Uri base, String line) {
        if (line.contains("://")) return Uri.parse(line);
        String path = base.getPath();
        String dir = line.startsWith("/") ? "" : path.substring(0, path.lastIndexOf('/') + 1);
        return base.buildUpon().encodedPath(dir + line.split("\\?")[0]).encodedQuery(line.contains("?") ? line.substring(line.indexOf('?') + 1) : null).build();
    }

    private static byte[] read(DataSource source, Uri uri) throws IOException {
        try (InputStream in = source.open(uri)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }

    private static int find(byte[] d, String type, int from) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        outer:
        for (int i = Math.max(from, 4); i + 4 <= d.length; i++) {
            for (int j = 0; j < 4; j++) if (d[i + j] != t[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static long u32(byte[] d, int at) {
        return ((d[at] & 0xffL) << 24) | ((d[at + 1] & 0xffL) << 16) | ((d[at + 2] & 0xffL) << 8) | (d[at + 3] & 0xffL);
    }

    /** Duration from mvhd; each trak's handler (vide/soun) and, for video, tkhd's size and turn. */
    private static Info parseMp4(byte[] d) throws IOException {
        int mvhd = find(d, "mvhd", 0);
        // ExoPlayer throws UnrecognizedInputFormatException, an IOException subclass; this stub
        // throws a plain IOException that carries that name only in its message.
        if (mvhd < 0) throw new IOException("UnrecognizedInputFormatException: no MP4 movie header");
        boolean v1 = d[mvhd + 4] == 1;
        long timescale = u32(d, mvhd + (v1 ? 24 : 16));
        long duration = v1 ? (u32(d, mvhd + 28) << 32) | u32(d, mvhd + 32) : u32(d, mvhd + 20);
        Format video = null;
        Format audio = null;
        for (int tkhd = find(d, "tkhd", 0); tkhd >= 0; tkhd = find(d, "tkhd", tkhd + 4)) {
            int hdlr = find(d, "hdlr", tkhd);
            if (hdlr < 0) break;
            String handler = new String(d, hdlr + 12, 4, StandardCharsets.US_ASCII);
            int end = tkhd - 4 + (int) u32(d, tkhd - 4);
            if ("vide".equals(handler)) {
                // The matrix's first two entries give the turn; width and height end the box (16.16).
                int matrix = end - 44;
                int a = (int) u32(d, matrix), b = (int) u32(d, matrix + 4);
                int rotation = a == 0 ? (b > 0 ? 90 : 270) : (a < 0 ? 180 : 0);
                // The MIME type is fixed as video/avc whatever the track's codec, unlike
                // ExoPlayer, which reads it from the sample description.
                video = new Format("video/avc", (int) (u32(d, end - 8) >> 16), (int) (u32(d, end - 4) >> 16), rotation);
            } else if ("soun".equals(handler)) {
                // Also fixed, as audio/mp4a-latm with no channel or rate data, where ExoPlayer
                // reports the stream's real format.
                audio = new Format("audio/mp4a-latm", 0, 0, 0);
            }
        }
        return new Info(timescale == 0 ? 0 : duration * 1000 / timescale, video, audio);
    }
}
