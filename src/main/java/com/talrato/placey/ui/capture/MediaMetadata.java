/*
 * Holds a media file's provider, path, location, trimming range, result rectangle and optional
 * player rotation. It stores them as JSON in a sidecar file next to the media. save writes the
 * text of toJSONObject, and load reads it back through the JSON constructor, which matches
 * toJSONObject key for key. Unset fields keep their defaults: location (0,0), range 0..0 and an
 * empty Rect.
 */
package com.talrato.placey.ui.capture;

import android.graphics.Rect;

import com.talrato.app.log.Logger;
import com.talrato.app.util.json.JSONs;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaMetadata {

  public static class TrimmingRange {
    public int start, end;
  }

  private static final String TAG = MediaMetadata.class.getSimpleName();

  public final String provider;
  public String path;
  public LatLng location = new LatLng(0, 0);
  public TrimmingRange range = new TrimmingRange();
  public Rect result = new Rect();
  public Integer playerRotation;

  public MediaMetadata(String provider, String path) {
    this.provider = provider;
    this.path = path;
  }

  public MediaMetadata(JSONObject json) {
    this(json.optString("provider"), json.optString("path"));
    // A missing coordinate reads as NaN, which toJSONObject also leaves out, so NaN survives a
    // round trip.
    location = new LatLng(json.optDouble("location:lat"), json.optDouble("location:lng"));
    range.start = json.optInt("range:start");
    range.end = json.optInt("range:end");
    result = new Rect(json.optInt("result:left"), json.optInt("result:top"), json.optInt("result:right"), json.optInt("result:bottom"));
    // Rotation is set only when the key exists. toJSONObject writes no key for a null rotation, so
    // null survives a round trip.
    if (json.has("playerRotation")) playerRotation = json.optInt("playerRotation");
  }

  public static File getMetadataFile(String downloaded, String id) {
    // The sidecar name is the id plus "_metadata.json", in the given directory.
    return new File(downloaded, id + "_metadata" + ".json");
  }

  /**
   * Any read or parse failure is printed and returns null, so callers must check the result.
   */
  public static MediaMetadata load(String path) {
    try {
      File meta = getMetadataFile(path);
      JSONObject json = JSONs.toJSONObject(meta);
      MediaMetadata metadata = new MediaMetadata(json);
      Logger.log(TAG, "load metadata from " + meta + " > " + metadata);
      return metadata;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * End minus start in the range's own units, so 1500 to 4000 gives 2500. Nothing checks that end
   * is at least start.
   */
  public int duration() {
    return range.end - range.start;
  }

  /**
   * Only a "jpg" suffix counts as a photo and only "mp4" as a video, so other paths are neither.
   */
  public boolean isPhoto() {
    return path.endsWith("jpg");
  }

  public boolean isVideo() {
    return path.endsWith("mp4");
  }

  public void save() {
    save(path);
  }

  public JSONObject toJSONObject() {
    try {
      return new JSONObject().put("provider", provider).put("path", path)
          .putOpt("location:lat", Double.isNaN(location.latitude) ? null : location.latitude)
          .putOpt("location:lng", Double.isNaN(location.longitude) ? null : location.longitude)
          .put("range:start", range.start).put("range:end", range.end)
          .put("result:left", result.left).put("result:top", result.top).put("result:right", result.right).put("result:bottom", result.bottom)
          .put("playerRotation", playerRotation);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return new JSONObject();
  }

  @Override
  public String toString() {
    return toJSONObject().toString();
  }

  /**
   * For "/a/b/clip.mp4" this gives "/a/b/clip_metadata.json".
   */
  public static File getMetadataFile(String path) {
    File f = new File(path);
    return getMetadataFile(f.getParent(), com.google.common.io.Files.getNameWithoutExtension(path));
  }

  /**
   * Uses the platform default charset. An IOException is only printed, so the caller gets no sign
   * that saving failed.
   */
  public void save(String path) {
    try {
      File meta = getMetadataFile(path);
      Logger.log(TAG, "save metadata to " + meta + " < " + this);
      com.google.common.io.Files.asCharSink(meta, Charset.defaultCharset()).write(this.toString());
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
}
