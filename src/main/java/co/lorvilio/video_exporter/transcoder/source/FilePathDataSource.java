package co.lorvilio.video_exporter.transcoder.source;

/** The fork's file source: the library's, plus the extra rotation (degrees) to apply to its video. */
public class FilePathDataSource extends com.otaliastudios.transcoder.source.FilePathDataSource {
    private final int rotation;

    public FilePathDataSource(String path, int rotation) {
        super(path);
        this.rotation = rotation;
    }

    public int getRotation() {
        return rotation;
    }
}
