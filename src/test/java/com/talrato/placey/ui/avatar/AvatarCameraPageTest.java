/*
 * Drives AvatarCameraPage inside a real host activity. setUp registers a back camera 0 and a front
 * camera 1, adds HostPage, opens the camera page over it and waits until camera 1 has been opened.
 * pickFromGallery writes a blank PNG of a given size and answers the page's gallery request with
 * it. Each test then follows one outcome: the face editor opening, its OK reaching HostPage,
 * leaving it without OK, a too-small photo, or a refused storage permission. camera() reads the
 * page's controller so a test can tell a reopened camera by a new Camera object.
 */
package com.talrato.placey.ui.avatar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.talrato.placey.R;
import com.talrato.placey.base.LayerFragment;
import com.talrato.placey.service.Backend;
import com.talrato.placey.ui.PageHost;
import com.talrato.placey.ui.capture.CameraController;
import com.talrato.placey.ui.gallery.GalleryActivity;
import com.talrato.placey.ui.gallery.model.GalleryItem;
import com.talrato.placey.widget.dialog.RoundedAppDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

/**
 * The avatar face camera (AvatarCameraPage.show, over a layer page that takes its result) with Robolectric's cameras and a
 * picked gallery photo. The face detector is not operational on this device, so a photo goes to
 * the face editor uncropped, drawn into the face area. (Robolectric's camera hands back an empty
 * JPEG, which the shot path can't decode, so the shutter is not pressed here.)
 */
@RunWith(RobolectricTestRunner.class)
public class AvatarCameraPageTest {

    /** The layer the camera is opened from; keeps the result it gets back. */
    public static class HostPage extends LayerFragment {
        /**
         * Stays null until a result for request code 8193 arrives, so tests poll it to know a
         * result was delivered.
         */
        Bundle result;
        int resultCode;

        public HostPage() {
            super(R.layout.hashtag_page, true);
            isHostFragment(true);
        }

        /**
         * Only request code 8193 is recorded. A null data Bundle is stored as an empty one, so
         * result still turns non-null when a result carries no extras.
         */
        @Override
        public void deliverResult(int requestCode, int resultCode, Bundle data) {
            super.deliverResult(requestCode, resultCode, data);
            if (requestCode == 8193) {
                this.resultCode = resultCode;
                this.result = data != null ? data : new Bundle();
            }
        }
    }

    /**
     * Kept so tearDown can take the activity through pause, stop and destroy.
     */
    private ActivityController<PageHost.HostActivity> shown;
    private FragmentActivity activity;
    private HostPage host;
    private AvatarCameraPage page;

