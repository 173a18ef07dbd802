package com.talrato.placey.model.reward

/**
 * The server's answer to buying avatar accessories with points: status 0 when bought; 1 when
 * there aren't enough points.
 */
class RedeemResult(val status: Int = 0)
