/*
 * Lets the user take a face photo with the camera or pick one from the gallery, then finds,
 * straightens and crops the face before passing it on to AvatarPhotoPage. Camera shots go through
 * takePicture and are scaled to 640 wide, while gallery picks go through onActivityResult, which
 * corrects their rotation, rejects small images and scales them to 1080 wide. Both paths end in
 * detectFace, which runs the detector on a background task and then calls showFaceImage on success
 * or showCameraError on failure. Dismissing the error dialog, or getting a non-OK result in
 * deliverResult, clears the previews and reopens the camera. The shared fields takingPicture and
 * pictureSource carry state between the click handlers, the async callbacks and the analytics
 * names.
 */
package com.talrato.placey.ui.avatar;

import com.talrato.app.util.PhotoUtils;
import com.talrato.app.util.RequestCode;
import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Outline;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import butterknife.BindView;

import com.talrato.app.log.Logger;
import com.talrato.app.util.Compatibility;
import com.talrato.placey.R;
import com.talrato.placey.base.AppToolbar;
import com.talrato.placey.base.LayerFragment;
import com.talrato.placey.base.PermissionRequest2;
import com.talrato.placey.ui.capture.CameraController;
import com.talrato.placey.ui.capture.MediaMetadata;
import com.talrato.placey.ui.capture.camera.CameraRegistry;
import com.talrato.placey.ui.capture.widget.CameraTextureView;
import com.talrato.placey.ui.capture.widget.FaceAlertDialog;
import com.talrato.placey.ui.gallery.GalleryActivity;
import com.talrato.placey.ui.gallery.model.GalleryItem;
import com.talrato.placey.util.Analytics;
import com.talrato.placey.util.BitmapUtils;
import com.talrato.placey.util.DisplayUtils;
import com.talrato.placey.widget.dialog.RoundedAppDialog;
import com.talrato.placey.widget.DialogBuilder;
import com.talrato.placey.widget.LoadingIndicator;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.google.android.gms.vision.face.Landmark;

import org.parceler.Parcels;

import java.io.File;
import java.io.IOException;

/**
 * A layered fragment that is only usable after onViewCreated, because every camera action depends
 * on the CameraController that initCamera creates there.
 */
public class AvatarCameraPage extends LayerFragment {

    protected static final String TAG = AvatarCameraPage.class.getSimpleName();
    /**
     * Matched in onActivityResult to recognise the gallery pick started by openGallery.
     */
    public static final int GALLERY_REQUEST_CODE = RequestCode.generate();

    @BindView(R.id.container_layout) RelativeLayout containerLayout;
    @BindView(R.id.texture_view) CameraTextureView textureView;
    @BindView(R.id.preview_image) ImageView previewImage;
    @BindView(R.id.face_image_layout) RelativeLayout faceImageLayout;
    @BindView(R.id.face_image) ImageView faceImage;
    @BindView(R.id.progress) ProgressBar progress;
    @BindView(R.id.button_flip) ImageView flipButton;
    @BindView(R.id.button_open_gallery) ImageView openGalleryButton;
    @BindView(R.id.record) View recordView;
    @BindView(R.id.button_shot) View shotButton;
    private CameraController cameraController;
    /**
     * When false, initCamera returns early and cameraController stays null, so flipping, shooting,
     * restarting and the onStart/onStop handling all do nothing.
     */
    public boolean cameraEnabled = true;
    /**
     * Starts at 0, so the first configuration change that reports a non-zero orientation triggers
     * a display orientation update.
     */
    private int lastOrientation;

    /**
     * Set only when onStop released an existing controller, so onStart reopens only a camera that
     * this page itself paused.
     */
    private boolean cameraPausedOnStop;

    /**
     * Blocks repeated shots while a capture or detection is in flight. It is cleared on save
     * failure, on the non-operational detector path, and in the detection task's onPostExecute.
     */
    private boolean takingPicture = false;
    /**
     * Either "camera" or "gallery". It picks the analytics event names and the error dialog type,
     * and it is handed to AvatarPhotoPage.
     */
    private String pictureSource = "camera";

    /**
     * Negative top offset computed in adjustPreviewLayout that lets the texture overflow its
     * container vertically.
     */
    private int textureTopMargin;

    /**
     * Opens this page over parent for a result, with fade-in and fade-out animations.
     */
    public static void show(LayerFragment parent) {
        LayerFragment.FragmentConfig options = new LayerFragment.FragmentConfig();
        options.setEnterAnim(R.anim.fade_in);
        options.setExitAnim(R.anim.fade_out);
        parent.startFragmentForResult(new AvatarCameraPage(), 8193, null, options);
    }

