/*
 * Drives CaptureActivity in Robolectric through its camera, media player and toast shadows. The
 * tests record a clip through the camera dashboard and check that the record hint does not return.
 * They also recreate the screen with capture_type 4097, open it with no extras, open the trim
 * screen on a clip made by running ffmpeg, and return a photo picked from the gallery. The helpers
 * grant permissions and register a back camera (cameraIntent), wait for the "dashboard" fragment
 * to have a view (dashboardOf), and read the recording file from the dashboard's private
 * cameraController by reflection. Static state carries across tests, such as PlayerPool's
 * instance, so one test clears it first.
 */
package com.talrato.placey.ui.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.location.LocationManager;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.talrato.placey.R;
import com.talrato.placey.service.Backend;
import com.talrato.placey.ui.PageHost;
import com.talrato.placey.ui.capture.dashboard.BaseCameraDashboard;
import com.talrato.placey.ui.capture.dashboard.NormalCameraDashboard;
import com.talrato.placey.ui.capture.dashboard.ShapeCameraDashboard;
import com.talrato.placey.ui.post.player.PlayerPool;
import com.talrato.placey.widget.videotrimmer.VideoMetadata;
import com.talrato.placey.widget.videotrimmer.VideoTrimmer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Recording a clip with the capture screen (opened with the publish page's intent) through
 * Robolectric's camera: the camera dashboard records past the minimum length and the clip comes
 * back as the activity's result.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {

    /**
     * Runs Backend.releaseLocks after every test.
     */
    @After public void tearDown() { Backend.releaseLocks(); }

    /** The file the camera is recording into (the device writes it; here the test does). */
    private static File recording(Fragment dashboard) throws Exception {
        // Reflection on the private field "cameraController" declared on BaseCameraDashboard, so
        // it reads subclass instances too; renaming the field makes getDeclaredField throw
        // NoSuchFieldException.
        Field f = BaseCameraDashboard.class.getDeclaredField("cameraController");
        f.setAccessible(true);
        CameraController camera = (CameraController) f.get(dashboard);
        // Returns null while there is no controller or no output file yet, which keeps the
        // callers' waitFor polling.
        return camera == null ? null : camera.getOutputFile();
    }

    /** Camera, microphone and location granted, one back camera, and the intent the home screen opens the camera with. */
    private static Intent cameraIntent() {
        Application app = RuntimeEnvironment.getApplication();
        // Location is both granted and switched on in the LocationManager shadow.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registers camera 0 as facing back, so the screen finds a camera to open.
        ShadowCamera.addCameraInfo(0, back);
        // The durations are in milliseconds, as the recording test's 3 s minimum shows: 3000 ms
        // minimum, 60000 ms maximum, with a 720x1280 size and launch_from "home".
        return new Intent(app, CaptureActivity.class).putExtra("video_min_duration", 3000).putExtra("video_max_duration", 60000)
                .putExtra("video_width", 720).putExtra("video_height", 1280).putExtra("launch_from", "home");
    }

    /** The camera screen's dashboard, once its view is made. */
    private static Fragment dashboardOf(CaptureActivity activity) throws InterruptedException {
        // Waits for both the fragment tagged "dashboard" and its view, since callers look up views
        // inside it.
        return PageHost.waitFor(() -> {
            Fragment f = activity.getSupportFragmentManager().findFragmentByTag("dashboard");
            return f != null && f.getView() != null ? f : null;
        });
    }

    @Test
    public void aClipRecordedPastTheMinimumIsReturned() throws Exception {
        Intent intent = cameraIntent();

        // setup() takes the activity through create, start and resume.
        CaptureActivity activity = Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();

        Fragment dashboard = dashboardOf(activity);
        // With no capture_type extra the dashboard is NormalCameraDashboard.
        assertTrue(dashboard instanceof NormalCameraDashboard);
        View record = dashboard.requireView().findViewById(R.id.button_record);
        // The first click starts recording; the output file exists only after that, so the wait
        // below polls for it.
        record.performClick();
        // The supplier cannot throw checked exceptions, so reflection failures are rethrown as
        // AssertionError.
        File clip = PageHost.waitFor(() -> { try { return recording(dashboard); } catch (Exception e) { throw new AssertionError(e); } });
        // Writes a few bytes into the recording file so that it is not empty, which the length
        // check on the result depends on.
        Files.write(clip.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        long until = System.currentTimeMillis() + 3500;  // past the 3 s minimum, in the recorder's own (wall) time
        // Each pass runs PageHost.idle(33) and then sleeps 30 ms, so the main looper keeps working
        // while real time passes the 3500 ms mark.
        while (System.currentTimeMillis() < until) { PageHost.idle(33); Thread.sleep(30); }
        // The second click stops recording after the minimum, so the clip is kept and returned.
        record.performClick();

        PageHost.waitFor(() -> activity.isFinishing() ? true : null);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result's "data" extra is a parceled MediaMetadata whose provider must be "camera".
        // The result's data URI must point at the same file that was recorded.
        MediaMetadata result = Parcels.unwrap(shadowOf(activity).getResultIntent().getParcelableExtra("data"));
        assertEquals("camera", result.provider);
        assertTrue(new File(result.path).length() > 0);
        assertEquals(clip.getPath(), shadowOf(activity).getResultIntent().getData().getPath());
    }

    /** The record hint: the tapping hand laid over the camera screen (an animation without an id on the dashboard's top level). */
    private static View recordHint(Fragment dashboard) {
        // Scans only the dashboard root's direct children and returns the first
        // FrameSequenceImageView without an id, or null. A null result keeps a waitFor polling.
        android.view.ViewGroup top = (android.view.ViewGroup) dashboard.requireView();
        for (int i = 0; i < top.getChildCount(); i++) {
            View v = top.getChildAt(i);
            if (v instanceof android.support.rastermill.FrameSequenceImageView && v.getId() == View.NO_ID) return v;
        }
        return null;
    }

    @Test
    public void theRecordHintIsNotShownAgainOnceTheUserHasRecorded() throws Exception {
        Intent intent = cameraIntent();

        // The controller is kept so this first screen can be paused, stopped and destroyed before
        // the second opens.
        org.robolectric.android.controller.ActivityController<CaptureActivity> first = Robolectric.buildActivity(CaptureActivity.class, intent).setup();
        Fragment dashboard = dashboardOf(first.get());
        PageHost.waitFor(() -> recordHint(dashboard));  // first time on the camera: the hint is shown
        dashboard.requireView().findViewById(R.id.button_record).performClick();
        PageHost.waitFor(() -> { try { return recording(dashboard); } catch (Exception e) { throw new AssertionError(e); } });
        // The hint is gone once recording has started on this screen.
        assertNull(recordHint(dashboard));
        first.pause().stop().destroy();

        CaptureActivity again = Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();
        Fragment second = dashboardOf(again);
        // Waits for the new screen to be laid out and then idles 500 so that a delayed hint would
        // have appeared before its absence is checked.
        PageHost.waitFor(() -> second.requireView().getWidth() > 0 ? true : null);
        PageHost.idle(500);
        assertNull(recordHint(second));
    }

    @Test
    public void theHeadshotCameraComesBackAfterTheScreenIsRecreated() throws Exception {
        // Same camera intent with capture_type 4097; after recreate the dashboard must be a
        // ShapeCameraDashboard.
        Intent intent = cameraIntent().putExtra("capture_type", 4097);
        ActivityController<CaptureActivity> screen = Robolectric.buildActivity(CaptureActivity.class, intent).setup();
        dashboardOf(screen.get());

        screen.recreate();  // a rotation

        assertTrue(dashboardOf(screen.get()) instanceof ShapeCameraDashboard);
        screen.pause().stop().destroy();
    }

    @Test
    public void launchedWithNoExtrasItOpensTheCamera() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Only camera and microphone are granted, no location and no camera info, with an intent
        // that carries no extras at all.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        CaptureActivity activity = Robolectric.buildActivity(CaptureActivity.class, new Intent(app, CaptureActivity.class)).setup().get();

        // Waits only for the fragment to exist, not for its view, since only its type is checked.
        Fragment dashboard = PageHost.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("dashboard"));
        assertTrue(dashboard instanceof NormalCameraDashboard);
    }

    /** A 4 s clip made at clip, opened on the trim screen with the publish page's trim intent (PublishPage.launchTrimActivity). */
    private static CaptureActivity openTrim(File clip) throws Exception {
        clip.getParentFile().mkdirs();
        // Runs ffmpeg from the host's path to write a 4 s, 320x240, 25 fps test clip. A non-zero
        // exit fails the test.
        Process p = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc=duration=4:size=320x240:rate=25",
                "-pix_fmt", "yuv420p", clip.getPath()).redirectErrorStream(true).start();
        assertEquals(0, p.waitFor());
        // Registers a 4000 ms duration for that path with ShadowMediaPlayer, matching the 4 s
        // clip.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getPath()), new ShadowMediaPlayer.MediaInfo(4000, 0));
        // Carries the clip as a gallery MediaMetadata under original_video_metadata, with
        // REQUEST_CODE_TRIM as the request code.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CaptureActivity.class).putExtra("video_min_duration", 3000).putExtra("video_max_duration", 60000)
                .putExtra("video_width", 720).putExtra("video_height", 1280).putExtra("launch_from", "home")
                .putExtra("original_video_metadata", Parcels.wrap(new MediaMetadata("gallery", clip.getPath())))
                .putExtra("request_code", CaptureActivity.REQUEST_CODE_TRIM);
        return Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();
    }

    @Test
    public void theTrimScreenShowsTheClipsThumbnailsUnderIt() throws Exception {
        File clip = new File(RuntimeEnvironment.getApplication().getFilesDir(), "DCIM/trim.mp4");
        CaptureActivity activity = openTrim(clip);

        VideoTrimmer trimmer = PageHost.waitFor(() -> {
            Fragment f = activity.getSupportFragmentManager().findFragmentByTag("dashboard");
            return f != null && f.getView() != null ? (VideoTrimmer) f.requireView().findViewById(R.id.video_trimmer) : null;
        });
        // The path of the first thumbnail VideoMetadata names for this clip; waiting for that file
        // means thumbnails are being written.
        File first = new File(new VideoMetadata(clip.getPath(), 1, 1, null).getThumbnailFiles().get(0));
        PageHost.waitUntil(first::exists);
        // The trimmer has been laid out and draws its thumbnails at its own full height.
        assertTrue(trimmer.getHeight() > 0 && trimmer.getThumbnailHeight() == trimmer.getHeight());
    }

    @Test
    public void aTrimThatCannotBeExportedShowsTheGenericError() throws Exception {
        Field pool = PlayerPool.class.getDeclaredField("instance");  // a static pool: its player still belongs to an earlier test's trim screen
        pool.setAccessible(true);
        // Clears the static instance before this test opens its trim screen.
        pool.set(null, null);
        Application app = RuntimeEnvironment.getApplication();
        File clip = new File(app.getFilesDir(), "DCIM/gone.mp4");
        CaptureActivity activity = openTrim(clip);
        Fragment dashboard = dashboardOf(activity);
        // Waits for the first thumbnail so the screen has read the clip before it is deleted.
        PageHost.waitUntil(new File(new VideoMetadata(clip.getPath(), 1, 1, null).getThumbnailFiles().get(0))::exists);

        assertTrue(clip.delete());  // the clip is gone by the time the user taps Next
        dashboard.requireView().findViewById(R.id.nextButton).performClick();

        // Export of the deleted clip fails, and the failure surfaces as a toast with
        // error_generic.
        assertEquals(app.getString(R.string.error_generic), PageHost.waitFor(ShadowToast::getTextOfLatestToast));
    }

    @Test
    public void aHeadshotPickedFromTheGalleryIsConfirmedAndReturned() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File photo = new File(app.getFilesDir(), "DCIM/face.jpg");
        photo.getParentFile().mkdirs();
        // Writes a 400x400 JPEG at quality 90 for the gallery result to point at.
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(photo)) {
            android.graphics.Bitmap.createBitmap(400, 400, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        // A gallery request with capture_type 4097 and launch_from "HeadShot"; on setup the
        // activity starts another activity for a result, read on the next line.
        Intent intent = new Intent(app, CaptureActivity.class).putExtra("request_code", CaptureActivity.REQUEST_CODE_GALLERY).putExtra("capture_type", 4097)
                .putExtra("video_width", 720).putExtra("video_height", 1280).putExtra("launch_from", "HeadShot");
        CaptureActivity activity = Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();
        Intent gallery = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Answers that request with RESULT_OK and the photo wrapped as a GalleryImage under
        // "data".
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().putExtra("data",
                Parcels.wrap(new com.talrato.placey.ui.gallery.model.GalleryItem.GalleryImage(7, photo.getPath(), "image/jpeg", 0, 0))));

        // The gallery result must lead to a PhotoDashboard with its view made.
        Fragment dashboard = PageHost.waitFor(() -> {
            Fragment f = activity.getSupportFragmentManager().findFragmentByTag("dashboard");
            return f instanceof com.talrato.placey.ui.capture.dashboard.PhotoDashboard && f.getView() != null ? f : null;
        });
        View root = activity.getWindow().getDecorView();
        android.util.DisplayMetrics screen = app.getResources().getDisplayMetrics();  // the crop is drawn at the screen's size
        // Measures and lays out the whole window at screen size, so the confirm button has a size
        // and isShown can be true.
        root.measure(View.MeasureSpec.makeMeasureSpec(screen.widthPixels, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(screen.heightPixels, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, screen.widthPixels, screen.heightPixels);
        // The confirm control is button 2 of the dashboard's HapticActionBar.
        View confirm = dashboard.requireView().<com.talrato.placey.widget.haptic.HapticActionBar>findViewById(R.id.action_bar).getButton(2);
        assertTrue(confirm.isShown());
        // A down at time 0 and an up at time 10, both at (10,10), sent straight to the button.
        confirm.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));  // a tap
        confirm.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 10, android.view.MotionEvent.ACTION_UP, 10, 10, 0));

        // Confirming finishes the activity with RESULT_OK.
        PageHost.waitFor(() -> activity.isFinishing() ? true : null);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
