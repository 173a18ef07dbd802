/*
 * Export runs across two threads. execute starts a named worker thread that calls trim, then posts
 * onExported to the main looper with the new file, or with null after any IOException or
 * RuntimeException. Every field is final and set in the constructor on the main thread, so the
 * worker only reads them. The dashboard is held weakly and looked up again only when the result
 * arrives, so a closed panel is not kept alive and gets no result.
 */
package com.talrato.placey.ui.capture.dashboard;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.talrato.app.log.Logger;
import com.talrato.placey.ui.capture.CaptureActivity;
import com.talrato.placey.ui.capture.MediaMetadata;
import com.talrato.placey.ui.capture.service.CaptureUploadService;
import com.talrato.placey.util.ToastUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

/**
 * Exports the trimmed range of the trimming panel's video (no re-encoding: the samples between the
 * start and end positions are copied, with the rotation written as the orientation hint), off the
 * main thread. A video for a post (capture type 4096) is returned to the caller through
 * CaptureActivity.finishWithTrimmedResult with the original metadata; a headshot or cover video is
 * handed to CaptureUploadService.
 */
class VideoExportTask {
  private static final String TAG = VideoExportTask.class.getSimpleName();

  private final WeakReference<VideoTrimmingDashboard> dashboardRef;
  private final Context context;
  private final long startMs;
  private final long endMs;
  private final int rotation;
  private final MediaMetadata metadata;
  private final int captureType;

  VideoExportTask(VideoTrimmingDashboard dashboard, long startMs, long endMs, int rotation, MediaMetadata metadata) {
    this.dashboardRef = new WeakReference<>(dashboard);
    // The application context, not the fragment's, so the toast, cache file and service start
    // still work after the panel is detached.
    this.context = dashboard.requireContext().getApplicationContext();
    this.startMs = startMs;
    this.endMs = endMs;
    this.rotation = rotation;
    this.metadata = metadata;
    // Read once here; the cast assumes the panel sits in a CaptureActivity.
    this.captureType = ((CaptureActivity) dashboard.requireActivity()).getCaptureType();
  }

  void execute(String path) {
    new Thread(() -> {
      File out = new File(context.getCacheDir(), "trim-" + System.currentTimeMillis() + ".mp4");
      boolean done;
      try {
        trim(path, out);
        done = true;
      } catch (IOException | RuntimeException e) {
        Logger.error(TAG, "export " + path + " failed", e);
        done = false;
      }
      final boolean exported = done;
      new Handler(Looper.getMainLooper()).post(() -> onExported(exported ? out : null));
    }, TAG).start();
  }

  private void trim(String path, File out) throws IOException {
    MediaExtractor extractor = new MediaExtractor();
    MediaMuxer muxer = null;
    try {
      extractor.setDataSource(path);
      muxer = new MediaMuxer(out.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
      int trackCount = extractor.getTrackCount();
      int[] tracks = new int[trackCount];
      // Starts at 1 MiB and grows to the largest KEY_MAX_INPUT_SIZE any track declares, so one
      // buffer can hold any sample; a track declaring 2,097,152 raises it to 2 MiB.
      int bufferSize = 1 << 20;
      for (int i = 0; i < trackCount; i++) {
        MediaFormat format = extractor.getTrackFormat(i);
        // Every track is selected, so audio is copied along with video; tracks[i] maps the
        // extractor's track index to the muxer's.
        extractor.selectTrack(i);
        tracks[i] = muxer.addTrack(format);
        if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) bufferSize = Math.max(bufferSize, format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
      }
      // The orientation hint must be set before muxer.start().
      muxer.setOrientationHint(rotation);
      muxer.start();
      // Times are in microseconds. Seeking to the previous sync sample makes the first copied
      // sample a key frame, which may lie somewhat before startMs.
      extractor.seekTo(startMs * 1000, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
      ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
      MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
      while (true) {
        info.size = extractor.readSampleData(buffer, 0);
        long time = extractor.getSampleTime();
        // Stops at the end of the stream or at the first sample past endMs; an endMs of 0 or less
        // copies to the end. With startMs 2000 and endMs 5000, samples up to 5,000,000 µs are
        // kept.
        if (info.size < 0 || time < 0 || (endMs > 0 && time > endMs * 1000)) break;
        info.offset = 0;
        // Shifts times so the output starts at zero, e.g. 2,500,000 µs with startMs 2000 becomes
        // 500,000; earlier samples from the key-frame seek are clamped to 0.
        info.presentationTimeUs = Math.max(0, time - startMs * 1000);
        info.flags = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
        muxer.writeSampleData(tracks[extractor.getSampleTrackIndex()], buffer, info);
        extractor.advance();
      }
      muxer.stop();
    } finally {
      extractor.release();
      if (muxer != null) muxer.release();
    }
  }

  private void onExported(File out) {
    if (out == null) {
      ToastUtils.show(context);
      return;
    }
    // Points at the trimmed file but keeps the source's provider, location and result.
    MediaMetadata trimmed = new MediaMetadata(metadata.provider, out.getPath());
    trimmed.location = metadata.location;
    trimmed.result = metadata.result;
    trimmed.playerRotation = rotation;
    trimmed.range.start = 0;
    // The range now covers the whole new file, e.g. 5000 - 2000 = 3000 ms.
    trimmed.range.end = (int) (endMs - startMs);
    if (captureType == 4096) {
      VideoTrimmingDashboard dashboard = dashboardRef.get();
      // If the panel is gone or no longer in a CaptureActivity, the result is dropped.
      if (dashboard != null && dashboard.getActivity() instanceof CaptureActivity) {
        ((CaptureActivity) dashboard.getActivity()).finishWithTrimmedResult(Uri.fromFile(out), trimmed, metadata, -1, -1);
      }
    } else {
      CaptureUploadService.start(context, captureType, trimmed);
    }
  }
}
