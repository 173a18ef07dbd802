package com.talrato.placey.ui.avatar

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.RelativeLayout
import androidx.core.os.bundleOf
import com.talrato.app.function.Callback
import com.talrato.placey.R
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.base.LocalBroadcast
import com.talrato.placey.base.prefs.UserPrefs
import com.talrato.placey.model.reward.UserRewards
import com.talrato.placey.service.avatar.Accessory
import com.talrato.placey.service.avatar.AvatarManager
import com.talrato.placey.ui.store.PurchasePointsPage
import com.talrato.placey.util.ToastUtils
import com.talrato.placey.widget.AppFragmentPagerAdapter
import com.talrato.placey.widget.LoadingIndicator
import com.talrato.placey.widget.color.MaskTutorialView
import com.talrato.placey.widget.dialog.RoundedAppDialog
import com.talrato.placey.widget.rounded.RoundedTextView
import com.talrato.placey.widget.rtlviewpager.RtlViewPager
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.ResponseException
import com.talrato.sdk.api.Avatars
import com.talrato.sdk.api.Points
import java.io.File

/**
 * The avatar wardrobe: one tab per accessory category of AvatarManager, a tap wears or removes an
 * accessory, and saving asks first to buy, with points in the shopping cart, the worn accessories
 * that aren't owned yet.
 */
class AvatarWardrobePage : LayerFragment(R.layout.avatar_wardrobe_page, false), AccessoryAdapter.ActionDelegate {

    private val manager: AvatarManager get() = AvatarManager.getInstance(context)

    /** What the avatar wore when the page opened or was last saved. */
    internal val originalAccessoryIds = ArrayList<String>()
    private var sortBy = 0
    /** Set once Unity has started editing the avatar. */
    var isEditing = false

