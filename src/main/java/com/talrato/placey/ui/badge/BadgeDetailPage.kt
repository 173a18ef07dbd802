/*
 * show stores the badge in the arguments under "badge" and starts the page on the given fragment.
 * onFragmentCreated reads that same key back to fill the views.
 */
package com.talrato.placey.ui.badge

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.os.bundleOf
import com.talrato.placey.R
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.model.Badge

/**
 * One badge opened from BadgesPage: its icon, name, level, text and progress towards the next
 * level.
 */
class BadgeDetailPage : LayerFragment(R.layout.badge_detail_page) {
    private lateinit var badge: Badge

    override fun onFragmentCreated(view: View, savedInstanceState: Bundle?) {
        super.onFragmentCreated(view, savedInstanceState)
        // The !! makes a page started without a "badge" argument fail here, so open it through
        // show.
        badge = requireArguments().getParcelable("badge")!!
        Badge.loadBadgeIcon(view.findViewById<ImageView>(R.id.iconImageView), badge)
        view.findViewById<TextView>(R.id.nameTextView).text = badge.name
        view.findViewById<TextView>(R.id.levelTextView).apply {
            text = getString(R.string.badge_level, badge.levelText)
            // A locked badge's level line is gone, so it takes no space.
            visibility = if (badge.isUnlocked) View.VISIBLE else View.GONE
        }
        view.findViewById<TextView>(R.id.descriptionTextView).text = badge.text
        view.findViewById<ProgressBar>(R.id.progressBar).apply {
            max = badge.range.max
            // The bar's maximum is the top of the badge's range and its fill is the count.
            progress = badge.count
        }
    }

    companion object {
        @JvmStatic
        fun show(fragment: LayerFragment, badge: Badge) {
            fragment.startFragment(BadgeDetailPage(), bundleOf("badge" to badge))
        }
    }
}
