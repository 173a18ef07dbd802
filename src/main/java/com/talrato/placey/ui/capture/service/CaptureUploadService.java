/*
 * Runs a started service that turns a captured photo or video into a new profile headshot or cover
 * and uploads it. `start` checks the capture type, announces finished videos, and starts the
 * service with the type and wrapped `MediaMetadata` as extras. `onStartCommand` reads the type
 * back and sends it to the headshot or cover handler. Photos are first scaled to JPEG files and
 * preloaded into the image cache; videos are uploaded from their own path. After each upload
 * completes, the profile or user is updated on the server. Local broadcasts then report progress
 * and tell listeners to refresh the headshot or background.
 */
package com.talrato.placey.ui.capture.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.IBinder;

import com.talrato.placey.util.BitmapUtils;
import com.talrato.app.log.Logger;
import com.talrato.bitblast.ImageLoader;
import com.talrato.placey.ApplicationLoader;
import com.talrato.placey.base.LocalBroadcast;
import com.talrato.placey.model.user.Profile;
import com.talrato.placey.model.user.User;
import com.talrato.placey.service.file.FileDownloadCallback;
import com.talrato.placey.service.file.TransferTask;
import com.talrato.placey.ui.capture.MediaMetadata;
import com.talrato.placey.util.Analytics;
import com.talrato.placey.util.UserUtils;
import com.talrato.sdk.UserConfig;
import com.talrato.sdk.api.ProfileApi;
import com.talrato.sdk.callback.BooleanCallback;

import java.io.File;
import java.io.IOException;

import org.parceler.Parcels;

public class CaptureUploadService extends Service {

    private static final String TAG = CaptureUploadService.class.getSimpleName();

    /**
     * A missing type extra reads as 4097, which `onStartCommand` handles as a headshot capture.
     */
    private int getCaptureType(Intent intent) {
        return intent.getIntExtra("BUNDLE_KEY_CAPTURETYPE", 4097);
    }

