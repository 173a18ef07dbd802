/*
 * A deferred action that packs a user, an optional profile and the ad and campaign fields into a
 * Bundle, then starts ProfilePageNew from the host fragment. Calling invoke does the whole job.
 */
package com.talrato.placey.ui.profile

import android.os.Bundle
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.model.user.User
import com.talrato.placey.model.user.UserProfile
import org.parceler.Parcels

internal class OpenProfileAction(
    private val userProfile: UserProfile?,
    private val user: User,
    private val cmpId: String?,
    private val adId: String?,
    private val adPlacement: String?,
    private val isFromPost: Boolean?,
    private val isShowBottomTab: Boolean?,
    private val host: LayerFragment
) : () -> Unit {
    override fun invoke() {
        openWithBundle()
    }

    private fun openWithBundle() {
        val bundle = Bundle()
        userProfile?.let {
            // The "data" key is written only when a profile is given. Without one, the bundle
            // carries the user alone.
            bundle.putParcelable("data", Parcels.wrap(it))
        }
        bundle.putParcelable("user_data", Parcels.wrap(user))
        bundle.putString("cmpId", cmpId)
        bundle.putString("adId", adId)
        bundle.putString("adPlacement", adPlacement)
        // isFromPost must be non-null when the action runs; otherwise the !! throws
        // NullPointerException.
        bundle.putBoolean("isFromPost", isFromPost!!)
        // A null isShowBottomTab leaves the key out entirely, so the reader's default applies.
        isShowBottomTab?.let { bundle.putBoolean("isShowBottomTab", it) }
        ProfilePageNew.start(host, bundle)
    }
}
