/*
 * Wraps a Challenge so it can travel through an Android Parcel. writeToParcel and CREATOR each
 * start a fresh IdentityCollection and hand off to the static write and read. write records each
 * instance it emits under an identity number, so an instance seen again in the same pass is
 * written only as that number. read uses the same numbers to return the already rebuilt object.
 */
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
    // A new IdentityCollection per call means identities are numbered afresh for each parcel
    // write, never shared across writes.
    write(challenge, parcel, flags, new IdentityCollection());
  }

  public static void write(Challenge challenge, Parcel parcel, int flags, IdentityCollection identityMap) {
    // getKey gives -1 for an instance not yet written in this pass; any other value means only
    // that identity int is written and no fields follow.
    int identity = identityMap.getKey(challenge);
    if (identity != -1) {
      parcel.writeInt(identity);
    } else {
      // The identity int always comes first, so read can tell a repeat reference from a new
      // instance before reading any field.
      identity = identityMap.put(challenge);
      parcel.writeInt(identity);
      // Order is id, title, description, points.
      parcel.writeString(challenge.id);
      parcel.writeString(challenge.title);
      parcel.writeString(challenge.description);
      parcel.writeInt(challenge.points);
    }
  }

  public static Challenge read(Parcel parcel, IdentityCollection identityMap) {
    Challenge challenge;
    int identity = parcel.readInt();
    // An identity already in the map was rebuilt earlier in this pass, so the same object is
    // returned and shared references stay shared.
    if (identityMap.containsKey(identity)) {
      if (identityMap.isReserved(identity)) {
        throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
      }
      return (Challenge) identityMap.get(identity);
    }
    // The new Challenge is registered under a reserved key before its fields are read, then filed
    // under the identity from the parcel so later repeats in this pass resolve to it.
    int reservation = identityMap.reserve();
    challenge = new Challenge();
    identityMap.put(reservation, challenge);
    challenge.id = parcel.readString();
    challenge.title = parcel.readString();
    challenge.description = parcel.readString();
    challenge.points = parcel.readInt();
    identityMap.put(identity, challenge);
    return challenge;
  }

  @Override
  public Challenge getParcel() {
    return challenge;
  }
}
