/*
 * Holds one activity notification decoded from JSON by Gson and derives display data from its raw
 * string fields. After parsing, setup must run: it maps the type string to a Category, seeds the
 * users list and postMin, and splits the "#"-joined place ids, texts and coordinates into Place
 * objects or a single position. Category fixes the ViewType, the stackable flag, the text key and
 * the icon name, and the companion turns icon names into resource and animation names. Only the
 * ten constructor fields cross a Parcel; the derived fields do not.
 */
package com.talrato.placey.model

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import com.talrato.app.log.Logger
import com.talrato.placey.model.poi.Place
import com.talrato.placey.model.post.PostMin
import com.talrato.placey.model.user.User
import com.talrato.placey.util.DisplayUtils
import com.google.android.gms.maps.model.LatLng
import com.google.common.base.MoreObjects
import com.google.common.base.Objects
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import org.json.JSONObject

/**
 * The constructor fields are raw server values, all defaulted so an empty Event can be built.
 * placeId and text may hold several "#"-joined items, and gps holds coordinates in the formats
 * parsePosition accepts.
 */
class Event(
  @SerializedName("type") @JvmField var type: String = "",
  @SerializedName("event_created_at") @JvmField var createdAt: Long = 0,
  @SerializedName("user") @JvmField var user: User = User(),
  @SerializedName("text") @JvmField var argument: String = "",
  @SerializedName("tag") @JvmField var tag: String = "",
  @SerializedName("post_created_at") @JvmField var postCreatedAt: Long = 0,
  @SerializedName("campaign_id") @JvmField var campaignId: String = "",
  @SerializedName("place_id") @JvmField var placeId: String = "",
  @SerializedName("post_id") @JvmField var postId: String = "",
  @SerializedName("gps") @JvmField var gps: String = "") : Cloneable, Parcelable {

  enum class ViewType {
    INDIVIDUAL,
    POST,
    USER,
    JOURNEY,
    POI,
    POPIN,
    CAMPAIGN,
    MEGAPHONE,
    REFUND,
    WARNING,
    LOOKING,
    TAG,
    AD_REVIEW,
    RESERVED,
    TITLE,
    REQUEST,
    UPGRADE;

    companion object {
      @JvmStatic
      fun from(index: Int) = values().firstOrNull { it.ordinal == index } ?: RESERVED
    }
  }

  enum class Category(
    @JvmField val id: String, @JvmField val type: ViewType, @JvmField val stackable: Boolean, @JvmField val expr: String, @JvmField val iconType: String) {
    POST_FAVORITE("1", ViewType.POST, "someone_likes", "like"),
    POST_UTAG("2", ViewType.POST, false, "someone_mentions1", "comment"),
    MENTION_POST_COMMENT("3", ViewType.POST, "someone_reply", "comment"),
    POST_COMMENT("4", ViewType.POST, false, "someone_comments1b", "comment"),
    COMMENT_UTAG("5", ViewType.POST, false, "someone_mentions_comment1", "comment"),
    COMMENT_REPLY("6", ViewType.POST, false, "someone_replies_comment", "comment"),
    ATTENT_POST("15", ViewType.POST, false, "someone_post1", "talrato"),
    SOMEONE_FOLLOW("20", ViewType.USER, false, "someone_follows1", "framyers"),
    FOLLOW_REQUEST("21", ViewType.USER, false, "ev_follow_request_sent", "framyers"),
    FOLLOW_REQUEST_ACCEPTED("22", ViewType.USER, false, "ev_follow_request_accepted1", "framyers"),
    SOMEONE_JOIN("23", ViewType.USER, false, "someone_join1", "framyers"),
    SOMEONE_HAS_FOLLOWERS("24", ViewType.USER, false, "ev_someone_has_followers1", "achievements"),
    SOMEONE_IS_HOT("25", ViewType.USER, false, "ev_someone_is_so_hot", "achievements"),

    UPGRADE_OFFICIAL_ACCOUNT("30", ViewType.UPGRADE, false, "upgrade_to_official_account", "talrato"),
    POI_HAS_NEW_POST("31", ViewType.POI, "poi_has_new_posts", "location"),
    USER_POST_AT_POI("32", ViewType.POST, false, "someone_posts_at_poi1", "talrato"),
    SOMEONE_VISIT_LOCATION("33", ViewType.JOURNEY, false, "ev_someone_visit_location", "talrato"),
    SOMEONE_FOLLOW_100_LOCATION("34", ViewType.JOURNEY, false, "ev_someone_follow_100_locations", "achievements"),
    LOCATION_IS_HOT("35", ViewType.POI, false, "ev_location_is_hot1", "location"),
    CHECK_OUT_SPOTS("37", ViewType.LOOKING, false, "ev_checkout_spots", "location"),
    CHECK_OUT_RESTAURANTS("38", ViewType.LOOKING, false, "ev_checkout_restaurants", "location"),
    MILESTONE_FOLLOWERS("39", ViewType.USER, false, "ev_milestone_followers", "achievements"),
    POST_REPOST("41", ViewType.POST, "someone_repost", "post"),
    SOMEONE_CLOSE_TO("60", ViewType.POST, false, "ev_someone_is_close_to1", "framyers"),
    HASHTAG_IS_HOT("61", ViewType.TAG, false, "ev_hashtag_is_hot1", "tag"),
    MILESTONE_LOCATIONS("62", ViewType.JOURNEY, false, "ev_milestone_locations", "achievements"),
    POST_FEATURED("70", ViewType.POST, false, "ev_talrato_featured", "achievements"),
    POST_COLLECTED("71", ViewType.POST, "ev_post_collected", "achievements"),
    SAVE_COLLECTION("72", ViewType.POST, false, "ev_save_collection", "achievements"),

    MESSAGE_REQUEST("98", ViewType.INDIVIDUAL, false, "ev_receive_message_request", "message"),
    MESSAGE("99", ViewType.INDIVIDUAL, false, "someone_message", "message"),
    POPIN_REWARDS("101", ViewType.POST, false, "ev_popin_rewards", "popin"),
    POPIN_AT("102", ViewType.POPIN, false, "ev_popin_at", "popin"),
    POPIN_BONUS_RUSH("103", ViewType.POPIN, false, "ev_popin_bonus_rush", "popin"),
    GIFT_REWARDS("104", ViewType.POST, false, "ev_gift_rewards", "gift"),

    POINTS_REVOKED("111", ViewType.WARNING, false, "ev_revoked", "warning"),
    REFUND("112", ViewType.REFUND, false, "ev_refund", "popin"),
    CAMPAIGN_START("120", ViewType.CAMPAIGN, false, "ev_campaign_start", "campaign"),
    CAMPAIGN_END("121", ViewType.CAMPAIGN, false, "ev_campaign_end", "campaign"),
    POST_REPORTED("130", ViewType.WARNING, false, "ev_talrato_removed", "warning"),

    LOCATION_HAS_POPIN("301", ViewType.POPIN, false, "ev_location_has_popin1", "popin"),
    POPIN_STARTED("302", ViewType.POPIN, false, "ev_popin_started1", "popin"),
    SOMEONE_POPIN("303", ViewType.POPIN, false, "ev_someone_popin1", "popin"),
    CUSTOMIZE_BIZ_PROFILE("304", ViewType.MEGAPHONE, false, "ev_customize_biz_profile1", "megaphone"),
    TRY_ADS("305", ViewType.MEGAPHONE, false, "ev_try_ads1", "megaphone"),
    CHECKOUT_NEW_FRAMYS("306", ViewType.MEGAPHONE, false, "ev_checkout_new_framys", "megaphone"),
    OTHERS_USE_ADS("307", ViewType.MEGAPHONE, false, "ev_others_use_ads1", "megaphone"),
    LOCATION_BOOMING("308", ViewType.MEGAPHONE, false, "ev_location_booming", "megaphone"),
    REPORT_BOTH("309", ViewType.CAMPAIGN, false, "ev_report_both", "campaign"),
    REPORT_ENGAGEMENTS("310", ViewType.CAMPAIGN, false, "ev_report_engagements", "campaign"),
    REPORT_GAINED_FOLLOWERS("311", ViewType.CAMPAIGN, false, "ev_report_gained_followers", "campaign"),

    CHALLENGE_AWARDED("401", ViewType.POPIN, false, "ev_challenge_awarded", "popin"),

    AD_HAS_CREATED("410", ViewType.AD_REVIEW, false, "ev_your_ad_cteated", "campaign"),
    AD_HAS_REJECTED("411", ViewType.AD_REVIEW, false, "ev_your_ad_rejected", "campaign"),
    AD_HAS_REVIEWED("412", ViewType.AD_REVIEW, false, "ev_your_ad_reviewed", "campaign"),
    AD_HAS_STARTED("413", ViewType.CAMPAIGN, false, "ev_your_ad_started", "campaign"),
    AD_HAS_COMPLETED("414", ViewType.CAMPAIGN, false, "ev_your_ad_completed", "campaign"),
    AD_WAS_TERMINATED("415", ViewType.WARNING, false, "ev_your_ad_terminated", "campaign"),
    ACCOUNT_HAS_SUSPENDED("416", ViewType.WARNING, false, "ev_your_account_suspended", "campaign"),
    PROMOTION_HAS_TERMINATED("418", ViewType.CAMPAIGN, false, "ev_your_promotion_terminated", "campaign"),

    BIZ_HAS_SCHEDULED_POST("420", ViewType.POST, false, "ev_someone_scheduled_post", "framyers"),
    POST_BOOSTER_HAS_STARTED("421", ViewType.POST, false, "ev_your_post_booster_started", "framyers"),
    POST_BOOSTER_HAS_ENDED("422", ViewType.POST, false, "ev_your_post_booster_ended", "framyers"),

    INSUFFICIENT_FUND_TO_DELIVER_ADS("430", ViewType.AD_REVIEW, false, "ev_insufficient_fund_to_deliver_ads", "payment_error"),

    PROMO_BALANCE_IS_LOW("440", ViewType.AD_REVIEW, false, "ev_promo_balance_is_low", "promo_code"),
    PROMO_CODE_IS_ABOUT_TO_EXPIRE("441", ViewType.AD_REVIEW, false, "ev_promo_code_is_about_to_expire", "promo_code"),
    TIME_TO_UPDATE_PAYMENT_METHOD("442", ViewType.AD_REVIEW, false, "ev_time_to_update_payment_method", "promo_code"),
    NOTIFICATION_TITLE("443", ViewType.TITLE, "", ""), // for category (title) item

    REQUEST_FOLLOWER("444", ViewType.REQUEST, "", ""),


    AD_POST_FAVORITE("1001", ViewType.POST, "someone_likes", "like"),
    AD_POST_UTAG("1002", ViewType.POST, false, "someone_mentions1", "comment"),
    AD_POST_COMMENT("1004", ViewType.POST, false, "someone_comments1b", "comment"),
    AD_COMMENT_UTAG("1005", ViewType.POST, false, "someone_mentions_comment1", "comment"),
    AD_COMMENT_REPLY("1006", ViewType.POST, false, "someone_replies_comment", "comment"),

    POST_IMAGE("9998", ViewType.POST, false, "post_image", "post"),

    /**
     * Category.from returns this entry for any id that matches no other entry.
     */
    UNDEFINED(Integer.MIN_VALUE.toString(), ViewType.INDIVIDUAL, "", "");

    /**
     * Entries given four arguments come here and get stackable = true; all other entries pass it
     * explicitly.
     */
    constructor(id: String, type: ViewType, expr: String, iconType: String) : this(id, type, true, expr, iconType)

    override fun toString(): String {
      return MoreObjects.toStringHelper(this)
        .add("id", id)
        .add("type", type)
        .add("expr", expr)
        .add("icon_type", iconType)
        .toString()
    }

    companion object {
      @JvmStatic
      fun from(id: String) = values().firstOrNull { it.id == id } ?: UNDEFINED
    }
  }

  class Creator : Parcelable.Creator<Event> {
    /**
     * The read order must mirror writeToParcel field for field; any reordering shifts every later
     * value. The !! checks hold because writeToParcel only ever writes non-null fields.
     */
    override fun createFromParcel(source: Parcel) = Event(
      source.readString()!!,
      source.readLong(),
      source.readParcelable<User>(Event::class.java.classLoader)!!,
      source.readString()!!,
      source.readString()!!,
      source.readLong(),
      source.readString()!!,
      source.readString()!!,
      source.readString()!!,
      source.readString()!!
    )

    override fun newArray(size: Int) = arrayOfNulls<Event>(size)
  }

  companion object {
    private val TAG = Event::class.java.simpleName
    /**
     * When campaignId equals this value, iconType reports "gift" whatever the category.
     */
    const val ID_GIFT = "g"

    @JvmField
    val CREATOR: Parcelable.Creator<Event> = Creator()

    @JvmStatic
    fun getAnimationFile(type: String) = "noti_map_icon_${type}_ani.json"

    @JvmStatic
    fun getNotificationBadge(context: Context, type: String) =
      DisplayUtils.getResourceId(context, "activity_icon_${type}")

    @JvmStatic
    fun getNotificationIcon(context: Context, type: String, read: Boolean) =
      DisplayUtils.getResourceId(context, "noti_map_icon_${type}${if (read) "_read" else ""}")

    @JvmStatic
    fun parse(json: JSONObject?) = (Gson().fromJson(json.toString(), Event::class.java) ?: Event()).setup()
  }

  val iconType: String
    get() = if (ID_GIFT == campaignId) "gift" else category.iconType
  @JvmField var unread = false
  /**
   * This stays UNDEFINED until setup or the Category constructor sets it, and equals and hashCode
   * depend on it.
   */
  var category: Category = Category.UNDEFINED
  /**
   * This is set only by setup, and only when gps is non-empty and no Place was built.
   */
  var position = LatLng(0.0, 0.0)
  var users = mutableListOf<User>()
  var places = mutableListOf<Place>()
  var postMin = PostMin()

  /**
   * Each call appends to users and places again, so a second call duplicates them.
   */
  fun setup(): Event {
    category = Category.from(type)
    users.add(user)

    postMin.id = postId
    postMin.createdAt = postCreatedAt

    // Empty pieces are dropped, so "a##b" gives ["a", "b"] and an empty placeId gives no places.
    val placeIds = placeId.split("#").filterNot { it.isNullOrEmpty() }
    val arguments = argument.split("#").filterNot { it.isNullOrEmpty() }
    // Only "#"-joined pairs survive this split: "1.5#2.5,3.5#4.5" gives two positions, while
    // "1.5,2.5" gives pieces with no "#" and therefore none.
    val positions: List<LatLng> = gps.split(",").filterNot { it.isNullOrEmpty() }.mapNotNull { parsePosition(it) }
    Logger.log(TAG,
      "placeIds: ${placeIds}, arguments: ${arguments}, positions: $positions")

    this.places.addAll(placeIds.mapIndexed { index, id ->
      Place().apply {
        this.id = id
        // Names and positions are assigned by index only when their counts equal the id count. For
        // example, ids "a#b" with text "Cafe#Park" gives named places, but text "Cafe" leaves both
        // unnamed.
        if (placeIds.size == arguments.size) {
          name = arguments[index]
        }
        if (placeIds.size == positions.size) {
          position = positions[index]
        }
      }
    })

    // This is the fallback for a single coordinate pair. For "1.5,2.5" the list is empty, so
    // parsePosition(gps) swaps the comma for "#" and yields LatLng(1.5, 2.5). Unparseable text
    // gives (0, 0).
    if (!TextUtils.isEmpty(gps) && places.isEmpty()) position = positions.firstOrNull() ?: parsePosition(gps) ?: LatLng(0.0, 0.0)
    return this;
  }

  private fun convertPosition(positionStr: String): LatLng? {
    val pos = positionStr.split("#")
    return LatLng(pos[0].toDouble(), pos[1].toDouble())
  }

  /**
   * "#" is checked first, so a string containing both separators is split on "#".
   */
  private fun parsePosition(positionStr: String) = when {
    positionStr.contains("#") -> convertPosition(positionStr)
    positionStr.contains(",") -> convertPosition(positionStr.replace(',', '#'))
    else -> null
  }

  public override fun clone(): Any {
    // Object.clone copies field references, so the clone shares its users, places and postMin with
    // the source.
    return super.clone()
  }

  override fun equals(other: Any?): Boolean {
    // Two distinct instances are equal when category and createdAt match, even if their users or
    // text differ.
    return super.equals(other) || other is Event && other.category == category && other.createdAt == createdAt
  }

  override fun hashCode(): Int {
    // This hashes the same two fields equals compares, which keeps equal events in the same hash
    // bucket.
    return Objects.hashCode(category, createdAt)
  }

  /**
   * The separator is "#" if one is present, otherwise ", ". For example, "a, b" gives ["a", "b"],
   * and an empty argument gives a single empty string.
   */
  fun splitArgument() = argument.split(if (argument.contains("#")) "#" else ", ")
  fun splitTag() = tag.split(if (tag.contains("#")) "#" else ", ")

  override fun toString(): String {
    return MoreObjects.toStringHelper(this)
      .add("category", category)
      .add("created_at", createdAt)
      .add("users", users.map { it.id })
      .add("post", postMin)
      .add("argument", argument)
      .add("tag", tag)
      .add("campaign_id", campaignId)
      .add("place_id", placeId)
      .add("position", position)
      .add("unread", unread)
      .toString()
  }

  /**
   * This sets category directly without setup, so users and places stay empty.
   */
  constructor(category: Category) : this() {
    this.category = category
  }

  constructor(createdAt: Long) : this() {
    this.createdAt = createdAt
  }

  override fun describeContents() = 0

  /**
   * Only the ten constructor fields are written, in the order Creator reads them. category, users,
   * places, position, postMin and unread keep their defaults in the rebuilt Event until setup runs
   * on it.
   */
  override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
    writeString(type)
    writeLong(createdAt)
    writeParcelable(user, flags)
    writeString(argument)
    writeString(tag)
    writeLong(postCreatedAt)
    writeString(campaignId)
    writeString(placeId)
    writeString(postId)
    writeString(gps)
  }
}
