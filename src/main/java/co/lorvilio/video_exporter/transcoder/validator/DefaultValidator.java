/*
 * Approves output when either track is compressing or removing; if both tracks have any other
 * status, e.g. PASS_THROUGH, it returns false.
 */
package co.lorvilio.video_exporter.transcoder.validator;

import com.otaliastudios.transcoder.common.TrackStatus;

public class DefaultValidator implements Validator {

    @Override
    public boolean validate(TrackStatus videoStatus, TrackStatus audioStatus) {
        return videoStatus == TrackStatus.COMPRESSING
                || audioStatus == TrackStatus.COMPRESSING
                || videoStatus == TrackStatus.REMOVING
                || audioStatus == TrackStatus.REMOVING;
    }
}
