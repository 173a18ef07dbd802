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

    @Test
    public void theSelectedRangeShowsAsADuration() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VideoTrimmer trimmer = new VideoTrimmer(activity, Robolectric.buildAttributeSet().build());
        trimmer.onFinishInflate();
        activity.setContentView(trimmer, new ViewGroup.LayoutParams(1080, 200));
        shadowOf(Looper.getMainLooper()).idle();

        trimmer.setFrameConstraints(30, 900);
        trimmer.setDataSource("/sdcard/DCIM/clip.mp4", 450);  // no frame rate to read: 30 a second
        trimmer.setEndFrame(450);
        trimmer.measureLayout();

        assertEquals("0:15", ((TextView) trimmer.findViewById(R.id.durationTextView)).getText().toString());
    }
}
