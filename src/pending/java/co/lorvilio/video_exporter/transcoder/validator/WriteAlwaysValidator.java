package co.lorvilio.video_exporter.transcoder.validator;

import co.lorvilio.video_exporter.transcoder.common.TrackStatus;

public class WriteAlwaysValidator implements Validator {

    @Override
    public boolean validate(TrackStatus videoStatus, TrackStatus audioStatus) {
        // Ignores both statuses and always allows output.
        return true;
    }
}
