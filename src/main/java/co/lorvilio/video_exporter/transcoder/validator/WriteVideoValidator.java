/*
 * Decides from the video track alone and ignores the audio status, so any other video status, such
 * as COMPRESSING, approves output.
 */
package co.lorvilio.video_exporter.transcoder.validator;

import com.otaliastudios.transcoder.common.TrackStatus;

public class WriteVideoValidator implements Validator {

    @Override
    public boolean validate(TrackStatus videoStatus, TrackStatus audioStatus) {
        switch (videoStatus) {
            case ABSENT: // 视频轨道没有数据
            case PASS_THROUGH: // 没有改变视频编码参数
                return false;
            default:
                return true;
        }
    }
}
