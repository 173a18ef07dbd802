/*
 * Copies every remaining input sample into the output and fails fast when the output lacks room; a
 * shorter input leaves output space unfilled.
 */
package co.lorvilio.video_exporter.transcoder.stretch;

import java.nio.ShortBuffer;

public class PassThroughAudioStretcher implements AudioStretcher {

    @Override
    public void stretch(ShortBuffer input, ShortBuffer output, int sampleRate) {
        if (input.remaining() > output.remaining()) {
            throw new IllegalArgumentException("Illegal use of PassThroughAudioStretcher");
        }
        output.put(input);
    }
}
