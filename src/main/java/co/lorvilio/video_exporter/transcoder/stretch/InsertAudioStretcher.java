package co.lorvilio.video_exporter.transcoder.stretch;

/** The library's InsertAudioStretcher (fills missing samples with low noise), under the fork's interface. */
public class InsertAudioStretcher extends com.otaliastudios.transcoder.stretch.InsertAudioStretcher implements AudioStretcher {
}
