/*
 * Checks that calling playSegment a second time runs the new segment in full, instead of being
 * stopped by the stop the first call scheduled. ShadowMediaPlayer is told about a 10-second clip
 * at the given path, so the player can prepare without a real file. Time moves only when the main
 * looper is advanced by hand.
 */
package com.talrato.placey.widget;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ScaleTypeVideoViewTest {

    @Test
    public void aSecondPreviewSegmentIsNotCutShortByTheFirstSegmentsStop() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String clip = activity.getFilesDir() + "/showroom/preview.mp4";
        // MediaInfo takes the duration (10000 ms) and the preparation delay (0 ms), so preparing
        // finishes at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip), new ShadowMediaPlayer.MediaInfo(10000, 0));
        ScaleTypeVideoView view = new ScaleTypeVideoView(activity);
        activity.setContentView(view);
        // as the showroom's VideoItem previews a video: load it, play the first 3.2 seconds
        view.setDataSourceFromPath(clip, false);
        view.setMute(true);
        view.playSegment(0L, 3200L);
        // At this point the first segment has 1200 ms left of its 3200 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));

        view.playSegment(0L, 3200L);
        // The clock is now at 3500 ms, which is past the first segment's end at 3200 ms but before
        // the second segment's end at 2000 + 3200 = 5200 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));

        assertTrue("the second segment runs until 5.2 s", view.isPlaying());
    }
}
