package co.lorvilio.video_exporter.transcoder.resize;

import com.otaliastudios.transcoder.resize.ExactResizer;

/** The fork's exact resizer that also carries the extra rotation asked for, in degrees. */
public class RotateExactResizer extends ExactResizer {
    private final int rotation;

    public RotateExactResizer(int width, int height, int rotation) {
        super(width, height);
        this.rotation = rotation;
    }

    public int getRotation() {
        return rotation;
    }
}
