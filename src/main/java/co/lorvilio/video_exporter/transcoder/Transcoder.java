package co.lorvilio.video_exporter.transcoder;

import co.lorvilio.video_exporter.transcoder.source.ClipDataSource;
import co.lorvilio.video_exporter.transcoder.source.FilePathDataSource;

import com.otaliastudios.transcoder.TranscoderListener;
import com.otaliastudios.transcoder.TranscoderOptions;
import com.otaliastudios.transcoder.source.DataSource;
import com.otaliastudios.transcoder.strategy.TrackStrategy;

import java.util.concurrent.Future;

/**
 * The fork's entry point: builds the library's TranscoderOptions and runs the library's
 * Transcoder. The extra rotation of the first source that has one becomes the output rotation.
 */
public class Transcoder {

    public static Builder into(String outPath) {
        return new Builder(com.otaliastudios.transcoder.Transcoder.into(outPath));
    }

    public static class Builder {
        private final TranscoderOptions.Builder options;
        private boolean rotationSet;
        private String encodingString;

        Builder(TranscoderOptions.Builder options) {
            this.options = options;
        }

        public Builder addDataSource(DataSource source) {
            int rotation = source instanceof FilePathDataSource ? ((FilePathDataSource) source).getRotation()
                    : source instanceof ClipDataSource ? ((ClipDataSource) source).getRotation() : 0;
            if (!rotationSet && rotation != 0) {
                options.setVideoRotation(rotation);
                rotationSet = true;
            }
            options.addDataSource(source);
            return this;
        }

        public Builder setVideoTrackStrategy(TrackStrategy strategy) {
            options.setVideoTrackStrategy(strategy);
            return this;
        }

        public Builder setAudioTrackStrategy(TrackStrategy strategy) {
            options.setAudioTrackStrategy(strategy);
            return this;
        }

        /**
         * The encoder (codec name) the fork asks for. The served library picks its encoder by
         * MIME type, so the name is kept but not passed on.
         */
        public Builder setEncodingString(String codecName) {
            encodingString = codecName;
            return this;
        }

        public Builder setListener(TranscoderListener listener) {
            options.setListener(listener);
            return this;
        }

        public Future<Void> transcode() {
            return options.transcode();
        }
    }
}
