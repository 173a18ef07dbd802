package com.talrato.placey.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The feed/profile video: it starts once prepared, loops the given number of times, and reports each pass and the end. */
@RunWith(RobolectricTestRunner.class)
public class ScaleTypeVideoViewTest {
    private final List<String> events = new ArrayList<>();
    private ScaleTypeVideoView view;

    @Before
    public void setUp() {
        // every clip lasts one second
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        view = new ScaleTypeVideoView(RuntimeEnvironment.getApplication());
        view.setListener(new ScaleTypeVideoView.VideoListener() {
            @Override public void onPrepared() { events.add("prepared"); }
            @Override public void onPlaybackStarted() { events.add("started"); }
            @Override public void onVideoEnd() { events.add("end"); }
        });
        view.setOnVideoCompletedListener(() -> events.add("pass"));
    }

    private void run(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void startWaitsForPrepareThenLoopsTheGivenNumberOfTimes() {
        view.setLooping(true, 2);
        view.setDataSourceFromPath("/data/clip.mp4", false);
        view.start();
        assertFalse(view.isPlaying());
        run(5);
        assertEquals(List.of("prepared", "started", "pass", "pass", "end"), events);
        assertFalse(view.isPlaying());
    }

    @Test
    public void withoutLoopingOnePassEndsIt() {
        view.setDataSourceFromPath("/data/clip.mp4", false, () -> events.add("ready"));
        run(1);
        assertEquals(List.of("prepared", "ready"), events);
        assertTrue(view.isReady());
        view.play();
        run(3);
        assertEquals(List.of("prepared", "ready", "started", "pass", "end"), events);
    }
}
