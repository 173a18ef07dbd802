package com.talrato.placey.model.reward

/**
 * The signed-in user's points balance and subscriptions.
 */
data class UserRewards(var points: Int = 0, var subscriptions: List<Subscription> = emptyList())
