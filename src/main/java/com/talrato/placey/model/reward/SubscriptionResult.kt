package com.talrato.placey.model.reward

/**
 * The server's answer to subscribing to a feature with points, or cancelling it: code 0 when done;
 * 1 when there aren't enough points (subscribe) or nothing to cancel (unsubscribe).
 */
class SubscriptionResult(val code: Int = 0)
