/*
 * Fills an output ShortBuffer from an input ShortBuffer; three shared instances handle equal,
 * surplus and short inputs.
 */
package co.lorvilio.video_exporter.transcoder.stretch;

import java.nio.ShortBuffer;

public interface AudioStretcher {

    AudioStretcher PASSTHROUGH = new PassThroughAudioStretcher();

    AudioStretcher CUT = new CutAudioStretcher();

    AudioStretcher INSERT = new InsertAudioStretcher();

    void stretch(ShortBuffer input, ShortBuffer output, int sampleRate);
}
