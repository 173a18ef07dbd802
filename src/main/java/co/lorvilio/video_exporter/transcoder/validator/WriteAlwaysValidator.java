/*
 * Approves output for every combination of video and audio status, including null statuses.
 */
package co.lorvilio.video_exporter.transcoder.validator;

import com.otaliastudios.transcoder.common.TrackStatus;

public class WriteAlwaysValidator implements Validator {

    @Override
    public boolean validate(TrackStatus videoStatus, TrackStatus audioStatus) {
        return true;
    }
}
