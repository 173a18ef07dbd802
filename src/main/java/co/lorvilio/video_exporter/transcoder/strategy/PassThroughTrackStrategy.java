package co.lorvilio.video_exporter.transcoder.strategy;

import android.media.MediaFormat;

import com.otaliastudios.transcoder.common.TrackStatus;

import java.util.List;

/**
 * Strategy for passing Track at its original form to the output file without re-compressing.
 */
public class PassThroughTrackStrategy implements TrackStrategy {

    /**
     * Always keeps the track unchanged, whatever the inputs; the output format is never touched.
     */
    @Override
    public TrackStatus createOutputFormat(List<MediaFormat> inputFormats, MediaFormat format) {
        return TrackStatus.PASS_THROUGH;
    }
}
