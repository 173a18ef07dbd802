package co.lorvilio.video_exporter.transcoder.resize;

import com.otaliastudios.transcoder.common.Size;
import com.otaliastudios.transcoder.resize.Resizer;

import java.util.ArrayList;
import java.util.List;

/**
 * The fork's MultiResizer: applies its resizers in order, like the library's, and lets the
 * strategies read them back with getList().
 */
public class MultiResizer implements Resizer {
    private final List<Resizer> list = new ArrayList<>();

    public MultiResizer(Resizer... resizers) {
        for (Resizer r : resizers) addResizer(r);
    }

    public void addResizer(Resizer resizer) {
        list.add(resizer);
    }

    public List<Resizer> getList() {
        return list;
    }

    @Override
    public Size getOutputSize(Size inputSize) throws Exception {
        Size size = inputSize;
        for (Resizer resizer : list) size = resizer.getOutputSize(size);
        return size;
    }
}
