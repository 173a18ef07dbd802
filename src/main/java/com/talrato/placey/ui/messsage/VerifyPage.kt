/*
 * On creation the page registers for headshot broadcasts, builds the time zone list, wires the
 * fields and asks for the account detail. The user id is checked while it is typed: first locally,
 * then with the server unless it equals the original id. On save the password and e-mail are
 * checked locally, and the three update requests then share one CompletionBarrier whose completion
 * runs VerifyPageSaveChangeObserver. The validity and save flags are page state that the callbacks
 * and helper listeners write.
 */
package com.talrato.placey.ui.messsage

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.talrato.app.core.CompletionBarrier
import com.talrato.app.function.Callback
import com.talrato.app.util.RequestCode
import com.talrato.placey.R
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.base.LocalBroadcast
import com.talrato.placey.component.CustomEditText
import com.talrato.placey.model.user.AccountDetail
import com.talrato.placey.model.user.Profile
import com.talrato.placey.model.user.User
import com.talrato.placey.model.user.UserProfile
import com.talrato.placey.util.Dumps
import com.talrato.placey.util.UserUtils
import com.talrato.placey.widget.LoadingIndicator
import com.talrato.placey.widget.ProgressWheel
import com.talrato.placey.widget.dialog.ListDialog
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.DeviceManager
import com.talrato.sdk.ResponseException
import com.talrato.sdk.UserConfig
import com.talrato.sdk.api.AccountApi
import com.talrato.sdk.api.ProfileApi
import com.talrato.sdk.callback.BooleanCallback
import java.util.TimeZone

/**
 * The account verification page an official account asks for from a conversation (MessagePage
 * takes its result: needVerifyEmail): user id, password, e-mail, time zone and industry, with the
 * headshot. Save sends the changes and finishes with RESULT_OK once all of them are accepted.
 */
class VerifyPage : LayerFragment(R.layout.verify_page, false) {
    companion object {
        val TAG: String = VerifyPage::class.java.simpleName

        /**
         * The code is taken once when the companion is initialised, so every opening of the page
         * uses the same request code.
         */
        @JvmField
        val requestCode: Int = RequestCode.generate()

        /** Opens the page over [parent], which gets its result. */
        @JvmStatic
        fun open(parent: LayerFragment) {
            parent.startFragmentForResult(VerifyPage(), requestCode, null)
        }
    }

    /** State the headshot broadcasts leave for the page. */
    class Prefs {
        var invalidated: Boolean = false
    }

    val prefs = Prefs()
    var user: User = UserConfig.getUser()
    /**
     * originalUser is the baseline: a typed id equal to its uid skips the server check, and the
     * headshot is loaded from it.
     */
    var originalUser: User = UserConfig.getUser()
    var profile: Profile = UserConfig.getProfile()
    var accountDetail: AccountDetail? = null

    /**
     * The flags start true and are only turned false by a failing check or request.
     */
    var usernameValid = true
    var passwordVerified = true
    var emailValid = true
    var saveSucceeded = true
    var saveInProgress = false

    /** Counts the save requests down; an account detail error counts down through it too. */
    var saveBarrier: CompletionBarrier? = null

    /**
     * Both arrays are read lazily through resources, so the fragment must be attached first.
     * Entries must stay aligned by index, since the name shown is looked up by the position of the
     * stored id.
     */
    val industryTypes: List<String> by lazy { resources.getStringArray(R.array.industry_types).toList() }
    val industryTypeIds: List<String> by lazy { resources.getStringArray(R.array.industry_types_id).toList() }
    var industry: String = ""
    var accountType: String = AccountDetail.ACCOUNT_TYPE_NONE
    var timezoneId: String = ""
    var timeZone: TimeZone? = null
    var timeZoneList: List<TimeZone>? = null

    /** A fresh query of the signed-in user's profile. */
    val queryUserTask: ApiCallback<UserProfile>
        get() = DeviceManager.fetchUserProfile(user)

    private val receiver = VerifyPageBroadcastReceiver(this)

    /**
     * An empty AccountDetail is created and kept on first need, so populateViews and save work
     * before any detail has arrived.
     */
    fun requireAccountDetail(): AccountDetail = accountDetail ?: AccountDetail().also { accountDetail = it }

    private fun field(id: Int): CustomEditText = requireView().findViewById(id)

