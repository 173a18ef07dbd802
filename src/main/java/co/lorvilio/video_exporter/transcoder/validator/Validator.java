/*
 * Implementations receive both track statuses together and return one boolean for the pair.
 */
package co.lorvilio.video_exporter.transcoder.validator;

import com.otaliastudios.transcoder.common.TrackStatus;

/**
 * 用于决定是否输出指定的视频和音频。
 */
public interface Validator {

    boolean validate(TrackStatus videoStatus, TrackStatus audioStatus);
}
