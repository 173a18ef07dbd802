/*
 * Collects video encoding settings in a builder and turns them into an Options object shared with
 * subclasses. createOutputFormat does not compute a format itself. On each call it rebuilds the
 * library's own video strategy from those options and returns that strategy's result. The
 * protected helpers scan the input MediaFormats for their MIME types, the best displayed size, the
 * lowest frame rate and the mean key-frame interval, so subclasses can compare inputs before
 * choosing settings.
 */
package co.lorvilio.video_exporter.transcoder.strategy;

import android.media.MediaFormat;

import co.lorvilio.video_exporter.transcoder.resize.MultiResizer;
import co.lorvilio.video_exporter.transcoder.resize.RotateExactResizer;

import com.otaliastudios.transcoder.common.ExactSize;
import com.otaliastudios.transcoder.common.Size;
import com.otaliastudios.transcoder.common.TrackStatus;
import com.otaliastudios.transcoder.resize.ExactResizer;
import com.otaliastudios.transcoder.resize.Resizer;

import java.util.List;

/**
 * The fork's video strategy: the library's DefaultVideoStrategy (which it runs for its own
 * output format) with its options and input helpers open to the fork's Single/MultiVideoStrategy,
 * and builders for them.
 */
public class DefaultVideoStrategy implements TrackStrategy {
    /**
     * The defaults are copied from the library's strategy, so a builder left unchanged produces
     * the settings the library would use.
     */
    public static final long BITRATE_UNKNOWN = com.otaliastudios.transcoder.strategy.DefaultVideoStrategy.BITRATE_UNKNOWN;
    public static final float DEFAULT_KEY_FRAME_INTERVAL = com.otaliastudios.transcoder.strategy.DefaultVideoStrategy.DEFAULT_KEY_FRAME_INTERVAL;
    public static final int DEFAULT_FRAME_RATE = com.otaliastudios.transcoder.strategy.DefaultVideoStrategy.DEFAULT_FRAME_RATE;

    public static class Options {
        public Resizer resizer;
        public long targetBitRate;
        public int targetFrameRate;
        public float targetKeyFrameInterval;
        public String targetMimeType;
    }

    public static class Builder {
        /**
         * Every resizer added goes into this one MultiResizer, which options() hands out as is, so
         * a resizer added after a build also applies to strategies already built.
         */
        private final MultiResizer resizer = new MultiResizer();
        private int targetFrameRate = DEFAULT_FRAME_RATE;
        private long targetBitRate = BITRATE_UNKNOWN;
        private float targetKeyFrameInterval = DEFAULT_KEY_FRAME_INTERVAL;
        private String targetMimeType = MediaFormat.MIMETYPE_VIDEO_AVC;

        public Builder() {
        }

        public Builder(Resizer resizer) {
            this.resizer.addResizer(resizer);
        }

        public Builder addResizer(Resizer resizer) {
            this.resizer.addResizer(resizer);
            return this;
        }

        public Builder bitRate(long bitRate) {
            targetBitRate = bitRate;
            return this;
        }

        public Builder frameRate(int frameRate) {
            targetFrameRate = frameRate;
            return this;
        }

        public Builder keyFrameInterval(float keyFrameInterval) {
            targetKeyFrameInterval = keyFrameInterval;
            return this;
        }

        public Builder mimeType(String mimeType) {
            targetMimeType = mimeType;
            return this;
        }

        /**
         * Each call makes a new Options, but all of them share the builder's resizer.
         */
        public Options options() {
            Options options = new Options();
            options.resizer = resizer;
            options.targetFrameRate = targetFrameRate;
            options.targetBitRate = targetBitRate;
            options.targetKeyFrameInterval = targetKeyFrameInterval;
            options.targetMimeType = targetMimeType;
            return options;
        }

        public DefaultVideoStrategy build() {
            return new DefaultVideoStrategy(options());
        }

        public SingleVideoStrategy buildSingleVideo() {
            return new SingleVideoStrategy(options());
        }

        public MultiVideoStrategy buildMultiVideo() {
            return new MultiVideoStrategy(options());
        }
    }

