package com.talrato.placey.ui.newsfeed

import com.talrato.app.function.Consumer
import com.talrato.placey.model.user.User

// Posts an update of the user icon whenever a user is delivered
class UserLoadedConsumer(private val feedPage: NewNewsFeedPage) : Consumer<User> {
    override fun accept(user: User) {
        // The delivered user is not read; only the icon update is posted.
        feedPage.postAction { feedPage.updateUserIcon() }
    }
}
