/*
 * Describes one media item by id, a numeric-string type code, a view angle and a WebP flag, and
 * moves it between JSON, Java serialization and Android parcels. fromJSONObject fills the fields
 * of an existing instance from the JSON keys, while toJSONObject writes them back but emits the
 * angle only for VR types and the WebP key only when the flag is set. The nested Type enum maps
 * each media kind to its code and groups codes into image, VR and video pairs. equals, hashCode
 * and the parcel write and read all cover the same four fields.
 */
package com.talrato.placey.model.feed

import android.os.Parcel
import android.os.Parcelable
import com.talrato.app.util.json.JSONs
import com.talrato.app.util.json.JSONSerializer
import com.talrato.app.util.json.JSONDeserializer
import com.google.common.base.MoreObjects
import java.io.Serializable
import org.json.JSONException
import org.json.JSONArray
import org.json.JSONObject

class Attachment: Cloneable, JSONDeserializer<Attachment>, JSONSerializer, Serializable, Parcelable {

  enum class Type(private val id: String) {
    VIDEO("1"),
    INTERACTIVE_VIDEO("2"),
    VR("3"),
    INTERACTIVE_VR("4"),
    IMAGE("5"),
    INTERACTIVE_IMAGE("6");

    fun getId2(): String {
      return id
    }

    companion object {

      /**
       * Each helper accepts both the plain and the interactive code of one kind.
       */
      fun isImageId(id: String): Boolean {
        return IMAGE.getId2() == id || INTERACTIVE_IMAGE.getId2() == id
      }

      fun isVrId(id: String): Boolean {
        return VR.getId2() == id || INTERACTIVE_VR.getId2() == id
      }


      fun isVideoId(id: String): Boolean {
        return VIDEO.getId2() == id || INTERACTIVE_VIDEO.getId2() == id
      }
    }
  }

  var id: String = ""
  /**
   * Defaults to the video code; from outside the class it changes only through the constructor or
   * fromJSONObject.
   */
  var type: String = Type.VIDEO.getId2()
    private set
  private var viewAngle: String = ""
  private var webpSupported: Boolean = true

  constructor() {}

  constructor(id: String, type: String, viewAngle: String, webpSupported: Boolean) {
    this.id = id
    this.type = type
    this.viewAngle = viewAngle
    this.webpSupported = webpSupported
  }

  fun isWebpSupported(): Boolean {
    return webpSupported
  }

  override fun fromJSONObject(obj: JSONObject?): Attachment {
    // A null object leaves the fields untouched and still returns this.
    obj?.let {
      id = obj.optString("id")
      // A missing "type" falls back on the "is_vr" flag, read as a numeric boolean through JSONs,
      // choosing the VR code "3" or the video code "1".
      type = obj.optString("type", if (JSONs.numericBooleanDeserialize(obj.optString("is_vr"))) Type.VR.getId2() else Type.VIDEO.getId2())
      // Stored as text, so an angle of 90 becomes "90.0", and a missing key gives "0.0".
      viewAngle = java.lang.Double.toString(obj.optDouble("angle", 0.0))
      webpSupported = JSONs.numericBooleanDeserialize(obj.optString("l"))
    }
    return this
  }

  /**
   * Wraps the single object in a one-element array.
   */
  override fun toJSONArray(): JSONArray = JSONArray().put(toJSONObject())

  override fun toJSONObject(): JSONObject {
    val obj = JSONObject()
    try {
      obj.put("id", id)
      obj.put("type", type)
      if (Attachment.Type.isVrId(type)) {
        obj.put("angle", viewAngle)
      }
      // An unset flag writes no "l" key at all, and fromJSONObject reads that absence through
      // JSONs.numericBooleanDeserialize.
      if (webpSupported) {
        obj.put("l", "1")
      }
    } catch (e: JSONException) {
      e.printStackTrace()
    }

    return obj
  }

  @Throws(CloneNotSupportedException::class)
  public override fun clone(): Any {
    return super.clone()
  }

  override fun toString(): String {
    return MoreObjects.toStringHelper(this)
      .add("id", id)
      .add("type", type)
      .add("view_angle", viewAngle)
      .add("webp_supported", webpSupported)
      .toString()
  }

  override fun describeContents(): Int {
    return 0
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is Attachment) return false

    if (id != other.id) return false
    if (type != other.type) return false
    if (viewAngle != other.viewAngle) return false
    if (webpSupported != other.webpSupported) return false

    return true
  }

  override fun hashCode(): Int {
    var result = id.hashCode()
    result = 31 * result + type.hashCode()
    result = 31 * result + viewAngle.hashCode()
    result = 31 * result + if (webpSupported) 1 else 0
    return result
  }

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    with(parcel) {
      // Write order must match ParcelCreator.createFromParcel, which passes the values by position
      // to the four-argument constructor.
      writeString(id)
      writeString(type)
      writeString(viewAngle)
      writeInt(if (webpSupported) 1 else 0)
    }
  }

  class ParcelCreator : Parcelable.Creator<Attachment> {
    override fun createFromParcel(parcel: Parcel): Attachment {
      return with(parcel) { Attachment(readString(), readString(), readString(), readInt() != 0) }
    }

    override fun newArray(size: Int): Array<Attachment?> {
      return arrayOfNulls(size)
    }
  }

  companion object {

    private val serialVersionUID = 1L

    @JvmField
    val CREATOR = ParcelCreator()
  }
}
