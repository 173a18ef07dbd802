package com.talrato.placey.widget.styled

import android.content.Context
import android.content.res.ColorStateList
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import com.talrato.app.base.ClickLock
import com.talrato.app.log.Logger
import com.talrato.app.function.Callback
import com.talrato.placey.R
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.model.HashtagInfo
import com.talrato.placey.model.post.Post
import com.talrato.placey.model.user.User
import com.talrato.placey.util.AdsActionLauncher
import com.talrato.placey.util.DisplayUtils
import com.talrato.placey.util.FollowHelper
import com.talrato.placey.util.UserUtils
import me.grantland.widget.AutofitTextView

/**
 * A custom button widget with flexible styling, size, and interaction options.
 *
 *
 * This widget can be used in various contexts like follow buttons, call-to-action buttons,
 * and hashtag displays with different visual styles and sizes.
 */
class Button : FrameLayout {

    /***
     * Configuration options for button styles
     */
    enum class Style {
        /** Default style (primary color) */
        DEFAULT,
        /** Cancel style */
        CANCEL,
        /** Call-to-action style with secondary color */
        CTA,
        /** Special styling for hashtag buttons */
        HASHTAG,
        /** New style for follow buttons */
        FOLLOW_NEW,
        /** New style for cancel buttons */
        CANCEL_NEW
    }

    /** Size variants for the button */
    enum class ButtonSize {
        /** Small button (default) */
        SMALL,
        /** Medium size button */
        MEDIUM,
        /** Large size button */
        LARGE
    }