    /** Output of exactly width x height. */
    public static Builder exact(int width, int height) {
        return new Builder(new ExactResizer(width, height));
    }

    /** Output of exactly width x height, for a video turned by rotation degrees. */
    public static Builder exact(int width, int height, int rotation) {
        return new Builder(new RotateExactResizer(width, height, rotation));
    }

    /** Output with the larger and smaller of the two sizes, in the input's orientation. */
    public static Builder major(int first, int second) {
        return new Builder(new ExactResizer(new Size(first, second)));
    }

    protected final Options options;

    public DefaultVideoStrategy(Options options) {
        this.options = options;
    }

    protected Options getOptions() {
        return options;
    }

    @Override
    public TrackStatus createOutputFormat(List<MediaFormat> inputFormats, MediaFormat outputFormat) {
        // A fresh library strategy is built on every call from the current options, so changes
        // made to the shared Options fields after construction take effect here.
        return new com.otaliastudios.transcoder.strategy.DefaultVideoStrategy.Builder(options.resizer)
                .frameRate(options.targetFrameRate)
                .bitRate(options.targetBitRate)
                .keyFrameInterval(options.targetKeyFrameInterval)
                .mimeType(options.targetMimeType)
                .build()
                .createOutputFormat(inputFormats, outputFormat);
    }

    /** True when every input already has the target MIME type. */
    protected boolean checkMimeType(List<MediaFormat> formats) {
        for (MediaFormat format : formats) {
            // A missing MIME key makes getString return null and equalsIgnoreCase return false, so
            // such an input counts as not matching; an empty list gives true.
            if (!options.targetMimeType.equalsIgnoreCase(format.getString(MediaFormat.KEY_MIME))) return false;
        }
        return true;
    }

    /** The input with the largest short side, as shown (width and height swapped when turned a quarter). */
    protected ExactSize getBestInputSize(List<MediaFormat> formats) {
        ExactSize best = null;
        for (MediaFormat format : formats) {
            int width = format.getInteger(MediaFormat.KEY_WIDTH);
            int height = format.getInteger(MediaFormat.KEY_HEIGHT);
            int rotation = format.containsKey(MediaFormat.KEY_ROTATION) ? format.getInteger(MediaFormat.KEY_ROTATION) : 0;
            // A rotation of 90 or 270 swaps the sides, and so does -90, whose remainder is -90:
            // 1920x1080 at 90 degrees becomes 1080x1920, while 180 keeps 1920x1080.
            ExactSize size = rotation % 180 != 0 ? new ExactSize(height, width) : new ExactSize(width, height);
            // Only a strictly larger short side replaces the best, so on a tie the earlier input
            // wins; 1080x1920 (short side 1080) beats 1280x720 (short side 720), and an empty list
            // returns null.
            if (best == null || size.getMinor() > best.getMinor()) best = size;
        }
        return best;
    }

    /** The lowest input frame rate, or -1 when no input gives one. */
    protected int getMinFrameRate(List<MediaFormat> formats) {
        int min = Integer.MAX_VALUE;
        for (MediaFormat format : formats) {
            // Inputs without a frame rate are skipped; rates of 30 and 24 give 24.
            if (format.containsKey(MediaFormat.KEY_FRAME_RATE)) min = Math.min(min, format.getInteger(MediaFormat.KEY_FRAME_RATE));
        }
        return min == Integer.MAX_VALUE ? -1 : min;
    }

    /** The mean input key-frame interval in seconds, rounded, or -1 when no input gives one. */
    protected int getAverageIFrameInterval(List<MediaFormat> formats) {
        int sum = 0;
        int count = 0;
        for (MediaFormat format : formats) {
            if (format.containsKey(MediaFormat.KEY_I_FRAME_INTERVAL)) {
                sum += format.getInteger(MediaFormat.KEY_I_FRAME_INTERVAL);
                count++;
            }
        }
        // The float cast avoids integer division: intervals of 1 and 2 give 1.5, which rounds to
        // 2.
        return count == 0 ? -1 : Math.round((float) sum / count);
    }
}
