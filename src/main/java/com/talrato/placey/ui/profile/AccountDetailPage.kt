/*
 * Shows and edits the signed-in user's account details: phone with country code, birthday, email,
 * password and linked accounts, plus time zone/currency, account type and industry for business
 * users. onCreate reads the cached profile from UserConfig, and onFragmentCreated fills fields
 * from that cache and wires the click handlers. bindUser then starts queryAccountDetail, which
 * fetches AccountDetail from ProfileApi and overwrites the views once the page is added. Birthday,
 * account type and industry edits are sent at once through updateAccountDetail, while a phone edit
 * is sent only when the user goes back. On back, a CompletionBarrier waits for
 * loadVerificationStatus before the page finishes or warns that no custom password is set.
 */
package com.talrato.placey.ui.profile

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.DatePicker
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.talrato.app.util.RequestCode
import com.talrato.app.function.Callback
import com.talrato.app.core.CompletionBarrier
import com.talrato.app.log.Logger
import com.talrato.placey.R
import com.talrato.placey.base.AppToolbar
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.base.prefs.UserPrefs
import com.talrato.placey.model.user.AccountDetail
import com.talrato.placey.model.user.Profile
import com.talrato.placey.model.user.User
import com.talrato.placey.model.user.UserProfile
import com.talrato.placey.model.user.VerificationInfo
import com.talrato.placey.util.Analytics
import com.talrato.placey.util.CountryCodeUtil
import com.talrato.placey.util.ToastUtils
import com.talrato.placey.widget.AppImageView
import com.talrato.placey.widget.DialogBuilder
import com.talrato.placey.widget.LoadingIndicator
import com.talrato.placey.widget.dialog.ConfirmDialog
import com.talrato.placey.widget.dialog.ListDialog
import com.talrato.placey.widget.haptic.HapticActionBar
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.UserConfig
import com.talrato.sdk.api.AccountApi
import com.talrato.sdk.api.ProfileApi
import com.talrato.sdk.callback.BooleanCallback
import com.google.common.collect.Lists
import com.hbb20.CountryCodePicker
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale

