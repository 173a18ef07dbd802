/*
 * Shows whether the signed-in user's Facebook and Google accounts are linked, and lets the user
 * start linking either one. onCreate reads the two binding flags from the arguments and builds the
 * SocialAccountBinder. onFragmentCreated then paints the two rows from those flags through
 * updateStatus and sends taps to the binder. The flags change only through _updateStatus, which
 * rereads them from UserConfig's profile, and finish hands them back to the caller under the same
 * keys. Every activity result goes to the social network service, and an OK result for
 * BindAccountPage triggers a repaint.
 */
package com.talrato.placey.ui.profile

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.talrato.app.util.RequestCode
import com.talrato.placey.R
import com.talrato.placey.base.AppToolbar
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.model.user.Profile
import com.talrato.placey.model.user.User
import com.talrato.placey.model.user.UserProfile
import com.talrato.placey.service.core.ServiceRegistry
import com.talrato.placey.util.Analytics
import com.talrato.placey.widget.haptic.HapticActionBar
import com.talrato.sdk.UserConfig

class LinkAccountPage : LayerFragment(R.layout.profile_link_account_page) {
    private var accountBinder: SocialAccountBinder? = null

    private lateinit var mUserProfile: UserProfile
    private lateinit var mProfile: Profile
    /**
     * 1 is shown as linked; updateStatus writes "connected" only for 1 and makes the row clickable
     * only for 0, so any other value does neither.
     */
    private var facebookBinding: Int = 0
    private var googleBinding: Int = 0

    override fun onFragmentCreated(view: View, savedInstanceState: Bundle?) {
        super.onFragmentCreated(view, savedInstanceState)

        initActionBar()
        updateStatus()

        // Each tap goes to the binder built in onCreate.
        view.findViewById<TextView>(R.id.connectToFacebookTextView).setOnClickListener { accountBinder!!.connectFacebook() }
        view.findViewById<TextView>(R.id.connectToGoogleTextView).setOnClickListener { accountBinder!!.connectGoogle() }
    }

    private fun initActionBar() {
        val actionBar = view!!.findViewById<HapticActionBar>(R.id.actionBar)
        actionBar.setTitle(R.string.link_account)
        actionBar.setButtonClickListener(0) { onBackPressed() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mUserProfile = UserConfig.getUserProfile()
        mProfile = mUserProfile.profile
        mUserProfile.user
        accountBinder = SocialAccountBinder(this)
        val arguments = arguments
        if (arguments != null) {
            // Missing keys default to 0, so a page opened without arguments shows both rows as not
            // linked.
            facebookBinding = arguments.getInt("isFacebookBinding", 0)
            googleBinding = arguments.getInt("isGoogleBinding", 0)
        }
    }

    fun trackSignUp(isNewAccount: Boolean) {
        // Sign-up events fire only for a new account whose profile's needSafegaurd() returns
        // false.
        if (isNewAccount && !mProfile.privateInfo.needSafegaurd()) {
            Analytics.trackEvent("SetUp", "SetUp")
            Analytics.logEvent("sign_up")
        }
    }

    fun onUserUpdated(mUser: User) {
        // Repaints from facebookBinding and googleBinding as they currently stand.
        updateStatus()
    }

    override fun deliverResult(requestCode: Int, result: Int, extra: Bundle?) {
        super.deliverResult(requestCode, result, extra)

        // Cancelled or failed results are dropped before the request code is checked.
        if (result != Activity.RESULT_OK)
            return

        // isAdded guards updateStatus, which dereferences the view.
        if (requestCode == BindAccountPage.requestCode && isAdded) {
            onUserUpdated(UserConfig.getUser())
        }
    }

    override fun onInvalidateToolbar(toolbar: AppToolbar) {
        toolbar.reset()
        toolbar.hide()
    }

    /**
     * For facebookBinding 1 the row reads "connected" in black and is set not clickable; for 0 the
     * text is left as it is and the row is set clickable. Text is only ever set, never reset, so a
     * row marked connected keeps that text until the view is rebuilt.
     */
    private fun updateStatus() {
        if (facebookBinding == 1) {
            view!!.findViewById<TextView>(R.id.connectToFacebookTextView).setText(R.string.connected)
            view!!.findViewById<TextView>(R.id.connectToFacebookTextView).setTextColor(Color.BLACK)
        }
        view!!.findViewById<TextView>(R.id.connectToFacebookTextView).isClickable = facebookBinding == 0
        if (googleBinding == 1) {
            view!!.findViewById<TextView>(R.id.connectToGoogleTextView).setText(R.string.connected)
            view!!.findViewById<TextView>(R.id.connectToGoogleTextView).setTextColor(Color.BLACK)
        }
        val googleTextView = view!!.findViewById<TextView>(R.id.connectToGoogleTextView)
        var clickable = true
        if (googleBinding != 0) {
            clickable = false
        }
        googleTextView.isClickable = clickable
    }

    /**
     * The keys match the ones onCreate reads, so the caller can pass this result straight back as
     * arguments.
     */
    override fun finish() {
        val result = Bundle()
        result.putInt("isFacebookBinding", facebookBinding)
        result.putInt("isGoogleBinding", googleBinding)
        setResult(Activity.RESULT_OK, result)
        super.finish()
    }

    /**
     * runWhenAdded defers the repaint until the fragment is added, because updateStatus needs the
     * view.
     */
    fun _updateStatus() {
        val privateInfo = UserConfig.getProfile().privateInfo
        facebookBinding = privateInfo.facebookBinding
        googleBinding = privateInfo.googleBinding
        runWhenAdded { updateStatus() }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result is forwarded whatever its request code.
        ServiceRegistry.getInstance(context).socialNetworkService.onActivityResult(requestCode, resultCode, data)
    }

    companion object {
        private val TAG = LinkAccountPage::class.java.simpleName

        @JvmField
        val requestCode = RequestCode.generate()
    }
}
