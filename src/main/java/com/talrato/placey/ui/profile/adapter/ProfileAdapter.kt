/*
 * Drives a RecyclerView of profile sections in which each list entry is an ItemId and its ordinal
 * serves as the view type. onCreateViewHolder builds the holder for a type and keeps most holders
 * in fields, so later calls such as refreshVideo, setHeaderOffset or updateOfficialPrompt can
 * reach a live row directly. onBindViewHolder then fills each holder from profileView, and
 * profileView and actionDelegate must both be assigned before the first layout. The prompt list
 * lives in this adapter: updatePrompts rebuilds it from the user's state, and updateOfficialPrompt
 * patches it in place, with both feeding PromptsViewHolder. Several paths cast the parent fragment
 * to ProfilePage, so the adapter expects to be hosted by one.
 */
package com.talrato.placey.ui.profile.adapter

import android.graphics.PorterDuff
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.talrato.app.log.Logger
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.base.ViewFragment
import com.talrato.placey.base.prefs.UserPrefs
import com.talrato.placey.model.PromptModel
import com.talrato.placey.model.post.Post
import com.talrato.placey.model.story.UserStory
import com.talrato.placey.model.user.User
import com.talrato.placey.model.user.UserProfile
import com.talrato.placey.R
import com.talrato.placey.ui.profile.ProfileFollowedByPage
import com.talrato.placey.ui.profile.ProfilePage
import com.talrato.placey.ui.profile.adapter.ProfileAdapter.ItemId.*
import com.talrato.placey.ui.profile.showroom.view.VideoItem
import com.talrato.placey.ui.profile.vh.AboutMeViewHolder
import com.talrato.placey.ui.profile.vh.EmailNoticeViewHolder
import com.talrato.placey.ui.profile.vh.FollowedByViewHolder
import com.talrato.placey.ui.profile.vh.HeaderViewHolder
import com.talrato.placey.ui.profile.vh.ItemsViewHolder
import com.talrato.placey.ui.profile.vh.NoActivityViewHolder
import com.talrato.placey.ui.profile.vh.PromptsViewHolder
import com.talrato.placey.ui.profile.vh.SuggestedUsersViewHolder
import com.talrato.placey.ui.profile.vh.UpgradeAccountViewHolder
import com.talrato.placey.ui.profile.vh.VideosViewHolder
import com.talrato.placey.ui.profile.vh.sub.BaseItemView
import com.talrato.placey.ui.profile.vh.sub.VideosItemView
import com.talrato.placey.ui.profile.view.ProfileView
import com.talrato.placey.util.Analytics
import com.talrato.placey.widget.AppRecyclerView
import com.talrato.placey.widget.styled.SuggestionBoardList

class ProfileAdapter(fragment: Fragment, objects: List<ItemId>) : AppRecyclerView.ObjectListAdapter<ProfileAdapter.ItemId, AppRecyclerView.ItemViewHolder>(fragment, objects) {

    /**
     * The ordinal of each constant is the RecyclerView view type, and fromOrdinal maps it back.
     * For example, PROMPTS has ordinal 4, getItemViewType returns 4 for it, and fromOrdinal(4)
     * gives PROMPTS again.
     */
    enum class ItemId {
        UPGRADE, HEAD, SUGGEST, EMAIL_NOTICE, PROMPTS, ABOUT_ME, FOLLOWED_BY, VIDEOS_COLLECTIONS;

        companion object {
            /**
             * An ordinal outside 0..7 throws ArrayIndexOutOfBoundsException rather than returning
             * null.
             */
            fun fromOrdinal(ordinal: Int) = values()[ordinal]
        }
    }

    private companion object {
        private val TAG = ProfileAdapter::class.java.simpleName
    }

    private fun getParentFragment(): Fragment? = getFragment()

    /**
     * Reading this before profileView is assigned throws, because profileView is lateinit.
     */
    val viewFragment: ViewFragment get() = profileView
    var query: String? = null
    var position: Int = 0

    /**
     * The header holder, like the about-me holder below, is reused. onCreateViewHolder returns the
     * cached instance when one exists, so each adapter inflates at most one of each.
     */
    private var headerViewHolder: HeaderViewHolder? = null
    private var suggestedUsersViewHolder: SuggestedUsersViewHolder? = null

