/*
 * Runs the capture flow. onCreate binds the layout, then routes the launch intent by its "data"
 * and "request_code" extras to the camera permission request, the gallery picker or a trimming
 * panel. Each panel is a dashboard fragment put into the dashboard container under the tag
 * "dashboard", where back presses and image sizing look it up again. Gallery picks return through
 * onActivityResult and become the shared mediaMetadata field, which goes to the photo or trimming
 * panel. The finish methods put the metadata, plus any original metadata and frame range, into the
 * result intent before closing.
 */
package com.talrato.placey.ui.capture;

import com.talrato.app.util.RequestCode;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.talrato.app.util.BackgroundTask;
import com.talrato.app.log.Logger;
import com.talrato.placey.R;
import com.talrato.placey.base.FileSystem;
import com.talrato.placey.base.PermissionRequest2;
import com.talrato.placey.model.poi.GeoInfo;
import com.talrato.placey.service.core.ChatManager;
import com.talrato.placey.ui.capture.dashboard.BaseCameraDashboard;
import com.talrato.placey.ui.capture.dashboard.NormalCameraDashboard;
import com.talrato.placey.ui.capture.dashboard.PhotoDashboard;
import com.talrato.placey.ui.capture.dashboard.ShapeCameraDashboard;
import com.talrato.placey.ui.capture.dashboard.VideoTrimmingDashboard;
import com.talrato.placey.ui.gallery.NewGalleryActivity;
import com.talrato.placey.ui.gallery.model.GalleryItem;
import com.talrato.placey.ui.gallery.model.GalleryItem.GalleryImage;
import com.talrato.placey.ui.gallery.model.GalleryItem.GalleryVideo;
import com.talrato.placey.util.Analytics;
import com.talrato.placey.util.DisplayUtils;
import com.talrato.placey.util.Dumps;
import com.talrato.placey.util.ToastUtils;
import com.talrato.placey.util.VideoUtils;
import com.google.android.gms.maps.model.LatLng;
import com.google.common.base.Joiner;

import java.io.File;
import java.util.Arrays;

import org.parceler.Parcels;

public class CaptureActivity extends AppCompatActivity {

  private static String TAG = CaptureActivity.class.getSimpleName();

  /**
   * Each code comes from RequestCode.generate() when the class loads, so callers must pass these
   * same constants in the "request_code" extra that getRequestCode reads and handleLaunchIntent
   * compares.
   */
  public static final int REQUEST_CODE_CAMERA = RequestCode.generate();
  public static final int REQUEST_CODE_GALLERY = RequestCode.generate();
  public static final int REQUEST_CODE_VIEW = RequestCode.generate();
  public static final int REQUEST_CODE_TRIM = RequestCode.generate();
  public static final int REQUEST_CODE_SHARE = RequestCode.generate();

  @BindView(R.id.dashboard) public View dashboardLayout;
  @BindView(R.id.mask) public View maskView;

  /**
   * The item being handled, set by the gallery, share and view paths. loadVideoDurationAndFinish
   * reads it later, so it must be set before that task starts.
   */
  public MediaMetadata mediaMetadata;
  /**
   * Read from the gallery result, as hashtag is read from the launch intent; each is copied into
   * the result intent only when present and, for hashtag, non-empty.
   */
  private GeoInfo geoInfo;
  private String hashtag;

  /**
   * Sizes the photo from the "video_width" and "video_height" extras. When they are absent it uses
   * the dashboard fragment's view, or the mask view when no dashboard has been committed.
   */
  private void handleImageResult(GalleryImage image) {
    final View viewMask = getDashboardFragment() != null ? getDashboardFragment().getView() : maskView;
    File outFile = FileSystem.getTempFile(com.google.common.io.Files.getNameWithoutExtension(image.path));
    final int videoWidth = getIntent().getIntExtra("video_width", viewMask.getWidth());
    final int videoHeight = getIntent().getIntExtra("video_height", viewMask.getHeight());
    // Capture type 4097 uses a square of the shorter side, so 1080x1920 gives 1080x1080.
    if (4097 == getCaptureType()) {
      int w = Math.min(videoWidth, videoHeight);
      showImageFile(new File(image.path), outFile, w, w);
    } else if (4098 == getCaptureType()) {
      int w, h;
      // Capture type 4098 fits a 16:9 box. Landscape 1920x1080 keeps height 1080 and width
      // 1080*16/9 = 1920. Portrait 1080x1920 keeps width 1080 and gets height 1080*9/16 = 607
      // after integer division.
      if (videoWidth > videoHeight) {
        w = videoHeight * 16 / 9;
        h = videoHeight;
      } else {
        w = videoWidth;
        h = videoWidth * 9 / 16;
      }
      showImageFile(new File(image.path), outFile, w, h);

    } else {
      showImageFile(new File(image.path), outFile, videoWidth, videoHeight);
    }
  }

