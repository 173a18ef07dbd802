/*
 * Shows a horizontal strip of quick-message chips and reports the one the user taps. The adapter
 * holds the messages and passes each tap to animateClick, which plays a press animation and, only
 * when that ends, calls callback, removes the message, and then either refreshes the list or fades
 * the strip out once it is empty. setQuickMessages appends messages and shows the strip; hide and
 * show switch between VISIBLE and GONE, optionally with 200 ms alpha fades.
 */
package com.talrato.placey.ui.chat

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.talrato.placey.R
import com.talrato.placey.model.chat.ChatUser
import com.talrato.placey.util.DisplayUtils
import com.talrato.placey.widget.AppLinearLayoutManager
import com.talrato.placey.widget.AppTextView

class ChatQuickMessage : LinearLayout {

    interface Callback {
        fun onQuickMessageSelected(view: View, item: ChatUser.QuickMessage)
    }

    private lateinit var recyclerView: RecyclerView
    /**
     * Receives the tapped message after its press animation; it may stay null, and taps still
     * remove chips then.
     */
    var callback: Callback? = null

    constructor(context: Context) : this(context, null, 0) {}
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        recyclerView = View.inflate(context, R.layout.chit_chat_quick_message, this).findViewById(R.id.recyclerView)
        recyclerView.layoutManager = AppLinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        recyclerView.adapter = Adapter(object : Adapter.ItemClickListener {
            override fun onItemClick(view: View, item: ChatUser.QuickMessage) {
                animateClick(view, item)
            }
        })
        // Starts hidden without a fade, so nothing shows until setQuickMessages is given a
        // non-empty list.
        hide(false)
    }

    /**
     * Visibility stays VISIBLE during the 200 ms fade and becomes GONE when the set ends, so the
     * strip then stops taking layout space.
     */
    private fun fadeOut() {
        visibility = View.VISIBLE
        alpha = 1F
        val animator = ObjectAnimator.ofFloat(this@ChatQuickMessage, View.ALPHA.name, 1F, 0F).setDuration(4 * DURATION_FADE)
        val aSet = AnimatorSet()
        aSet.play(animator)
        aSet.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator?) {}

            override fun onAnimationEnd(animation: Animator?) {
                visibility = View.GONE
            }

            override fun onAnimationCancel(animation: Animator?) {
            }

            override fun onAnimationStart(animation: Animator?) {
            }
        })
        aSet.start()
    }

    /**
     * Alpha is reset to 0 first so the fade always starts from transparent, whatever alpha an
     * earlier fade left behind.
     */
    private fun fadeIn() {
        visibility = View.VISIBLE
        alpha = 0F
        val animator = ObjectAnimator.ofFloat(this@ChatQuickMessage, View.ALPHA.name, 0F, 1F).setDuration(4 * DURATION_FADE)
        val aSet = AnimatorSet()
        aSet.play(animator)
        aSet.start()
    }

    /**
     * Shrinks the tapped chip to 0.8 on both axes in 200 ms, then grows it back in another 200 ms,
     * so the callback fires about 400 ms after the tap.
     */
    private fun animateClick(view: View, message: ChatUser.QuickMessage) {
        val scale1 = ObjectAnimator.ofFloat(view, View.SCALE_X.name, 1F, 0.8F).setDuration(4 * DURATION_SCALE)
        val scale2 = ObjectAnimator.ofFloat(view, View.SCALE_Y.name, 1F, 0.8F).setDuration(4 * DURATION_SCALE)
        val scale3 = ObjectAnimator.ofFloat(view, View.SCALE_X.name, 0.8F, 1F).setDuration(4 * DURATION_SCALE)
        val scale4 = ObjectAnimator.ofFloat(view, View.SCALE_Y.name, 0.8F, 1F).setDuration(4 * DURATION_SCALE)
        val aSet = AnimatorSet()
        // scale1 and scale2 run together before scale3, and the next line pairs scale4 with
        // scale3, so both axes move in step in each phase.
        aSet.play(scale1).with(scale2).before(scale3)
        aSet.play(scale3).with(scale4)
        aSet.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator?) {
            }

            override fun onAnimationEnd(animation: Animator?) {
                // The callback runs before removal, so the adapter still holds the message while
                // it runs.
                callback?.onQuickMessageSelected(view, message)
                val adapter = recyclerView.adapter as Adapter
                adapter.removeMessage(message)
                if (adapter.itemCount > 0) {
                    // The refresh is posted rather than run inside the animator callback; the list
                    // jumps back to its first chip and rebinds, which recomputes the
                    // position-based margins of the new first and last chips.
                    recyclerView.post {
                        recyclerView.scrollToPosition(0)
                        adapter.notifyDataSetChanged()
                    }
                }
                // Removing the last chip refreshes the list and fades the strip out.
                if (adapter.itemCount == 0) {
                    adapter.notifyDataSetChanged()
                    hide(true)
                }
            }

            override fun onAnimationCancel(animation: Animator?) {
            }

            override fun onAnimationStart(animation: Animator?) {
            }
        })
        aSet.start()
    }

    /**
     * An empty list returns early and does not clear the strip; otherwise the strip is shown at
     * once and the messages are appended after any already held, duplicates included.
     */
    fun setQuickMessages(list: List<ChatUser.QuickMessage>) {
        if (list.isEmpty()) {
            return
        }
        show(false)
        val adapter = recyclerView.adapter as Adapter
        adapter.addMessages(list)
    }

    fun hide(showAnimation: Boolean) {
        // Only a VISIBLE strip is hidden; a GONE or INVISIBLE one is left as it is, so an
        // INVISIBLE strip never becomes GONE here.
        if ((visibility != GONE) && (visibility != INVISIBLE)) {
            if (showAnimation) {
                fadeOut()
            } else {
                visibility = GONE
            }
        }
    }

    fun show(showAnimation: Boolean) {
        // Returns early when already VISIBLE, so a shown strip is never faded in again.
        if (visibility == VISIBLE) {
            return
        }
        if (showAnimation) {
            fadeIn()
        } else {
            visibility = VISIBLE
        }
    }

    class QuickMessageViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val textView: AppTextView = view.findViewById(R.id.quickMessageText)
    }

    class Adapter(private val mCallback: ItemClickListener) : RecyclerView.Adapter<QuickMessageViewHolder>() {
        interface ItemClickListener {
            fun onItemClick(view: View, item: ChatUser.QuickMessage)
        }

        /**
         * Backing list in display order: adapter position i shows messages[i].
         */
        private val messages = ArrayList<ChatUser.QuickMessage>()

        fun addMessages(list: List<ChatUser.QuickMessage>) {
            messages.addAll(list)
            notifyDataSetChanged()
        }

        override fun onBindViewHolder(holder: QuickMessageViewHolder, position: Int) {
            // Margins depend on position: with three chips, chip 0 gets dpToPx(16) left, chip 1
            // gets dpToPx(8) left, chip 2 gets dpToPx(8) left and dpToPx(16) right; a single chip
            // counts as first and gets no right margin.
            val params = holder.textView.layoutParams as LinearLayout.LayoutParams
            if (position == 0) {
                params.leftMargin = DisplayUtils.dpToPx(16)
                params.rightMargin = DisplayUtils.dpToPx(0)
            } else if (position == messages.size - 1) {
                params.leftMargin = DisplayUtils.dpToPx(8)
                params.rightMargin = DisplayUtils.dpToPx(16)
            } else {
                params.leftMargin = DisplayUtils.dpToPx(8)
                params.rightMargin = DisplayUtils.dpToPx(0)
            }
            holder.textView.layoutParams = params
            holder.textView.text = messages[position].message_text
            // The tag carries the bound message, so the click handler reads the item this view
            // shows at click time instead of a captured position.
            holder.textView.tag = messages[position]
            holder.textView.setOnClickListener { view ->
                val message = view.tag as ChatUser.QuickMessage
                // The listener removes itself on the first tap so a second tap cannot start
                // another animation for the same chip; the next bind installs a fresh one.
                view.setOnClickListener(null)
                mCallback.onItemClick(view, message)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): QuickMessageViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.chit_chat_item_quick_message, parent, false)
            return QuickMessageViewHolder(v)
        }

        override fun getItemCount(): Int {
            return messages.size
        }

        /**
         * Removes the first element equal to item and ignores an item not in the list; callers
         * must notify the adapter themselves.
         */
        fun removeMessage(item: ChatUser.QuickMessage) {
            if (messages.indexOf(item) >= 0)
                messages.remove(item)
        }
    }

    companion object {
        private const val DURATION_FADE = 50L
        private const val DURATION_SCALE = 50L
    }

}