    private var aboutMeViewHolder: AboutMeViewHolder? = null
    private var followedByViewHolder: FollowedByViewHolder? = null
    private var promptsViewHolder: PromptsViewHolder? = null
    private var emailNoticeViewHolder: EmailNoticeViewHolder? = null
    private var upgradeAccountViewHolder: UpgradeAccountViewHolder? = null
    private var videosViewHolder: VideosViewHolder? = null
    var expanded = false
    /**
     * The setter pushes the flag straight into the cached header and about-me holders. It then
     * calls notifyDataSetChanged so the items and videos rows read the new value on their next
     * bind.
     */
    var editing = false
        set(value) {
            field = value
            headerViewHolder?.setEditing(value)
            aboutMeViewHolder?.setEditing(value)
            notifyDataSetChanged()
        }
    /**
     * Only updatePrompts and updateOfficialPrompt change this list, and onBindViewHolder hands
     * this same instance to PromptsViewHolder.
     */
    private var prompts = mutableListOf<PromptModel>()

    val user: User get() = profileView.user

    /**
     * profileView is the source of user, posts, userProfile and suggestedUsers for every bind, so
     * it must be set before the RecyclerView lays out.
     */
    lateinit var profileView: ProfileView
    /**
     * This flag is read by updatePrompts and by the second branch of updateOfficialPrompt.
     */
    var isOfficial = false
    var showPromptCard = true

    /**
     * The items and videos binds pass this delegate on, so binding either row before it is
     * assigned throws.
     */
    lateinit var actionDelegate: ActionDelegate

    /**
     * Maps the view type back to an ItemId and builds the matching holder, remembering it in its
     * field. HEAD and ABOUT_ME return an existing holder when there is one; every other type
     * creates a new holder each time.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppRecyclerView.ItemViewHolder {
        val profilePage = getParentFragment() as ProfilePage
        val user = user

        return when (ItemId.fromOrdinal(viewType)) {
            HEAD -> {
                headerViewHolder ?: HeaderViewHolder(this, parent,
                        inflateView(parent, R.layout.profile_header_view2)).also { headerViewHolder = it }
            }
            SUGGEST -> {
                // The suggestion board is built in code rather than inflated. Its arrow is shown
                // and tinted, and its label and inner list get the same backgrounds_b1 colour.
                SuggestedUsersViewHolder(this, parent, SuggestionBoardList(context).apply {
                    findViewById<ImageView>(R.id.list_arrow_up).visibility = View.VISIBLE
                    findViewById<ImageView>(R.id.list_arrow_up).setColorFilter(ContextCompat.getColor(this@ProfileAdapter.context, R.color.backgrounds_b1), PorterDuff.Mode.SRC_IN)
                    findViewById<TextView>(R.id.suggest_textView).setBackgroundResource(R.color.backgrounds_b1)
                    findViewById<AppRecyclerView>(R.id.users_recyclerView).setBackgroundResource(R.color.backgrounds_b1)
                }).also {
                    suggestedUsersViewHolder = it
                    // Users that are already loaded are bound at creation. onBindViewHolder binds
                    // the list again on every bind.
                    if (profileView.suggestedUsers.isNotEmpty())
                        bindSuggestedUsers(suggestedUsersViewHolder!!, profileView.suggestedUsers)
                }
            }
            PROMPTS -> PromptsViewHolder(this, parent, inflateView(parent, R.layout.profile_prompts_view)).also {
                promptsViewHolder = it
            }
            ABOUT_ME -> {
                aboutMeViewHolder ?: AboutMeViewHolder(this, parent,
                        inflateView(parent, R.layout.profile_about_me_view)).also { aboutMeViewHolder = it }
            }
            FOLLOWED_BY -> FollowedByViewHolder(this, parent, inflateView(parent, R.layout.profile_followed_by_view)).also {
                followedByViewHolder = it
                it.setOnItemClickListener(object : AppRecyclerView.OnItemClickListener {
                    override fun onItemClick(view: View, position: Int) {
                        // The listener captures the user read when the holder was created.
                        // Analytics fire only on someone else's profile, with event names chosen
                        // by whether that user is a business, and the followed-by page opens in
                        // every case.
                        if (!user.isMe) {
                            Analytics.logEvent(if (user.isBiz) "OBP_Followedby_Click" else "OthersProfile_FollowedByClick")
                            Analytics.logEvent(if (user.isBiz) "OBP_Followedby_Main" else "OthersProfile_FollowedByMain")
                        }
                        ProfileFollowedByPage.open(this@ProfileAdapter.getParentFragment() as LayerFragment, user)
                    }
                })
            }
            VIDEOS_COLLECTIONS -> VideosViewHolder(this, parent, inflateView(parent, R.layout.profile_videos_collections_view)).also {
                videosViewHolder = it
            }
            EMAIL_NOTICE -> EmailNoticeViewHolder(this, parent, inflateView(parent, R.layout.profile_add_email_tips)).also {
                emailNoticeViewHolder = it
            }
            UPGRADE -> UpgradeAccountViewHolder(this, parent, inflateView(parent, R.layout.profile_upgrade_account_tips)).also {
                upgradeAccountViewHolder = it
            }
            else -> {
                NoActivityViewHolder(this, parent, inflateView(parent, R.layout.profile_no_activity))
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        // A position of -1 is passed to the base class instead of being looked up in the list.
        return if (position != -1) getItem(position).ordinal else super.getItemViewType(position)
    }

    /**
     * Dispatches on the holder's class, so each section pulls its own slice of profileView.
     * setHolderItem runs afterwards for every holder.
     */
    override fun onBindViewHolder(holder: AppRecyclerView.ItemViewHolder, position: Int) {
        val profilePage = getParentFragment() as ProfilePage
        val user = profileView.user

        when (holder) {
            is HeaderViewHolder -> holder.onBindViewHolder(this, user)
            is AboutMeViewHolder -> holder.bind(this, user)
            is PromptsViewHolder -> {
                holder.bindPrompts(this, prompts)
            }
            is FollowedByViewHolder -> {
                holder.onBindViewHolder(this, profileView.users)
            }
            is SuggestedUsersViewHolder -> {
                holder.bind(this, profileView.suggestedUsers)
            }

            is ItemsViewHolder -> {
                holder.setEditing(editing)
                holder.bind(this, user)
                holder.setPosts(profileView.posts)
                holder.setActionDelegate(actionDelegate)
                holder.getItemView()?.actionDelegate = actionDelegate
            }

            is VideosViewHolder -> {
                holder.setEditing(editing)

                // The repost count decides the number of tabs. With repostCount 3, two
                // VideosItemView tabs are built over the same posts, then showPreview and
                // invalidateVideos run. With repostCount 0, one tab is built and only
                // invalidateVideos runs. profileView.parentFragment must be non-null here.
                val hasRepost = profileView.userProfile.count.repostCount > 0
                val items = arrayListOf<BaseItemView<Post>>()
                if (hasRepost) {
                    val videoView = VideosItemView(profileView.parentFragment!!, getString(R.string.activity), user, profileView.posts)
                    val activityView = VideosItemView(profileView.parentFragment!!, getString(R.string.videos), user, profileView.posts)
                    videoView.actionDelegate = actionDelegate
                    activityView.actionDelegate = actionDelegate
                    items.add(videoView)
                    items.add(activityView)
                } else {
                    val videoView = VideosItemView(profileView.parentFragment!!, getString(R.string.activity), user, profileView.posts)
                    videoView.actionDelegate = actionDelegate
                    items.add(videoView)
                }
                holder.bindItems(this, items)
                if (hasRepost) {
                    holder.showPreview()
                    holder.invalidateVideos()
                } else {
                    holder.invalidateVideos()
                }
                holder.setActionDelegate(actionDelegate)
            }
            is EmailNoticeViewHolder -> holder.bind(this, user)
            is UpgradeAccountViewHolder -> holder.bind(this, user)
            is NoActivityViewHolder -> holder.bind(this, user)
        }


        // Records which ItemId this holder now shows, after the type-specific binding.
        setHolderItem(holder, getItem(position))
    }