  /**
   * Capture type 4097 always goes to trimming. Other types trim only when the duration is greater
   * than 60 * 1000, so exactly 60000 finishes directly with the full duration.
   */
  private void handleVideoResult(GalleryVideo video) {
    if (getCaptureType() == 4097) {
      showTrimming(2, mediaMetadata);
    } else {
      if (video.getDuration() > 60 * 1000) {
        Analytics.trackEvent("Studio_AlbumOver60s");
        showTrimming(2, mediaMetadata);
      } else {
        Analytics.trackEvent("Studio_AlbumLess60s");
        loadVideoDurationAndFinish();
      }
    }
  }

  /**
   * Routes like handleVideoResult, but with the caller's trimming mode, extra analytics events and
   * new metadata built from the shared video's path. A null video or null path does nothing.
   */
  private void handleSharedVideo(GalleryVideo video, int mode) {
    if (video != null && video.path != null) {
      mediaMetadata = new MediaMetadata("gallery", video.path);
      Logger.log(TAG, "[handleVideoFromShare] " + video + ", video: " + (video instanceof GalleryVideo) + ", location: " + mediaMetadata.location);
      if (getCaptureType() == 4097) {
        showTrimming(mode, mediaMetadata);
      } else {
        if (video.getDuration() > 60 * 1000) {
          Analytics.trackEvent("Studio_Trim_MainMobile");
          Analytics.trackEvent("Studio_AlbumOver60s");
          showTrimming(mode, mediaMetadata);
        } else {
          Analytics.trackEvent("Studio_AlbumLess60s");
          Analytics.trackEvent("Studio_Publish_MainMobile");
          loadVideoDurationAndFinish();
        }
      }
    }
  }

  /**
   * Branches are checked in this order, so a "data" extra wins over any request code. With no
   * "request_code" extra, getRequestCode returns REQUEST_CODE_CAMERA and the camera path runs.
   */
  private void handleLaunchIntent() {
    if (getIntent().hasExtra("data")) {
      maskView.setVisibility(View.INVISIBLE);
      showTrimming(2, Parcels.unwrap(getIntent().getParcelableExtra("data")));
    } else if (getRequestCode() == REQUEST_CODE_SHARE) {
      maskView.setVisibility(View.INVISIBLE);
      handleSharedVideo(Parcels.unwrap(getIntent().getParcelableExtra("original_video_share")), 5);
    } else if (getRequestCode() == REQUEST_CODE_CAMERA) {
      requestCameraPermission();
    } else if (getRequestCode() == REQUEST_CODE_GALLERY) {
      maskView.setVisibility(View.INVISIBLE);
      openGallery();
    } else if (getRequestCode() == REQUEST_CODE_VIEW && getIntent().getData() != null) {
      maskView.setVisibility(View.INVISIBLE);
      Uri uri = getIntent().getData();
      mediaMetadata = new MediaMetadata("gallery", uri.getPath());
      // The range end is set to the file's full duration, so the range covers the whole file from
      // start 0.
      mediaMetadata.range.end = VideoUtils.getDuration(mediaMetadata.path);
      mediaMetadata.location = new LatLng(0, 0);
      showTrimming(3, mediaMetadata);
    } else if (getRequestCode() == REQUEST_CODE_TRIM && getIntent().hasExtra("original_video_metadata")) {
      maskView.setVisibility(View.INVISIBLE);
      MediaMetadata metadata = Parcels.unwrap(getIntent().getParcelableExtra("original_video_metadata"));
      int startFrame = getIntent().getIntExtra("trim_start_frame", -1);
      int endFrame = getIntent().getIntExtra("trim_end_frame", -1);
      int rotation = getIntent().getIntExtra("video_rotation", -1);
      // A missing "video_rotation" extra reads as -1 and leaves playerRotation null rather than 0.
      metadata.playerRotation = rotation > -1 ? rotation : null;
      // Missing frame extras stay -1, which showTrimmingWithRange treats as "no default".
      showTrimmingWithRange(4, metadata, startFrame, endFrame);
    }
  }

