package com.talrato.placey.ui.post

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.talrato.placey.R
import com.talrato.placey.base.LayerFragment

/** An explanation page of the post insights page: one text, opened from the page's info icons. */
abstract class InsightsInfoPage(private val textRes: Int) : LayerFragment(R.layout.post_insights_info, false) {
    override fun onFragmentCreated(view: View, savedInstanceState: Bundle?) {
        super.onFragmentCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.insightsInfoText).setText(textRes)
    }
}

/** What the interaction figures of a post (likes, comments, collects, shares) count. */
class InteractionsInfoPage : InsightsInfoPage(R.string.post_insights_interactions_info) {
    companion object {
        fun open(fragment: LayerFragment) = fragment.startFragment(InteractionsInfoPage())
    }
}

/** What the discovery figures of a post (reach, profile visits, promotion) count. */
class DiscoveryInfoPage : InsightsInfoPage(R.string.post_insights_discovery_info) {
    companion object {
        fun open(fragment: LayerFragment) = fragment.startFragment(DiscoveryInfoPage())
    }
}
