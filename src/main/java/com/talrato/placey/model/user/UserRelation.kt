/*
 * Holds relation flags as Gson-mapped ints where 1 means on. The setters store booleans as 1 or 0,
 * and the is-getters compare against 1, so any other stored value reads as false.
 */
package com.talrato.placey.model.user

import com.google.gson.annotations.SerializedName

/**
 * Represents relation to other user.
 */
class UserRelation {

    @SerializedName("msg_off_notice") var msgOffNotice = 0
    @SerializedName("post_attention") var postAttention = 0
    @SerializedName("user_block")
    var usrBlock = 0

    fun setBlock(usrBlock: Boolean) {
        this.usrBlock = if (usrBlock) 1 else 0
    }

    fun setPostAttention(postAttention: Boolean) {
        this.postAttention = if (postAttention) 1 else 0
    }

    val isBlock get() = usrBlock == 1
    val isPostAttention get() = postAttention == 1
}
