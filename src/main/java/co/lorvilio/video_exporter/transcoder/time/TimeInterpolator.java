/*
 * Maps a presentation time, per track type, to another long time value.
 */
package co.lorvilio.video_exporter.transcoder.time;

import co.lorvilio.video_exporter.transcoder.common.TrackType;

public interface TimeInterpolator {

    long interpolate(TrackType trackType, long presentationTime);
}
