package com.talrato.placey.model.poi

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import com.talrato.placey.model.LorvilioType
import com.talrato.placey.util.DisplayUtils
import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable
import org.json.JSONObject

/**
 * POI data type: Place
 * @property id A String value indicating the unique ID of the place.
 * @property name A String value reads like the name of the place
 * @property x A String as longtitude value of the place
 * @property y A String as latitude value of the place
 * @property address A String value as address of the place
 * @property weighting A Float value as weighting of the place
 * @property type A String value indicating the type of the place
 * @property from A String value indicating the source of the place
 * @see [LorvilioType]
 * @see android.os.Parcelable
 * @see Serializable
 */
class Place(
  @SerializedName("place_id") @JvmField var id: String = "",
  @SerializedName("name") @JvmField var name: String = "",
  @SerializedName("y") @JvmField var y: String = "",
  @SerializedName("x") @JvmField var x: String = "",
  @SerializedName("address") @JvmField var address: String = "",
  @SerializedName("weighting") @JvmField var weighting: Float = 0f,
  @SerializedName("icon_type") @JvmField var type: String = "",
  @SerializedName("lorvilio_type") @JvmField var lorvilioType: LorvilioType = LorvilioType(),
  @SerializedName("from") @JvmField var from: String = From.GOOGLE) : Serializable, Cloneable, Parcelable {

  /**
   * From sources
   */
  @Retention(AnnotationRetention.RUNTIME)
  annotation class From {
    companion object {
      /** FourSquare **/
      const val FOUR_SQUARE: String = "fs"
      /** Google **/
      const val GOOGLE: String = "g"
    }
  }

  /** The place's avatar-scene type and place type, for avatar exports (not parcelled). */
  @SerializedName("aType") @JvmField var aType: String = ""
  @SerializedName("pType") @JvmField var pType: String = ""

  /** A place the server knows: it has an id. */
  fun isValid(): Boolean = id.isNotEmpty()

  val lat: Double
    get() = if (y.isNullOrEmpty()) 0.0 else y.toDouble()

  val lng: Double
    get() = if (x.isNullOrEmpty()) 0.0 else x.toDouble()

  /**
   * convert place position to geograpgic's LatLng type
   */
  var position: LatLng
    get() = LatLng(lat, lng)
    set(value) { y = value.latitude.toString(); x = value.longitude.toString() }

  companion object {
    /** serialization version **/
    private const val serialVersionUID: Long = 1

    private val TAG = Place::class.java.simpleName

    @JvmField
    val CREATOR: Parcelable.Creator<Place> = Creator()

    /**
     * a poi's icon resource id from it's type
     * @param context context for getting resource
     * @param type poi type
     * @return int value
     */
    @JvmStatic
    fun getIcon(context: Context, type: String): Int {
      // The resource name is built from the type, so type "cafe" looks up drawable
      // "poi_icon_cafe".
      return DisplayUtils.getResourceId(context, "drawable", "poi_icon_" + type)
    }

    @JvmStatic
    fun parse(jsonObject: JSONObject?): Place {
      // Every constructor parameter has a default, so Kotlin emits a no-arg constructor. Gson uses
      // it, and keys missing from the JSON keep their defaults.
      return Gson().fromJson(jsonObject.toString(), Place::class.java) ?: Place()
    }
  }

  /**
   * This must read back exactly what writeObject writes, in the same order: the default fields,
   * then latitude, then longitude.
   */
  @Throws(IOException::class, ClassNotFoundException::class)
  private fun readObject(stream: ObjectInputStream) {
    stream.defaultReadObject()
    // This overwrites the y and x strings that defaultReadObject just restored, so coordinates
    // come back in Double.toString form. For example, an empty y becomes "0.0".
    y = stream.readDouble().toString()
    x = stream.readDouble().toString()
  }

  @Throws(IOException::class)
  private fun writeObject(stream: ObjectOutputStream) {
    // The coordinates are appended after the default fields, latitude first. Reordering these two
    // writes without changing readObject swaps lat and lng.
    stream.defaultWriteObject()
    stream.writeDouble(position.latitude)
    stream.writeDouble(position.longitude)
  }

  /**
   * whether the name of the place is not empty
   * @return boolean value
   */
  fun hasValidName(): Boolean = !TextUtils.isEmpty(name)

  /**
   * whether the latitude and longitude are valid
   * @return valid or not
   */
  fun hasValidPosition(): Boolean = position.latitude != 0.0 && position.longitude != 0.0

  /**
   * Places are equal by id regardless of letter case, so "ABC" equals "abc".
   */
  override fun equals(other: Any?): Boolean =
    super.equals(other) || (other is Place && other.id.equals(id, ignoreCase = true))

  override fun hashCode(): Int = id.fold(0) { h, c -> 31 * h + c.uppercaseChar().lowercaseChar().code }

  override fun toString(): String {
    return Gson().toJson(this)
  }

  @Throws(CloneNotSupportedException::class)
  public override fun clone(): Place {
    // Object.clone copies only the fields, so the clone shares the same lorvilioType instance with
    // the original.
    return super.clone() as Place
  }

  override fun describeContents(): Int {
    return 0
  }

  /**
   * The write order must match the argument order that Creator passes to the constructor: id,
   * name, y, x, address, weighting, type, lorvilioType, from. Adding a field means changing both.
   */
  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeString(id)
    parcel.writeString(name)
    parcel.writeString(y)
    parcel.writeString(x)
    parcel.writeString(address)
    parcel.writeFloat(weighting)
    parcel.writeString(type)
    lorvilioType.writeToParcel(parcel, 0)
    parcel.writeString(from)
  }

  class Creator : Parcelable.Creator<Place> {
    override fun createFromParcel(parcel: Parcel): Place {
      // The !! throws NullPointerException if a null string was written into the parcel.
      return Place(parcel.readString()!!, parcel.readString()!!, parcel.readString()!!, parcel.readString()!!, parcel.readString()!!,
          parcel.readFloat(), parcel.readString()!!,
          LorvilioType.CREATOR.createFromParcel(parcel), parcel.readString()!!)
    }

    override fun newArray(size: Int): Array<Place?> {
      return arrayOfNulls(size)
    }
  }

}