class AccountDetailPage : LayerFragment(R.layout.setting_account_detail, false) {
    /**
     * These three are set from UserConfig in onCreate, so every later method depends on onCreate
     * having run first.
     */
    private lateinit var mUser: User
    private lateinit var mProfile: Profile
    private lateinit var mUserProfile: UserProfile
    @Volatile
    private lateinit var accountDetail: AccountDetail
    private lateinit var prefs: UserPrefs
    /**
     * Id of the last industry picked in the dialog, taken from R.array.industry_types_id; empty
     * until a pick is made.
     */
    private var industryType: String = ""
    /**
     * Shared formatter used both to turn birthday timestamps into text and to parse the
     * month/day/year text built in applyBirthday, so its pattern has to accept that text.
     */
    private val birthdateFormat: SimpleDateFormat = AccountDetail.DATE_FORMATTER

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = UserPrefs.getInstance(requireContext())
        mUserProfile = UserConfig.getUserProfile()
        mProfile = mUserProfile.profile
        mUser = mUserProfile.user
        // Business and personal accounts log different event and screen names.
        Analytics.logEvent(if (mUser.isBiz) "BP_AccountDetails_Main" else "Profile_AccountDetails_Main")
        setScreenName(if (mUser.isBiz) "BPSetting_AccountDetailsView" else "ProfileSetting_AccountDetailsView")
    }

    /**
     * Reloads verification info and stores both completion flags in prefs. Only onCompleted calls
     * countDown, so a barrier passed in completes only after the flags have been written.
     * onBackPressed relies on this through a barrier with a count of 1.
     */
    private fun loadVerificationStatus(callback: CompletionBarrier?) {
        ProfileApi.getVerificationInfo(mUser.id).then(object : ApiCallback<VerificationInfo>() {
            override fun onCompleted(result: VerificationInfo) {
                prefs.isAccountDetailComplete = result.accountDetailCard.isAccountDetailComplete()
                prefs.isProfileComplete = result.profileCard.isProfileComplete()
                callback?.countDown()
            }
        })
    }

    private fun setupActionBar() {
        val actionBar = view!!.findViewById<HapticActionBar>(R.id.actionBar)
        actionBar.setTitle(R.string.account_detail)
        // Button 0 goes through onBackPressed, so the action bar's back also saves the phone and
        // runs the verification check.
        actionBar.setButtonClickListener(0) { onBackPressed() }
    }

    /**
     * Logs the sign-up events only when the flag passed in is true and the profile no longer needs
     * safeguarding. deliverResult passes the needSafegaurd value it read before setting
     * passwordModified.
     */
    private fun trackSignUpIfNeeded(passwordChanged: Boolean) {
        if (passwordChanged && !mProfile.privateInfo.needSafegaurd()) {
            Analytics.trackEvent("SetUp", "SetUp")
            Analytics.logEvent("sign_up")
        }
    }

    /**
     * The result is stored before runWhenAdded, so handlers can use it even while the view work is
     * deferred. All view access sits inside runWhenAdded because it calls view!!.
     */
    private fun queryAccountDetail() {
        LoadingIndicator.show(context)
        ProfileApi.getAccountDetail(mUser.id).then(object : ApiCallback<AccountDetail>() {
            override fun onCompleted(source: AccountDetail) {
                this@AccountDetailPage.accountDetail = source
                runWhenAdded {
                    LoadingIndicator.hide()

                    // A positive timestamp wins and is formatted. A null or zero timestamp falls
                    // back to the stored birthday text.
                    var birthday: String? = if (source.birthday_timestamp != null && source.birthday_timestamp!! > 0L) {
                        birthdateFormat.format(Date(source.birthday_timestamp!!))
                    } else {
                        source.birthday
                    }
                    // A missing birthday becomes an empty string in both the field and the cached
                    // profile, so showBirthdayPicker then opens on today.
                    if (birthday == null) {
                        mProfile.privateInfo.birthday = ""
                        birthday = ""
                    }

                    // The regex matches a single backslash and removes every one of them; for
                    // example "3\/5\/1990" becomes "3/5/1990". The cleaned value is also written
                    // back to the cache.
                    if (birthday.contains("\\")) {
                        birthday = birthday.replace("\\\\".toRegex(), "")
                        mProfile.privateInfo.birthday = birthday
                    }

                    // A country code is applied only when it is non-empty and not a bare "+". A
                    // non-numeric code such as "abc" throws NumberFormatException and falls back
                    // to the phone code for the device locale.
                    if (accountDetail.countryCode.length > 0 && accountDetail.countryCode != "+") {
                        try {
                            view!!.findViewById<CountryCodePicker>(R.id.inputCountry)
                                    .setCountryForPhoneCode(accountDetail.countryCode.toInt())
                        } catch (e: NumberFormatException) {
                            e.printStackTrace()
                            view!!.findViewById<CountryCodePicker>(R.id.inputCountry).setCountryForPhoneCode(CountryCodeUtil.getPhoneCode(requireContext(), Locale.getDefault().country).toInt())
                        }
                    }
                    view!!.findViewById<EditText>(R.id.inputPhone).setText(accountDetail.phone)
                    view!!.findViewById<EditText>(R.id.inputBirthday).setText(birthday)

                    // The unverified-email alert appears only for business users who have a
                    // non-empty email that is not verified.
                    view!!.findViewById<AppImageView>(R.id.emailVerifiedAlert).setVisibility(if (mUser.isBiz && source.email.length > 0 && !source.isEmailVerified()) View.VISIBLE else View.GONE)

                    if (mUser.isBiz) {
                        // The dots follow the completion flag stored in prefs, which
                        // loadVerificationStatus writes, not anything in this response.
                        setCompletionDotsVisible(!prefs.isAccountDetailComplete)

                        view!!.findViewById<RelativeLayout>(R.id.accountTypeView).setVisibility(View.VISIBLE)
                        // An account type of "2" shows the business label and the industry row.
                        // Any other non-empty value shows creator and hides industry, and an empty
                        // value hides the industry row.
                        if (accountDetail.accountType.length > 0) {
                            view!!.findViewById<TextView>(R.id.accountTypeValue).setText(if (accountDetail.accountType == "2") R.string.account_type_business else R.string.account_type_creator)
                            if (accountDetail.accountType == "2") {
                                view!!.findViewById<RelativeLayout>(R.id.industryTypeView).setVisibility(View.VISIBLE)
                                view!!.findViewById<TextView>(R.id.industryTypeValue).setText(lookupIndustryName(accountDetail.industry))
                            } else {
                                view!!.findViewById<RelativeLayout>(R.id.industryTypeView).setVisibility(View.GONE)
                            }
                        } else {
                            view!!.findViewById<RelativeLayout>(R.id.industryTypeView).setVisibility(View.GONE)
                        }
                    } else {
                        // All dots are hidden first because setCompletionDotsVisible also hides
                        // passwordDot. The next line must come after it to show the password dot
                        // again when no custom password is set.
                        setCompletionDotsVisible(false)
                        view!!.findViewById<AppImageView>(R.id.passwordDot).setVisibility(if (UserConfig.getProfile().privateInfo.passwordModified) View.GONE else View.VISIBLE)

                        view!!.findViewById<RelativeLayout>(R.id.accountTypeView).setVisibility(View.GONE)
                        view!!.findViewById<RelativeLayout>(R.id.industryTypeView).setVisibility(View.GONE)
                    }
                }
            }
        })
    }

    /**
     * The user argument is only logged. The cached birthday is shown at once, after the same
     * backslash cleanup, and then the server fetch may replace it.
     */
    private fun bindUser(user: User) {
        Logger.debug(TAG, "reload: $user")
        var birthday: String = mProfile.privateInfo.birthday ?: ""
        if (mProfile.privateInfo.birthday == null) mProfile.privateInfo.birthday = ""
        if (birthday.contains("\\")) {
            birthday = birthday.replace("\\\\".toRegex(), "")
            mProfile.privateInfo.birthday = birthday
        }
        view!!.findViewById<EditText>(R.id.inputBirthday).setText(birthday)
        queryAccountDetail()
    }

    /**
     * Callers pass only the fields they change and leave the rest at the empty defaults. On a true
     * result, only non-empty phone, countryCode and birthday are copied into the cached Profile.
     * Timezone, industry and accountType are not mirrored there. For business users, an Intent
     * with the ev.UserRefresh action then goes to startActivitySafely.
     */
    private fun updateAccountDetail(phone: String = "", countryCode: String = "", birthday: String = "",
                                    birthdayTimestamp: Long? = null,
                                    timezone: String = "", industry: String = "", accountType: String = "") {
        ProfileApi.updateAccountDetail(phone = phone, countryCode = countryCode, birthday = birthday,
                birthdayTimestamp = birthdayTimestamp, timezone = timezone, industry = industry, accountType = accountType)
        .then(object : BooleanCallback() {
            override fun onSuccess(result: Boolean) {
                if (result) {
                    if (phone.isNotEmpty()) mProfile.publicInfo.phone = phone
                    if (countryCode.isNotEmpty()) mProfile.publicInfo.countryCode = countryCode
                    if (birthday.isNotEmpty()) {
                        Analytics.logEvent(if (mUser.isBiz) "BP_AccountDetails_Birthday" else "Profile_AccountDetails_Birthday")
                        mProfile.privateInfo.birthday = birthday
                    }

                    if (mUser.isBiz) startActivitySafely(Intent("ev.UserRefresh"))
                }
            }
        })
    }

    /** Saves a changed phone number or country code; called when the page is closing. */
    private fun savePhone() {
        // Comparing against the server values needs the fetched detail, so nothing is sent if it
        // never arrived.
        if (!::accountDetail.isInitialized) return
        var phoneNumber = view!!.findViewById<EditText>(R.id.inputPhone).text.toString()
        // Only one leading zero is removed; for example "0912345" becomes "912345".
        if (phoneNumber.startsWith("0")) {
            phoneNumber = phoneNumber.substring(1)
        }
        var countryCode = view!!.findViewById<CountryCodePicker>(R.id.inputCountry).selectedCountryCode
        // Unchanged values are blanked so only real changes are sent. For example, if the picker
        // still shows the server's code, countryCode becomes "". When both values end up empty, no
        // request is made.
        countryCode = if (countryCode == accountDetail.countryCode) "" else countryCode
        phoneNumber = if (phoneNumber == accountDetail.phone) "" else phoneNumber
        if (countryCode.isEmpty() && phoneNumber.isEmpty()) return
        Analytics.logEvent(if (mUser.isBiz) "BP_AccountDetails_Phone" else "Profile_AccountDetails_Phone")
        updateAccountDetail(phone = phoneNumber, countryCode = countryCode)
    }

    /**
     * DatePicker months are zero-based, so year 1990, month 2, date 5 gives "3/5/1990". That text
     * is parsed with birthdateFormat, and both the text and its epoch millis are sent.
     */
    private fun applyBirthday(year: Int, month: Int, date: Int) {
        val birthday = "${month + 1}/$date/$year"
        view!!.findViewById<EditText>(R.id.inputBirthday).setText(birthday)
        val timestamp = birthdateFormat.parse(birthday)
        updateAccountDetail(birthday = birthday, birthdayTimestamp = timestamp.time)
    }

    /**
     * Toggles the "not complete" banner and all six dots together. Callers that need passwordDot
     * in a different state set it afterwards.
     */
    private fun setCompletionDotsVisible(visible: Boolean) {
        view!!.findViewById<LinearLayout>(R.id.viewProfileNotComplete).visibility = if (visible) View.VISIBLE else View.GONE
        view!!.findViewById<AppImageView>(R.id.emailDot).visibility = if (visible) View.VISIBLE else View.GONE
        view!!.findViewById<AppImageView>(R.id.passwordDot).visibility = if (visible) View.VISIBLE else View.GONE
        view!!.findViewById<AppImageView>(R.id.timeZoneAndCurrencyDot).visibility = if (visible) View.VISIBLE else View.GONE

        view!!.findViewById<AppImageView>(R.id.accountTypeDot).visibility = if (visible) View.VISIBLE else View.GONE
        view!!.findViewById<AppImageView>(R.id.industryTypeDot).visibility = if (visible) View.VISIBLE else View.GONE
    }

    private fun showBirthdayPicker() {
        UserConfig.getUser()
        val userProfile = mProfile

        // Strips backslashes from the cached birthday before it is split, so "3\/5\/1990" splits
        // like "3/5/1990".
        var birthdayValue = userProfile.privateInfo.birthday
        if (birthdayValue != null) {
            if (birthdayValue.contains("\\")) {
                birthdayValue = birthdayValue.replace("\\\\".toRegex(), "")
                mProfile.privateInfo.birthday = birthdayValue
            }
        }

        val calendar = Calendar.getInstance()
        var year: Int
        var month: Int
        var day: Int
        val birthdayObj = userProfile.privateInfo.birthday
        var birthdayParts: Array<String>
        // The picker opens on the cached month/day/year when it has at least three parts; for
        // example "3/5/1990" gives month 2, day 5, year 1990. An empty birthday, or one with fewer
        // than three parts, opens on today.
        when {
            birthdayObj == null || birthdayObj == "" -> {
                year = calendar.get(Calendar.YEAR)
                month = calendar.get(Calendar.MONTH)
                day = calendar.get(Calendar.DAY_OF_MONTH)
            }
            else -> {
                birthdayParts = birthdayObj.split("/").toTypedArray()

                if (birthdayParts.size >= 3) {
                    month = Integer.parseInt(birthdayParts[0]) - 1
                    day = Integer.parseInt(birthdayParts[1])
                    year = Integer.parseInt(birthdayParts[2])
                } else {
                    year = calendar.get(Calendar.YEAR)
                    month = calendar.get(Calendar.MONTH)
                    day = calendar.get(Calendar.DAY_OF_MONTH)
                }
            }
        }

        val dialog = DatePickerDialog(requireContext(), object : DatePickerDialog.OnDateSetListener {
            override fun onDateSet(view: DatePicker?, year: Int, month: Int, date: Int) {
                applyBirthday(year, month, date)
            }}, year, month, day)
        val dialogDatePicker = dialog.datePicker
        // The calendar still holds the current time, so dates in the future cannot be picked.
        dialogDatePicker.maxDate = calendar.timeInMillis

        showDialog(dialog)
    }

    /**
     * R.array.industry_types_id and R.array.industry_types are read as parallel arrays, matched by
     * index. An id that is not in the list returns "".
     */
    private fun lookupIndustryName(id: String): String {
        val ids = requireContext().resources.getStringArray(R.array.industry_types_id)
        val names = requireContext().resources.getStringArray(R.array.industry_types)
        for (i in ids.indices) {
            if (id == ids[i]) {
                return names[i]
            }
        }

        return ""
    }

    override fun onFragmentCreated(view: View, savedInstanceState: Bundle?) {
        super.onFragmentCreated(view, savedInstanceState)
        this.setupActionBar()

        // Dots start hidden and stay that way until queryAccountDetail decides, based on the
        // account type and prefs.
        this.setCompletionDotsVisible(false)

        bindUser(mUser)

        view.findViewById<RelativeLayout>(R.id.emailView).setOnClickListener {
            val args = Bundle()
            // The current email goes out under "data", and deliverResult reads the new one back
            // under the same key for EMAIL_REQUEST_CODE.
            args.putString("data", mProfile.privateInfo.email)
            startFragmentForResult(ChangeEmailPage(), EMAIL_REQUEST_CODE, args)
        }

        view.findViewById<RelativeLayout>(R.id.timeZoneAndCurrencyView).visibility = if (mUser.isBiz) View.VISIBLE else View.GONE

        // The birthday field cannot take focus, and the touch listener returns true for every
        // event, so the keyboard never opens. Only ACTION_UP opens the picker, so one tap shows
        // one dialog.
        view.findViewById<EditText>(R.id.inputBirthday).isFocusable = false
        val tappingListener = View.OnTouchListener { _, event ->
            if (event!!.action == MotionEvent.ACTION_UP) {
                showBirthdayPicker()
            }
            true
        }
        view.findViewById<EditText>(R.id.inputBirthday).setOnTouchListener(tappingListener)

        // The cached country code is used unless it is empty or a bare "+". In that case the phone
        // code for the device locale is used. A non-numeric result is only logged, and the picker
        // keeps its current country.
        val localeCountry = Locale.getDefault().country
        var countryCode: String? = if (!TextUtils.isEmpty(mProfile.publicInfo.countryCode)) {
            if (mProfile.publicInfo.countryCode != "+") mProfile.publicInfo.countryCode else ""
        } else ""
        // Fallback to default region information.
        if (TextUtils.isEmpty(countryCode)) countryCode = CountryCodeUtil.getPhoneCode(requireContext(), localeCountry)
        if (!countryCode.isNullOrEmpty()) {
            try {
                view.findViewById<CountryCodePicker>(R.id.inputCountry)
                        .setCountryForPhoneCode(countryCode.toInt())
            }
            catch (e: NumberFormatException) {
                Logger.error(e)
            }
        }
        // This first shows the cached phone; queryAccountDetail may replace it with the server
        // value.
        view.findViewById<EditText>(R.id.inputPhone).setText(mProfile.publicInfo.phone)
        view.findViewById<EditText>(R.id.inputPhone).addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                // Do nothing.
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                // Do nothing.
            }
            // Removes every space the user types. Each deletion shortens the builder, so
            // countSpace shifts later indices back. For "12 34 5", the space at 2 is deleted at 2,
            // and the space at 5 is deleted at 4, giving "12345".
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val builder = SpannableStringBuilder(s)
                var countSpace = 0
                for (idx in 0 until s!!.length) {
                    if (s[idx] == ' ') {
                        builder.delete(idx - countSpace, idx + 1 - countSpace)
                        countSpace++
                    }
                }
                // The text is reset only when something was removed. setText fires this listener
                // again, but that pass finds no spaces and stops. The cursor then moves to the
                // end.
                if(s.toString() != builder.toString()){
                    view.findViewById<EditText>(R.id.inputPhone).apply {
                        setText(builder)
                        setSelection(builder.length)
                    }
                }
            }
        })
        view.findViewById<AppImageView>(R.id.emailVerifiedAlert).setOnClickListener { v ->
            if (!::accountDetail.isInitialized) {
                ToastUtils.show(context, R.string.unknown_error)
                return@setOnClickListener
            }
            // The fetched email is inserted, in black between line breaks, into the localized
            // message, which is then rendered with Html.fromHtml.
            val resendVerifyText = String.format(v.context.getString(R.string.content_resend_verify_your_email), "<br><font color=\"#000000\">" + accountDetail.email + "</font><br>")
            ConfirmDialog.ConfirmDialogBuilder(v.context).apply {
                setTitle(getString(R.string.title_verify_your_email))
                setMessage(Html.fromHtml(resendVerifyText))
                setPositiveText(getString(R.string.resend_email))
                setPositiveListener(object : ConfirmDialog.ConfirmDialogListener {
                    override fun onClick(dialog: ConfirmDialog?) {
                        // The confirmation dialog appears only when the resend request returns
                        // true, and only after the page is added.
                        AccountApi.resendVerificationEmail(mUser.id).then(object : BooleanCallback() {
                            override fun onSuccess(result: Boolean) {
                                if (result) {
                                    runWhenAdded {
                                        ConfirmDialog.ConfirmDialogBuilder(v.context).apply {
                                            setTitle(R.string.title_verify_your_email)
                                            setCancelable(false)
                                            setMessage(R.string.email_sent_content)
                                            setPositiveText(R.string.ok)
                                            show()
                                        }
                                    }
                                }
                            }
                        })

                        // The first dialog closes as soon as the request starts, without waiting
                        // for its result.
                        dialog?.dismiss()
                    }
                })
                setNegativeText(getString(R.string.cancel))
                setPositiveTextColor(R.color.white)
                setNegativeTextColor(R.color.label_l2)
                setNegativeListener(object : ConfirmDialog.ConfirmDialogListener {
                    override fun onClick(dialog: ConfirmDialog?) {
                        dialog?.dismiss()
                    }
                })
                show()
            }
        }
        view.findViewById<RelativeLayout>(R.id.changePassword).setOnClickListener {
            val args = Bundle()
            // passwordModified is sent as isResetPwd. ChangePasswordPage.DEFAULT_MODE serves as
            // the request code, which deliverResult matches.
            args.putBoolean("isResetPwd", UserConfig.getProfile().privateInfo.passwordModified)
            startFragmentForResult(ChangePasswordPage(), ChangePasswordPage.DEFAULT_MODE, args)
        }

        view.findViewById<RelativeLayout>(R.id.linkAccountView).setOnClickListener {
            if (!::accountDetail.isInitialized) {
                ToastUtils.show(context, R.string.unknown_error)
                return@setOnClickListener
            }

            val argsLinkAccountPage = Bundle();
            // The current binding flags go to LinkAccountPage, and deliverResult copies the
            // updated flags back into accountDetail.
            argsLinkAccountPage.putInt("isFacebookBinding",accountDetail.fbIsBinding)
            argsLinkAccountPage.putInt("isGoogleBinding",accountDetail.googleIsBinding)

            startFragmentForResult(LinkAccountPage(), LinkAccountPage.requestCode, argsLinkAccountPage)
        }

        view.findViewById<RelativeLayout>(R.id.timeZoneAndCurrencyView).setOnClickListener {
            if (!::accountDetail.isInitialized) {
                ToastUtils.show(context, R.string.unknown_error)
                return@setOnClickListener
            }

            Analytics.logEvent("BP_AccountDetails_TimeCurrency")
            val argsTimeZoneCurrencyPage = Bundle();
            // Time zone and currency come from the fetched detail, but deliverResult copies back
            // only the time zone.
            argsTimeZoneCurrencyPage.putString("timezone",accountDetail.timezone)
            argsTimeZoneCurrencyPage.putString("currency",accountDetail.currency)

            startFragmentForResult(TimeZoneCurrencyPage(),TimeZoneCurrencyPage.REQUEST_CODE,argsTimeZoneCurrencyPage)
        }

        view.findViewById<RelativeLayout>(R.id.accountTypeView).setOnClickListener {
            if (!::accountDetail.isInitialized) {
                ToastUtils.show(context, R.string.unknown_error)
                return@setOnClickListener
            }

            Analytics.logEvent("BP_AccountDetails_AccountType")
            val dialog = ListDialog(requireActivity())
            // List index 0 is creator and 1 is business. Business stores "2", the same code
            // queryAccountDetail checks, and shows the industry row; creator stores "1" and hides
            // it. The local detail is changed before the request is sent.
            val ids = Lists.newArrayList(R.string.account_type_creator, R.string.account_type_business)
            dialog.setItemResIds(ids)
            dialog.setOnItemClickListener(object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    view.findViewById<TextView>(R.id.accountTypeValue).setText(ids[which])
                    when (ids[which]) {
                        R.string.account_type_business -> {
                            accountDetail.accountType = "2"
                            view.findViewById<RelativeLayout>(R.id.industryTypeView).setVisibility(View.VISIBLE)
                        }
                        R.string.account_type_creator -> {
                            accountDetail.accountType = "1"
                            view.findViewById<RelativeLayout>(R.id.industryTypeView).setVisibility(View.GONE)
                        }
                    }
                    Analytics.logEvent("BP_AccountDetails_AccountTypeSet")

                    updateAccountDetail(accountType = accountDetail.accountType)
                }})
            dialog.show()
        }
        // No isInitialized check is made here because this handler does not read accountDetail.
        view.findViewById<RelativeLayout>(R.id.industryTypeView).setOnClickListener {
            Analytics.logEvent("BP_AccountDetails_IndustryType")
            val dialog = ListDialog(requireActivity())
            val items = ArrayList<String>()
            for (text in requireContext().resources.getStringArray(R.array.industry_types)) {
                items.add(text)
            }
            dialog.setItems(items)
            dialog.setOnItemClickListener(object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    // The index picked in the name list is used directly in
                    // R.array.industry_types_id, so both arrays must keep the same order and
                    // length.
                    industryType = requireContext().resources.getStringArray(R.array.industry_types_id)[which]
                    runWhenAdded {
                        view.findViewById<TextView>(R.id.industryTypeValue).setText(items[which])
                    }
                    Analytics.logEvent("BP_AccountDetails_IndustryTypeSet")
                    updateAccountDetail(industry = industryType)
                }})
            dialog.show()
        }
    }

    /**
     * While this page is visible, the window does not resize for the keyboard. onFragmentInvisible
     * sets a different mode when the page is hidden.
     */
    override fun onFragmentVisible() {
        super.onFragmentVisible()
        requireActivity().window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
    }

    override fun deliverResult(requestCode: Int, resultCode: Int, data: Bundle?) {
        super.deliverResult(requestCode, resultCode, data)
        // Every branch below runs only for RESULT_OK.
        if (resultCode != Activity.RESULT_OK) return

        if (requestCode == EMAIL_REQUEST_CODE) {
            if (data != null) {
                val email = data.getString("data")
                if (email != null) {
                    // The new email goes into accountDetail only if it was fetched. For business
                    // users with a non-empty email, the alert is shown and the cached user is
                    // marked unverified.
                    if (::accountDetail.isInitialized) accountDetail.email = email

                    if (::mUser.isInitialized) {
                        view?.findViewById<AppImageView>(R.id.emailVerifiedAlert)?.visibility = if (mUser.isBiz && email.isNotEmpty()) View.VISIBLE else View.GONE
                        if (mUser.isBiz && email.isNotEmpty()) {
                            UserConfig.getUser().emailVerified = 0
                        }
                    }
                }
            }
        }
        else if (requestCode == ChangePasswordPage.DEFAULT_MODE) {
            val user = UserConfig.getUser()
            // The safeguard state is read before passwordModified is set, and that earlier value
            // goes to trackSignUpIfNeeded.
            val safeguarded = mProfile.privateInfo.needSafegaurd()

            mProfile.privateInfo.passwordModified = true
            // Saving keeps the passwordModified flag on the cached profile, which onBackPressed
            // and the password dot both read.
            UserConfig.save()

            trackSignUpIfNeeded(safeguarded)

            if (!user.isBiz) {
                if (mProfile.privateInfo.passwordModified) {
                    // Only personal accounts hide the password dot here; for business users the
                    // dots follow the completion flag.
                    view!!.findViewById<AppImageView>(R.id.passwordDot).visibility = View.GONE
                }
            }

        }else if (requestCode == TimeZoneCurrencyPage.REQUEST_CODE) {

            accountDetail.timezone = data?.getString("timezone","")!!

        } else if (requestCode == LinkAccountPage.requestCode) {

            // Copied back so that reopening LinkAccountPage starts from the updated flags.
            accountDetail.fbIsBinding = data?.getInt("isFacebookBinding")!!
            accountDetail.googleIsBinding = data.getInt("isGoogleBinding")

        }
    }

    override fun onFragmentInvisible() {
        super.onFragmentInvisible()
        requireActivity().window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
    }

    /**
     * The page draws its own HapticActionBar, so the shared toolbar is reset and hidden.
     */
    override fun onInvalidateToolbar(toolbar: AppToolbar) {
        toolbar.reset()
        toolbar.hide()
    }

    override fun onBackPressed(): Boolean {
        // Moves focus to the root view before savePhone reads the phone field, so the field leaves
        // editing first.
        requireView().isFocusable = true
        requireView().isFocusableInTouchMode = true
        requireView().requestFocus()

        savePhone()   // Update changes.

        // The count of 1 matches the single countDown in loadVerificationStatus. The call on the
        // last line returns before that request finishes.
        val callback = CompletionBarrier(1)
        callback.setOnComplete(object : com.talrato.app.function.Callback {
            override fun call() {
                setResult(Activity.RESULT_OK)
                // With a custom password, the page finishes right away. Without one, a warning
                // popup is shown, and dismissing it finishes the page.
                if (mProfile.privateInfo.passwordModified) finish()
                if( !mProfile.privateInfo.passwordModified ) {
                    val builder = DialogBuilder.create(context)
                    builder.setMessage(R.string.warning_create_custom_password)
                    builder.setOnDismissListener(object : DialogInterface.OnDismissListener {
                        override fun onDismiss(dialog: DialogInterface?) {
                            super@AccountDetailPage.finish()
                        }
                    })
                    builder.addOkButton()
                    showPopup(builder)
                }
            }
        })
        loadVerificationStatus(callback)
        return super.onBackPressed()
    }

    companion object {
        /**
         * Tag used in Logger calls from this class.
         */
        private val TAG = AccountDetailPage::class.java.simpleName

        /**
         * Generated once when the class loads, and matched in deliverResult for the email page
         * result.
         */
        @JvmField
        val EMAIL_REQUEST_CODE = RequestCode.generate()
        @JvmField
        val TIMEZONE_REQUEST_CODE = RequestCode.generate()
    }

}
