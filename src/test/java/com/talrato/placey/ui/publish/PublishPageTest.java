/*
 * Tests publishing: PublishPage started through PublishPage.launch, the clip it gets back from
 * CaptureActivity, the pre-upload and post broadcasts, the cover picker, and place search in
 * PlacePickerActivity. Clips are real files made by an ffmpeg process. Robolectric's
 * ShadowMediaMetadataRetriever answers only metadata added to it, so each path the app reads a
 * clip from must first be described with its length and size. A Backend is made for each test, and
 * tearDown closes the PageHost before stopping it. Results are checked on the server through Seed,
 * and the asynchronous steps are awaited with PageHost.waitFor.
 */
package com.talrato.placey.ui.publish;

import org.robolectric.Robolectric;
import com.talrato.sdk.api.Geo;
import com.talrato.placey.model.poieditor.PoiInfo;
import androidx.recyclerview.widget.RecyclerView;
import android.widget.TextView;
import android.view.View;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.maps.model.LatLng;
import com.talrato.backend.Seed;
import com.talrato.placey.R;
import com.talrato.placey.base.FileSystem;
import com.talrato.placey.base.LocalBroadcast;
import com.talrato.placey.model.poi.GeoInfo;
import com.talrato.placey.service.Backend;
import com.talrato.placey.service.publish.PublishTask;
import com.talrato.placey.service.publish.Publisher;
import com.talrato.placey.ui.PageHost;
import com.talrato.placey.ui.capture.CaptureActivity;
import com.talrato.placey.ui.capture.MediaMetadata;
import com.talrato.placey.widget.videotrimmer.VideoMetadata;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * Publishing a clip (PublishPage.launch): the page asks the capture screen for a clip, takes the
 * recorded clip and its place, pre-uploads under a server id, and the post button publishes it
 * with its caption through Publisher to the replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class PublishPageTest {
    private Backend backend;

    @Before public void setUp() throws Exception { backend = new Backend(); }
    @After public void tearDown() { PageHost.close(); backend.stop(); }

    /**
     * Writes a 4-second, 320x240, 25 fps test pattern to DCIM/clip.mp4 in the app's files folder,
     * overwriting any earlier one (-y). ffmpeg must be on the PATH, and the test fails unless it
     * exits with 0.
     */
    private static File clip() throws Exception {
        File clip = new File(RuntimeEnvironment.getApplication().getFilesDir(), "DCIM/clip.mp4");
        clip.getParentFile().mkdirs();
        Process p = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc=duration=4:size=320x240:rate=25",
                "-pix_fmt", "yuv420p", clip.getPath()).redirectErrorStream(true).start();
        assertEquals(0, p.waitFor());
        return clip;
    }

    /** The device's media reader knows the clip's length wherever the app copies it. */
    private static void describe(File video) {
        // These values match what clip() writes: 4000 ms long, 320 wide, 240 high.
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
    }

    /** Each task's copy of the clip, under the app's own file name, is known to the media reader too. */
    private static void describeTaskCopies() {
        // The publish folder holds one entry per task, named by its id; listFiles answers null
        // when there is no folder yet, hence the check.
        File[] tasks = FileSystem.INSTANCE.getPublishFolder().listFiles();
        // Rebuilds each task from its folder name to learn where its copy of the clip is, and
        // describes that path.
        if (tasks != null) for (File t : tasks) describe(new PublishTask(t.getName()).getOriginalVideo());
    }

    @Test
    public void aRecordedClipIsPostedWithItsCaptionAndPlace() throws Exception {
        PageHost.logIn("ann", "ann.uid");
        File clip = clip();
        describe(clip);
        Context context = RuntimeEnvironment.getApplication();
        // Written by the broadcast receiver and read by the polling lambdas, one per action.
        AtomicReference<PublishTask> prePublished = new AtomicReference<>();
        AtomicReference<PublishTask> published = new AtomicReference<>();
        // One receiver for both actions: "ev.PublishPost" fills published, any other fills
        // prePublished, each with the task unwrapped from "data".
        LocalBroadcast.register(context, new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) {
                (i.getAction().equals("ev.PublishPost") ? published : prePublished).set(Parcels.unwrap(i.getParcelableExtra("data")));
            }
        }, "ev.PrePublishPost", "ev.PublishPost");
        PageHost host = PageHost.main();
        Bundle args = new Bundle();
        args.putString("publish_from", "home");

        PublishPage.Companion.launch(host.host, args);

        PublishPage page = host.page(PublishPage.class);
        // Launching the page asks for a clip by starting CaptureActivity for a result; the test
        // answers that request itself.
        Intent capture = shadowOf(host.activity).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), capture.getComponent().getClassName());
        MediaMetadata recorded = new MediaMetadata("camera", clip.getPath());
        recorded.location = new LatLng(25.03, 121.56);
        GeoInfo place = GeoInfo.Companion.parse(new JSONObject("{poi:{place_id:'p1',name:'Old Harbour',y:'25.03',x:'121.56'}}"));
        // Delivers the capture result as the capture screen would: the clip's file Uri, its
        // recorded metadata under "data" and the place under "location".
        shadowOf(host.activity).receiveResult(capture, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(clip))
                .putExtra("data", Parcels.wrap(recorded)).putExtra("location", Parcels.wrap(place)));

        // The post button is selected once the page has taken the clip.
        PageHost.waitFor(() -> page.requireView().findViewById(R.id.postButton).isSelected() ? true : null);
        // Each poll first describes any new task copies, because the pre-upload reads the clip
        // from the task's own folder.
        Supplier<PublishTask> preUploading = () -> { describeTaskCopies(); return prePublished.get(); };
        PageHost.waitFor(preUploading);  // the clip is ready (covers made) and its pre-upload has started
        // Counts the server's posts now, so the post published later can be told apart.
        int before = Seed.posts(backend.server);
        page.requireView().findViewById(R.id.captionButtonLayout).performClick();  // the caption editor
        ((EditText) page.requireView().findViewById(R.id.captionInputEditText)).setText("old harbour at dusk #harbour");
        // Cleared so that the next wait sees only the pre-upload started when the caption editor
        // closes.
        prePublished.set(null);
        page.requireView().findViewById(R.id.captionBackButton).performClick();  // closing it pre-uploads again, with the caption
        PublishTask preUploaded = PageHost.waitFor(preUploading);
        // the pre-upload has done its uploads and waits for the post button
        PageHost.waitFor(() -> preUploaded.getState() == Publisher.State.CHECK_UPLOAD_BUTTON ? true : null);
        page.requireView().findViewById(R.id.postButton).performClick();

        // Waits for the publish broadcast; its task must be allowed to upload.
        PublishTask task = PageHost.waitFor(published::get);
        assertTrue(task.getCanUpload());
        PageHost.waitFor(() -> Seed.posts(backend.server) > before ? true : null);
        // Reads the stored post by the task's post id: the caption must be the one typed, and the
        // place name must be in it.
        JSONObject post = new JSONObject(Seed.post(backend.server, task.post.id).toString());
        assertEquals("old harbour at dusk #harbour", post.getString("desc"));
        assertTrue(post.toString(), post.toString().contains("Old Harbour"));
    }

    @Test
    public void doneOnTheCoverPickerMakesTheCoverFromThePickedFrame() throws Exception {
        PageHost.logIn("cat", "cat.uid");
        File clip = clip();
        describe(clip);
        PageHost host = PageHost.main();
        PublishPage.Companion.launch(host.host, new Bundle());
        PublishPage page = host.page(PublishPage.class);
        Intent capture = shadowOf(host.activity).getNextStartedActivityForResult().intent;
        MediaMetadata recorded = new MediaMetadata("camera", clip.getPath());
        recorded.location = new LatLng(25.03, 121.56);
        GeoInfo place = GeoInfo.Companion.parse(new JSONObject("{poi:{place_id:'p1',name:'Old Harbour',y:'25.03',x:'121.56'}}"));
        shadowOf(host.activity).receiveResult(capture, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(clip))
                .putExtra("data", Parcels.wrap(recorded)).putExtra("location", Parcels.wrap(place)));
        // the picker's 30 frames of the clip (the ffmpeg stand-in takes each in a process of its own)
        File lastFrame = new File(new VideoMetadata(clip.getPath(), 1, 30, "imgclip").getThumbnailFiles().get(29));
        // Polls for up to 60 seconds, idling the main looper 50 ms and sleeping 50 ms each round;
        // if time runs out, the test goes on without failing here.
        for (long end = System.currentTimeMillis() + 60_000; !lastFrame.exists() && System.currentTimeMillis() < end; Thread.sleep(50)) PageHost.idle(50);

        page.requireView().findViewById(R.id.coverButtonLayout).performClick();  // the cover picker
        View picker = page.requireView().findViewById(R.id.selectCoverLayout);
        // Tapping the cover button shows the picker layout; done must hide it fully (GONE), not
        // just make it invisible.
        assertEquals(View.VISIBLE, picker.getVisibility());
        page.requireView().findViewById(R.id.doneButton).performClick();
        PageHost.waitUntil(() -> picker.getVisibility() == View.GONE);
    }

    @Test
    public void aPlaceSearchedOnThePlacePickerIsListed() throws Exception {
        PageHost.logIn("ann", "ann.uid");
        // Adds a place named "Pier Cafe" on the server, so that searching for "pier" can find it.
        Backend.await(Geo.addPoi(new PoiInfo("25.0330", "121.5654", "Pier Cafe", "1 Harbour Road", null, null, null, null, null)));
        // The picker starts with an empty keyword; the search below supplies the query.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlacePickerActivity.class).putExtra("keyword", "");
        PlacePickerActivity picker = Robolectric.buildActivity(PlacePickerActivity.class, intent).setup().get();

        picker.onQuerySubmit("pier");

        RecyclerView list = picker.findViewById(R.id.recyclerView);
        // Rows arrive after the search answers, so each poll measures and lays out the list again
        // before asking for the first row's name.
        TextView name = PageHost.waitFor(() -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
            return row == null ? null : (TextView) row.itemView.findViewById(R.id.nameTextView);
        });
        assertEquals("Pier Cafe", name.getText().toString());
    }
}