    /** The page's root, where the cart, sort and attribute views are laid over the wardrobe. */
    val contentLayout: ViewGroup get() = requireView().findViewById<RelativeLayout>(R.id.wardrobeRootLayout)

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val changed = HashSet(intent.getStringArrayListExtra("data") ?: arrayListOf<String>())
            changed.addAll(shownWearing)
            shownWearing.clear()
            shownWearing.addAll(manager.wearingAccessories)
            runOnMainThread {
                for (fragment in childFragmentManager.fragments)
                    if (fragment is AccessoryFragment) changed.forEach { fragment.refreshAccessory(it) }
                prepareWardrobeState()
            }
        }
    }
    private val shownWearing = HashSet<String>()

    override fun onFragmentCreated(view: View, savedInstanceState: android.os.Bundle?) {
        super.onFragmentCreated(view, savedInstanceState)
        view.findViewById<RoundedTextView>(R.id.saveTextView).setOnClickListener { saveChanges(false) }
        view.findViewById<ImageButton>(R.id.cancelImageView).setOnClickListener { finish() }
        view.findViewById<ImageButton>(R.id.cameraButton).setOnClickListener { AvatarCameraPage.show(this) }
        view.findViewById<ImageButton>(R.id.avatarAttributesButton).setOnClickListener {
            val attributesView = AvatarAttributesView(requireContext())
            attributesView.addOnAttachStateChangeListener(AvatarAttributesViewListener(this))
            attributesView.attachPage(this)
            contentLayout.addView(attributesView, RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT))
        }
        registerAlwaysReceiver(receiver, "ev_acc_wearing_updated")

        manager.requestOwnedAccessories()
        manager.downloadAccessoryMappings { runOnMainThread { reloadAccessories() } }
        manager.applyApiReady { runOnMainThread { initiateWardrobe() } }
        initiateWardrobe()
        // The avatar's face and worn accessories are fetched, then Unity starts editing the avatar.
        LoadingIndicator.show(context)
        manager.checkNecessaryFiles(InitiateCallback(this))
    }

    /** The camera page's face sheet (data: its path) becomes the user's face, stored and worn by Unity. */
    override fun deliverResult(requestCode: Int, resultCode: Int, data: Bundle?) {
        super.deliverResult(requestCode, resultCode, data)
        if (requestCode == 8193 && resultCode == Activity.RESULT_OK) File(data!!.getString("data")!!).let {
            manager.uploadFace(it)
            manager.notifyUnityFace(it)
        }
    }

    /** Takes what the avatar wears now as the saved state and lists the accessories again. */
    fun initiateWardrobe() {
        originalAccessoryIds.clear()
        originalAccessoryIds.addAll(manager.wearingAccessories)
        shownWearing.clear()
        shownWearing.addAll(manager.wearingAccessories)
        reloadAccessories()
    }

    /** One tab per category; the accessory to focus on (from the arguments) opens its tab. */
    fun reloadAccessories() {
        val pager = view?.findViewById<RtlViewPager>(R.id.viewPager) ?: return
        val focused = arguments?.getString("focused_id")
        val focusedCategory = focused?.let { manager.convertAccessories(listOf(it)).firstOrNull()?.category }
        val categories = manager.getCategories()
        val items = categories.map { category ->
            val fragment = AccessoryFragment.newInstance(category)
            if (category == focusedCategory) fragment.requireArguments().putString("focused_id", focused)
            AppFragmentPagerAdapter.createItem(fragment, category)
        }
        pager.adapter = AppFragmentPagerAdapter(childFragmentManager, items.toTypedArray())
        if (focusedCategory != null) pager.currentItem = categories.indexOf(focusedCategory)
        prepareWardrobeState()
    }

    fun loadAccessoryByCategory(category: String, callback: (List<Accessory>) -> Unit) {
        manager.loadAccessories(category, SORT_ORDERS[sortBy], callback)
    }

    fun sortAccessoriesBy(i: Int) {
        sortBy = i
        reloadAccessories()
    }

    fun prepareWardrobeState() {
        invalidateShoppingCartView()
        invalidateSaveTextView()
    }

    /** Worn accessories with a price that the user doesn't own. */
    private fun unpaidAccessoryIds(): List<String> = manager.convertAccessories(manager.wearingAccessories)
            .filter { it.price > 0 && !manager.ownedAccessories.contains(it.id) }.map { it.id }

    /** The save button is selected while what the avatar wears differs from the saved state. */
    fun invalidateSaveTextView() {
        view?.findViewById<RoundedTextView>(R.id.saveTextView)?.isSelected =
                manager.wearingAccessories != HashSet(originalAccessoryIds)
    }

    /** An open cart lists the unpaid accessories worn now. */
    fun invalidateShoppingCartView() {
        val content = view?.findViewById<ViewGroup>(R.id.wardrobeRootLayout) ?: return
        for (i in 0 until content.childCount)
            (content.getChildAt(i) as? ShoppingCartView)?.setItems(this, unpaidAccessoryIds())
    }

    override fun onAccessoryClick(accessory: Accessory) {
        if (manager.wearingAccessories.contains(accessory.id)) {
            manager.removeAccessory(accessory)
        } else {
            manager.downloadAccessory(accessory) { result ->
                if (result == 1) manager.wearAccessory(accessory) else ToastUtils.show(context)
            }
        }
    }

    /** Saves what the avatar wears; accessories worn but not paid for go to the cart first. */
    fun saveChanges(withAnimation: Boolean) {
        val unpaid = unpaidAccessoryIds()
        if (unpaid.isNotEmpty()) {
            val cart = ShoppingCartView(requireContext())
            contentLayout.addView(cart, RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT))
            cart.setItems(this, unpaid)
            return
        }
        val wearing = ArrayList(manager.wearingAccessories)
        LoadingIndicator.show(context)
        Avatars.updateAccessories(wearing).then(SaveCallback(this, wearing, manager, true))
    }

    /** Buys the accessories with points; the callback gets whether they were bought. */
    fun redeemAccessories(accessories: List<Accessory>, callback: (Boolean) -> Unit) {
        val ids = accessories.map { it.id }
        LoadingIndicator.show(context)
        Avatars.redeemAccessories(ids).then(RedeemCallback(this, { success ->
            if (success) manager.addOwnedAccessories(ids)
            callback(success)
        }, accessories))
    }

    /** Not enough points: offers to buy some. */
    fun showPurchaseErrorDialog() {
        val dialog = RoundedAppDialog(requireContext())
        dialog.setDescription(R.string.insufficient_points_to_purchase)
        dialog.setPositiveButton(R.string.sure, Callback { PurchasePointsPage.show(this) })
        dialog.setNegativeButton(R.string.no, null)
        showDialog(dialog)
    }

    /** Reads the user's points again; the views showing them follow the rewards broadcast. */
    fun refreshMyPoints() {
        Points.getUserRewards().then(object : ApiCallback<UserRewards>() {
            override fun onCompleted(rewards: UserRewards) {
                LocalBroadcast.send(context, Intent("ev.UserRewardsChanged"))
            }
        })
    }

    /** Once: points at the camera button, which makes the avatar's face from a photo. */
    fun showTutorial() {
        val prefs = UserPrefs.getInstance(context)
        if (!prefs.shouldShowTutorial("avatar_wardrobe_camera")) return
        prefs.setTutorialShown("avatar_wardrobe_camera")
        val tutorial = MaskTutorialView(requireContext())
        contentLayout.addView(tutorial, RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT))
        val rect = Rect()
        requireView().findViewById<View>(R.id.cameraButton).getGlobalVisibleRect(rect)
        tutorial.showHint(rect, Rect(rect), RelativeLayout.ALIGN_START, 0).setText(R.string.avatar_camera_tutorial)
        tutorial.setOnClickListener { contentLayout.removeView(tutorial) }
    }

    /** Once, when the avatar is first ready: it now stands on the map. */
    fun showFirstActivation() {
        val prefs = UserPrefs.getInstance(context)
        if (!prefs.shouldShowTutorial("avatar_first_activation")) return
        prefs.setTutorialShown("avatar_first_activation")
        val dialog = RoundedAppDialog(requireContext())
        dialog.setDescription(R.string.first_time_unlock_avatar)
        dialog.setPositiveButton(R.string.sure, null)
        showDialog(dialog)
    }

    companion object {
        /** The sort options (R.array.wardrobe_sort_by): newest, price low to high, price high to low. */
        private val SORT_ORDERS = arrayOf("rowid DESC", "price ASC", "price DESC")

        @JvmStatic
        @JvmOverloads
        fun show(fragment: LayerFragment, focusedId: String? = null) {
            val page = AvatarWardrobePage()
            if (focusedId != null) page.arguments = bundleOf("focused_id" to focusedId)
            fragment.startFragment(page)
        }
    }
}
