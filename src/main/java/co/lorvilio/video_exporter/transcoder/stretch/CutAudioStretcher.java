package co.lorvilio.video_exporter.transcoder.stretch;

import java.nio.Buffer;
import java.nio.ShortBuffer;

// When the input holds more samples than the output can take, the extra samples are dropped.
public class CutAudioStretcher implements AudioStretcher {

    @Override
    public void stretch(ShortBuffer input, ShortBuffer output, int sampleRate) {
        // Callers must give at least as much input as output room. Fewer input samples would make
        // extraSamples negative.
        if (input.remaining() < output.remaining()) {
            throw new IllegalArgumentException("Illegal use of CutAudioStretcher");
        }

        int extraSamples = input.remaining() - output.remaining();
        ((Buffer) input).limit(input.limit() - extraSamples);
        output.put(input);
        ((Buffer) input).limit(input.limit() + extraSamples);
        ((Buffer) input).position(input.limit());
    }
}