  /**
   * Callback for requestCameraPermission, and it looks only at the camera result. If the camera is
   * denied, the gallery opens unless denied is true, and then nothing more is shown. A denied
   * audio permission alone still leads to the camera dashboard.
   */
  private void onPermissionsChecked(PermissionRequest2.PermissionResult[] results, boolean denied) {
    boolean hasDeniedCamera = false;
    for (PermissionRequest2.PermissionResult result : results) {
      if (android.Manifest.permission.CAMERA.equals(result.permission) && !result.granted) {
        hasDeniedCamera = true;
        if (!denied) runOnUiThread(this::openGallery);
        break;
      }
    }
    if (!hasDeniedCamera) {
      BaseCameraDashboard dashboard;
      // Capture types 4097 and 4098 each get a shaped dashboard built with that type. Any other
      // type gets the normal dashboard, which carries the "geoinfo_data" extra when present.
      switch (getCaptureType()) {
        case 4097: dashboard = new ShapeCameraDashboard(4097); break;
        case 4098: dashboard = new ShapeCameraDashboard(4098); break;
        default:
          NormalCameraDashboard d = new NormalCameraDashboard();
          dashboard = d;
          if (getIntent().hasExtra("geoinfo_data")) {
            d.geoInfo = Parcels.unwrap(getIntent().getParcelableExtra("geoinfo_data"));
          }
          break;
      }
      showDashboard(dashboard);
    }
  }

  /**
   * A null source, or any source other than "home" or "geoinfo", logs only the generic camera
   * event for camera items and nothing for album items.
   */
  private void trackGalleryEntry(String launch_from, boolean isCamera) {
    if (isCamera) {
      Analytics.trackEvent("Gallery", "OpenCamera");
      if (launch_from != null) {
        switch (launch_from) {
          case "home": {
            Analytics.trackEvent("Studio_CameraClick");
            break;
          }
          case "geoinfo": {
            Analytics.trackEvent("Geoinfo", "UploadVideoCamera");
            break;
          }
          default: break;
        }
      }
    } else {
      if (launch_from != null) {
        switch (launch_from) {
          case "home": {
            Analytics.trackEvent("Studio", "Next", "Album");
            Analytics.trackEvent("Studio_AlbumClick");
            break;
          }
          case "geoinfo": {
            Analytics.trackEvent("Geoinfo", "Next", "Album");
            break;
          }
        }
      }
    }
  }

  /**
   * Replacing under the tag "dashboard" keeps one dashboard in the container, which is the one
   * getDashboardFragment and onBackPressed find.
   */
  private void showDashboard(CaptureDashboard dashboard) {
    Logger.log(TAG, "- set dashboard: " + dashboard);
    dashboardLayout.setVisibility(View.VISIBLE);
    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
    ft.replace(R.id.dashboard, dashboard, "dashboard");
    // commit() runs later, so getDashboardFragment may still return the previous panel right after
    // this call.
    ft.commit();
  }

  @SuppressLint("StaticFieldLeak")
  private void loadVideoDurationAndFinish() {
    new BackgroundTask<Void, Void, Integer, Context>(getApplicationContext()) {
      @Override
      protected Integer doInBackground(Context ctx, Void... params) {
        return VideoUtils.getDuration(mediaMetadata.path);
      }

      @Override
      protected void onPostExecute(Context ctx, Integer duration) {
        super.onPostExecute(ctx, duration);
        mediaMetadata.range.end = duration;
        finishWithTrimmedResult(Uri.fromFile(new File(mediaMetadata.path)), mediaMetadata, mediaMetadata, 0, duration);
      }
    }.execute();
  }

