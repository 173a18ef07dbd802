/*
 * Backs a ViewPager with one centred TextView card per challenge. Each card is built in
 * instantiateItem, removed in destroyItem, and also serves as its own page key. updateChallenges
 * replaces the list, and because getItemPosition always answers POSITION_NONE, the pager rebuilds
 * every card instead of keeping stale ones.
 */
package com.talrato.placey.ui.notification.challenge

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import com.talrato.placey.model.Challenge

/**
 * The pages of a ChallengeGallery: one card per challenge, showing its title; a tap reports the
 * challenge to the gallery's listener.
 */
class ChallengeAdapter(private val context: Context, challenges: List<Challenge>) : PagerAdapter() {
    /**
     * A private copy, so changes to the caller's list reach the pager only through
     * updateChallenges.
     */
    private val challenges: MutableList<Challenge> = ArrayList(challenges)
    private var listener: ChallengeGallery.OnChallengeClickListener? = null

    fun updateChallenges(challenges: List<Challenge>) {
        this.challenges.clear()
        this.challenges.addAll(challenges)
        notifyDataSetChanged()
    }

    fun setOnChallengeClickListener(listener: ChallengeGallery.OnChallengeClickListener) {
        this.listener = listener
    }

    override fun getCount(): Int = challenges.size

    /**
     * Tells the pager after notifyDataSetChanged that every existing page is gone, so all cards
     * are recreated from the new list.
     */
    override fun getItemPosition(obj: Any): Int = POSITION_NONE

    override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val challenge = challenges[position]
        val card = TextView(context)
        card.gravity = Gravity.CENTER
        card.text = challenge.title
        // The listener is read at tap time, so one set after the card was built still receives the
        // tap.
        card.setOnClickListener { listener?.onChallengeClick(challenge) }
        container.addView(card, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        return card
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }
}