    @Before
    public void setUp() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Ids 0 and 1 are what the wait at the end of setUp relies on: it passes once the front
        // camera, id 1, is the last one opened.
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, front);
        PageHost.framesFollowTheClock();
        shown = Robolectric.buildActivity(PageHost.HostActivity.class).setup();
        activity = shown.get();
        host = new HostPage();
        // commitNow adds the host at once, so it is attached before AvatarCameraPage.show is
        // called on it.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, host, "host").commitNow();
        PageHost.idle(301);
        AvatarCameraPage.show(host);
        // The page is looked up in the activity's fragment manager, since show returns nothing the
        // test keeps.
        page = PageHost.waitFor(() -> PageHost.find(activity.getSupportFragmentManager(), AvatarCameraPage.class));
        PageHost.idle(301);
        // the camera opens after 200 ms and is then flipped once, to the front one
        PageHost.waitFor(() -> ShadowCamera.getLastOpenedCameraId() == 1 ? true : null);
    }

    @After
    public void tearDown() {
        // Takes the activity through its lifecycle in order before the backend's locks are
        // released.
        shown.pause().stop().destroy();
        Backend.releaseLocks();
    }

    /** Picks a photo of this size through the gallery button; the gallery answers with it. */
    private void pickFromGallery(int width, int height) throws Exception {
        // The size is in the file name, so 600 by 900 is written to photo-600x900.png and photos
        // of different sizes never share a file.
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo-" + width + "x" + height + ".png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A blank bitmap, so only its width and height differ between tests.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        page.requireView().findViewById(R.id.button_open_gallery).performClick();
        // Taking the next started activity both checks that the gallery was launched and gives the
        // intent its result must answer.
        ShadowActivity.IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(GalleryActivity.class.getName(), gallery.intent.getComponent().getClassName());
        // The item points at the PNG written above. receiveResult then delivers it, wrapped with
        // Parcels under "data", as the gallery's OK answer.
        GalleryItem item = new GalleryItem.GalleryImage(1L, photo.getPath(), "image/png", 0L, 0);
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().putExtra("data", Parcels.wrap(item)));
    }

    /**
     * Reads the page's private cameraController field by reflection. A missing field or refused
     * access fails the test as an AssertionError instead of a checked exception.
     */
    private CameraController camera() {
        try {
            Field f = AvatarCameraPage.class.getDeclaredField("cameraController");
            f.setAccessible(true);
            return (CameraController) f.get(page);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Waits for the face editor to be added, then idles once more before its views are read.
     */
    private AvatarPhotoPage editor() throws InterruptedException {
        AvatarPhotoPage editor = PageHost.waitFor(() -> PageHost.find(activity.getSupportFragmentManager(), AvatarPhotoPage.class));
        PageHost.idle(301);
        return editor;
    }

    @Test
    public void aPickedPhotoGoesToTheFaceEditorInTheFaceArea() throws Exception {
        // Granted up front, so the gallery button starts the gallery at once instead of asking for
        // storage access, which refusingStorageClosesThePage covers.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        pickFromGallery(600, 900);

        AvatarPhotoPage editor = editor();
        ImageView cameraFace = page.requireView().findViewById(R.id.face_image);
        assertEquals(View.VISIBLE, cameraFace.getVisibility());
        Bitmap face = ((BitmapDrawable) ((ImageView) editor.requireView().findViewById(R.id.face_image)).getDrawable()).getBitmap();
        assertTrue(cameraFace.getWidth() > 0);
        // The editor's face bitmap must match the camera page's face_image view in width and
        // height, so a 600 by 900 photo is drawn at the face area's size, not its own.
        assertEquals(cameraFace.getWidth(), face.getWidth());
        assertEquals(cameraFace.getHeight(), face.getHeight());
    }

    @Test
    public void theEditorsOkIsPassedUpAndClosesThePage() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        pickFromGallery(600, 900);
        AvatarPhotoPage editor = editor();
        // the editor's OK result, as its export sets it (Robolectric's legacy bitmaps can't draw its RGB_565 face sheet)
        Bundle sheet = new Bundle();
        sheet.putString("data", "/cache/face.png");
        sheet.putString("provider", "gallery");
        // Sets the editor's result directly, so the back press below delivers it as an OK.
        editor.setResult(Activity.RESULT_OK, sheet);

        editor.onBackPressed();

        // Polls until HostPage.deliverResult has recorded a result for 8193, then checks that both
        // extras came through unchanged.
        PageHost.waitUntil(() -> host.result != null);
        assertEquals(Activity.RESULT_OK, host.resultCode);
        assertEquals("/cache/face.png", host.result.getString("data"));
        assertEquals("gallery", host.result.getString("provider"));
        // After passing the result up, the camera page removes itself.
        PageHost.waitUntil(() -> PageHost.find(activity.getSupportFragmentManager(), AvatarCameraPage.class) == null);
    }

    @Test
    public void leavingTheEditorWithoutOkClearsTheFaceAndReopensTheCamera() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        pickFromGallery(600, 900);
        AvatarPhotoPage editor = editor();
        // The Camera object in use before leaving, so the wait below can tell a newly opened one
        // from it.
        Camera before = camera().getCamera();

        editor.onBackPressed();

        PageHost.waitUntil(() -> PageHost.find(activity.getSupportFragmentManager(), AvatarPhotoPage.class) == null);
        ImageView face = page.requireView().findViewById(R.id.face_image);
        // Without an OK the picked face is hidden and its bitmap cleared.
        assertEquals(View.INVISIBLE, face.getVisibility());
        assertNull(((BitmapDrawable) face.getDrawable()).getBitmap());
        PageHost.waitUntil(() -> camera().getCamera() != null && camera().getCamera() != before);
        // No result went up to the host.
        assertNull(host.result);
    }

    @Test
    public void aPhotoUnder512IsRefusedWithTheGalleryAlert() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        // 800 by 500 leaves the 500-pixel height under the 512 named by the test, so the page
        // shows an alert rather than opening the editor.
        pickFromGallery(800, 500);

        Dialog alert = PageHost.waitFor(ShadowDialog::getLatestDialog);
        assertTrue(alert instanceof RoundedAppDialog && alert.isShowing());
        assertEquals(activity.getString(R.string.face_detect_alert_title_1), ((TextView) alert.findViewById(R.id.tv_title)).getText().toString());
        // The editor was never opened for the refused photo.
        assertNull(PageHost.find(activity.getSupportFragmentManager(), AvatarPhotoPage.class));
        CameraController camera = camera();
        Camera before = camera.getCamera();
        alert.findViewById(R.id.btn_positive).performClick();
        // closing the alert opens the camera anew for another try
        PageHost.waitUntil(() -> camera.getCamera() != null && camera.getCamera() != before);
        // After the retry, the same page instance is still the one shown.
        assertTrue(PageHost.find(activity.getSupportFragmentManager(), AvatarCameraPage.class) == page);
    }

    @Test
    public void refusingStorageClosesThePage() throws Exception {
        // This test grants no permission, so the click asks for storage access.
        page.requireView().findViewById(R.id.button_open_gallery).performClick();
        shadowOf(activity).getNextStartedActivityForResult();  // the system's permission screen
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, asked.requestedPermissions[0]);

        // Answers the request as the system would, with the single permission denied.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});

        PageHost.waitUntil(() -> PageHost.find(activity.getSupportFragmentManager(), AvatarCameraPage.class) == null);
        // The gallery was never started after the refusal.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
