/*
 * Parcels a TrimmingRange as an identity int followed by start and end. It uses the
 * IdentityCollection passed in by the MediaMetadata writer, so a range referenced twice is written
 * once. read mirrors write and returns the earlier instance for a repeated id.
 */
package com.talrato.placey.ui.capture;

import android.os.Parcel;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class MediaMetadata$TrimmingRange$$Parcelable
    implements android.os.Parcelable, ParcelWrapper<MediaMetadata.TrimmingRange> {
  private MediaMetadata.TrimmingRange range;

  public MediaMetadata$TrimmingRange$$Parcelable(MediaMetadata.TrimmingRange range) {
    this.range = range;
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    write(range, parcel, flags, new IdentityCollection());
  }

  public static void write(MediaMetadata.TrimmingRange range, Parcel parcel, int flags, IdentityCollection identityCollection) {
    // -1 means this range has not yet been written to this parcel.
    int identity = identityCollection.getKey(range);
    if (identity != -1) {
      parcel.writeInt(identity);
    } else {
      identity = identityCollection.put(range);
      parcel.writeInt(identity);
      parcel.writeInt(range.start);
      parcel.writeInt(range.end);
    }
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public MediaMetadata.TrimmingRange getParcel() {
    return range;
  }

  public static final android.os.Parcelable.Creator<MediaMetadata$TrimmingRange$$Parcelable> CREATOR = new android.os.Parcelable.Creator<MediaMetadata$TrimmingRange$$Parcelable>() {
    @Override
    public MediaMetadata$TrimmingRange$$Parcelable createFromParcel(Parcel parcel) {
      return new MediaMetadata$TrimmingRange$$Parcelable(read(parcel, new IdentityCollection()));
    }

    @Override
    public MediaMetadata$TrimmingRange$$Parcelable[] newArray(int size) {
      return new MediaMetadata$TrimmingRange$$Parcelable[size];
    }
  };

  public static MediaMetadata.TrimmingRange read(Parcel parcel, IdentityCollection identityCollection) {
    int identity = parcel.readInt();
    if (identityCollection.containsKey(identity)) {
      if (identityCollection.isReserved(identity)) {
        throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
      }
      return (MediaMetadata.TrimmingRange) identityCollection.get(identity);
    }
    // With the key reserved, a reference back to this range during reading throws rather than
    // returning a half-built range.
    int key = identityCollection.reserve();
    MediaMetadata.TrimmingRange range = new MediaMetadata.TrimmingRange();
    identityCollection.put(key, range);
        /* start */
    int start;
    start = parcel.readInt();
    range.start = start;
        /* end */
    int end;
    end = parcel.readInt();
    range.end = end;
    identityCollection.put(identity, range);
    return range;
  }
}