  /////////////////////////////////////////////////////////////
  // public
  public void openGallery() {
    String type;
    boolean addRecord;
    // Capture types 4097 and 4098 accept "video/mp4, image/jpeg, image/png" and turn the record
    // entry off. Every other type accepts only mp4 and turns the record entry on.
    if ((getCaptureType() == 4097) || (getCaptureType() == 4098)) {
      addRecord = false;
      type = Joiner.on(", ").join(Arrays.asList("video/mp4", "image/jpeg", "image/png"));
    } else {
      addRecord = true;
      type = "video/mp4";
    }
    Logger.log("[openGallery] type -> " + type + ", isAddRecord -> " + addRecord);
    // The picked item comes back to onActivityResult under REQUEST_CODE_GALLERY.
    startActivityForResult(NewGalleryActivity.buildIntent(this, type, addRecord, getLaunchFrom()), REQUEST_CODE_GALLERY);
    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
  }

  /**
   * The camera and audio permissions are requested together, with audio given an extra false flag.
   * The outcome reaches onPermissionsChecked through the forwarding in onRequestPermissionsResult.
   */
  public void requestCameraPermission() {
    PermissionRequest2.Builder builder = new PermissionRequest2.Builder(this);
    builder.addPermission(android.Manifest.permission.CAMERA, R.string.permission_camera_rationale);
    builder.addPermission(android.Manifest.permission.RECORD_AUDIO, R.string.permission_record_audio_rationale, false);
    builder.request(this::onPermissionsChecked);
  }

  /**
   * The back mode comes from the launch request code and the mask shape from the capture type, so
   * the photo panel follows how the activity was started.
   */
  public void showPhotoDashboard(MediaMetadata metadata) {
    Bundle bundle = new Bundle();
    bundle.putParcelable("data", Parcels.wrap(metadata));

    PhotoDashboard dashboard = new PhotoDashboard();
    dashboard.setArguments(bundle);
    dashboard.setBackMode(getRequestCode());
    dashboard.setMaskShape(getCaptureType());
    showDashboard(dashboard);
  }

  public void finishFragment(Uri uri, MediaMetadata metadata) {
    finishWithTrimmedResult(uri, metadata, null, -1, -1);
  }

  public void finishWithOriginal(Uri uri, MediaMetadata metadata, MediaMetadata originalMetadata) {
    finishWithTrimmedResult(uri, metadata, originalMetadata, -1, -1);
  }

  /**
   * A null originalMetadata gives a result with only the uri and "data". Otherwise "originalData"
   * and the start and end frames are added; finishFragment and finishWithOriginal pass -1 for both
   * frames. Location and hashtag go onto the same Intent object that was handed to setResult.
   */
  public void finishWithTrimmedResult(Uri uri, MediaMetadata metadata, MediaMetadata originalMetadata, int start, int end) {
    Intent intent = new Intent();
    if (null == originalMetadata) {
      setResult(RESULT_OK, intent.setData(uri).putExtra("data", Parcels.wrap(metadata)));
    } else {
      setResult(RESULT_OK, intent.setData(uri).putExtra("data", Parcels.wrap(metadata))
              .putExtra("originalData", Parcels.wrap(originalMetadata)).putExtra("startFrame", start).putExtra("endFrame", end));
    }
    if (geoInfo != null)
      intent.putExtra("location", Parcels.wrap(geoInfo));
    if (hashtag != null && !hashtag.isEmpty())
      intent.putExtra("hashtag", hashtag);
    finish();
  }

  public void showTrimming(int mode, MediaMetadata metadata) {
    showTrimmingWithRange(mode, metadata, -1, -1);
  }

  /**
   * A start or end of -1 leaves that key out of the bundle, so the trimming panel gets no default
   * for it.
   */
  public void showTrimmingWithRange(int mode, MediaMetadata metadata, int start, int end) {
    Bundle bundle = new Bundle();
    bundle.putParcelable("data", Parcels.wrap(metadata));
    if (start != -1) bundle.putInt("defaultStartFrame", start);
    if (end != -1) bundle.putInt("defaultEndFrame", end);

    VideoTrimmingDashboard vtd = new VideoTrimmingDashboard();
    vtd.setArguments(bundle);
    vtd.setLaunchParams(getCaptureType(), mode);
    showDashboard(vtd);
  }

