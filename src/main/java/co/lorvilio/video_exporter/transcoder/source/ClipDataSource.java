package co.lorvilio.video_exporter.transcoder.source;

import com.otaliastudios.transcoder.source.DataSource;

/** The library's clip of a source (times in microseconds), keeping the clipped source's extra rotation. */
public class ClipDataSource extends com.otaliastudios.transcoder.source.ClipDataSource {
    private final int rotation;

    public ClipDataSource(DataSource source, long clipStartUs, long clipEndUs) {
        super(source, clipStartUs, clipEndUs);
        rotation = source instanceof FilePathDataSource ? ((FilePathDataSource) source).getRotation() : 0;
    }

    public int getRotation() {
        return rotation;
    }
}
