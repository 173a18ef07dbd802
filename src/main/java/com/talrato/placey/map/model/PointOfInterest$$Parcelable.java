/*
 * Moves a PointOfInterest into and out of an Android Parcel. write and read must handle the fields
 * in the same order: post, isGoGlobal, count, place, detail, isAvatar, user. An IdentityCollection
 * maps each instance to an integer identity, so an instance seen again within one pass is written
 * as its identity alone. On reading, that identity is resolved back to the same object. CREATOR
 * and writeToParcel each start a fresh collection, so identities are shared only within one parcel
 * operation.
 */
package com.talrato.placey.map.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.talrato.placey.model.poi.GeoInfo;
import com.talrato.placey.model.poi.Place;
import com.talrato.placey.model.post.PostMin;
import com.talrato.placey.model.user.User;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class PointOfInterest$$Parcelable implements Parcelable, ParcelWrapper<PointOfInterest> {
  private PointOfInterest pointOfInterest;

  public static final Creator<PointOfInterest$$Parcelable> CREATOR = new Creator<PointOfInterest$$Parcelable>() {
    @Override
    public PointOfInterest$$Parcelable createFromParcel(Parcel parcel) {
      return new PointOfInterest$$Parcelable(read(parcel, new IdentityCollection()));
    }

    @Override
    public PointOfInterest$$Parcelable[] newArray(int size) {
      return new PointOfInterest$$Parcelable[size];
    }
  };

  public PointOfInterest$$Parcelable(PointOfInterest pointOfInterest) {
    this.pointOfInterest = pointOfInterest;
  }

  @Override
  public int describeContents() {
    // No file descriptors are written, so no special content flags are reported.
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    write(pointOfInterest, parcel, flags, new IdentityCollection());
  }

  public static void write(PointOfInterest pointOfInterest, Parcel parcel, int flags, IdentityCollection identityMap) {
    // A result of -1 means this instance has not been written yet in this pass. Any other value is
    // a back-reference, and only that int is written.
    int identity = identityMap.getKey(pointOfInterest);
    if (identity != -1) {
      parcel.writeInt(identity);
    } else {
      identity = identityMap.put(pointOfInterest);
      parcel.writeInt(identity);
      parcel.writeParcelable(pointOfInterest.post, flags);
      // Booleans are written as the ints 1 and 0, and read back with == 1.
      parcel.writeInt(pointOfInterest.isGoGlobal ? 1 : 0);
      parcel.writeParcelable(pointOfInterest.count, flags);
      parcel.writeParcelable(pointOfInterest.place, flags);
      parcel.writeParcelable(pointOfInterest.detail, flags);
      parcel.writeInt(pointOfInterest.isAvatar ? 1 : 0);
      parcel.writeParcelable(pointOfInterest.user, flags);
    }
  }

  public static PointOfInterest read(Parcel parcel, IdentityCollection identityMap) {
    PointOfInterest pointOfInterest;
    int identity = parcel.readInt();
    // A known identity either points to a finished object, which is returned shared, or to one
    // still being filled in, which is rejected with an exception.
    if (identityMap.containsKey(identity)) {
      if (identityMap.isReserved(identity)) {
        throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
      }
      return (PointOfInterest) identityMap.get(identity);
    }
    // The slot is reserved before any field is read, so a nested read that reaches this identity
    // again sees it as reserved. The object is then registered under both the reservation and its
    // written identity.
    int reservation = identityMap.reserve();
    pointOfInterest = new PointOfInterest();
    identityMap.put(reservation, pointOfInterest);
    pointOfInterest.post = parcel.readParcelable(PointOfInterest$$Parcelable.class.getClassLoader());
    pointOfInterest.isGoGlobal = parcel.readInt() == 1;
    pointOfInterest.count = parcel.readParcelable(PointOfInterest$$Parcelable.class.getClassLoader());
    pointOfInterest.place = parcel.readParcelable(PointOfInterest$$Parcelable.class.getClassLoader());
    pointOfInterest.detail = parcel.readParcelable(PointOfInterest$$Parcelable.class.getClassLoader());
    pointOfInterest.isAvatar = parcel.readInt() == 1;
    pointOfInterest.user = parcel.readParcelable(PointOfInterest$$Parcelable.class.getClassLoader());
    identityMap.put(identity, pointOfInterest);
    return pointOfInterest;
  }

  @Override
  public PointOfInterest getParcel() {
    return pointOfInterest;
  }
}
