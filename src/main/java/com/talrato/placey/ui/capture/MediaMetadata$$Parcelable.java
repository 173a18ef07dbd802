/*
 * Moves a MediaMetadata through an Android Parcel for Parceler's wrap and unwrap. write and read
 * use the same fixed order: provider, path, result, rotation, range, location, so a change to one
 * must be made to the other too. An IdentityCollection, shared with the range writer, records each
 * object once. The first reference writes an id plus fields; later references write only the id
 * and read back the same instance.
 */
package com.talrato.placey.ui.capture;

import android.os.Parcel;

import com.google.android.gms.maps.model.LatLng;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class MediaMetadata$$Parcelable
    implements android.os.Parcelable, ParcelWrapper<MediaMetadata> {
  private MediaMetadata metadata;

  public MediaMetadata$$Parcelable(MediaMetadata metadata) {
    this.metadata = metadata;
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    write(metadata, parcel, flags, new IdentityCollection());
  }

  public static void write(MediaMetadata metadata, Parcel parcel, int flags, IdentityCollection identityCollection) {
    int identity = identityCollection.getKey(metadata);
    if (identity != -1) {
      parcel.writeInt(identity);
    } else {
      identity = identityCollection.put(metadata);
      parcel.writeInt(identity);
      parcel.writeString(metadata.provider);
      parcel.writeString(metadata.path);
      parcel.writeParcelable(metadata.result, flags);
        // metadata:playerRotation
      if (metadata.playerRotation == null) {
        parcel.writeInt(-1);
      } else {
        parcel.writeInt(1);
        parcel.writeInt(metadata.playerRotation);
      }
        // metadata:range
      MediaMetadata$TrimmingRange$$Parcelable.write(metadata.range, parcel, flags, identityCollection);
        // metadata:location
      parcel.writeParcelable(metadata.location, flags);
    }
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public MediaMetadata getParcel() {
    return metadata;
  }

  public static final android.os.Parcelable.Creator<MediaMetadata$$Parcelable> CREATOR = new android.os.Parcelable.Creator<MediaMetadata$$Parcelable>() {
    @Override
    public MediaMetadata$$Parcelable createFromParcel(Parcel parcel) {
      return new MediaMetadata$$Parcelable(read(parcel, new IdentityCollection()));
    }

    @Override
    public MediaMetadata$$Parcelable[] newArray(int size) {
      return new MediaMetadata$$Parcelable[size];
    }
  };

  public static MediaMetadata read(Parcel parcel, IdentityCollection identityCollection) {
    int identity = parcel.readInt();
    if (identityCollection.containsKey(identity)) {
      if (identityCollection.isReserved(identity)) {
        throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
      }
      return (MediaMetadata) identityCollection.get(identity);
    }
    // The key is reserved before any fields are read, so a nested reference back to this object is
    // caught as a loop and throws instead of recursing.
    int key = identityCollection.reserve();
    java.lang.String provider;
    java.lang.String path;
    provider = parcel.readString();
    path = parcel.readString();
    MediaMetadata metadata = new MediaMetadata(provider,path);
    identityCollection.put(key, metadata);
    metadata.result = parcel.readParcelable(MediaMetadata$$Parcelable.class.getClassLoader());
        /* metadata:playerRotation */
    java.lang.Integer playerRotation;
    // Reads the marker first; the value int follows only when the marker is non-negative.
    playerRotation = parcel.readInt() < 0
        ? null : parcel.readInt();
    metadata.playerRotation = playerRotation;
        /* metadata:range */
    MediaMetadata.TrimmingRange range;
    range = (MediaMetadata.TrimmingRange) MediaMetadata$TrimmingRange$$Parcelable.read(parcel, identityCollection);
    metadata.range = range;
        /* metadata:location */
    LatLng location;
    location = (LatLng) parcel.readParcelable(MediaMetadata$$Parcelable.class.getClassLoader());
    metadata.location = location;
    // Registered under the id read from the stream, so later references to that id return this
    // instance.
    identityCollection.put(identity, metadata);
    return metadata;
  }
}
