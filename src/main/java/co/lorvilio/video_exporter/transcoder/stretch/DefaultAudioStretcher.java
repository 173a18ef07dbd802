/*
 * Chooses a strategy by comparing the samples remaining in input and output, so each case reaches
 * a stretcher whose own size check passes.
 */
package co.lorvilio.video_exporter.transcoder.stretch;

import java.nio.ShortBuffer;

/**
 * 根据目标和实际样本数量，决定是截断多余样本，还是插入样本补足。
 */
public class DefaultAudioStretcher implements AudioStretcher {

    @Override
    public void stretch(ShortBuffer input, ShortBuffer output, int sampleRate) {
        // 实际样本数量小于目标，那么插入样本补足
        if (input.remaining() < output.remaining()) {
            // Example: 900 input samples left and room for 1024 takes this branch.
            INSERT.stretch(input, output, sampleRate);
        }
        // 实际样本数量大于目标，那么截断多余的样本
        else if (input.remaining() > output.remaining()) {
            CUT.stretch(input, output, sampleRate);
        } else { // 数量相等
            PASSTHROUGH.stretch(input, output, sampleRate);
        }
    }
}