    private fun bindSuggestedUsers(holder: SuggestedUsersViewHolder, users: List<UserStory>) {
        // The cast holds for holders made in the SUGGEST branch, whose itemView is a
        // SuggestionBoardList.
        val board = (holder.itemView as SuggestionBoardList)
        board.setSuggestedUsers(profileView.profilePage, users)
    }

    /**
     * Returns null until the videos row has been created.
     */
    fun findVideoItem(post: Any): VideoItem? {
        return videosViewHolder?.findVideoItem(post)
    }

    fun notifyAllVideosChanged() {
        Logger.log(TAG, "notifyAllVideosChanged")
        videosViewHolder?.invalidateVideos()
    }

    /**
     * For HEAD, the removal goes through ABOUT_ME rather than HEAD itself. Any other id is passed
     * to removeItemAndNotify as given.
     */
    fun handleItem(itemId: ItemId) {
        val profilePage = getParentFragment() as ProfilePage

        // Rebinding the header also refreshes the about-me row
        if (itemId == HEAD) {
            headerViewHolder?.onBindViewHolder(this, user)
            super.removeItemAndNotify(ABOUT_ME)
        } else
            super.removeItemAndNotify(itemId)
    }

    fun getHeaderViewHolder() = headerViewHolder

    fun refreshVideo(video: Post) {
        videosViewHolder?.refreshVideo(video)
    }