    /**
     * Cover flow: set the cover type on the business info, upload, call `updateProfile`, then
     * broadcast `ev.InvalidateProfileBackground`.
     */
    private void handleCoverCapture(Intent intent) {
        User user = UserConfig.getUser();
        Profile profile = UserConfig.getProfile();

        // The handler needs the `data` extra; without it, the unwrapped metadata is null and the
        // `path` read throws before the try block.
        MediaMetadata mediaMetadata = Parcels.unwrap(intent.getParcelableExtra("data"));
        Uri resultUri = Uri.fromFile(new File(mediaMetadata.path));

        Logger.log("handleCoverCapture >> mediaMetadata.path: " + mediaMetadata.path);

        // The whole image cache is cleared first, so old copies of the replaced picture are not
        // shown.
        ImageLoader.getCache(this).clear();

        try {
            if (mediaMetadata.isVideo()) {
                // Video covers are marked `"2"` and photo covers `"1"`. Headshots use `"1"` and
                // `"0"` below.
                profile.getBizInfo().getCoverInfo().setType("2");
                UserUtils.uploadCoverMedia(this, resultUri, user.id, new FileDownloadCallback<TransferTask>() {

                    @Override
                    public void onComplete(TransferTask task) {
                        ProfileApi.updateProfile(user, profile).then(new BooleanCallback() {
                            @Override
                            public void onSuccess(boolean ok) {
                                Analytics.logEvent("BizProfile", "Cover");
                                LocalBroadcast.send(CaptureUploadService.this, new Intent("ev.InvalidateProfileBackground"));
                            }
                        });
                    }

                    @Override
                    public void onFailed(TransferTask task, int reason) {
                        super.onFailed(task, reason);
                        Logger.log("[onFailed] reason: " + reason);
                    }

                    @Override
                    public void onProgressChanged(TransferTask task, int progress) {
                        super.onProgressChanged(task, progress);
                        // Every progress tick for a video cover broadcasts a fixed 100, whatever
                        // value the task reports.
                        sendProgress(intent, 100);
                    }
                });
            } else if (mediaMetadata.isPhoto()) {
                profile.getBizInfo().getCoverInfo().setType("1");
                File src = new File(resultUri.getPath());
                File big = UserUtils.getCoverImageFile(this, user.id);
                // The photo is decoded and saved as a 640×320 JPEG at the cover file path. This
                // happens synchronously, so the file exists before the preload and upload below.
                saveScaledImage(src, big, 640, 320);

                // 立即快取圖片
                ImageLoader.with(this).preload(big.getPath());

                // Unlike the video branch, this upload call gets no URI, only the user id. It is
                // started only after the scaled file has been written.
                UserUtils.uploadCoverImage(this, user.id, new FileDownloadCallback<TransferTask>() {

                    @Override
                    public void onComplete(TransferTask task) {
                        ProfileApi.updateProfile(user, profile).then(new BooleanCallback() {
                            @Override
                            public void onSuccess(boolean ok) {
                                // In the photo branch, analytics is logged only for business
                                // users, and the broadcast is sent whatever `ok` is.
                                if (user.isBiz()) {
                                    Analytics.logEvent("BizProfile", "Cover");
                                }
                                LocalBroadcast.send(CaptureUploadService.this, new Intent("ev.InvalidateProfileBackground"));
                            }
                        });
                    }

                    @Override
                    public void onFailed(TransferTask task, int reason) {
                        super.onFailed(task, reason);
                        Logger.log("[onFailed] reason: " + reason);
                    }

                    @Override
                    public void onProgressChanged(TransferTask task, int progress) {
                        super.onProgressChanged(task, progress);
                        sendProgress(intent, progress);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Headshot flow: set the headshot type, upload, call `updateUser`, and only if that returns
     * true log analytics and broadcast `ev.InvalidateProfileHeadshot`.
     */
    private void handleHeadshotCapture(Intent intent) {
        User user = UserConfig.getUser();

        MediaMetadata mediaMetadata = Parcels.unwrap(intent.getParcelableExtra("data"));
        Uri resultUri = Uri.fromFile(new File(mediaMetadata.path));

        Logger.debug(TAG, "handleHeadshotCapture >> mediaMetadata.path: " + mediaMetadata.path);

        ImageLoader.getCache(this).clear();

        try {
            if (mediaMetadata.isVideo()) {
                user.headShot.setType("1");

                UserUtils.uploadHeadshotMedia(this, resultUri, user.id, new FileDownloadCallback<TransferTask>() {
                    @Override
                    public void onComplete(TransferTask task) {
                        ProfileApi.updateUser(user).then(new BooleanCallback() {
                            @Override
                            public void onSuccess(boolean ok) {
                                if (ok) {
                                    Analytics.logEvent(user.isBiz() ? "BizProfile" : "Profile", "ProfilePic");
                                    LocalBroadcast.send(CaptureUploadService.this, new Intent("ev.InvalidateProfileHeadshot"));
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailed(TransferTask task, int reason) {
                        super.onFailed(task, reason);
                        Logger.log("[onFailed] reason: " + reason);
                    }

                    @Override
                    public void onProgressChanged(TransferTask task, int progress) {
                        super.onProgressChanged(task, progress);

                        // Builds the same broadcast as `sendProgress`, with a fixed progress of
                        // 100 on every tick.
                        Intent progressIntent = new Intent("ev.FFMpegConvertProgress")
                                .putExtra("BUNDLE_KEY_CAPTURETYPE", getCaptureType(intent))
                                .putExtra("BUNDLE_KEY_PROGRESS", 100);
                        LocalBroadcast.send(CaptureUploadService.this, progressIntent);
                    }
                });
            } else if (mediaMetadata.isPhoto()) {
                user.headShot.setType("0");

                File src = new File(resultUri.getPath());

                // Cut big
                File big = UserUtils.getHeadshotLargeImageFile(this, user.id);
                // Two copies are cut from the same source: a 640-wide large image and a 256-wide
                // small one. Each keeps the source's aspect ratio and is preloaded right after it
                // is written.
                scaleImageToWidth(src, big, 640);

                // 立即快取圖片
                ImageLoader.with(this).preload(big.getPath());

                // Cut small
                File small = UserUtils.getHeadshotImageFile(this, user.id);
                scaleImageToWidth(src, small, 256);

                // 立即快取圖片
                ImageLoader.with(this).preload(small.getPath());

                // Upload and notify
                UserUtils.uploadHeadshotImages(this, user.id, new FileDownloadCallback<TransferTask>() {

                    @Override
                    public void onComplete(TransferTask task) {
                        Logger.log("[onComplete] " + task.getUrl());
                        ProfileApi.updateUser(user).then(new BooleanCallback() {
                            @Override
                            public void onSuccess(boolean ok) {
                                if (ok) {
                                    Analytics.logEvent(user.isBiz() ? "BizProfile" : "Profile", "ProfilePic");
                                    LocalBroadcast.send(CaptureUploadService.this, new Intent("ev.InvalidateProfileHeadshot"));
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailed(TransferTask task, int reason) {
                        super.onFailed(task, reason);
                        Logger.log("[onFailed] reason: " + reason);
                    }

                    @Override
                    public void onProgressChanged(TransferTask task, int progress) {
                        super.onProgressChanged(task, progress);
                        sendProgress(intent, progress);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Height comes from integer math with the multiply done first. For example, a 1080×1920 source
     * at width 640 gives 640*1920/1080 = 1137, truncated from 1137.8. A bounds width of 0 throws
     * `ArithmeticException`.
     */
    public static void scaleImageToWidth(File src, File dst, int width) {
        Rect r = BitmapUtils.getImageBounds(src.getPath());
        int height = width * r.height() / r.width();
        saveScaledImage(src, dst, width, height);
    }

    /**
     * The bitmap is recycled even when saving fails. A save IOException is rethrown unchecked,
     * so the caller can tell that the file was not written.
     */
    public static void saveScaledImage(File src, File dst, int width, int height) {
        Bitmap bitmap = BitmapUtils.decodeScaledBitmap(src.getPath(), width, height);
        try {
            BitmapUtils.save(bitmap, dst, Bitmap.CompressFormat.JPEG);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            bitmap.recycle();
        }
    }

    /**
     * Only types 4097 (headshot) and 4098 (cover) are handled; any other type returns without
     * doing anything. For videos, `ev.FFMpegConvertComplete` is broadcast through the application
     * instance before the service starts. The same type and wrapped metadata are put on the
     * service intent, because `onStartCommand` reads them back.
     */
    public static void start(Context context, final int captureType, final MediaMetadata mediaMetadata) {
        if (captureType == 4097 || captureType == 4098) {
            if (mediaMetadata.isVideo()) {
                Intent intent = new Intent("ev.FFMpegConvertComplete")
                        .putExtra("data", Parcels.wrap(mediaMetadata))
                        .putExtra("BUNDLE_KEY_CAPTURETYPE", captureType)
                        .setAction("ev.FFMpegConvertComplete");
                LocalBroadcast.send(ApplicationLoader.getInstance(), intent);
            }

            context.startService(new Intent(context, CaptureUploadService.class)
                    .putExtra("BUNDLE_KEY_CAPTURETYPE", captureType)
                    .putExtra("data", Parcels.wrap(mediaMetadata)));
        }
    }

    /**
     * The capture type is copied from the start intent, so listeners can tell headshot progress
     * from cover progress.
     */
    public void sendProgress(Intent intent, int progress) {
        LocalBroadcast.send(this, new Intent("ev.FFMpegConvertProgress")
                .putExtra("BUNDLE_KEY_CAPTURETYPE", getCaptureType(intent))
                .putExtra("BUNDLE_KEY_PROGRESS", progress));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so clients cannot bind; the service works only through `startService`.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as in a system restart of the service, carries no capture to handle.
        if (intent == null) {
            return super.onStartCommand(intent, START_NOT_STICKY, startId);
        }

        // Both handlers run inside `onStartCommand` on the main thread, so photo scaling finishes
        // before this returns. Uploads report back through their callbacks. Types other than 4097
        // and 4098 fall through and do nothing.
        switch (getCaptureType(intent)) {
            case 4097: {
                handleHeadshotCapture(intent);
                break;
            }
            case 4098: {
                handleCoverCapture(intent);
                break;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