    /**
     * Releases the current camera before switching. It toggles camera id 0 to 1 and any other id
     * to 0. A null result shows an unsupported-camera dialog that finishes the whole activity when
     * dismissed.
     */
    private void flipCamera(View flip) {
        if (cameraController == null) return;

        flip.setClickable(false);
        cameraController.release();

        int cameraId = cameraController.getCameraId() == 0 ? 1 : 0;
        cameraController.switchCamera(getContext(), cameraId, success -> {
            if (success != null) {
                Logger.d(TAG, "successfully switch camera to " + cameraId);
            } else {
                DialogBuilder endDialog = DialogBuilder.create(getContext());
                endDialog.setMessage(R.string.camera_not_support);
                endDialog.setOnDismissListener(dialog -> getActivity().finish());
                endDialog.show();
            }

            // The button stays unclickable from the tap until one second after the switch
            // callback, so quick taps cannot start overlapping switches.
            flip.postDelayed(() -> flip.setClickable(true), 1000);  // re-enable after 1 second
        });
    }

    /**
     * Sizes the texture to the container height at screen aspect and shifts it up so its centre
     * lines up with a screen-width square. For example, with a 1080x1920 screen and a 1600 tall
     * container, the margin is -(520)/2 = -260 and the texture is 900x1600. The face layout and
     * image become 1080x1080.
     */
    private void adjustPreviewLayout() {
        postToHandler(() -> {
            textureTopMargin = -(containerLayout.getHeight() - DisplayUtils.getScreenWidth()) / 2;

            textureView.getLayoutParams().height = containerLayout.getHeight();
            textureView.getLayoutParams().width = containerLayout.getHeight() * DisplayUtils.getScreenWidth() / DisplayUtils.getScreenHeight();
            ((RelativeLayout.LayoutParams) textureView.getLayoutParams()).topMargin = textureTopMargin;
            textureView.requestLayout();

            faceImageLayout.getLayoutParams().width = DisplayUtils.getScreenWidth();
            faceImageLayout.getLayoutParams().height = DisplayUtils.getScreenWidth();
            faceImageLayout.requestLayout();

            faceImage.getLayoutParams().height = faceImageLayout.getLayoutParams().height;
            faceImage.getLayoutParams().width = faceImageLayout.getLayoutParams().width;
            faceImage.requestLayout();
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initCamera() {
        if (!cameraEnabled) return;

        int width = DisplayUtils.getScreenWidth();
        int height = DisplayUtils.getScreenHeight();
        cameraController = new CameraController(this, textureView, width, height);
        CameraRegistry.register(cameraController);

        progress.setVisibility(View.VISIBLE);
        // The first open waits 200 ms. Once it succeeds and the page is ready, the camera is
        // flipped once (only when there is a second camera) and the spinner is hidden.
        textureView.postDelayed(() -> {
            restartCamera(() -> postToHandler(() -> {
                if (!Compatibility.isSingleCamera()) flipCamera(flipButton);
                progress.setVisibility(View.INVISIBLE);
            }));
        }, 200);
    }

    /**
     * The shot button logs its analytics event before starting the capture.
     */
    private void bindClickListeners() {
        flipButton.setOnClickListener(v -> flipCamera(v));
        shotButton.setOnClickListener(v -> {
            Analytics.logEvent("AvatarWardrobe_EditFaceSelectCamera");
            takePicture();
        });
        openGalleryButton.setOnClickListener(v -> openGallery());
    }

    /**
     * adjustPreviewLayout must run before initCamera so the texture is resized in the same pass.
     * The flip button is hidden on single-camera devices.
     */
    private void setupViews() {
        adjustPreviewLayout();
        initCamera();

        flipButton.setVisibility(Compatibility.isSingleCamera() ? View.GONE : View.VISIBLE);

        shotButton.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // Recomputed from the view's current size, so the button is clipped to an oval
                // that fills its bounds.
                outline.setOval(new Rect(0, 0, view.getWidth(), view.getHeight()));
            }
        });
        shotButton.setClipToOutline(true);
    }