    val userProfile: UserProfile get() = profileView.userProfile

    /**
     * Returns false while no header holder exists.
     */
    fun isHeaderReady() = headerViewHolder?.getUploadSuccess() ?: false

    /**
     * Rebuilds prompts from scratch. For example, take a non-business official user who has a
     * picture and a password but no custom username. The first check fails on the username, so
     * three prompts are added and the undone username prompt sorts first. The official prompt is
     * then inserted at index 0, giving four prompts.
     */
    fun updatePrompts() {
        prompts.clear()
        // Business users get three verification prompts. The first-show flag is cleared here, so
        // the analytics block at the end of this method does not fire for them.
        if (user.isBiz) {
            if (profileView.firstTimeShowPromptCard) {
                Analytics.logEvent("BP_VerificationCardShow")
                profileView.firstTimeShowPromptCard = false
            }
            val verificationInfo = profileView.verificationInfo
            prompts.add(PromptModel(getString(R.string.prompt_complete_account_details), verificationInfo.accountDetailCard.isAccountDetailComplete()))
            prompts.add(PromptModel(getString(R.string.prompt_complete_your_profile), verificationInfo.profileCard.isProfileComplete()))
            prompts.add(PromptModel(getString(R.string.prompt_post_a_video), verificationInfo.postVideoCard.hasVideo))
        } else {

            // A non-business official user with all three steps done gets only the
            // official-account prompt, marked not done.
            if (UserPrefs.getInstance(context).hasProfilePicture()
                    && userProfile.profile.privateInfo.passwordModified
                    && userProfile.profile.privateInfo.uidModified && isOfficial) {
                prompts.add(PromptModel(getString(R.string.prompt_official_account), false))
            } else {

                prompts.add(PromptModel(getString(R.string.profile_add_profile_picture), UserPrefs.getInstance(context).hasProfilePicture()))
                prompts.add(PromptModel(getString(R.string.profile_set_password), userProfile.profile.privateInfo.passwordModified))
                prompts.add(PromptModel(getString(R.string.profile_customize_username), userProfile.profile.privateInfo.uidModified))
            }
        }
        // Prompts that are not done yet come first
        prompts.sortWith(Comparator { model1, model2 ->
            if (model1.isAdd && !model2.isAdd) 1 else if (!model1.isAdd && model2.isAdd) -1 else 1
        })
        // This runs after sorting, so the official prompt stays at index 0 whenever any step is
        // still missing.
        if (!user.isBiz && isOfficial) {
            if (!UserPrefs.getInstance(context).hasProfilePicture()
                    || !userProfile.profile.privateInfo.passwordModified
                    || !userProfile.profile.privateInfo.uidModified)
                prompts.add(0, PromptModel(getString(R.string.prompt_official_account), false))
        }
        // The flag on profileView limits these events to one firing until it is set again. The
        // verification event needs more than one prompt.
        if (profileView.firstTimeShowPromptCard) {
            if (isOfficial) {
                Analytics.logEvent("Profile_OfficialAccountCard_Show")
            }
            if (prompts.size > 1) {
                Analytics.logEvent("Profile_VerificationCardShow")
            }
            profileView.firstTimeShowPromptCard = false
        }

    }

    fun isHeaderExpanded(): Boolean {
        return headerViewHolder?.isHeadshotUploading()!!
    }

