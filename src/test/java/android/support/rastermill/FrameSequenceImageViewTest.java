/*
 * Robolectric test of how FrameSequenceImageView handles the FrameSequenceDrawable it shows. gif()
 * runs ffmpeg in a temporary folder to make a tiny GIF and decodes it. The test gives the view a
 * drawable and starts it, then sets the same drawable a second time and expects it kept alive. It
 * then expects an animation resource to destroy and stop that drawable.
 */
package android.support.rastermill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FrameSequenceImageViewTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** A 3-frame GIF, 100 ms a frame. */
    private FrameSequence gif() throws Exception {
        File f = new File(tmp.getRoot(), "a.gif");
        // lavfi testsrc at 16x16 and 10 frames a second, cut to 3 frames, gives 3 frames of 100 ms
        // each.
        Process p = new ProcessBuilder("ffmpeg", "-nostdin", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=16x16:rate=10",
                "-frames:v", "3", "-y", f.getPath()).inheritIO().start();
        // A nonzero ffmpeg exit status fails the test before any decoding.
        assertEquals(0, p.waitFor());
        try (InputStream in = new FileInputStream(f)) {
            return FrameSequence.decodeStream(in);
        }
    }

    @Test
    public void replacingTheDrawableDestroysTheOldSequence() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameSequenceImageView view = new FrameSequenceImageView(activity);
        activity.setContentView(view);
        FrameSequenceDrawable first = new FrameSequenceDrawable(gif());
        view.setImageDrawable(first);
        // Starting the animation makes the later isRunning() false check mean something.
        view.startAnimation();
        view.setImageDrawable(first); // the same drawable again is kept
        assertFalse(first.isDestroyed());

        // Resource id 0 replaces the drawable.
        view.setAnimationResource(0);
        assertTrue(first.isDestroyed());
        assertFalse(first.isRunning());
    }
}
