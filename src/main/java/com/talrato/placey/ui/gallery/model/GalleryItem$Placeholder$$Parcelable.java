package com.talrato.placey.ui.gallery.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.ParcelWrapper;

/**
 * The Parcels.wrap form of a GalleryItem.Placeholder (the record cell): the fields as
 * GalleryItem.writeTo writes them.
 */
public class GalleryItem$Placeholder$$Parcelable implements Parcelable, ParcelWrapper<GalleryItem.Placeholder> {
  private final GalleryItem.Placeholder item;

  public GalleryItem$Placeholder$$Parcelable(GalleryItem.Placeholder item) {
    this.item = item;
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    parcel.writeInt(item == null ? 0 : 1);
    if (item == null) return;
    item.writeTo(parcel);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public GalleryItem.Placeholder getParcel() {
    return item;
  }

  public static final Creator<GalleryItem$Placeholder$$Parcelable> CREATOR = new Creator<GalleryItem$Placeholder$$Parcelable>() {
    @Override
    public GalleryItem$Placeholder$$Parcelable createFromParcel(Parcel parcel) {
      if (parcel.readInt() == 0) return new GalleryItem$Placeholder$$Parcelable(null);
      GalleryItem.Placeholder item = new GalleryItem.Placeholder(parcel.readLong());
      parcel.readString();
      parcel.readString();
      parcel.readLong();
      item.readFrom(parcel);
      return new GalleryItem$Placeholder$$Parcelable(item);
    }

    @Override
    public GalleryItem$Placeholder$$Parcelable[] newArray(int size) {
      return new GalleryItem$Placeholder$$Parcelable[size];
    }
  };
}
