package com.talrato.placey.ui.gallery.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.ParcelWrapper;

/**
 * The Parcels.wrap form of a GalleryItem.GalleryImage: its own field, then the fields as
 * GalleryItem.writeTo writes them.
 */
public class GalleryItem$GalleryImage$$Parcelable implements Parcelable, ParcelWrapper<GalleryItem.GalleryImage> {
  private final GalleryItem.GalleryImage item;

  public GalleryItem$GalleryImage$$Parcelable(GalleryItem.GalleryImage item) {
    this.item = item;
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    parcel.writeInt(item == null ? 0 : 1);
    if (item == null) return;
    parcel.writeInt(item.orientation);
    item.writeTo(parcel);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public GalleryItem.GalleryImage getParcel() {
    return item;
  }

  public static final Creator<GalleryItem$GalleryImage$$Parcelable> CREATOR = new Creator<GalleryItem$GalleryImage$$Parcelable>() {
    @Override
    public GalleryItem$GalleryImage$$Parcelable createFromParcel(Parcel parcel) {
      if (parcel.readInt() == 0) return new GalleryItem$GalleryImage$$Parcelable(null);
      int orientation = parcel.readInt();
      GalleryItem.GalleryImage item = new GalleryItem.GalleryImage(parcel.readLong(), parcel.readString(), parcel.readString(), parcel.readLong(), orientation);
      item.readFrom(parcel);
      return new GalleryItem$GalleryImage$$Parcelable(item);
    }

    @Override
    public GalleryItem$GalleryImage$$Parcelable[] newArray(int size) {
      return new GalleryItem$GalleryImage$$Parcelable[size];
    }
  };
}
