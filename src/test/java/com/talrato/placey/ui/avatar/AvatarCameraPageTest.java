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
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrato.placey.R;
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

/**
 * The avatar face camera (AvatarCameraPage.show, over a layer page) with Robolectric's cameras and a
 * picked gallery photo. The face detector is not operational on this device, so a photo goes to
 * the face editor uncropped, drawn into the face area.
 */
@RunWith(RobolectricTestRunner.class)
public class AvatarCameraPageTest {

    private PageHost host;
    private AvatarCameraPage page;

    @Before
    public void setUp() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, front);
        host = PageHost.open();
        AvatarCameraPage.show(host.host);
        page = host.page(AvatarCameraPage.class);
        // the camera opens after 200 ms and is then flipped once, to the front one
        PageHost.waitFor(() -> ShadowCamera.getLastOpenedCameraId() == 1 ? true : null);
    }

    @After
    public void tearDown() {
        PageHost.close();
        Backend.releaseLocks();
    }

    /** Picks a photo of this size through the gallery button; the gallery answers with it. */
    private void pickFromGallery(int width, int height) throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo-" + width + "x" + height + ".png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        page.requireView().findViewById(R.id.button_open_gallery).performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals(GalleryActivity.class.getName(), gallery.intent.getComponent().getClassName());
        GalleryItem item = new GalleryItem.GalleryImage(1L, photo.getPath(), "image/png", 0L, 0);
        shadowOf(host.activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().putExtra("data", Parcels.wrap(item)));
    }

    private CameraController camera() throws Exception {
        Field f = AvatarCameraPage.class.getDeclaredField("cameraController");
        f.setAccessible(true);
        return (CameraController) f.get(page);
    }

    @Test
    public void aPickedPhotoGoesToTheFaceEditorInTheFaceArea() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        pickFromGallery(600, 900);

        AvatarPhotoPage editor = host.page(AvatarPhotoPage.class);
        ImageView cameraFace = page.requireView().findViewById(R.id.face_image);
        assertEquals(View.VISIBLE, cameraFace.getVisibility());
        Bitmap face = ((BitmapDrawable) ((ImageView) editor.requireView().findViewById(R.id.face_image)).getDrawable()).getBitmap();
        assertTrue(cameraFace.getWidth() > 0);
        assertEquals(cameraFace.getWidth(), face.getWidth());
        assertEquals(cameraFace.getHeight(), face.getHeight());
    }

    @Test
    public void aPhotoUnder512IsRefusedWithTheGalleryAlert() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        pickFromGallery(800, 500);

        Dialog alert = PageHost.waitFor(ShadowDialog::getLatestDialog);
        assertTrue(alert instanceof RoundedAppDialog && alert.isShowing());
        assertEquals(host.activity.getString(R.string.face_detect_alert_title_1), ((TextView) alert.findViewById(R.id.tv_title)).getText().toString());
        assertNull(PageHost.find(host.activity.getSupportFragmentManager(), AvatarPhotoPage.class));
        CameraController camera = camera();
        Camera before = camera.getCamera();
        alert.findViewById(R.id.btn_positive).performClick();
        // closing the alert opens the camera anew for another try
        PageHost.waitUntil(() -> camera.getCamera() != null && camera.getCamera() != before);
        assertTrue(PageHost.find(host.activity.getSupportFragmentManager(), AvatarCameraPage.class) == page);
    }

    @Test
    public void refusingStorageClosesThePage() throws Exception {
        page.requireView().findViewById(R.id.button_open_gallery).performClick();
        shadowOf(host.activity).getNextStartedActivityForResult();  // the system's permission screen
        ShadowActivity.PermissionsRequest asked = shadowOf(host.activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, asked.requestedPermissions[0]);

        host.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});

        PageHost.waitUntil(() -> PageHost.find(host.activity.getSupportFragmentManager(), AvatarCameraPage.class) == null);
        assertNull(shadowOf(host.activity).getNextStartedActivityForResult());
    }
}
