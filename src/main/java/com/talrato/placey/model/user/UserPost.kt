/*
 * Pairs a user with a post, filled by Gson from the "user" and "post" keys and passed between
 * components as a Parcelable. The user is written through writeParcelable, while the post is
 * written inline by its own writer. Reading must therefore take the user first and then the post
 * through Post.CREATOR.
 */
package com.talrato.placey.model.user

import android.os.Parcel
import android.os.Parcelable
import com.talrato.placey.model.post.Post
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import org.json.JSONObject

data class UserPost(
	@SerializedName("user")
	@JvmField var user:User = User(),
	@SerializedName("post")
	@JvmField var post:Post = Post()):Parcelable {

	/**
	 * Shares the source's user and post references instead of copying them.
	 */
	fun copyFrom(source: UserPost) {
		this.user = source.user
		this.post = source.post
	}

	override fun equals(other: Any?): Boolean {
		return other != null && other is UserPost && this.user == other.user && this.post == other.post
	}

	override fun hashCode(): Int {
		return java.util.Objects.hash(user, post)
	}

	override fun toString():String {
		return Gson().toJson(this)
	}

	override fun describeContents(): Int {
		return 0
	}

	override fun writeToParcel(dest: Parcel, flags: Int) {
		dest.writeParcelable(this.user, flags)
		this.post.writeToParcel(dest, 0)
	}

	companion object {
		@JvmStatic fun parse(source: JSONObject?): UserPost {
			return Gson().fromJson(source.toString(), UserPost::class.java) ?: UserPost()
		}

		@JvmField
		val CREATOR: Parcelable.Creator<UserPost> = object : Parcelable.Creator<UserPost> {
			override fun createFromParcel(source: Parcel): UserPost {
				// The user comes back without the fields User leaves out of its parcel, such as
				// stats, announcement and isBot.
				return UserPost(source.readParcelable<User>(UserPost::class.java.classLoader)!!, Post.CREATOR.createFromParcel(source))
			}

			override fun newArray(size: Int): Array<UserPost?> {
				return arrayOfNulls(size)
			}
		}
	}
}
