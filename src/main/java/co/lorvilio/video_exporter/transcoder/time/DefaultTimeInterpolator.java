/*
 * Identity mapping: each track type's presentation time is returned unchanged, so output timing
 * matches input.
 */
package co.lorvilio.video_exporter.transcoder.time;

import co.lorvilio.video_exporter.transcoder.common.TrackType;

public class DefaultTimeInterpolator implements TimeInterpolator {

    @Override
    public long interpolate(TrackType trackType, long presentationTime) {
        return presentationTime;
    }
}
