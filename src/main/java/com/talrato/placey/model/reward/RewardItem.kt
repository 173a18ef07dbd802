package com.talrato.placey.model.reward

import com.google.gson.annotations.SerializedName
import com.talrato.placey.model.poi.Place

/**
 * One entry of the user's reward history: points gained ("g" gift, challenge, pop-in, bonus
 * rush...) or spent on a subscription or an avatar accessory. status 4 = revoked/retrieved.
 */
class RewardItem(
        @SerializedName("type") @JvmField var type: String = "",
        @SerializedName("points") @JvmField var points: Int = 0,
        @SerializedName("status") @JvmField var status: Int = 0,
        @SerializedName("place") @JvmField var place: Place = Place(),
        @SerializedName("subscription") @JvmField var subscription: Subscription? = null,
        @SerializedName("reward_name") @JvmField var rewardName: String = "",
        @SerializedName("accessory_id") @JvmField var accessoryId: String = "",
        @SerializedName("created_at") @JvmField var createdAt: Long = 0
)
