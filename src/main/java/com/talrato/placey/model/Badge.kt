/*
 * Holds a badge with an id, name, text, level, count and a min/max Range, and converts it to and
 * from JSON, Parcel and Java serialization. parseFrom overwrites fields in place and returns the
 * same object, so parse is simply a default Badge filled from JSON. The Parcel write order must
 * match the order CREATOR reads: id, name, text, level, count, then the range's min and max.
 * Companion helpers load a badge icon or any image into an ImageView, caching it under a thumbnail
 * path derived from the URL.
 */
package com.talrato.placey.model

import android.os.Parcel
import android.os.Parcelable
import android.widget.ImageView
import com.talrato.bitblast.ImageLoader
import com.talrato.placey.R
import com.talrato.placey.base.FileSystem
import com.google.common.base.MoreObjects
import org.json.JSONException
import org.json.JSONObject
import java.io.Serializable

/**
 * name, text and count have private setters, so outside code changes them only through parseFrom.
 */
class Badge(var id: String = "", name: String = "", text: String = "", var level: Int = 0, count: Int = 0, val range: Badge.Range = Badge.Range()) : Parcelable, Serializable {

  var name: String = name
    private set

  var text: String = text
    private set

  var count: Int = count
    private set

  /**
   * Example: level 3 gives "3".
   */
  val levelText: String
    get() = level.toString() + ""

  /**
   * Any level of 1 or more counts as unlocked; 0 or negative is locked.
   */
  val isUnlocked: Boolean
    get() = level > 0

  val iconUrl: String
    get() {
      // Locked badges get a "_lock" suffix on the icon name, so the URL changes when the level
      // moves from 0 to 1.
      val locked = if (isUnlocked) "" else "_lock"
      return "https://storage.googleapis.com/sample-badges/icon/$id$locked.png"
    }

  @Throws(JSONException::class)
  fun toJson(): JSONObject {
    // Uses short keys that parseFrom reads back, so both must change together.
    return JSONObject()
        .put("bgeId", id)
        .put("bt", name)
        .put("s", text)
        .put("l", level)
        .put("c", count)
        .put("t", range.toJSONObject())
  }

  fun parseFrom(json: JSONObject?): Badge {
    // A null json leaves every field as it was; missing keys become an empty string or 0 through
    // the opt calls.
    json?.let {
      id = it.optString("bgeId")
      name = it.optString("bt")
      text = it.optString("s")
      level = it.optInt("l")
      count = it.optInt("c")
      // An absent "t" object passes null, which leaves the range untouched.
      range.parseFrom(it.optJSONObject("t"))
    }
    return this
  }

  /**
   * text is left out of the string form, though equals compares it.
   */
  override fun toString(): String {
    val helper = MoreObjects.toStringHelper(this)
    helper.add("id", id)
    helper.add("name", name)
    helper.add("level", level)
    helper.add("count", count)
    helper.add("range", range)
    return helper.toString()
  }

  override fun describeContents() = 0

  /**
   * Compares every field, including the nested Range, and hashCode mixes the same fields so equal
   * badges hash alike.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is Badge) return false
    return id == other.id &&
        name == other.name &&
        text == other.text &&
        level == other.level &&
        count == other.count &&
        range == other.range
  }

  override fun hashCode(): Int {
    var result = id.hashCode()
    result = 31 * result + name.hashCode()
    result = 31 * result + text.hashCode()
    result = 31 * result + level
    result = 31 * result + count
    result = 31 * result + range.hashCode()
    return result
  }

  override fun writeToParcel(dest: Parcel, flags: Int) {
    dest.writeString(id)
    dest.writeString(name)
    dest.writeString(text)
    dest.writeInt(level)
    dest.writeInt(count)
    // Writes the range's fields right after count, matching createFromParcel.
    range.writeToParcel(dest, 0)
  }

  class Range(min: Int = 0, max: Int = 0) : Parcelable, Serializable {

    var min: Int = min
      private set

    var max: Int = max
      private set

    @Throws(JSONException::class)
    fun toJSONObject(): JSONObject {
      return JSONObject()
        .put("min", min)
        .put("max", max)
    }

    fun parseFrom(json: JSONObject?): Range {
      json?.let {
        min = it.optInt("min")
        max = it.optInt("max")
      }
      return this
    }

    override fun toString(): String {
      val helper = MoreObjects.toStringHelper(this)
      helper.add("min", min)
      helper.add("max", max)
      return helper.toString()
    }

    override fun describeContents() = 0

    override fun equals(other: Any?): Boolean {
      if (this === other) return true
      if (other !is Range) return false
      return min == other.min &&
          max == other.max
    }

    override fun hashCode(): Int {
      var result = min
      result = 31 * result + max
      return result
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
      dest.writeInt(min)
      dest.writeInt(max)
    }

    companion object {
      @JvmField val CREATOR: Parcelable.Creator<Range> = object : Parcelable.Creator<Range> {

        override fun newArray(size: Int): Array<Range?> {
          return arrayOfNulls<Range>(size)
        }

        override fun createFromParcel(source: Parcel): Range {
          // Arguments are evaluated left to right, so min is read before max, as written.
          return Range(source.readInt(), source.readInt())
        }
      }

      /**
       * A fixed id keeps serialized Range data readable while it stays unchanged.
       */
      private const val serialVersionUID = 0x1L
    }
  }

  companion object {
    @JvmField val CREATOR: Parcelable.Creator<Badge> = object : Parcelable.Creator<Badge> {

      override fun newArray(size: Int): Array<Badge?> {
        return arrayOfNulls<Badge>(size)
      }

      override fun createFromParcel(source: Parcel): Badge {
        // Reads in the same order writeToParcel wrote, with the range last.
        return Badge(source.readString(), source.readString(), source.readString(), source.readInt(), source.readInt(), Range.CREATOR.createFromParcel(source))
      }
    }

    private const val serialVersionUID = 0x1L

    /**
     * A null json returns a default badge with an empty id and level 0, which is locked.
     */
    fun parse(json: JSONObject?): Badge {
      return Badge().parseFrom(json)
    }

    /**
     * Shows the loading drawable until the icon arrives and stores it at the thumbnail path for
     * its URL.
     */
    fun loadBadgeIcon(imageView: ImageView, badge: Badge) {
      val url = badge.iconUrl
      val request = ImageLoader.with(imageView.context)
      request.from(url)
      request.to(FileSystem.getThumbnailFromUrl(url).path)
      request.placeholder(R.drawable.loading)
      request.into(imageView)
    }

    /**
     * Same as loadBadgeIcon but takes any URL or id string directly.
     */
    fun loadImageIcon(imageV: ImageView, urlOrId: String) {
      val request = ImageLoader.with(imageV.context)
      request.from(urlOrId)
      request.to(FileSystem.getThumbnailFromUrl(urlOrId).path)
      request.placeholder(R.drawable.loading)
      request.into(imageV)
    }
  }
}
