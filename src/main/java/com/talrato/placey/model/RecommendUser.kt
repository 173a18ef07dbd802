/*
 * Groups a recommended user's account, profile and posts.
 */
package com.talrato.placey.model

import com.talrato.placey.model.post.Post
import com.talrato.placey.model.user.Profile
import com.talrato.placey.model.user.User
import com.talrato.placey.model.user.UserProfile

class RecommendUser {
    var user = User()
    var profile = Profile()
    var posts = mutableListOf<Post>()

    /**
     * Builds a UserProfile from the user and profile only; the posts are not carried into it.
     */
    fun getUserProfile(): UserProfile {
        val res = UserProfile()
        res.user = this.user
        res.profile = this.profile
        return res
    }
}