  /**
   * Only checks that the input file exists. A missing file shows a toast and no panel.
   */
  public void showImageFile(File input, File output, int videoWidth, int videoHeight) {
    if (input.exists()) {
      mediaMetadata = new MediaMetadata("gallery", input.getPath());
      showPhotoDashboard(mediaMetadata);
    } else ToastUtils.show(this);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    Logger.log(TAG, "[onActivityResult] requestCode: " + requestCode + ", resultCode: " + resultCode);
    if (requestCode == REQUEST_CODE_GALLERY) {
      if (resultCode == RESULT_OK) {
        // Hidden until the next panel is shown, since showDashboard makes the container visible
        // again.
        dashboardLayout.setVisibility(View.INVISIBLE);
        GalleryItem item = Parcels.unwrap(data.getParcelableExtra("data"));
        this.geoInfo = Parcels.unwrap(data.getParcelableExtra("location"));
        this.hashtag = getIntent().getExtras().getString("hashtag");
        trackGalleryEntry(getIntent().getStringExtra("launch_from"), item.isCamera());
        if (item.isCamera()) {
          requestCameraPermission();
        } else {
          mediaMetadata = new MediaMetadata("gallery", item.path);
          mediaMetadata.location = item.getLatLng();
          Logger.log(TAG, "[onActivityResult] " + item + ": image:" + (item instanceof GalleryImage) + ", video: " + (item instanceof GalleryVideo) + ", location: " + mediaMetadata.location);
          if (item instanceof GalleryImage) {
            handleImageResult((GalleryImage) item);
          } else if (item instanceof GalleryVideo) {
            handleVideoResult((GalleryVideo) item);
          }
        }
      } else {
        if (getCaptureType() == 4096) {
          Analytics.trackEvent("Studio", "Back", "Album");
          finish();
        } else {
          finish();
        }
      }
    } else if (requestCode == 1287) {
      // Any result for request code 1287, whatever its result code, reopens the gallery.
      openGallery();
    }
  }

  @Override
  public void onBackPressed() {
    Logger.log(TAG, "onBackPressed...");
    CaptureDashboard dashboard = getDashboardFragment();
    boolean handled = dashboard != null && dashboard.onBackPressed();
    if (!handled) super.onBackPressed();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Logger.debug(TAG, "onCreate: " + Dumps.dump(getIntent()));
    setContentView(R.layout.activity_bg_camera);
    // Views must be bound before handleLaunchIntent, because its branches use maskView and
    // dashboardLayout.
    ButterKnife.bind(this);
    DisplayUtils.setFullScreen(this, true);
    DisplayUtils.setKeepScreenOn(this, true);
    handleLaunchIntent();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // The forwarding lets PermissionRequest2 deliver results to the callback passed in
    // requestCameraPermission.
    PermissionRequest2.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
  }

  @Override
  protected void onResume() {
      super.onResume();
      ChatManager.getInstance().checkMainActivity(this);
  }

  public void finishOrReturnToGallery() {
    // An activity started for the gallery reopens it; any other launch closes the activity.
    if (getRequestCode() == REQUEST_CODE_GALLERY) {
      openGallery();
    } else {
      super.finish();
    }
  }

  /** From the trimming panel back to the camera panel. */
  public void goBack() {
    requestCameraPermission();
  }

  /** From the trimming panel back to the gallery. */
  public void backToGallery() {
    openGallery();
  }

  /////////////////////////////////////////////////////////////
  // public getter
  public int getCaptureType() {
    // The capture type is 4096 when the extra is absent.
    return getIntent().getIntExtra("capture_type", 4096);
  }

  public CaptureDashboard getDashboardFragment() {
    // Returns null before the first dashboard is committed.
    return (CaptureDashboard) getSupportFragmentManager().findFragmentByTag("dashboard");
  }

  public String getLaunchFrom() {
    return getIntent().getStringExtra("launch_from");
  }

  public int getRequestCode() {
    return getIntent().getIntExtra("request_code", REQUEST_CODE_CAMERA);
  }

  /**
   * Intent extras override the resource defaults for both duration limits.
   */
  public int getVideoMaxDuration() {
    return getIntent().getIntExtra("video_max_duration", getResources().getInteger(R.integer.video_max_duration));
  }

  public int getVideoMinDuration() {
    return getIntent().getIntExtra("video_min_duration", getResources().getInteger(R.integer.video_min_duration));
  }
}
