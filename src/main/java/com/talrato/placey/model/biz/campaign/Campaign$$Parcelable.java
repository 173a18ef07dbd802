package com.talrato.placey.model.biz.campaign;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.ParcelWrapper;

/**
 * Parceler's wrapper for a Campaign (the class Parcels.wrap looks up by this name), written by hand:
 * the campaign travels in its Serializable form.
 */
public class Campaign$$Parcelable implements Parcelable, ParcelWrapper<Campaign> {
  private final Campaign campaign;

  public static final Creator<Campaign$$Parcelable> CREATOR = new Creator<Campaign$$Parcelable>() {
    @Override
    public Campaign$$Parcelable createFromParcel(Parcel parcel) {
      return new Campaign$$Parcelable((Campaign) parcel.readSerializable());
    }

    @Override
    public Campaign$$Parcelable[] newArray(int size) {
      return new Campaign$$Parcelable[size];
    }
  };

  public Campaign$$Parcelable(Campaign campaign) {
    this.campaign = campaign;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    parcel.writeSerializable(campaign);
  }

  @Override
  public Campaign getParcel() {
    return campaign;
  }
}
