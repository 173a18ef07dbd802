/*
 * Drops the track from the output: the formats passed in are ignored and REMOVING is returned on
 * every call.
 */
package co.lorvilio.video_exporter.transcoder.strategy;

import android.media.MediaFormat;

import com.otaliastudios.transcoder.common.TrackStatus;

import java.util.List;

/**
 * Strategy for removing Track from the output file.
 */
public class RemoveTrackStrategy implements TrackStrategy {

    @Override
    public TrackStatus createOutputFormat(List<MediaFormat> inputFormats, MediaFormat format) {
        return TrackStatus.REMOVING;
    }
}
