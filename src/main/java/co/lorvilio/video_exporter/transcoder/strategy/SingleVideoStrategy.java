/*
 * Chooses the video output for a clip whose resizer chain starts with a rotating resizer, so the
 * output size can follow the clip's orientation. Width, height and stored rotation come from the
 * first input format; the extra rotation is read from the first resizer and the target size from
 * the whole chain. Square targets are used as is; otherwise width and height are picked from the
 * major and minor sides by whether the input is square, portrait or landscape after rotation.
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
import co.lorvilio.video_exporter.transcoder.resize.MultiResizer;
import co.lorvilio.video_exporter.transcoder.resize.RotateExactResizer;

import java.util.List;

public class SingleVideoStrategy extends DefaultVideoStrategy {
    private static final Logger LOG = new Logger("SingleVideoStrategy");

    public SingleVideoStrategy(DefaultVideoStrategy.Options options) {
        super(options);
    }

    @Override
    public TrackStatus createOutputFormat(List<MediaFormat> inputFormats, MediaFormat format) {
        boolean mimeEquals = checkMimeType(inputFormats);

        LOG.e("userB createOutputFormat");
        // Only the first format supplies dimensions and rotation; an empty list fails here.
        MediaFormat inVideoFormat = inputFormats.get(0);
        ExactSize inSize = getBestInputSize(inputFormats);

        int inWidth = inVideoFormat.getInteger(MediaFormat.KEY_WIDTH);
        int inHeight = inVideoFormat.getInteger(MediaFormat.KEY_HEIGHT);
        LOG.e("userB Input width&height: " + inWidth + "x" + inHeight);
        // Rotation defaults to 0 when the format carries no rotation key.
        int rotationDegrees = inVideoFormat.containsKey(MediaFormat.KEY_ROTATION)
                ? inVideoFormat.getInteger(MediaFormat.KEY_ROTATION)
                : 0;

        int extraRotation;
        Size outWidthHeight;
        int outWidth;
        int outHeight;
        try {
            Options options = getOptions();
            // Requires the resizer to be a MultiResizer whose first entry is a RotateExactResizer;
            // a wrong type or an empty list throws inside the try and is rethrown below.
            MultiResizer xResizer = (MultiResizer) options.resizer;
            RotateExactResizer resizer = (RotateExactResizer) xResizer.getList().get(0);
            extraRotation = resizer.getRotation();
            outWidthHeight = options.resizer.getOutputSize(inSize);
        } catch (Exception e) {
            throw new RuntimeException("Resizer is not RotateExactResizer error:", e);
        }

        // check if the output size is square
        boolean isHeadShot = outWidthHeight.getMajor() == outWidthHeight.getMinor();
        // A square target gives the same side for width and height, whatever the input
        // orientation.
        if (isHeadShot) {
            outWidth = outWidthHeight.getMajor();
            outHeight = outWidthHeight.getMinor();
        } else {
            // Swap the input width and height when the total rotation is a quarter turn
            boolean isRotatedNinety = (rotationDegrees + extraRotation) % 180 != 0;
            int selectedInWidth = isRotatedNinety ? inHeight : inWidth;
            int selectedInHeight = isRotatedNinety ? inWidth : inHeight;

            // check if the video is square or portrait
            boolean isSquare = ((float) inWidth / inHeight) == 1;
            // Squareness uses the raw size, since a quarter turn cannot change it, while portrait
            // uses the size after rotation.
            boolean isPortrait = ((float) selectedInWidth / selectedInHeight) < 1;
            outWidth = (isSquare || isPortrait) ? outWidthHeight.getMajor() : outWidthHeight.getMinor();
            // Traced for 1920x1080 with no rotation and a 1280x720 target: neither square nor
            // portrait, so width is 720 and height is 720*1080/1920 = 405; a portrait 1080x1920
            // gives 1280x720, and a square 1080x1080 gives 1280x1280. Integer division truncates
            // the landscape height.
            outHeight = isSquare
                    ? outWidthHeight.getMajor()
                    : (isPortrait) ? outWidthHeight.getMinor()
                    : outWidthHeight.getMinor() * selectedInHeight / selectedInWidth;
        }
        LOG.e("userB Output width&height: " + outWidth + "x" + outHeight);

        int inFrameRate = getMinFrameRate(inputFormats);
        int outFrameRate = (inFrameRate > 0)
                ? Math.min(inFrameRate, options.targetFrameRate)
                : options.targetFrameRate;
        // Holds only when the input rate is not above the target, since outFrameRate is their
        // minimum; a rate of 0 or less falls back to the target.
        boolean outVideoFrameRateLessOrEqualToInput = inFrameRate <= outFrameRate;

        int inIFrameInterval = getAverageIFrameInterval(inputFormats);
        boolean outVideoIFrameIntervalLessOrEqualToInput = inIFrameInterval >= options.targetKeyFrameInterval;

        int outBitRate = (int) BitRates.estimateVideoBitRate(outWidth, outHeight, outFrameRate);
        Log.d("userA_video_exporter", "SingleVideoStrategy.createOutputFormat() -> isHeadShot: " + isHeadShot + ", inSize: (" + inWidth + ", " + inHeight + "), rotation: " + rotationDegrees + ", extraRotation: " + extraRotation);
        Log.d("userA_video_exporter", "SingleVideoStrategy.createOutputFormat() -> outSize: (" + outWidth + ", " + outHeight + "), outFrameRate: " + outFrameRate + ", outBitRate: " + outBitRate);
        // A single input whose format already fits the target is passed through unchanged.
        boolean shouldKeepAudioTrackAsI = inputFormats.size() == 1;
        // The computed output size is not part of this test, so a qualifying single input passes
        // through at its own size.
        if (shouldKeepAudioTrackAsI && mimeEquals && outVideoFrameRateLessOrEqualToInput && outVideoIFrameIntervalLessOrEqualToInput) {
            LOG.e("userB Input minSize: " + inSize.getMinor() +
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
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            // API 25 and later accept a float interval; earlier ones get it rounded up to an
            // integer.
            format.setFloat(MediaFormat.KEY_I_FRAME_INTERVAL, options.targetKeyFrameInterval);
        } else {
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, (int) Math.ceil(options.targetKeyFrameInterval));
        }
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, outBitRate);
        return TrackStatus.COMPRESSING;
    }
}