    /** Current style of the button */
    var style: Style = Style.DEFAULT
        set(value) {
            // Background and tint go on the inner button_layout, not on this FrameLayout. The
            // style and size setters both choose the background, and each one reads the other's
            // current value.
            with(findViewById<LinearLayout>(R.id.button_layout)) {
                val smallCornerBackground = R.drawable.round_corner_6

                when(value) {
                    Style.DEFAULT -> {
                        // Only SMALL keeps the smaller corner drawable. MEDIUM and LARGE share
                        // round_corner_12, which matches what the buttonSize setter picks for this
                        // style.
                        setBackgroundResource(if (buttonSize == ButtonSize.SMALL) smallCornerBackground else R.drawable.round_corner_12)
                        backgroundTintList =
                            ColorStateList.valueOf(resources.getColor(R.color.primary_p1))
                        this@Button.findViewById<ImageView>(R.id.button_add).imageTintList =
                            ColorStateList.valueOf(resources.getColor(R.color.primary_on_primary))
                        this@Button.findViewById<AutofitTextView>(R.id.button_text)
                            .setTextColor(resources.getColor(R.color.primary_on_primary))
                        this@Button.findViewById<ImageView>(R.id.button_arrow_down).imageTintList =
                            ColorStateList.valueOf(resources.getColor(R.color.primary_on_primary))
                    }
                    Style.CANCEL -> {
                        // CANCEL uses its own outlined drawables. The tint is cleared so a tint
                        // left over from DEFAULT or CTA does not recolor them.
                        setBackgroundResource(if (buttonSize == ButtonSize.SMALL) R.drawable.btn_bg_unselected else R.drawable.btn_bg_unselected_radius_m)
                        backgroundTintList = null
                        this@Button.findViewById<ImageView>(R.id.button_add).imageTintList =
                            ColorStateList.valueOf(resources.getColor(R.color.label_l1))
                        this@Button.findViewById<AutofitTextView>(R.id.button_text)
                            .setTextColor(resources.getColor(R.color.label_l1))
                        this@Button.findViewById<ImageView>(R.id.button_arrow_down).imageTintList =
                            ColorStateList.valueOf(resources.getColor(R.color.label_l1))
                    }
                    Style.CTA -> {
                        setBackgroundResource(if (buttonSize == ButtonSize.SMALL) smallCornerBackground else R.drawable.round_corner_12)
                        backgroundTintList =
                            ColorStateList.valueOf(resources.getColor(R.color.secondery_light_p1))
                        this@Button.findViewById<ImageView>(R.id.button_add).imageTintList =
                            ColorStateList.valueOf(resources.getColor(R.color.secondary_on_secondary))
                        this@Button.findViewById<AutofitTextView>(R.id.button_text)
                            .setTextColor(resources.getColor(R.color.secondary_on_secondary))
                        this@Button.findViewById<ImageView>(R.id.button_arrow_down).imageTintList =
                            ColorStateList.valueOf(resources.getColor(R.color.secondary_on_secondary))
                    }
                    // Unlike the other branches, HASHTAG leaves the icon tints and text color as
                    // they were and only swaps the text appearance.
                    Style.HASHTAG -> {
                        setBackgroundResource(if (buttonSize == ButtonSize.SMALL) smallCornerBackground else R.drawable.round_corner_12)
                        setBackgroundTintList(
                            ColorStateList.valueOf(
                                resources.getColor(R.color.backgrounds_2nd)
                            )
                        )
                        // setTextAppearance(int) exists only from API 23. Older releases need the
                        // overload that takes a Context.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            this@Button.findViewById<AutofitTextView>(R.id.button_text).setTextAppearance(R.style.Component_Text_BodyText)
                        } else {
                            this@Button.findViewById<AutofitTextView>(R.id.button_text).setTextAppearance(this@Button.context, R.style.Component_Text_BodyText)
                        }
                    }

                    Style.FOLLOW_NEW -> {
                        // The new styles drop the background entirely. The buttonSize setter keeps
                        // them bare too, because it passes resource 0 for these styles.
                        background = null
                        backgroundTintList = null
                        this@Button.findViewById<ImageView>(R.id.button_add).imageTintList =
                            ColorStateList.valueOf(resources.getColor(R.color.primary_p1))
                        this@Button.findViewById<AutofitTextView>(R.id.button_text)
                            .setTextColor(resources.getColor(R.color.primary_p1))
                        this@Button.findViewById<ImageView>(R.id.button_arrow_down).imageTintList =
                            ColorStateList.valueOf(resources.getColor(R.color.primary_p1))
                    }

                    Style.CANCEL_NEW -> {
                        background = null
                        backgroundTintList = null
                        this@Button.findViewById<ImageView>(R.id.button_add).imageTintList =
                            ColorStateList.valueOf(resources.getColor(R.color.label_l1))
                        this@Button.findViewById<AutofitTextView>(R.id.button_text)
                            .setTextColor(resources.getColor(R.color.label_l1))
                        this@Button.findViewById<ImageView>(R.id.button_arrow_down).imageTintList =
                            ColorStateList.valueOf(resources.getColor(R.color.label_l1))
                    }

                    else -> {}
                }
            }
            // The field is stored only after the views are updated, so code run inside the
            // branches still sees the previous style.
            field = value
        }

    /** Callback when follow button is clicked */
    var onFollowClickCallback: Callback? = null

    /** Current size of the button */
    var buttonSize: ButtonSize = ButtonSize.SMALL
    set(value) {
        // Kotlin does not run this setter for the initial SMALL value. Until it is assigned,
        // height and padding come from the button_f layout.
        with(findViewById<LinearLayout>(R.id.button_layout)) {
            when (value) {
                ButtonSize.MEDIUM -> {
                    // This is a safe call: when the inner layout has no layout params, the height
                    // is left unchanged. MEDIUM is 40 dp tall and LARGE is 48 dp.
                    layoutParams?.height = DisplayUtils.dpToPx(40)
                    setBackgroundResource(when (style) {
                        Style.CANCEL -> R.drawable.btn_bg_unselected_radius_m
                        Style.DEFAULT, Style.CTA, Style.HASHTAG -> R.drawable.round_corner_12
                        else -> 0
                    })
                    field = value
                    adjustMediumPadding()
                }

                ButtonSize.LARGE -> {
                    layoutParams?.height = DisplayUtils.dpToPx(48)
                    setBackgroundResource(when (style) {
                        Style.CANCEL -> R.drawable.btn_bg_unselected_radius_m
                        Style.DEFAULT, Style.CTA, Style.HASHTAG -> R.drawable.round_corner_12
                        else -> 0
                    })
                    // paddingTop and paddingBottom here belong to button_layout, the receiver of
                    // with, so only the horizontal padding changes.
                    setPaddingRelative(DisplayUtils.dpToPx(15), paddingTop, DisplayUtils.dpToPx(15), paddingBottom)
                }

                else -> {
                    layoutParams?.height = context.resources.getDimensionPixelSize(R.dimen.follow_btn_height_default)
                    setBackgroundResource(when (style) {
                        Style.CANCEL -> R.drawable.btn_bg_unselected
                        Style.DEFAULT, Style.CTA, Style.HASHTAG -> R.drawable.round_corner_6
                        else -> 0
                    })
                    setPaddingRelative(DisplayUtils.dpToPx(9), paddingTop, DisplayUtils.dpToPx(9), paddingBottom)
                }
            }
        }
        // As with style, the field is written last, so the when block above still reads the old
        // size, except that MEDIUM stores it before recomputing its padding.
        field = value
    }

    /**
     * Adjusts padding for medium button size when add/arrow buttons are visible
     */
    private fun adjustMediumPadding() {
        // Does nothing unless the stored size is MEDIUM.
        if (buttonSize == ButtonSize.MEDIUM) {
            // Values are in dp: 11 with no icons, 8 when either the add icon or the arrow is
            // visible. Both icons visible still gives 8.
            var horizontalPadding = 11

            if (findViewById<ImageView>(R.id.button_add).visibility == View.VISIBLE) {
                horizontalPadding = 8
            } else if (findViewById<ImageView>(R.id.button_arrow_down).visibility == View.VISIBLE) {
                horizontalPadding = 8
            }
            horizontalPadding = DisplayUtils.dpToPx(horizontalPadding)
            val buttonLayout = findViewById<LinearLayout>(R.id.button_layout)
            buttonLayout.setPaddingRelative(horizontalPadding, buttonLayout.paddingTop, horizontalPadding, buttonLayout.paddingBottom)
        }
    }

    /**
     * Constructor for button created programmatically
     */
    constructor(context: Context) : super(context) {
        // Every constructor inflates button_f into this view. Each findViewById call in this class
        // depends on that, so a new constructor must inflate it too.
        View.inflate(context, R.layout.button_f, this)
    }

    /**
     * Constructor for button created from XML
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        View.inflate(context, R.layout.button_f, this)
    }

    /**
     * Constructor for button created from XML with style
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        View.inflate(context, R.layout.button_f, this)
    }

    /**
     * Sets the add icon for the button
     *
     * @param iconRes Resource ID for the add icon
     * @param visible Whether the add icon should be visible
     */
    fun setAddIconRes(iconRes: Int, visible: Boolean) {
        findViewById<ImageView>(R.id.button_add).setImageResource(iconRes)
        findViewById<ImageView>(R.id.button_add).visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * Configures the button as a call-to-action button for posts
     *
     * @param fragment Parent fragment
     * @param post Post to associate with the button
     */
    fun setAsCTAButton(fragment: LayerFragment, post: Post) {
        // The ad action is posted through the clicked text view rather than run inside the click
        // callback.
        setOnTextClickListener(View.OnClickListener { ClickLock.tryLock(it) {
            AdsActionLauncher.launch(context, fragment, post)
        } })

        // An empty action type, or one that getActionText cannot resolve, falls back to the
        // generic sponsor label.
        if (post.actionType.isNotEmpty()) {
            try {
                setText(AdsActionLauncher.getActionText(context, post.actionType))
            } catch (e: Exception) {
                setText(context.getString(R.string.post_sponsor_button_01))
            }
        } else {
            setText(context.getString(R.string.post_sponsor_button_01))
        }

        // Size is set before style, so the style setter picks the small CTA background.
        buttonSize = ButtonSize.SMALL
        style = Style.CTA
    }

    /**
     * Sets up the button as a follow button
     * 
     * @param isFollowing Initial follow state
     * @param fragment Parent fragment
     * @param user User to follow/unfollow
     * @param hashtagInfo Hashtag to follow/unfollow (instead of a user)
     */
    fun setAsFollowButton(isFollowing: Boolean, fragment: LayerFragment, user: User? = null, hashtagInfo: HashtagInfo? = null) {
        setAsFollowButton(isFollowing, false, fragment, user, hashtagInfo)
    }

    /**
     * Configures the button as a hashtag display button
     *
     * @param hashTag Hashtag text to display
     */
    fun setAsHashtagButton(hashTag: String) {
        setText(hashTag)
        style = Style.HASHTAG
        findViewById<AutofitTextView>(R.id.button_text).requestLayout()
    }

    /**
     * Configures the button as a follow button with advanced options
     *
     * @param isFollowing Initial follow state
     * @param newStyle Whether to use new styling
     * @param fragment Parent fragment
     * @param user User to follow/unfollow
     * @param hashtagInfo Hashtag to follow/unfollow (instead of a user)
     */
    fun setAsFollowButton(isFollowing: Boolean, newStyle: Boolean, fragment: LayerFragment, user: User? = null, hashtagInfo: HashtagInfo? = null) {
        // The listener goes on the text view only. The add and arrow icons keep their own
        // listeners.
        setOnTextClickListener(View.OnClickListener { view ->
            if (!UserUtils.checkLoginTermsOkWithAction(context, fragment) { view.performClick() }) {
                Logger.d(TAG, "checkLoginTerms false")
                return@OnClickListener
            }

            // The follow request is posted through the view. If both a user and a hashtag are
            // given, both are toggled. If neither is given, the click does nothing more.
            ClickLock.tryLock(view) {
                user?.also { followedUser ->
                    UserUtils.toggleFollow(fragment, followedUser, true) { isFollowSucceed ->
                        if (isFollowSucceed) {
                            // The user object is read after the toggle, so the button shows the
                            // updated state, including a pending follow request.
                            setFollowingStyle(followedUser.isFollowing, followedUser.isFollowRequested, newStyle)
                            // The callback fires only on success. On failure the button keeps its
                            // old look.
                            onFollowClickCallback?.call()
                        }
                    }
                }

                hashtagInfo?.also { info ->
                    FollowHelper.followHashtag(fragment, null as View?, info, true) { isFollowSucceed ->
                        if (isFollowSucceed) {
                            // Hashtags have no request state, so only isFollowing decides the
                            // look.
                            setFollowingStyle(info.isFollowing, newStyle)
                            onFollowClickCallback?.call()
                        }
                    }
                }
            }
        })
        // The starting look comes from the passed flag. No server state is read.
        setFollowingStyle(isFollowing, newStyle)
    }

    /**
     * Updates the button styling based on follow state
     *
     * @param followed Whether user/hashtag is being followed
     * @param newStyle Whether to use new styling
     */
    fun setFollowingStyle(followed: Boolean, newStyle: Boolean = false) {
        setFollowingStyle(followed, false, newStyle)
    }

    /**
     * Sets up the button style and text based on follow state
     *
     * @param isFollowing Whether user is already following
     * @param isFollowRequested Whether follow request has been sent
     * @param newStyle Whether to use new styling
     */
    fun setFollowingStyle(isFollowing: Boolean, isFollowRequested: Boolean, newStyle: Boolean = false) {
        // Following takes precedence over requested. Both use the cancel look, and only the label
        // differs.
        if (isFollowing) {
            setText(context.getString(R.string.following))
            style = if (newStyle) Style.CANCEL_NEW else Style.CANCEL
        } else if (isFollowRequested) {
            setText(context.getString(R.string.requested))
            style = if (newStyle) Style.CANCEL_NEW else Style.CANCEL
        } else {
            setText(context.getString(R.string.follow))
            style = if (newStyle) Style.FOLLOW_NEW else Style.DEFAULT
        }
    }

    /**
     * Sets click listener for the text view
     *
     * @param listener Click listener
     */
    fun setOnTextClickListener(listener: OnClickListener?) {
        findViewById<AutofitTextView>(R.id.button_text).setOnClickListener(listener)
    }

    /**
     * Sets click listener for the text view using a lambda
     *
     * @param listener Click action lambda
     */
    fun setOnTextClickListener(listener: (() -> Unit)?) {
        // Passing null here still installs a listener that does nothing. The OnClickListener
        // overload installs null instead.
        findViewById<AutofitTextView>(R.id.button_text).setOnClickListener { listener?.invoke() }
    }

    /**
     * Sets click listener for the add icon
     *
     * @param listener Click listener
     */
    fun setOnAddClickListener(listener: OnClickListener?) {
        findViewById<ImageView>(R.id.button_add).setOnClickListener(listener)
        // The add icon is shown only while a listener is set. Padding is then recomputed for
        // MEDIUM.
        findViewById<ImageView>(R.id.button_add).visibility = if (listener != null) View.VISIBLE else View.GONE
        adjustMediumPadding()
    }

    /**
     * Sets click listener for the add icon using a lambda
     *
     * @param listener Click action lambda
     */
    fun setOnAddClickListener(listener: (() -> Unit)?) {
        findViewById<ImageView>(R.id.button_add).setOnClickListener { listener?.invoke() }
        findViewById<ImageView>(R.id.button_add).visibility = if (listener != null) View.VISIBLE else View.GONE
        adjustMediumPadding()
    }

    /**
     * Sets click listener for the arrow down icon
     *
     * @param listener Click listener
     */
    fun setOnArrowDownClickListener(listener: OnClickListener?) {
        findViewById<ImageView>(R.id.button_arrow_down).setOnClickListener(listener)
        // The arrow icon is shown only while a listener is set, so clearing the listener also
        // hides it.
        findViewById<ImageView>(R.id.button_arrow_down).visibility = if (listener != null) View.VISIBLE else View.GONE
        adjustMediumPadding()
    }

    /**
     * Sets click listener for the arrow down icon using a lambda
     *
     * @param listener Click action lambda
     */
    fun setOnArrowDownClickListener(listener: (() -> Unit)?) {
        findViewById<ImageView>(R.id.button_arrow_down).setOnClickListener { listener?.invoke() }
        findViewById<ImageView>(R.id.button_arrow_down).visibility = if (listener != null) View.VISIBLE else View.GONE
        adjustMediumPadding()
    }

    /**
     * Sets whether the text should auto-fit based on available space
     *
     * @param sizeToFit Whether to auto-fit text size
     */
    fun setSizeToFit(sizeToFit: Boolean) {
        findViewById<AutofitTextView>(R.id.button_text).setSizeToFit(sizeToFit)
    }

    /**
     * Sets the button text
     *
     * @param text Text to display on the button
     */
    fun setText(text: String?) {
        findViewById<AutofitTextView>(R.id.button_text).setText(text)
    }

    companion object {
        val TAG: String = Button::class.java.getSimpleName()
    }
}