    /**
     * Gallery failures use a RoundedAppDialog and camera failures use a FaceAlertDialog. Both
     * share one dismiss listener that clears both images and reopens the camera.
     */
    private void showCameraError() {
        boolean photoFromGallery = "gallery".equals(pictureSource);

        Analytics.logEvent("AvatarWardrobe", photoFromGallery ? "UploadError" : "TakePhotoError");
        Analytics.logEvent(photoFromGallery ? "AvatarWardrobe_EditFaceAlbum_F" : "AvatarWardrobe_EditFaceCamera_F");

        DialogInterface.OnDismissListener onDismissListener = dialog -> {
            previewImage.setImageBitmap(null);
            previewImage.setVisibility(View.INVISIBLE);
            faceImage.setImageBitmap(null);
            faceImage.setVisibility(View.INVISIBLE);
            restartCamera(null);
        };

        if (photoFromGallery) {
            RoundedAppDialog errorDialog = new RoundedAppDialog(getActivity());
            errorDialog.setTitle(R.string.face_detect_alert_title_1);
            errorDialog.setPositiveButton(R.string.ok, null);
            errorDialog.setOnDismissListener(onDismissListener);
            errorDialog.show();
        } else {
            FaceAlertDialog errorDialog = new FaceAlertDialog(getActivity());
            errorDialog.setTitle(R.string.face_detect_alert_title_2);
            errorDialog.setOnDismissListener(onDismissListener);
            errorDialog.show();
        }
    }

    @Override
    public boolean onBackPressed() {
        if (isAdded()) {
            finish();
            return true;
        }
        return super.onBackPressed();
    }

    /**
     * Asks for storage read permission first. A denial closes the page with RESULT_CANCELED
     * instead of just returning to the camera.
     */
    public void openGallery() {
        PermissionRequest2.Builder pb = new PermissionRequest2.Builder(getActivity());
        pb.addPermission(Manifest.permission.READ_EXTERNAL_STORAGE, R.string.permission_storage_rationale);
        pb.request((perms, allGranted) -> {
            if (!perms[0].granted) {
                setResult(Activity.RESULT_CANCELED);
                finish();
                return;
            }

            String mimeType = "image/jpeg, image/png";
            // The chosen item comes back through onActivityResult under GALLERY_REQUEST_CODE.
            startActivityForResult(GalleryActivity.createIntent(getContext(), mimeType, false), GALLERY_REQUEST_CODE);
        });
    }

