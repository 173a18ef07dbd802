/*
 * Pairs a Place with its posts. Instances come from JSON through Gson, via parse, or from a Parcel
 * through Creator, which reads back what writeToParcel wrote.
 */
package com.talrato.placey.model

import android.os.Parcel
import android.os.Parcelable
import com.talrato.placey.model.poi.Place
import com.talrato.placey.model.post.Post
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import org.json.JSONObject

class PlacePost(
		@SerializedName("poi")
		@JvmField var placeInfo: Place = Place(),
		@SerializedName("post_list")
		@JvmField var posts: ArrayList<Post> = ArrayList()) : Parcelable {

	override fun describeContents(): Int {
		return 0
	}

	override fun writeToParcel(dest: Parcel, flags: Int) {
		// Written order is the place, then the post count, then each post. createFromParcel reads
		// in exactly this order, so changing one side alone misreads the stream.
		this.placeInfo.writeToParcel(dest, 0)
		dest.writeInt(this.posts.size)
		for (post in posts) {
			post.writeToParcel(dest, 0)
		}
	}

	class Creator : Parcelable.Creator<PlacePost> {
		override fun createFromParcel(source: Parcel): PlacePost {
			val placeInfo = Place.CREATOR.createFromParcel(source)
			val size = source.readInt()
			// The list is presized to the count just read from the parcel.
			val tmpPosts = ArrayList<Post>(size)
			for (i in 0 until size) {
				tmpPosts.add(Post.CREATOR.createFromParcel(source))
			}
			return PlacePost(placeInfo, tmpPosts)
		}

		override fun newArray(size: Int): Array<PlacePost?> {
			return arrayOfNulls(size)
		}
	}

	companion object {
		private val TAG = PlacePost::class.java.simpleName

		@JvmStatic
		fun parse(jsonObject: JSONObject?): PlacePost {
			val gson = Gson()
			// A null jsonObject becomes the text "null". Gson returns null for that, so an empty
			// PlacePost is returned instead.
			return gson.fromJson(jsonObject.toString(), PlacePost::class.java) ?: PlacePost()
		}

		@JvmField
		val CREATOR: Parcelable.Creator<PlacePost> = Creator()
	}
}
