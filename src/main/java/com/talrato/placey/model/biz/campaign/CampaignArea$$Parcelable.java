package com.talrato.placey.model.biz.campaign;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.ParcelWrapper;

/**
 * Parceler's wrapper for a CampaignArea (the class Parcels.wrap looks up by this name), written by hand:
 * the campaignArea travels in its Serializable form.
 */
public class CampaignArea$$Parcelable implements Parcelable, ParcelWrapper<CampaignArea> {
  private final CampaignArea campaignArea;

  public static final Creator<CampaignArea$$Parcelable> CREATOR = new Creator<CampaignArea$$Parcelable>() {
    @Override
    public CampaignArea$$Parcelable createFromParcel(Parcel parcel) {
      return new CampaignArea$$Parcelable((CampaignArea) parcel.readSerializable());
    }

    @Override
    public CampaignArea$$Parcelable[] newArray(int size) {
      return new CampaignArea$$Parcelable[size];
    }
  };

  public CampaignArea$$Parcelable(CampaignArea campaignArea) {
    this.campaignArea = campaignArea;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    parcel.writeSerializable(campaignArea);
  }

  @Override
  public CampaignArea getParcel() {
    return campaignArea;
  }
}
