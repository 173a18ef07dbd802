/*
 * Pairs a tag with a Post, built from JSON by Gson and passed as a Parcelable. The parcel holds
 * the tag string followed directly by the post's own fields, so the creator must read them in that
 * order. A two-element JSON array is first rebuilt into a keyed object, then parsed like any
 * other.
 */
package com.talrato.placey.model

import android.os.Parcel
import android.os.Parcelable
import com.talrato.placey.model.post.Post
import com.google.common.base.MoreObjects
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import java.io.Serializable
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

data class TagPost(
  @JvmField @SerializedName("tag")  var tag: String = "",
  @JvmField @SerializedName("post") var post: Post = Post()

) : Serializable, Parcelable {

  override fun describeContents(): Int = 0

  override fun writeToParcel(dest: Parcel, flags: Int) {
    dest.writeString(tag)
    // The post is written inline, not through writeParcelable, so the creator calls Post.CREATOR
    // directly.
    post.writeToParcel(dest, 0)
  }

  override fun toString(): String {
    return MoreObjects.toStringHelper(this)
      .add("tag", tag)
      .add("feed", post)
      .toString()
  }

  companion object {
    private val serialVersionUID = 1L

    @JvmField val CREATOR = object : Parcelable.Creator<TagPost> {
      // A null tag read from the parcel becomes an empty string.
      override fun createFromParcel(p: Parcel): TagPost = TagPost(p.readString() ?: "", Post.CREATOR.createFromParcel(p))
      override fun newArray(size: Int): Array<TagPost?> = arrayOfNulls(size)
    }

    @JvmStatic
    @Throws(JSONException::class)
    fun parse(json: JSONArray?): TagPost {
      // Index 0 is taken as the tag and index 1 as the post object; a null array leaves the object
      // empty.
      val feed = JSONObject().apply {
        json?.run {
          put("tag", optString(0))
          put("post", optJSONObject(1))
        }
      }
      return parse(feed)
    }

    @JvmStatic
    fun parse(json: JSONObject?): TagPost {
      // A null json becomes "null", which Gson reads as null, so an empty TagPost is returned.
      return Gson().fromJson(json.toString(), TagPost::class.java) ?: TagPost()
    }
  }
}
