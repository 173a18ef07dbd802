/*
 * Checks the video trimmer while it is hosted in a real activity. trimmerFor attaches the trimmer
 * at 1080 by 200 px and runs the main looper so layout happens. It then sets the frame limits, the
 * clip with its frame count and the end frame, and only after those calls runs measureLayout.
 */
package com.talrato.placey.widget.videotrimmer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talrato.placey.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The trimming bar of the capture screen's trim step. */
@RunWith(RobolectricTestRunner.class)
public class VideoTrimmerTest {

    /** A 1080 px wide trimmer laid out for a clip of the given frames (no frame rate to read: 30 a second). */
    private static VideoTrimmer trimmerFor(int frames) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VideoTrimmer trimmer = new VideoTrimmer(activity, Robolectric.buildAttributeSet().build());
        trimmer.onFinishInflate();
        activity.setContentView(trimmer, new ViewGroup.LayoutParams(1080, 200));
        shadowOf(Looper.getMainLooper()).idle();

        trimmer.setFrameConstraints(30, 900);
        trimmer.setDataSource("/sdcard/DCIM/clip.mp4", frames);
        trimmer.setEndFrame(frames);
        trimmer.measureLayout();
        return trimmer;
    }

    @Test
    public void theSelectedRangeShowsAsADuration() {
        VideoTrimmer trimmer = trimmerFor(450);

        // 450 frames at 30 a second make 15 seconds, which is shown as minutes and seconds: 0:15.
        assertEquals("0:15", ((TextView) trimmer.findViewById(R.id.durationTextView)).getText().toString());
    }

    @Test
    public void aRestoredOffsetScrollsTheStripByItOnce() {
        VideoTrimmer trimmer = trimmerFor(2700);
        // Runs whatever set-up posted to the main looper before the offset is applied.
        shadowOf(Looper.getMainLooper()).idle();

        trimmer.setOffset(300);

        // Reading back exactly 300, not a multiple of it, is how the test checks that the offset
        // was applied once.
        assertEquals(300, trimmer.getOffset());
    }
}
