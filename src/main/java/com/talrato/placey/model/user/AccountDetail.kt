/*
 * Holds a user's account profile decoded from JSON by Gson, where each field takes the JSON key
 * named in its @SerializedName, and moves it between Android components as a Parcelable. Flags
 * such as email verification and account bindings stay as the raw string or int codes from the
 * JSON, and the is… methods compare them with the companion constants. writeToParcel and
 * Creator.createFromParcel must list the fields in the same order, since a parcel carries no field
 * names.
 */
package com.talrato.placey.model.user

import android.os.Parcel
import android.os.Parcelable
import com.google.common.base.MoreObjects
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import java.text.SimpleDateFormat
import org.json.JSONObject

/**
 * Every parameter has a default, so AccountDetail() builds a blank account whose accountType is
 * ACCOUNT_TYPE_NONE.
 */
data class AccountDetail(
  @SerializedName("email") var email: String = "",
  @SerializedName("email_verified") var emailVerified: String = "0",
  @SerializedName("phone") var phone: String = "",
  @SerializedName("country_code") var countryCode: String = "",
  @SerializedName("birthday") var birthday: String = "",
  @SerializedName("birthday_timestamp") var birthday_timestamp: Long? = null,
  @SerializedName("google_is_binding") var googleIsBinding: Int = 0,
  @SerializedName("fb_is_binding") var fbIsBinding: Int = 0,
  @SerializedName("user_level") var userLevel: String = "",
  @SerializedName("timezone") var timezone: String = "",
  @SerializedName("currency") var currency: String = "",
  @SerializedName("locations") var locations: String = "",
  @SerializedName("industry") var industry: String = "",
  @SerializedName("account_type") var accountType: String = ACCOUNT_TYPE_NONE
) : Parcelable {
  /**
   * True only for the exact string "1"; "0", "" or any other value reads as unverified.
   */
  fun isEmailVerified() = emailVerified == EMAIL_VERIFIED
  /**
   * Bindings are int codes: only 1 means bound, and any other value, including the default 0,
   * means not bound.
   */
  fun isFacebookBinding() = fbIsBinding == BINDING
  fun isGoogleBinding() = googleIsBinding == BINDING

  override fun toString() =
    MoreObjects.toStringHelper(this)
      .add("email", email)
      .add("email_verified", emailVerified)
      .add("phone", phone)
      .add("country_code", countryCode)
      .add("birthday", birthday)
      .add("birthday_timestamp", birthday_timestamp)
      .add("google_is_binding", googleIsBinding)
      .add("fb_is_binding", fbIsBinding)
      .add("user_level", userLevel)
      .add("timezone", timezone)
      .add("currency", currency)
      .add("locations", locations)
      .add("industry", industry)
      .add("account_type", accountType)
      .toString()

  override fun describeContents() = 0
  /**
   * Compares every constructor field, including the nullable birthday_timestamp, so two accounts
   * are equal only when all fourteen fields match.
   */
  override fun equals(other: Any?) =
    this === other ||
    (other is AccountDetail &&
     this.email == other.email &&
     this.emailVerified == other.emailVerified &&
     this.phone == other.phone &&
     this.countryCode == other.countryCode &&
     this.birthday == other.birthday &&
     this.birthday_timestamp == other.birthday_timestamp &&
     this.googleIsBinding == other.googleIsBinding &&
     this.fbIsBinding == other.fbIsBinding &&
     this.userLevel == other.userLevel &&
     this.timezone == other.timezone &&
     this.currency == other.currency &&
     this.locations == other.locations &&
     this.industry == other.industry &&
     this.accountType == other.accountType
    )

  /**
   * Writes fields in a fixed order that Creator.createFromParcel reads back one for one; adding,
   * removing or reordering a write without the matching read shifts every later value.
   */
  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeString(email)
    parcel.writeString(emailVerified)
    parcel.writeString(phone)
    parcel.writeString(countryCode)
    parcel.writeString(birthday)
    // presence flag followed by the value
    val timestamp = birthday_timestamp
    // Example: a timestamp of 1234 writes int 1 and then the long 1234, while null writes only int
    // 0, so the reader must not read a long after a 0.
    if (timestamp != null) {
      parcel.writeInt(1)
      parcel.writeLong(timestamp)
    } else {
      parcel.writeInt(0)
    }
    parcel.writeInt(googleIsBinding)
    parcel.writeInt(fbIsBinding)
    parcel.writeString(userLevel)
    parcel.writeString(timezone)
    parcel.writeString(currency)
    parcel.writeString(locations)
    parcel.writeString(industry)
    parcel.writeString(accountType)
  }

  class Creator : Parcelable.Creator<AccountDetail> {
    override fun createFromParcel(parcel: Parcel) = parcel.run {
      // readString()!! expects each string slot to hold a non-null value, which writeToParcel
      // keeps because those fields are non-null Strings.
      AccountDetail(
          email = parcel.readString()!!,
          emailVerified = parcel.readString()!!,
          phone = parcel.readString()!!,
          countryCode = parcel.readString()!!,
          birthday = parcel.readString()!!,
          birthday_timestamp = if (parcel.readInt() != 0) parcel.readLong() else null,
          googleIsBinding = parcel.readInt(),
          fbIsBinding = parcel.readInt(),
          userLevel = parcel.readString()!!,
          timezone = parcel.readString()!!,
          currency = parcel.readString()!!,
          locations = parcel.readString()!!,
          industry = parcel.readString()!!,
          accountType = parcel.readString()!!
      )
    }
    override fun newArray(size: Int) = arrayOfNulls<AccountDetail?>(size)
  }

  companion object {
    val DATE_FORMATTER = SimpleDateFormat("MM/dd/yyyy")
    const val EMAIL_VERIFIED = "1"
    const val EMAIL_UNVERIFIED = "0"
    const val BINDING = 1
    const val UNBINDING = 0

    const val ACCOUNT_TYPE_NONE = "0"
    const val ACCOUNT_TYPE_CREATOR = "1"
    const val ACCOUNT_TYPE_BUSINESS = "2"

    @JvmField val CREATOR: Parcelable.Creator<AccountDetail> = Creator()

    @JvmStatic
    fun parse(obj: JSONObject?): AccountDetail {
      // A null obj becomes the text "null" through Kotlin's toString, which Gson decodes to null,
      // so the call then falls back to a blank AccountDetail().
      return Gson().fromJson<AccountDetail>(obj.toString(), AccountDetail::class.java) ?: AccountDetail()
    }
  }


}
