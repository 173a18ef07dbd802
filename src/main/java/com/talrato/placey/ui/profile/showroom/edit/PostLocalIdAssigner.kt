/*
 * Gives each post it accepts a fresh local_id from ViewCompat.generateViewId, replacing any
 * earlier value.
 */
package com.talrato.placey.ui.profile.showroom.edit

import androidx.core.view.ViewCompat
import com.talrato.app.function.Consumer
import com.talrato.placey.model.post.Post

object PostLocalIdAssigner : Consumer<Post> {

    override fun accept(post: Post) {
        post.local_id = ViewCompat.generateViewId()
    }
}
