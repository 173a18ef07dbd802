/*
 * Checks that SubtitleVideoView.show passes the given video path to its inner videoView, using an
 * activity so the view has a real window and parent to attach to.
 */
package com.talrato.placey.widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SubtitleVideoViewTest {

    @Test
    public void showPreparesThePlayerWithTheGivenVideo() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout parent = new FrameLayout(activity);
        activity.setContentView(parent);

        SubtitleVideoView view = new SubtitleVideoView(activity);
        // The third argument is a pattern with a %s placeholder; only the video's data source is
        // asserted, not subtitle loading.
        view.show(parent, "file:///sdcard/tutorial.mp4", "tutorial_sub/%s_tutorialvid.txt");

        assertEquals("file:///sdcard/tutorial.mp4", view.videoView.getDataSource());
    }
}