    override fun onFragmentCreated(view: View, savedInstanceState: Bundle?) {
        super.onFragmentCreated(view, savedInstanceState)
        // The receiver is unregistered in onDestroyView, so it lives only as long as the view.
        LocalBroadcast.register(context, receiver, "ev.FFMpegConvertProgress", "ev.InvalidateProfileHeadshot")
        // The time zone dialog lists display names in this list's order.
        timeZoneList = TimeZone.getAvailableIDs().map { TimeZone.getTimeZone(it) }

        field(R.id.userNameEditText).addTextChangedListener2(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                // An invalid id sets the flag false at once and makes no request.
                if (!validateUsername(s)) {
                    usernameValid = false
                    return
                }
                // Otherwise usernameValid keeps its earlier value until the availability answer
                // reaches VerifyPageCheckUserNameExist.
                if (s.toString() == originalUser.uid) usernameValid = true
                else AccountApi.isUserIdAvailable(s.toString()).then(VerifyPageCheckUserNameExist(this@VerifyPage, s))
            }
        })
        field(R.id.industryTypeEditText).setOnClickListener(VerifyPageIndustryClickListener(this))
        field(R.id.timeZoneEditText).setOnClickListener {
            // Focus moves off the fields before the dialog opens.
            focusRoot()
            val dialog = ListDialog(requireActivity())
            dialog.setItems(timeZoneList!!.map { it.displayName })
            dialog.setOnItemClickListener(VerifyPageTimeZoneFilter(this))
            dialog.show()
        }
        view.findViewById<View>(R.id.resendButton).setOnClickListener(VerifyPageResendClickListener(this))
        view.findViewById<View>(R.id.saveButton).setOnClickListener { save() }

        refreshHeadshot()
        LoadingIndicator.show(context)
        ProfileApi.getAccountDetail(user.id).then(VerifyPageQueryAccountDetail(this))
    }

    override fun onDestroyView() {
        LocalBroadcast.unregister(context, receiver)
        super.onDestroyView()
    }

    /** Fills the fields from the user and the account detail. */
    fun populateViews() {
        val detail = requireAccountDetail()
        field(R.id.userNameEditText).setText(user.uid)
        field(R.id.emailEditText).setText(detail.email)
        timezoneId = detail.timezone
        // An empty time zone id leaves timeZone null, so the field gets no text.
        timeZone = if (detail.timezone.isEmpty()) null else TimeZone.getTimeZone(detail.timezone)
        field(R.id.timeZoneEditText).setText(timeZone?.displayName)
        industry = detail.industry
        accountType = detail.accountType
        // An id missing from industryTypeIds gives index -1 and a blank field. An id at index 2
        // shows the name at index 2.
        val index = industryTypeIds.indexOf(detail.industry)
        field(R.id.industryTypeEditText).setText(if (index >= 0) industryTypes[index] else "")
        // The resend button shows only when an e-mail is on file and has not been verified.
        requireView().findViewById<View>(R.id.resendButton).visibility =
                if (detail.email.isNotEmpty() && !detail.isEmailVerified()) View.VISIBLE else View.GONE
    }

    /** A user id of the allowed form that holds no reserved word. */
    fun validateUsername(editable: Editable): Boolean {
        val uid = editable.toString()
        // The id must pass the uid form check and contain no reserved word; on failure the error
        // is shown on the field.
        val valid = Dumps.isValidUid(uid) && !UserUtils.containsReservedWord(context, uid)
        if (!valid) field(R.id.userNameEditText).setError(getString(R.string.invalid_username))
        return valid
    }

    fun showHeadshotProgress(progress: Int) {
        // Both the overlay and the wheel are made visible here; nothing in this method hides them.
        requireView().findViewById<View>(R.id.headshotUploadingView).visibility = View.VISIBLE
        requireView().findViewById<ProgressWheel>(R.id.headshotProgressWheel).apply {
            visibility = View.VISIBLE
            setProgress(progress)
        }
    }

    fun refreshHeadshot() {
        UserUtils.loadHeadshot(requireContext(), originalUser, requireView().findViewById<ImageView>(R.id.headshotImageView))
    }

    /** Takes the focus off the fields (the root view takes it). */
    fun focusRoot() {
        requireView().findViewById<LinearLayout>(R.id.verifyRoot).requestFocus()
    }

    private fun save() {
        focusRoot()
        val uid = field(R.id.userNameEditText).getText()
        val password = field(R.id.passwordEditText).getText()
        val email = field(R.id.emailEditText).getText()
        // The password needs at least six characters and must match the confirmation field;
        // "abc12" fails on length.
        passwordVerified = password.length >= 6 && password == field(R.id.confirmPasswordEditText).getText()
        emailValid = Dumps.isValidEmail(email)
        // When any check fails, the observer runs directly without a barrier or any request.
        if (!usernameValid || !passwordVerified || !emailValid) {
            VerifyPageSaveChangeObserver(this).call()
            return
        }

        LoadingIndicator.show(context)
        // The result flag is reset before each round so that a failure from an earlier save does
        // not carry over.
        saveSucceeded = true
        saveInProgress = false
        // The count of 3 matches the three requests below. Each callback counts down once, on
        // success or on error, so the observer runs only after all three have answered.
        val barrier = CompletionBarrier(3)
        saveBarrier = barrier
        barrier.setOnComplete(VerifyPageSaveChangeObserver(this))
        ProfileApi.updateUserId(uid).then(object : BooleanCallback() {
            override fun onSuccess(success: Boolean) {
                // The result is combined with AND, so a false from any request stays false.
                saveSucceeded = saveSucceeded && success
                barrier.countDown()
            }

            override fun onError(e: ResponseException) {
                saveSucceeded = false
                barrier.countDown()
            }
        })
        AccountApi.updatePassword(password).then(object : BooleanCallback() {
            override fun onSuccess(success: Boolean) {
                // The password request's answer overwrites passwordVerified for the observer.
                passwordVerified = success
                barrier.countDown()
            }

            override fun onError(e: ResponseException) {
                passwordVerified = false
                barrier.countDown()
            }
        })
        // A missing birthday is passed as 0. The old e-mail from the account detail and the new
        // one go to the callback together.
        val birthday = profile.privateInfo.birthday_timestamp ?: 0L
        ProfileApi.updateAccountDetail(timezone = timezoneId, industry = industry, accountType = accountType, email = email)
                .then(AccountDetailCallback(this, birthday, requireAccountDetail().email, email, Callback { barrier.countDown() }))
    }
}