    /**
     * Every pair of positions is reported as the same item, so a change shows up only through
     * areContentsTheSame, which compares the ItemId values.
     */
    class DiffCallback(oldItems: List<ItemId>, newItems: List<ItemId>) : AppRecyclerView.ObjectListAdapter.DiffCallback<ItemId>(oldItems, newItems) {
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return true
        }

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return oldItems[oldItemPosition] == newItems[newItemPosition]
        }

        override fun getNewListSize(): Int {
            return newItems.size
        }

        override fun getOldListSize(): Int {
            return oldItems.size

        }

    }

    /**
     * The header state is reset at once, but handleItem(HEAD) is posted through
     * ProfilePage.postAction and runs later. If there is no parent fragment, the post is skipped.
     */
    fun resetHeader() {
        Logger.log(TAG, "[dev_tag] reset headerViewHolder All")
        headerViewHolder?.resetState();
        (getParentFragment() as ProfilePage?)?.postAction { handleItem(ItemId.HEAD) }
    }

    /**
     * The body is the same as resetHeader; only the log text differs.
     */
    fun resetHeadshot() {
        Logger.log(TAG, "[dev_tag] reset headerViewHolder Headshot")
        headerViewHolder?.resetState();
        (getParentFragment() as ProfilePage?)?.postAction { handleItem(ItemId.HEAD) }
    }

    /**
     * When both uid and password are modified and the parameter is true, the list ends up holding
     * only the official-account prompt. Otherwise the existing prompts are updated in place.
     */
    fun updateOfficialPrompt(isOfficial: Boolean) {
        if (userProfile.profile.privateInfo.uidModified && userProfile.profile.privateInfo.passwordModified && isOfficial) {
            prompts.clear()
            if (prompts.indexOf(PromptModel(getString(R.string.prompt_official_account), false)) != -1 || prompts.isEmpty())
                prompts.add(0, PromptModel(getString(R.string.prompt_official_account), false))
        } else {
            // A leading official prompt is dropped first, so the loop only sees the step prompts.
            if (prompts.isNotEmpty() && prompts[0].name == getString(R.string.prompt_official_account))
                prompts.removeAt(0)
            // Sync each prompt's state; the last changed one is moved to the end
            var removeOne: PromptModel? = null
            // For example, take [picture false, password false, username false] after the password
            // has been set. The password prompt becomes true and is moved to the end, giving
            // [picture, username, password].
            for (prompt in prompts) {
                when (prompt.name) {
                    context.resources.getString(R.string.profile_add_profile_picture) ->
                        if (prompt.isAdd != UserPrefs.getInstance(context).hasProfilePicture()) {
                            prompt.isAdd = UserPrefs.getInstance(context).hasProfilePicture()
                            removeOne = prompt
                        }
                    context.resources.getString(R.string.profile_set_password) ->
                        if (prompt.isAdd != userProfile.profile.privateInfo.passwordModified) {
                            prompt.isAdd = userProfile.profile.privateInfo.passwordModified
                            removeOne = prompt
                        }
                    context.resources.getString(R.string.profile_customize_username) ->
                        if (prompt.isAdd != userProfile.profile.privateInfo.uidModified) {
                            prompt.isAdd = userProfile.profile.privateInfo.uidModified
                            removeOne = prompt
                        }
                }
            }
            if (removeOne != null) {
                prompts.remove(removeOne)
                prompts.add(removeOne)
            }
            if (this.isOfficial)
                // This checks the adapter's isOfficial property, not the parameter. The parameter
                // only drives the first branch.
                prompts.add(0, PromptModel(getString(R.string.prompt_official_account), false))

        }
        // The prompts holder is rebound directly without notifying the adapter, and nothing
        // happens if that row has not been created.
        promptsViewHolder?.bindPrompts(this, prompts)
    }

    /**
     * The host implements these callbacks. The adapter passes the one instance to the items
     * holder, the videos holder and each VideosItemView.
     */
    interface ActionDelegate {
        fun onSettingsClick()
        fun onEditProfileClick()
        fun onShareClick()
        fun onFollowClick()
        fun onMessageClick()
        fun onBlockClick()
        fun onTagClick(tag: String)
        fun onReportClick()
        fun onToggleChanged(isExpanded: Boolean, isAvator: Boolean)
        fun onVideoClick()
        fun onPhotoClick()
        fun onLinkClick()
        fun onRefresh()
        fun onLoadMore()
        fun onTabSelected(position: Int)
        fun onPromptClick()
        fun onAvatarClick()
        fun onCoverClick()
        fun onSuggestionClick()
        fun onFollowedByClick()
        fun onEmailTipClick()
        fun onUserClick(user: User)
    }


    /**
     * The offset is forwarded as upload progress to the header holder, if one exists.
     */
    fun setHeaderOffset(offset: Int) {
        headerViewHolder?.showUploadProgress(offset)
    }

    fun refreshAll(position: Int) {
        notifyDataSetChanged()
    }

    /** The shown user has a headshot when one is stored for it (an id). */
    fun hasHeadshot() = user.headShot.id.isNotEmpty()

    /**
     * The result reflects the last run of updatePrompts or updateOfficialPrompt.
     */
    fun hasPrompts() = prompts.isNotEmpty()

    fun hasContent() = profileView.posts.isNotEmpty()

    /**
     * Stores the flag and then calls removeItemAndNotify(PROMPTS) whichever value is passed.
     */
    fun setPromptsVisible(visible: Boolean) {
        showPromptCard = visible
        removeItemAndNotify(PROMPTS)
    }

    fun setUserBlocked(blocked: Boolean) {
        headerViewHolder?.setBlocked(blocked)
    }

    fun setBgColor(color: Int) {
        headerViewHolder?.itemView?.setBackgroundColor(color)
    }

}
