package com.talrato.placey.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

/**
 * Writes and reads a Challenge through a Parcel. Fields must be read in exactly the order they are
 * written.
 */
public class Challenge$$Parcelable implements Parcelable, ParcelWrapper<Challenge> {
  private Challenge challenge;

  public static final Creator<Challenge$$Parcelable> CREATOR = new Creator<Challenge$$Parcelable>() {
    @Override
    public Challenge$$Parcelable createFromParcel(Parcel parcel) {
      return new Challenge$$Parcelable(read(parcel, new IdentityCollection()));
    }

    @Override
    public Challenge$$Parcelable[] newArray(int size) {
      return new Challenge$$Parcelable[size];
    }
  };

  public Challenge$$Parcelable(Challenge challenge) {
    this.challenge = challenge;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    write(challenge, parcel, flags, new IdentityCollection());
  }

  public static void write(Challenge challenge, Parcel parcel, int flags, IdentityCollection identityMap) {
    int i = identityMap.getKey(challenge);
    if (i != -1) {
      parcel.writeInt(i);
    } else {
      i = identityMap.put(challenge);
      parcel.writeInt(i);
      // Order is id, title, description, points.
      parcel.writeString(challenge.id);
      parcel.writeString(challenge.title);
      parcel.writeString(challenge.description);
      parcel.writeInt(challenge.points);
    }
  }

  public static Challenge read(Parcel parcel, IdentityCollection identityMap) {
    Challenge challenge;
    int i = parcel.readInt();
    if (identityMap.containsKey(i)) {
      if (identityMap.isReserved(i)) {
        throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
      }
      return (Challenge) identityMap.get(i);
    }
    int i2 = identityMap.reserve();
    challenge = new Challenge();
    identityMap.put(i2, challenge);
    challenge.id = parcel.readString();
    challenge.title = parcel.readString();
    challenge.description = parcel.readString();
    challenge.points = parcel.readInt();
    identityMap.put(i, challenge);
    return challenge;
  }

  @Override
  public Challenge getParcel() {
    return challenge;
  }
}