    /**
     * Ignored while another capture runs or before the controller exists. The saved file is
     * decoded and scaled to 640 wide, keeping its aspect ratio. For example, 3024x4032 becomes
     * 640x853, because 4032*640/3024 = 853.33 is truncated.
     */
    protected void takePicture() {
        if (takingPicture || cameraController == null) {
            return;
        }
        takingPicture = true;

        int width = DisplayUtils.getScreenWidth();
        int height = DisplayUtils.getScreenHeight();
        cameraController.takePicture(width, height, f -> {
            Logger.d(TAG, "* take picture: " + f);
            // Reset to "camera" because a previous gallery pick may have left "gallery".
            pictureSource = "camera";
            if (f == null) {
                // The picture could not be saved; the error dialog reopens the camera.
                takingPicture = false;
                if (isAdded()) {
                    showCameraError();
                }
            } else if (isAdded()) {
                Bitmap bitmap = BitmapFactory.decodeFile(f.getPath());
                int scaledWidth = 640;
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, bitmap.getHeight() * scaledWidth / bitmap.getWidth(), true);

                Logger.i("[pochi_tag takePicture] bitmap.getWidth(): " + scaledBitmap.getWidth() + ", bitmap.getHeight(): " + scaledBitmap.getHeight());
                detectFace(scaledBitmap);
            }

            // Runs on every branch, so the preview stays closed while the face is processed. Only
            // the error dialog or deliverResult reopens it.
            cameraController.release();
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Logger.d(TAG, "[onActivityResult] requestCode: " + requestCode + ", resultCode: " + resultCode);
        if (resultCode == Activity.RESULT_OK && requestCode == GALLERY_REQUEST_CODE) {
            Analytics.logEvent("AvatarWardrobe_EditFaceSelectAlbum");
            pictureSource = "gallery";
            GalleryItem item = Parcels.unwrap(data.getParcelableExtra("data"));
            MediaMetadata metadata = new MediaMetadata("gallery", item.path);
            // Items without a location get 0,0 rather than null.
            metadata.location = item.getLatLng() == null ? new LatLng(0.0, 0.0) : item.getLatLng();
            Logger.d(TAG, "[onActivityResult] " + item + ": image:" + (item instanceof GalleryItem.GalleryImage) + ", video: " + (item instanceof GalleryItem.GalleryVideo) + ", location: " + metadata.location);

            File file = new File(item.path);
            int orientation = 0;
            // If the orientation cannot be read, it stays 0 and that value is used for the
            // rotation.
            try {
                orientation = PhotoUtils.getOrientation(file);
            } catch (IOException e) {
                e.printStackTrace();
            }
            Bitmap bitmap = BitmapUtils.rotateBitmap(BitmapFactory.decodeFile(file.getPath()), PhotoUtils.getRotationDegree(orientation));
            if (bitmap.getWidth() < 512 || bitmap.getHeight() < 512) {
                showCameraError();
            } else {
                int width = 1080;
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, bitmap.getHeight() * width / bitmap.getWidth(), true);

                Logger.i("[pochi_tag openGallery] bitmap.getWidth(): " + scaledBitmap.getWidth() + ", bitmap.getHeight(): " + scaledBitmap.getHeight());
                detectFace(scaledBitmap);
            } // for checking resolution
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (lastOrientation != newConfig.orientation) {
            lastOrientation = newConfig.orientation;
            if (cameraController != null) cameraController.updateDisplayOrientation();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Analytics.logScreen("Profile_AvatarFace");

        if (cameraController != null && cameraPausedOnStop) {
            textureView.post(() -> cameraController.open(getContext(), null));
            cameraPausedOnStop = false;
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (cameraController != null) {
            cameraController.release();
            cameraPausedOnStop = true;
        }
    }

    @Override
    public int getLayoutResId() {
        return R.layout.avatar_camera_page;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupViews();
        bindClickListeners();
    }

    /**
     * Closes an open camera before reopening it. A failed open shows the unsupported dialog, which
     * finishes the activity only if the fragment is still attached. onSuccess may be null.
     */
    private void restartCamera(Runnable onSuccess) {
        if (cameraController == null) {
            return;
        }
        if (cameraController.isOpened()) {
            cameraController.release();
        }

        cameraController.open(getContext(), success -> {
            if (!success) {
                DialogBuilder endDialog = DialogBuilder.create(getContext());
                endDialog.setMessage(R.string.camera_not_support);
                endDialog.setOnDismissListener(dialog -> {
                    if (isAdded()) {
                        getActivity().finish();
                    }
                });
                endDialog.show();
            } else if (onSuccess != null) {
                onSuccess.run();
            }
        });
    }

    /**
     * Logs the success event, runs BitmapUtils.processBitmap off the main thread behind a loading
     * indicator, then shows the result and opens AvatarPhotoPage with it and pictureSource.
     */
    private void showFaceImage(Bitmap bitmap) {
        Analytics.logEvent("gallery".equals(pictureSource) ? "AvatarWardrobe_EditFaceAlbum_S" : "AvatarWardrobe_EditFaceCamera_S");
        LoadingIndicator.show(getContext(), 0);
        new AsyncTask<Bitmap, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Bitmap... bitmaps) {
                return BitmapUtils.processBitmap(bitmaps[0]);
            }

            @Override
            protected void onPostExecute(Bitmap returnBitmap) {
                super.onPostExecute(returnBitmap);
                LoadingIndicator.dismiss();
                faceImage.setVisibility(View.VISIBLE);
                faceImage.setImageBitmap(returnBitmap);
                AvatarPhotoPage.launch(AvatarCameraPage.this, returnBitmap, pictureSource);
            }
        }.execute(bitmap);
    }

    @Override
    public void onInvalidateToolbar(AppToolbar toolbar) {
        super.onInvalidateToolbar(toolbar);
        toolbar.setTitle(R.string.keep_smiling);
    }

    @Override
    public void onFragmentCreated(View view, Bundle savedInstanceState) {
        super.onFragmentCreated(view, savedInstanceState);
        setScreenName("AvatarWardrobeEditFaceView");
        Analytics.logEvent("AvatarWardrobe_EditFaceView");
    }

    @SuppressLint("StaticFieldLeak")
    private void detectFace(Bitmap oriBitmap) {
        LoadingIndicator.show(getContext(), 0);
        previewImage.setImageBitmap(oriBitmap);
        previewImage.setVisibility(View.VISIBLE);
        int croppedWidth = faceImage.getWidth();
        int croppedHeight = faceImage.getHeight();

        FaceDetector faceDetector = BitmapUtils.createFaceDetector(getContext());
        Logger.i("[detectFace] faceDetector.isOperational() -> " + faceDetector.isOperational());
        // When isOperational() is false, no detection runs. The image is centred horizontally and top-aligned
        // in a crop-sized canvas, then used as is. For example, an image 1080 wide in a 900-wide
        // crop is drawn at x -90.
        if (!faceDetector.isOperational()) {
            LoadingIndicator.dismiss();
            faceDetector.release();
            takingPicture = false;
            Logger.i("[detectFace] oriBitmap.getWidth -> " + oriBitmap.getWidth() + ", oriBitmap.getHeight -> " + oriBitmap.getHeight());
            Logger.i("[detectFace] croppedWidth -> " + croppedWidth + ", croppedHeight -> " + croppedHeight);
            Bitmap croppedOriBitmap = Bitmap.createBitmap(croppedWidth, croppedHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(croppedOriBitmap);
            canvas.drawBitmap(oriBitmap, (croppedWidth - oriBitmap.getWidth()) / 2, 0, null);
            showFaceImage(croppedOriBitmap);
            return;
        }

        @SuppressLint("StaticFieldLeak") AsyncTask task = new AsyncTask<Bitmap, Void, Bitmap>() {
            // Holds the input so doInBackground can use it after detection.
            Bitmap sourceBitmap;

            @Override
            protected Bitmap doInBackground(Bitmap... bitmaps) {
                sourceBitmap = bitmaps[0];
                Frame.Builder builder = new Frame.Builder();
                builder.setBitmap(sourceBitmap);
                Frame frame = builder.build();
                SparseArray<Face> faces = faceDetector.detect(frame);
                Logger.i("[detectFace] faces1 -> " + faces.size());
                Face largestFace = findLargestFace(faces);
                if (largestFace == null) {
                    return null;
                }
                Bitmap face;
                // Rotates the whole image about its centre by largestFace.getEulerZ() degrees, then
                // detects again. This way the landmark coordinates used for cropping belong to the
                // rotated image.
                face = rotateByFaceRoll(largestFace, sourceBitmap);
                Frame.Builder rotatedBuilder = new Frame.Builder();
                rotatedBuilder.setBitmap(face);
                frame = rotatedBuilder.build();
                faces = faceDetector.detect(frame);
                Logger.i("[detectFace] faces2 -> " + faces.size());
                largestFace = findLargestFace(faces);
                if (largestFace == null) {
                    return null;
                }
                // Landmarks are read by list position 0, 1 and 2 as left eye, right eye and nose.
                // findLargestFace only returns faces with at least 8 landmarks, so these indices
                // exist.
                Landmark eyeLeftLandmark = largestFace.getLandmarks().get(0);
                Landmark eyeRightLandmark = largestFace.getLandmarks().get(1);
                Landmark noseLandmark = largestFace.getLandmarks().get(2);

                // The smaller ratio of the two eye-to-nose horizontal distances, where 1 means
                // symmetric. For example, 40 and 60 give 0.67 and the face is rejected, while 45
                // and 50 give 0.9 and it passes. A zero distance on one side gives 0 and is
                // rejected.
                double leftEyeDistance = Math.abs(noseLandmark.getPosition().x - eyeLeftLandmark.getPosition().x);
                double rightEyeDistance = Math.abs(noseLandmark.getPosition().x - eyeRightLandmark.getPosition().x);
                double balancedDistance = Math.min(leftEyeDistance / rightEyeDistance, rightEyeDistance / leftEyeDistance);

                // reject faces that are turned too far to one side
                if (balancedDistance < 0.8) {
                    return null;
                }
                return cropFaceBitmap(largestFace, face, croppedWidth, croppedHeight);
            }

            // Returns the first face in index order that has at least 8 entries in getLandmarks(), or null
            // when none does.
            private Face findLargestFace(SparseArray<Face> faces) {
                int faceMaxSize = 8;
                for (int i = 0; i < faces.size(); ++i) {
                    Face face = faces.valueAt(i);
                    if (face != null && face.getLandmarks() != null) {
                        if (face.getLandmarks().size() >= faceMaxSize) {
                            return face;
                        }
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Bitmap returnBitmap) {
                super.onPostExecute(returnBitmap);
                takingPicture = false;
                LoadingIndicator.dismiss();
                faceDetector.release();
                if (!isAdded()) {
                    return;
                }
                if (returnBitmap == null) {
                    showCameraError();
                } else {
                    showFaceImage(returnBitmap);
                }
            }
        };

        task.execute(oriBitmap);
    }

    /**
     * Draws the image rotated by the face's roll angle about its centre onto a new RGB_565 bitmap
     * of the same size. Corners that rotate out are lost. For example, a 1080x1440 image turns
     * about (540, 720).
     */
    private Bitmap rotateByFaceRoll(Face largestFace, Bitmap sourceBitmap) {
        Logger.i("[detectFace] getEulerY -> " + largestFace.getEulerY());
        Logger.i("[detectFace] getEulerZ -> " + largestFace.getEulerZ());
        Logger.i("[detectFace] dX: " + (largestFace.getLandmarks().get(1).getPosition().x - largestFace.getLandmarks().get(0).getPosition().x) + ", dY: " + (largestFace.getLandmarks().get(1).getPosition().y - largestFace.getLandmarks().get(0).getPosition().y));

        Bitmap copyBitmap = Bitmap.createBitmap(sourceBitmap);

        Bitmap outputBitmap = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(outputBitmap);
        Matrix m = new Matrix();
        m.postRotate(largestFace.getEulerZ(), copyBitmap.getWidth() / 2, copyBitmap.getHeight() / 2);
        canvas.drawBitmap(copyBitmap, m, null);
        return outputBitmap;
    }

    /**
     * Crops a window four times the eye gap wide, with the crop's aspect ratio. The eye midpoint
     * is centred horizontally and the eye line sits 140/320 of the height from the top. The window
     * is then scaled to the crop size. For example, eyes at x 400 and 500 and y 600 with a
     * 1080x1080 crop give a 400x400 window drawn at (-250, -425).
     */
    private Bitmap cropFaceBitmap(Face face, Bitmap oriBitmap, int croppedWidth, int croppedHeight) {
        Logger.i("[cropFaceBitmap] bitmap width -> " + oriBitmap.getWidth() + ", height -> " + oriBitmap.getHeight());
        Bitmap rotatedBitmap = Bitmap.createBitmap(oriBitmap.getWidth(), oriBitmap.getHeight(), Bitmap.Config.RGB_565);
        Canvas cm = new Canvas(rotatedBitmap);
        cm.drawBitmap(oriBitmap, 0, 0, null);

        float leftEyeX = face.getLandmarks().get(0).getPosition().x;
        float leftEyeY = face.getLandmarks().get(0).getPosition().y;
        float rightEyeX = face.getLandmarks().get(1).getPosition().x;
        float rightEyeY = face.getLandmarks().get(1).getPosition().y;
        // crop width chosen so the eye gap covers 80 of 320 units
        float eyeOriWidth = (rightEyeX - leftEyeX) * 320.0F / 80.0F;

        float eyeOriHeight = (float) croppedHeight / croppedWidth * eyeOriWidth;
        float deltaOriWidth = -((leftEyeX + rightEyeX) / 2 - eyeOriWidth / 2);
        float deltaOriHeight = -((leftEyeY + rightEyeY) / 2 - 140.0F * eyeOriHeight / 320.0F);

        // Rejects faces too small in the image. With a square crop, any eye gap under 80 px fails.
        // A right eye left of the left eye gives a negative height and fails too.
        if (eyeOriHeight < 320.0F) {
            return null;
        }
        Bitmap faceOriginBitmap = Bitmap.createBitmap((int) eyeOriWidth, (int) eyeOriHeight, Bitmap.Config.RGB_565);
        Logger.i("[cropFaceBitmap] faceOriginBitmap width -> " + faceOriginBitmap.getWidth() + ", height -> " + faceOriginBitmap.getHeight());
        Canvas faceCanvas = new Canvas(faceOriginBitmap);

        faceCanvas.drawBitmap(rotatedBitmap, deltaOriWidth, deltaOriHeight, null);

        Bitmap faceBitmap = Bitmap.createScaledBitmap(faceOriginBitmap, croppedWidth, croppedHeight, true);
        Logger.i("[cropFaceBitmap] faceBitmap width -> " + faceBitmap.getWidth() + ", height -> " + faceBitmap.getHeight());
        return faceBitmap;
    }

    @Override
    public void deliverResult(int reqCode, int result, Bundle data) {
        super.deliverResult(reqCode, result, data);

        if (result == Activity.RESULT_OK) {
            finishFragment(Activity.RESULT_OK, data);
        } else {
            previewImage.setImageBitmap(null);
            previewImage.setVisibility(View.INVISIBLE);
            faceImage.setImageBitmap(null);
            faceImage.setVisibility(View.INVISIBLE);
            restartCamera(null);
        }
    }
}
