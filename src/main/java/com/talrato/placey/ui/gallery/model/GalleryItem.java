package com.talrato.placey.ui.gallery.model;

import android.content.ContentUris;
import android.net.Uri;
import android.os.Parcel;
import android.media.ExifInterface;
import android.provider.MediaStore;

import com.google.android.gms.maps.model.LatLng;
import com.talrato.placey.model.poi.GeoInfo;

import org.parceler.Parcels;

import java.io.File;

/**
 * One image or video of the device's gallery (a MediaStore row), or the "record" cell that opens
 * the camera. The gallery pages, the capture page and the browsers pass it on wrapped with
 * Parcels.wrap.
 */
public abstract class GalleryItem {
  public long id;
  public String path;
  public String mimeType;
  public long dateTaken;
  public String thumbnailPath;
  public boolean isRecord;
  private GeoInfo location;

  GalleryItem(long id, String path, String mimeType, long dateTaken) {
    this.id = id;
    this.path = path;
    this.mimeType = mimeType;
    this.dateTaken = dateTaken;
  }

  /** The cell that opens the camera instead of picking a file. */
  public static GalleryItem createRecordItem() {
    Placeholder item = new Placeholder(-1L);
    item.isRecord = true;
    return item;
  }

  public GeoInfo getLocation() {
    return location;
  }

  public void setLocation(GeoInfo location) {
    this.location = location;
  }

  public boolean isCamera() {
    return isRecord;
  }

  public boolean isPhoto() {
    return this instanceof GalleryImage;
  }

  public long getSize() {
    return path == null ? 0L : new File(path).length();
  }

  public Uri getUri() {
    Uri base = isPhoto() ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    return ContentUris.withAppendedId(base, id);
  }

  /** Where the file was taken, from its EXIF tags; (0, 0) when it has none. */
  public LatLng getLatLng() {
    try {
      if (isPhoto() && path != null && !path.isEmpty()) {
        float[] latLong = new float[2];
        if (new ExifInterface(path).getLatLong(latLong)) return new LatLng(latLong[0], latLong[1]);
      }
    } catch (Exception ignored) {
    }
    return new LatLng(0, 0);
  }

  void writeTo(Parcel parcel) {
    parcel.writeLong(id);
    parcel.writeString(path);
    parcel.writeString(mimeType);
    parcel.writeLong(dateTaken);
    parcel.writeString(thumbnailPath);
    parcel.writeInt(isRecord ? 1 : 0);
    parcel.writeParcelable(location == null ? null : Parcels.wrap(location), 0);
  }

  void readFrom(Parcel parcel) {
    thumbnailPath = parcel.readString();
    isRecord = parcel.readInt() == 1;
    android.os.Parcelable wrapped = parcel.readParcelable(GalleryItem.class.getClassLoader());
    location = wrapped == null ? null : Parcels.<GeoInfo>unwrap(wrapped);
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "{id=" + id + ", path=" + path + ", mimeType=" + mimeType + ", record=" + isRecord + "}";
  }

  public static class GalleryImage extends GalleryItem {
    public int orientation;

    public GalleryImage(long id, String path, String mimeType, long dateTaken, int orientation) {
      super(id, path, mimeType, dateTaken);
      this.orientation = orientation;
    }
  }

  public static class GalleryVideo extends GalleryItem {
    private long duration;

    public GalleryVideo(long id, String path, String mimeType, long dateTaken) {
      this(id, path, mimeType, dateTaken, 0L);
    }

    public GalleryVideo(long id, String path, String mimeType, long dateTaken, long duration) {
      super(id, path, mimeType, dateTaken);
      this.duration = duration;
    }

    public long getDuration() {
      return duration;
    }

    public void setDuration(long duration) {
      this.duration = duration;
    }
  }

  /** An empty grid cell shown while the scan runs, or (isRecord) the cell that opens the camera. */
  public static class Placeholder extends GalleryItem {
    Placeholder(long id) {
      super(id, "", "", 0L);
    }

    public static Placeholder create() {
      return new Placeholder(-2L);
    }
  }
}
