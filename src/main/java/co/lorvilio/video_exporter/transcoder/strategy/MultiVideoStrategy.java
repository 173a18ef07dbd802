/*
 * Chooses the video track output for inputs that may be several clips: either the sole input is
 * kept as it is, or the output MediaFormat is filled for re-encoding. One size taken from all
 * inputs goes through the configured resizer, and the frame rate is capped at the target.
 * PASS_THROUGH comes back only for a single input that passes every check; otherwise the format is
 * written and COMPRESSING is returned.
 */
package co.lorvilio.video_exporter.transcoder.strategy;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import com.otaliastudios.transcoder.common.ExactSize;
import com.otaliastudios.transcoder.common.Size;
import com.otaliastudios.transcoder.common.TrackStatus;
import com.otaliastudios.transcoder.internal.utils.BitRates;
import com.otaliastudios.transcoder.internal.utils.Logger;

import java.util.List;

public class MultiVideoStrategy extends DefaultVideoStrategy {
    private static final Logger LOG = new Logger("MultiVideoStrategy");

    public MultiVideoStrategy(DefaultVideoStrategy.Options options) {
        super(options);
    }

    @Override
    public TrackStatus createOutputFormat(List<MediaFormat> inputFormats, MediaFormat format) {
        boolean mimeEquals = checkMimeType(inputFormats);

        LOG.e("userB createOutputFormat");

        ExactSize inSize = getBestInputSize(inputFormats);
        LOG.e("userB Input width&height: " + inSize.getWidth() + "x" + inSize.getHeight());
        DefaultVideoStrategy.Options options = getOptions();
        Size outSize;
        try {
            outSize = options.resizer.getOutputSize(inSize);
        } catch (Exception e) {
            // Any resizer failure becomes an unchecked exception, so no output format is produced.
            throw new RuntimeException("Resizer error:", e);
        }
        int outWidth = outSize.getMajor();
        int outHeight = outSize.getMinor();
        LOG.e("userB Output width&height: " + outWidth + "x" + outHeight + ", outSize.className: " + outSize.getClass().getName());
        // True when the output's minor side is at least the input's; a 1080-minor input resized to
        // 720 gives false and forces compression.
        boolean outVideoResolutionLessOrEqualToInput = inSize.getMinor() <= outSize.getMinor();

        int inFrameRate = getMinFrameRate(inputFormats);
        int outFrameRate = (inFrameRate > 0)
                ? Math.min(inFrameRate, options.targetFrameRate)
                : options.targetFrameRate;
        // Because outFrameRate is the minimum of input and target, this holds only when the input
        // rate is not above the target: 24 in with a 30 target gives 24 <= 24, true, while 60 in
        // gives 60 <= 30, false.
        boolean outVideoFrameRateLessOrEqualToInput = inFrameRate <= outFrameRate;

        int inIFrameInterval = getAverageIFrameInterval(inputFormats);
        // Holds when the inputs' average key-frame spacing is at least the target, for example 5
        // against 3.
        boolean outVideoIFrameIntervalLessOrEqualToInput = inIFrameInterval >= options.targetKeyFrameInterval;

        int outBitRate = (int) BitRates.estimateVideoBitRate(outWidth, outHeight, outFrameRate);
        Log.d("userA_video_exporter", "MultiVideoStrategy.createOutputFormat() -> outSize: (" + outWidth + ", " + outHeight + "), outFrameRate: " + outFrameRate + ", outBitRate: " + outBitRate);
        // A single input whose format already fits the target is passed through unchanged.
        boolean shouldKeepAudioTrackAsI = inputFormats.size() == 1;
        if (shouldKeepAudioTrackAsI && mimeEquals && outVideoResolutionLessOrEqualToInput && outVideoFrameRateLessOrEqualToInput && outVideoIFrameIntervalLessOrEqualToInput) {
            LOG.e("userB Input minSize: " + inSize.getMinor() + ", desired minSize: " + outSize.getMinor() +
                    "\nInput frameRate: " + inFrameRate + ", desired frameRate: " + outFrameRate +
                    "\nInput iFrameInterval: " + inIFrameInterval + ", desired iFrameInterval: " + options.targetKeyFrameInterval);
            return TrackStatus.PASS_THROUGH;
        }

        // We need to compress, set output rotation to zero.
        format.setString(MediaFormat.KEY_MIME, options.targetMimeType);
        format.setInteger(MediaFormat.KEY_WIDTH, outWidth);
        format.setInteger(MediaFormat.KEY_HEIGHT, outHeight);
        format.setInteger(MediaFormat.KEY_ROTATION, 0);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, outFrameRate);
        // From API 25 the interval is written as a float; earlier it must be an integer, so it is
        // rounded up, 1.5 becoming 2.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            format.setFloat(MediaFormat.KEY_I_FRAME_INTERVAL, options.targetKeyFrameInterval);
        } else {
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, (int) Math.ceil(options.targetKeyFrameInterval));
        }
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, outBitRate);
        return TrackStatus.COMPRESSING;
    }
}
