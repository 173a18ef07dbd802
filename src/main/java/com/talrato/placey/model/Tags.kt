/*
 * Pulls hashtags or user tags out of text into a string list without duplicates, and converts tag
 * lists to and from JSON arrays. Each extractor runs a pattern over the text and checks each group
 * with the predicates at the bottom. It then strips the leading marker and keeps only the first
 * occurrence of each tag; hashtags are also lowercased.
 */
package com.talrato.placey.model

import android.annotation.SuppressLint
import com.talrato.placey.util.text.TagPatterns
import org.json.JSONArray
import org.json.JSONObject

class Tags : ArrayList<String>() {

  companion object {
    /**
     * Counts characters after the marker, so a whole hashtag may be up to 41 characters long.
     */
    const val HASH_TAG_LENGTH_LIMIT = 40

    @SuppressLint("DefaultLocale")
    @JvmStatic
    fun getHashTags(str: CharSequence): Tags {
      val hashTags = Tags()
      val matcher = TagPatterns.HASHTAG_PATTERN.matcher(str)
      while (matcher.find()) {
        // 2. found "#tag"
        (0 until matcher.groupCount()).forEach {
          matcher.group(it).trim().let { tag ->
            if (tag.isHashTag()) { // 3. verify tag
              // Lowercasing happens after the marker is dropped, so "#Foo" and "#foo" both give
              // "foo".
              tag.substring(1).toLowerCase().run {
                if (!hashTags.contains(this))
                  hashTags.add(this)
              }
            }
          }
        }
      }
      return hashTags
    }

    @JvmStatic
    fun getUserTags(str: CharSequence): Tags {
      val userTags = Tags()
      val matcher = TagPatterns.USERTAG_PATTERN.matcher(str)
      while (matcher.find()) {
        // 2. found "@tag"
        (0 until matcher.groupCount()).forEach {
          matcher.group(it).trim().let { tag ->
            if (tag.isUserTag()) { // 3. verify tag
              // User tags keep their case, so "@Ann" and "@ann" become two entries.
              tag.substring(1).run {
                if (!userTags.contains(this))
                  userTags.add(this)
              }
            }
          }
        }
      }
      return userTags
    }
  }

  /**
   * Appends to the existing contents rather than replacing them; a null array adds nothing.
   */
  fun fromJSONOArray(json: JSONArray?): Tags {
    json?.run {
      (0 until length()).forEach {
        add(optString(it))
      }
    }
    return this
  }

  fun fromJSONObject(json: JSONObject?): Tags {
    throw IllegalStateException("Doesn't support fromJSONObject(JSONObject) in Tags")
  }

  fun toJSONObject(): JSONObject {
    throw UnsupportedOperationException("Method not implemented.")
  }

  /**
   * Builds the array from the strings the list holds at call time.
   */
  fun toJSONArray(): JSONArray = JSONArray(this)

  @Retention(AnnotationRetention.SOURCE)
  annotation class Category {
    companion object {
      const val HASHTAG = "#"
      const val USERTAG = "@"
    }
  }
}

// The length limit excludes the leading tag character
fun String.isHashTag(): Boolean =
  length <= Tags.HASH_TAG_LENGTH_LIMIT + 1 && length > 1 && (startsWith('#') || startsWith('\uff03'))

/**
 * Unlike hashtags, user tags have no length cap; the full-width at sign also counts as a marker.
 */
fun String.isUserTag(): Boolean =
  length > 1 && (startsWith('@') || startsWith('\uff20'))
