package co.lorvilio.video_exporter.transcoder.strategy;

import android.media.MediaFormat;

import com.otaliastudios.transcoder.common.TrackStatus;

import java.util.List;

/**
 * Defines output audio/video format and processing algorithm for the transcoder.
 */
public interface TrackStrategy extends com.otaliastudios.transcoder.strategy.TrackStrategy {

    /**
     * Defines {@link TrackStatus}.
     *
     * @param inputFormats current track formats
     * @param outputFormat target track format
     * @return {@link TrackStatus#PASS_THROUGH} if {@code outputFormat} fields values are proper for all formats,
     *         for video it might return {@link TrackStatus#COMPRESSING} in case {@code outputFormat} wants to resize output,
     *         and {@link TrackStatus#REMOVING} in case it doesn't want to generate an output track.
     */
    TrackStatus createOutputFormat(List<MediaFormat> inputFormats, MediaFormat outputFormat);
}
