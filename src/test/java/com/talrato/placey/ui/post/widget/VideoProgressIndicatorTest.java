/*
 * Lays the indicator out at 300 x 10 and binds an empty Post with id "p1". It draws once while the
 * duration is unset, then sets duration to 15000 ms and reads the count again; both reads must
 * give one segment.
 */
package com.talrato.placey.ui.post.widget;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import com.talrato.placey.model.post.Post;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The progress line over a post's video, in its default (multi-timeline) mode. */
@RunWith(RobolectricTestRunner.class)
public class VideoProgressIndicatorTest {

    @Test
    public void aPostDrawsOneSegmentWhateverItsDuration() {
        VideoProgressIndicator indicator = new VideoProgressIndicator(RuntimeEnvironment.getApplication());
        indicator.setLayoutParams(new ViewGroup.MarginLayoutParams(300, 10));
        // Measured and laid out before draw, so the view has its 300 x 10 size when it draws onto
        // the same-size bitmap.
        indicator.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(10, View.MeasureSpec.EXACTLY));
        indicator.layout(0, 0, 300, 10);
        Post post = new Post();
        indicator.setPost(post);
        indicator.setId("p1");
        indicator.draw(new Canvas(Bitmap.createBitmap(300, 10, Bitmap.Config.ARGB_8888)));  // duration not known yet
        assertEquals(1, indicator.getSegmentCount());
        // Changed with no further draw, so the second read shows that the count stays 1 once the
        // duration is known.
        post.duration = 15000;  // milliseconds
        assertEquals(1, indicator.getSegmentCount());
    }
}
