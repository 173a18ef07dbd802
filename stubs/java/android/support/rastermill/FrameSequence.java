// Stand-in for rastermill's FrameSequence (its GIF/WebP decoder is native, not available here): decodes a
// GIF's frames with the JDK's image reader, or a still image with BitmapFactory, into Bitmaps.
package android.support.rastermill;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

public class FrameSequence {
    private final int width;
    private final int height;
    final List<Bitmap> frames;
    /** Display time of each frame in ms. */
    final List<Integer> delays;

    private FrameSequence(int width, int height, List<Bitmap> frames, List<Integer> delays) {
        this.width = width;
        this.height = height;
        this.frames = frames;
        this.delays = delays;
    }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public int getFrameCount() { return frames.size(); }

    /** Returns null when the stream holds no image, as the native decoder does. */
    public static FrameSequence decodeStream(InputStream stream) {
        byte[] data;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = stream.read(buf)) > 0; ) out.write(buf, 0, n);
            data = out.toByteArray();
        } catch (IOException e) {
            return null;
        }
        List<Bitmap> frames = new ArrayList<>();
        List<Integer> delays = new ArrayList<>();
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(data))) {
            // This stub decodes only GIF frame by frame. Anything else, animated WebP included,
            // becomes one still frame through BitmapFactory, whereas rastermill's native decoder
            // animates WebP as well.
            Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("gif");
            ImageReader reader = readers.next();
            reader.setInput(in);
            int count = reader.getNumImages(true);
            BufferedImage canvas = null;
            for (int i = 0; i < count; i++) {
                BufferedImage image = reader.read(i);
                IIOMetadataNode root = (IIOMetadataNode) reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
                IIOMetadataNode desc = (IIOMetadataNode) root.getElementsByTagName("ImageDescriptor").item(0);
                IIOMetadataNode control = (IIOMetadataNode) root.getElementsByTagName("GraphicControlExtension").item(0);
                if (canvas == null) {
                    canvas = new BufferedImage(reader.getWidth(0), reader.getHeight(0), BufferedImage.TYPE_INT_ARGB);
                }
                // Frames are drawn over the previous one at their offset.
                Graphics2D g = canvas.createGraphics();
                g.drawImage(image, Integer.parseInt(desc.getAttribute("imageLeftPosition")),
                        Integer.parseInt(desc.getAttribute("imageTopPosition")), null);
                g.dispose();
                int[] pixels = canvas.getRGB(0, 0, canvas.getWidth(), canvas.getHeight(), null, 0, canvas.getWidth());
                frames.add(Bitmap.createBitmap(pixels, canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888));
                int delay = control == null ? 0 : Integer.parseInt(control.getAttribute("delayTime")) * 10;
                delays.add(delay > 0 ? delay : 100);
            }
        } catch (Exception notGif) {
            Bitmap still = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (still == null) return null;
            frames.add(still);
            delays.add(100);
        }
        if (frames.isEmpty()) return null;
        return new FrameSequence(frames.get(0).getWidth(), frames.get(0).getHeight(), frames, delays);
    }
}
