package com.talrato.placey.ui.gallery.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.ParcelWrapper;

/**
 * The Parcels.wrap form of a GalleryItem.GalleryVideo: its own field, then the fields as
 * GalleryItem.writeTo writes them.
 */
public class GalleryItem$GalleryVideo$$Parcelable implements Parcelable, ParcelWrapper<GalleryItem.GalleryVideo> {
  private final GalleryItem.GalleryVideo item;

  public GalleryItem$GalleryVideo$$Parcelable(GalleryItem.GalleryVideo item) {
    this.item = item;
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    parcel.writeInt(item == null ? 0 : 1);
    if (item == null) return;
    parcel.writeLong(item.getDuration());
    item.writeTo(parcel);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public GalleryItem.GalleryVideo getParcel() {
    return item;
  }

  public static final Creator<GalleryItem$GalleryVideo$$Parcelable> CREATOR = new Creator<GalleryItem$GalleryVideo$$Parcelable>() {
    @Override
    public GalleryItem$GalleryVideo$$Parcelable createFromParcel(Parcel parcel) {
      if (parcel.readInt() == 0) return new GalleryItem$GalleryVideo$$Parcelable(null);
      long duration = parcel.readLong();
      GalleryItem.GalleryVideo item = new GalleryItem.GalleryVideo(parcel.readLong(), parcel.readString(), parcel.readString(), parcel.readLong(), duration);
      item.readFrom(parcel);
      return new GalleryItem$GalleryVideo$$Parcelable(item);
    }

    @Override
    public GalleryItem$GalleryVideo$$Parcelable[] newArray(int size) {
      return new GalleryItem$GalleryVideo$$Parcelable[size];
    }
  };
}
