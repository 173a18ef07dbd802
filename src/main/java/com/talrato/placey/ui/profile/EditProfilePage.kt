/*
 * Runs the edit-profile screen. It fills a form from the user and profile held in UserConfig,
 * checks each field as it is typed, and on save collects the changed values into a new Profile
 * that it sends through the account manager. Text watchers keep flags such as isValidProfileUid
 * and isNameValid up to date, and validateAllFields and saveProfile read them later, so the flags
 * reflect the most recent edit or check. Business users also get website, email, phone with
 * country, a call-to-action URL, an action-type spinner and a claimed-places row loaded from
 * ShowroomApi. Headshot choices go to capture, gallery or a post list, and their results return
 * through deliverResult, which can download a post video and reopen capture. Broadcast actions
 * registered at creation refresh the headshot, show conversion progress or reload the user.
 */
package com.talrato.placey.ui.profile

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Patterns
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import androidx.appcompat.widget.AppCompatEditText
import com.talrato.app.util.RequestCode
import com.talrato.app.function.Consumer
import com.talrato.app.log.Logger
import com.talrato.bitblast.Action
import com.talrato.placey.R
import com.talrato.placey.base.LocalBroadcast
import com.talrato.placey.base.LayerFragment
import com.talrato.placey.base.AppToolbar
import com.talrato.placey.base.FileSystem
import com.talrato.placey.base.PermissionRequest2.PermissionCallback
import com.talrato.placey.base.PermissionRequest2
import com.talrato.placey.base.PermissionRequest2.PermissionResult
import com.talrato.placey.base.prefs.UserPrefs
import com.talrato.placey.model.poi.GeoInfo
import com.talrato.placey.model.post.Post
import com.talrato.placey.model.user.Profile
import com.talrato.placey.model.user.User
import com.talrato.placey.service.core.ServiceRegistry
import com.talrato.placey.service.video.VideoDownloader
import com.talrato.placey.ui.profile.showroom.ClaimedPlaceManagementPage
import com.talrato.placey.ui.capture.CaptureActivity
import com.talrato.placey.ui.common.BizBrowserActivity
import com.talrato.placey.ui.profile.showroom.UserPostListPage
import com.talrato.placey.ui.upgrade.UpgradeAccountFragment
import com.talrato.placey.util.NetworkUtils
import com.talrato.placey.util.DisplayUtils
import com.talrato.placey.util.CountryCodeUtil
import com.talrato.placey.util.Analytics
import com.talrato.placey.util.UserUtils
import com.talrato.placey.util.Dumps
import com.talrato.placey.widget.LoadingIndicator
import com.talrato.placey.widget.dialog.ConfirmDialog
import com.talrato.placey.widget.dialog.ListDialog
import com.talrato.sdk.Promise
import com.talrato.sdk.DeviceManager
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.UserConfig
import com.talrato.sdk.api.ShowroomApi
import com.talrato.sdk.api.UserApi
import com.google.common.collect.Lists
import com.google.common.collect.Maps
import com.google.gson.Gson
import kotlinx.android.synthetic.main.edit_profile_page.*
import org.parceler.Parcels
import java.util.ArrayList
import java.util.Locale

/**
 * A LayerFragment built on the edit_profile_page layout. The user, profile and userProfile fields
 * are read from UserConfig when the page is constructed. Only queryUser replaces them later, and
 * it replaces user and userProfile but not profile.
 */
class EditProfilePage : LayerFragment(R.layout.edit_profile_page, false) {

  /**
   * An empty field counts as valid. Any other text must pass Dumps.isValidEmail after trimming.
   * The result is also stored in isEmailValid, and the field's error is set or cleared to match.
   */
  private fun validateEmail(editable: Editable): Boolean {
    isEmailValid = true
    if (editable.toString().isNotEmpty()) {
      if (!Dumps.isValidEmail(editable.toString().trim { it <= ' ' })) {
        bizEmailEditText.setError(getString(R.string.invalid_email_alert))
        isEmailValid = false
      } else {
        bizEmailEditText.resetError()
      }
    } else {
      bizEmailEditText.resetError()
    }
    return isEmailValid
  }

  /**
   * The only rule is a minimum length. Empty text passes, "123" fails and "1234" passes. No digits
   * or format are checked here.
   */
  private fun validatePhone(editable: Editable): Boolean {
    var isValid = true
    val phone = editable.toString()
    if (phone.isNotEmpty() && phone.length < 4) {
      inputBizPhone.setError(getString(R.string.valid_phone_number))
      isValid = false
    } else {
      inputBizPhone.resetError()
    }
    return isValid
  }

  /**
   * Checks the call-to-action URL field, not the website field, against Patterns.WEB_URL. Empty
   * text passes. The afterTextChanged watcher on bizUrlEditText applies the same rules but returns
   * nothing.
   */
  private fun validateWebsite(editable: Editable): Boolean {
    val url = editable.toString()
    if (url.isEmpty()) {
      bizUrlEditText.resetError()
    } else if (!Patterns.WEB_URL.matcher(url).matches()) {
      bizUrlEditText.setError(getString(R.string.website_valid))
      return false
    } else {
      bizUrlEditText.resetError()
    }
    return true
  }

  /**
   * The profile is complete for a business user when setup is done and the uid has been modified.
   * A non-business user must also have modified the password. When the profile is incomplete,
   * showProfileNotComplete shows every alert marker at once.
   */
  private fun updateProfileCompleteAlert() {
    var completed = true
    if (user.isBiz) {
      if (!prefs.isSetupDone) {
        completed = false
      } else if (!prefs.isSetupDone || !profile.privateInfo.uidModified) {
        completed = false
      }
    }
    if (!user.isBiz) {
      if (!prefs.isSetupDone || !profile.privateInfo.uidModified || !profile.privateInfo.passwordModified) {
        completed = false
      }
    }
    showProfileNotComplete(!completed)
  }

  /**
   * Returns true, and shows destinationError, when the call-to-action URL, phone and email fields
   * are all empty. Returns false, and hides the error, when at least one of them has text. Callers
   * treat true as "destination missing".
   */
  private fun validateDestination(): Boolean {
    if (bizUrlEditText.getText().length == 0 && inputBizPhone.getText().length == 0 && bizEmailEditText.getText().length == 0) {
      destinationError.visibility = View.VISIBLE
      return true
    } else {
      destinationError.visibility = View.GONE
      return false
    }
  }

  /**
   * Compares each form field with the stored value and returns true only if every one matches.
   * onBackPressed uses the result to decide whether to ask about discarding changes. For business
   * users it also fills an empty stored actionType, so this check can change profile.bizInfo.
   */
  private fun isProfileUnchanged(): Boolean {
    if (user.isBiz) {
      if (profile.bizInfo.actionType == "") {
        // Uses the same default as setupBizFields: "6" for empty bizInfo and "1" otherwise. This
        // keeps a blank stored type from counting as a change against the spinner's initial
        // position.
        profile.bizInfo.actionType = if (profile.bizInfo.isEmpty()) "6" else "1"
      }
      // Spinner positions count from 0 and action types from "1", so position 2 matches type "3".
      val validAction = TextUtils.equals((this.actionSpinner.selectedItemPosition + 1).toString(), profile.bizInfo.actionType)
      // When the stored country code is empty, the selected code is compared with itself. In that
      // case any country selection counts as unchanged.
      return if (TextUtils.equals(userNameEditText.getText(), UserConfig.getUser().uid) && TextUtils.equals(profileNameEditText.getText(), user.name) && TextUtils.equals(bioEditText.getText(), profile.publicInfo.about) && TextUtils.equals(bizWebEditText.getText(), profile.bizInfo.web) && TextUtils.equals(bizEmailEditText.getText(), profile.bizInfo.email) && TextUtils.equals(inputBizPhone.getText(), profile.bizInfo.phone) && TextUtils.equals(bizUrlEditText.getText(), profile.bizInfo.redirectPage) && TextUtils.equals(inputBizCountry.selectedCountryCode, if (profile.bizInfo.countryCode.isEmpty()) inputBizCountry.selectedCountryCode else profile.bizInfo.countryCode) && validAction) {
        true
      } else {
        false
      }
    } else {
      return if (TextUtils.equals(userNameEditText.getText(), UserConfig.getUser().uid) && TextUtils.equals(profileNameEditText.getText(), user.name) && TextUtils.equals(bioEditText.getText(), profile.publicInfo.about)) {
        true
      } else {
        false
      }
    }
  }

  /**
   * Text longer than 40 characters is replaced by its first 40 characters, so 45 typed characters
   * become 40. The checks below then use the text that was passed in.
   */
  private fun validateNickname(editable: Editable): Boolean {
    val text = editable.toString()
    if (text.length > 40) {
      profileNameEditText.clearText()
      profileNameEditText.setText(text.substring(0, 40))
    }
    val trimmed = editable.toString().trim { it <= ' ' }
    // isNameValid starts out false and only the final branch sets it to true. saveProfile reads
    // this field after validateAllFields has run.
    isNameValid = false
    if (TextUtils.isEmpty(trimmed)) {
      profileNameEditText.setError(getString(R.string.nickname_prompt))
    } else if (!TextUtils.equals(user.name, text) && UserUtils.containsReservedWord(context, text)) {
      profileNameEditText.setError(getString(R.string.profilename_unavailable))
      isNameValid = false
    } else {
      profileNameEditText.resetError()
      isNameValid = true
    }
    return isNameValid
  }

  /**
   * Set by the username watcher and by checkUserNameExist. saveProfile sends a changed uid only
   * while this is true.
   */
  private var isValidProfileUid = false
  private var isEmailValid = false
  private var isNameValid = false
  private var isNameChanged = false
  private var isBioChanged = false
  private var isPhoneChanged = false
  /**
   * Holds the spinner position plus one, as a string. The value "6" hides the destination section
   * and skips the destination checks.
   */
  private var actionType = "6"
  private lateinit var prefs: UserPrefs
  /**
   * Read from the "cursor_index" argument. 1 focuses the username field, 2 focuses the profile
   * name field, and any other value focuses nothing.
   */
  private var cursorIndex = 0
  private lateinit var mSpinAdapter: ArrayAdapter<CharSequence>
  /**
   * Becomes true after a successful save. A later save with nothing to send then finishes the page
   * with RESULT_OK instead of a plain finish.
   */
  private var shouldReturnResult = false
  /**
   * Set when the claim browser is launched. onFragmentVisible reloads the claimed places on return
   * and clears the flag.
   */
  private var needsReload = false

  /**
   * These are snapshots taken from UserConfig when the page is constructed, not live reads.
   */
  private var userProfile = UserConfig.getUserProfile()
  private var user = UserConfig.getUser()
  private var profile = UserConfig.getProfile()

  init {
    // result is not used
    Maps.newHashMap<Any, Any>()
  }

  /**
   * Stays empty until loadClaimedPlaces completes. The claimed-locations click handler branches on
   * whether it is empty.
   */
  private var claimedPlaces: List<GeoInfo> = Lists.newArrayList()
  /**
   * Of this object, only hType is read back, in refreshHeadshot, to decide whether to replay the
   * headshot video.
   */
  private val originalUser = User() // for checking changes
  private val originalProfile = Profile() // for checking changes

  /**
   * Only RESULT_OK results are handled. Post picks 8193 and 8194 download that post's video and
   * pass 4097 or 4098 on as the capture type. Download errors are printed but not rethrown. A
   * claim result reloads the places. An upgrade result closes this page with "UpgradeAccount" set
   * to true.
   */
  override fun deliverResult(requestCode: Int, resultCode: Int, data: Bundle?) {
    super.deliverResult(requestCode, resultCode, data)
    if (resultCode != Activity.RESULT_OK) return
    if (requestCode == 8193) {
      try {
        downloadPostVideo(4097, data)
      } catch (e: Exception) {
        e.printStackTrace()
      }
    } else if (requestCode == 8194) {
      try {
        downloadPostVideo(4098, data)
      } catch (e: Exception) {
        e.printStackTrace()
      }
    } else if (requestCode == REQ_CAPTURE_CLAIM) {
      loadClaimedPlaces()
    } else if (requestCode == UpgradeAccountFragment.REQUEST_CODE) {
      val data = Bundle()
      data.putBoolean("UpgradeAccount", true)
      finishFragment(Activity.RESULT_OK, data)
    }
  }

  /**
   * prefs is lateinit and is first read by updateProfileCompleteAlert from refreshProfileForm, so
   * it must be assigned here before the form is filled.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    Analytics.logEvent(if (user.isBiz) "BP_EditProfileMain" else "Profile_EditProfileMain")
    prefs = UserPrefs.getInstance(requireContext())
  }

  override fun onFragmentVisible() {
    super.onFragmentVisible()
    // The keyboard is kept visible with pan resizing only while this layer is shown. onFragmentInvisible
    // sets it back to ADJUST_NOTHING.
    requireActivity().window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN or WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
    // needsReload is set true only by the claim-browser path, so returning from that browser
    // refreshes the claimed-places count once.
    if (needsReload) {
      loadClaimedPlaces()
      needsReload = false
    }
  }

  override fun onFragmentInvisible() {
    super.onFragmentInvisible()
    requireActivity().window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
  }

  /**
   * The shared toolbar is hidden because this page drives its own actionBar view, which
   * setupActionBar configures.
   */
  override fun onInvalidateToolbar(toolbar: AppToolbar) {
    toolbar.hide()
    toolbar.reset()
  }

  /**
   * Focus moves to the root view, taking it off any edit field, before the form is compared. When
   * something has changed, true is returned to consume the back press, and super is called later
   * only if the user picks discard.
   */
  override fun onBackPressed(): Boolean {
    requireView().isFocusable = true
    requireView().isFocusableInTouchMode = true
    requireView().requestFocus()
    val unchanged = isProfileUnchanged()
    return if (!unchanged) {
      showDiscardDialog(Consumer<Boolean> { discard ->
        if (discard) {
          super@EditProfilePage.onBackPressed()
        }
      })
      true
    } else {
      super.onBackPressed()
    }
  }

  /**
   * Calls the callback with true when the user discards and with false when the user keeps
   * editing. The dialog can't be cancelled, so only one of those two buttons closes it.
   */
  private fun showDiscardDialog(callback: Consumer<Boolean>) {
    Analytics.logEvent(if (user.isBiz) "BP_EditProfile_DiscardMain" else "Profile_EditProfile_DiscardMain")
    // show dialog
    val builder = ConfirmDialog.ConfirmDialogBuilder(requireContext())
    builder.setTitle(getString(R.string.edit_profile_discard_changes))
    builder.setPositiveText(getString(R.string.discard))
    builder.setNegativeText(getString(R.string.edit_profile_keep_editing))
    builder.setCancelable(false)
    builder.setPositiveBackgroundColor(R.color.primary_light_p1)
    builder.setNegativeTextColor(R.color.primary_p2)
    builder.setPositiveListener(ConfirmDialog.ConfirmDialogListener { dlg: ConfirmDialog? ->
      Analytics.logEvent(if (user.isBiz) "BP_EditProfile_DiscardYes" else "Profile_EditProfile_DiscardYes")
      callback.accept(true)
      dlg?.dismiss()
    })
    builder.setNegativeListener(ConfirmDialog.ConfirmDialogListener { dlg: ConfirmDialog? ->
      Analytics.logEvent(if (user.isBiz) "BP_EditProfile_DiscardNo" else "Profile_EditProfile_DiscardNo")
      callback.accept(false)
      dlg?.dismiss()
    })
    builder.show()
  }

  /**
   * Registers the broadcast receiver, sets up the action bar, draws the headshot and fills the
   * form before it attaches the click handlers and text watchers. For business users, filling the
   * form also starts loading the claimed places.
   */
  override fun onFragmentCreated(view: View, savedInstanceState: Bundle?) {
    super.onFragmentCreated(view, savedInstanceState)
    if (user.isBiz) {
      Analytics.trackScreen("BP_EditProfileView")
    } else {
      Analytics.trackScreen("Profile_EditProfileView")
    }
    cursorIndex = requireArguments().getInt("cursor_index", 0)
    // These three actions are the ones broadcastReceiver handles.
    registerReceiver(broadcastReceiver, true, "ev.InvalidateProfileHeadshot", "ev.FFMpegConvertProgress", "ev.SyncUserProfile")
    setupActionBar()
    refreshHeadshot()
    refreshProfileForm()
    viewHead.setOnClickListener { openHeadshotMenu(false, false) }
    // With no claimed places, a non-business user gets no action, while a business user opens the
    // claim page in the browser and marks the list for reloading. With at least one place, the
    // management page opens with the current list.
    viewClaimedLocations.setOnClickListener {
      if (claimedPlaces.isEmpty()) {
        if (!user.isBiz) return@setOnClickListener
        Analytics.logEvent("BP_EditProfile_ClaimNow")
        val url =
          "/claim?utm_source=ExampleApp&utm_medium=BPEditProfile&utm_campaign=Claim&tracker_source=ExampleApp_BPEditProfile_Claim"
        BizBrowserActivity.launch(requireActivity(), url)
        needsReload = true
      } else {
        Analytics.logEvent("BP_EditProfile_ClaimedLocations")
        ClaimedPlaceManagementPage.start(this, UserConfig.getUser(), claimedPlaces)
      }
    }
    viewAccountDetail.setOnClickListener {
      Analytics.logEvent(if (user.isBiz) "BP_EditProfile_AccountDetailsClick" else "Profile_EditProfile_AccountDetailsClick")
      startFragmentForResult(AccountDetailPage(), AccountDetailPage.TIMEZONE_REQUEST_CODE, null)
    }
    // Tapping the form background hides the display UI and takes the keyboard off the focused
    // field.
    viewEditProfile.setOnClickListener {
      DisplayUtils.hide(activity)
      hideKeyboard()
    }
    userNameEditText.addTextChangedListener2(object : TextWatcher {
      override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
      // Removes every character that Dumps.isValidUserId rejects. d counts the deletions so far,
      // and i - d is that character's index in builder. For example, if a space is rejected, "a b"
      // deletes builder[1] at i=1, then keeps 'b' at builder index 1, giving "ab".
      override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        isValidProfileUid = TextUtils.equals(s, UserConfig.getUser().uid)
        val builder = SpannableStringBuilder(s)
        val n = s!!.length
        var d = 0
        for (i in 0 until n) {
          val c = s[i].toString()
          if (!Dumps.isValidUserId(c)) {
            builder.delete(i - d, i + 1 - d)
            d++
          }
        }
        // The text is rewritten only when something was removed. The cursor then moves to the end.
        if (!TextUtils.equals(s, builder)) {
          userNameEditText.clearText()
          userNameEditText.setText(builder.toString())
          userNameEditText.setSelection(builder.length)
        }
        // A count of 0 means this change inserted nothing, as with a deletion. The uid is marked
        // invalid and the error shows until the server check or validateUsername clears it.
        if (count == 0) {
          isValidProfileUid = false
          userNameEditText.setError(getString(R.string.invalid_username))
        }
      }

      // Every edit sends a name-exists request. Replies for outdated text are dropped in
      // checkUserNameExist.
      override fun afterTextChanged(s: Editable?) {
        checkUserNameExist(s!!)
      }
    })
    profileNameEditText.addTextChangedListener2(object : TextWatcher {
      override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
      override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
      override fun afterTextChanged(s: Editable?) {
        validateNickname(s!!)
      }
    })
    bioEditText.addTextChangedListener2(object : TextWatcher {
      override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
      override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
      override fun afterTextChanged(s: Editable?) {}
    })

    //Biz fields changes
    bizEmailEditText.addTextChangedListener2(object : TextWatcher {
      override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
      override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
      override fun afterTextChanged(s: Editable?) {
        validateEmail(s!!)
      }
    })
    inputBizPhone.addTextChangedListener2(object : TextWatcher {
      override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
      // Strips spaces using the same index-shifting scheme as the username watcher, so "12 34"
      // becomes "1234". The text is rewritten only when a space was found, and the cursor then
      // moves to the end.
      override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        val builder = SpannableStringBuilder(s)
        val n = s!!.length
        var d = 0
        for (i in 0 until n) {
          val c = s[i]
          if (c == ' ') {
            builder.delete(i - d, i + 1 - d)
            d++
          }
        }
        if (s.toString() != builder.toString()) {
          inputBizPhone.setText(builder)
          inputBizPhone.setSelection(builder.length)
        }
      }

      override fun afterTextChanged(s: Editable?) {
        validatePhone(s!!)
      }
    })
    bizWebEditText.addTextChangedListener2(object : TextWatcher {
      override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
      override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
      override fun afterTextChanged(s: Editable?) {
        validateWebUrl(s!!)
      }
    })
    // Shows or clears the error only. The same rules return a result in validateWebsite.
    bizUrlEditText.addTextChangedListener2(object : TextWatcher {
      override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
      override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
      override fun afterTextChanged(s: Editable?) {
        val url = s.toString()
        if (url.isEmpty()) {
          bizUrlEditText.resetError()
        } else if (!Patterns.WEB_URL.matcher(url).matches()) {
          bizUrlEditText.setError(getString(R.string.website_valid))
        } else {
          bizUrlEditText.resetError()
        }
      }
    })
    textUpgradeBizAccount.setOnClickListener {
      Analytics.logEvent("Profile_EditProfile_UpgradeAccount")
      startFragmentForResult(UpgradeAccountFragment(), UpgradeAccountFragment.REQUEST_CODE, null)
    }
    // refreshProfileForm has already set this visibility through updateProfileCompleteAlert.
    if (viewProfileNotComplete.visibility == View.VISIBLE) {
      Analytics.logEvent(if (user.isBiz) "BP_EditProfile_CompleteItemShow" else "Profile_EditProfile_CompleteItemShow")
    }

    // focus the field picked by the cursor index
    when (cursorIndex) {
      1 -> {
        userNameEditText.requestFocus()
        userNameEditText.showKeyboard()
      }
      2 -> {
        profileNameEditText.requestFocus()
        profileNameEditText.showKeyboard()
      }
    }
  }

  /**
   * Acts only when the focused view is an AppCompatEditText. That view loses focus first, then
   * InputMethodManager hides the keyboard for its window.
   */
  private fun hideKeyboard() {
    val view = activity?.currentFocus
    if (view is AppCompatEditText) {
      val outR = Rect()
      view.getGlobalVisibleRect(outR)
      view.clearFocus()
      val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
      imm.hideSoftInputFromWindow(view.windowToken, 0)
    }
  }

  /**
   * Checks the business website field against Patterns.WEB_URL. Empty text passes.
   */
  private fun validateWebUrl(s: Editable): Boolean {
    val url = s.toString()
    if (url.isEmpty()) {
      bizWebEditText.resetError()
    } else if (!Patterns.WEB_URL.matcher(url).matches()) {
      bizWebEditText.setError(getString(R.string.website_valid))
      return false
    } else {
      bizWebEditText.resetError()
    }
    return true
  }

  /**
   * Applies only local rules: the text must be non-empty, pass Dumps.isValidUserId and, unless it
   * equals the current uid, contain no reserved word. Whether the name is taken is decided in
   * checkUserNameExist.
   */
  private fun validateUsername(s: Editable): Boolean {
    val str = s.toString()
    if (!Dumps.isValidUserId(s.toString()) || str.isEmpty()) {
      userNameEditText.setError(getString(R.string.invalid_username))
      return false
    }
    if (!TextUtils.equals(user.uid, s) && UserUtils.containsReservedWord(context, s.toString())) {
      userNameEditText.setError(getString(R.string.username_unavailable))
      return false
    } else if (!TextUtils.isEmpty(str)) {
      //清除 Alert 信息
      userNameEditText.resetError()
    }
    return true
  }

  // Call API checkUserNameExist()，重復時警示
  private fun checkUserNameExist(s: Editable) {
    // The current uid needs no server check, so its error is cleared and no request is made.
    if (TextUtils.equals(user.uid, s)) {
      userNameEditText.resetError()
      return
    }
    val name = s.toString()
    // The reply is handled on the UI thread. If the activity is gone by then, activity is null and
    // the reply is dropped.
    UserApi.checkUserNameExist(name).then(object : ApiCallback<Pair<String, Boolean>>() {
     override fun onCompleted(ret: Pair<String, Boolean>) {
      val exist = ret.second
      activity?.runOnUiThread(Runnable {
        // A reply for text that has since changed is ignored.
        if (!TextUtils.equals(name, userNameEditText.getText())) return@Runnable
        if (exist) {
          isValidProfileUid = false
          userNameEditText.setError(getString(R.string.user_id_already_exist))
        } else {
          // When the server reports the name as free, the local rules decide whether the uid is
          // valid.
          isValidProfileUid = validateUsername(s)
        }
      })
     }
    })
  }

  // 驗證整個資料表格
  private fun validateAllFields(): Boolean {
    // The username counts as available only when no error is currently shown, for example one left
    // by the server check, and the local rules pass.
    val isUserNameAvailable = userNameEditText.getErrorTextView().visibility == View.GONE && validateUsername(userNameEditText.getEditable())
    val isNameValid = validateNickname(profileNameEditText.getEditable())

    //Biz Fields Validation
    var isURlValid = true
    var isBizEmailValid = true
    var isBizPhoneValid = true
    var callToActionValid = true
    // Business fields are checked only for business users. Action type "6" skips the destination
    // fields. Otherwise, all three destination fields empty makes all three flags false, and if
    // any has text, each field is checked on its own.
    if (user.isBiz) {
      isURlValid = validateWebUrl(bizWebEditText.getEditable())
      if (actionType != "6" && !validateDestination()) {
        isBizEmailValid = validateEmail(bizEmailEditText.getEditable())
        isBizPhoneValid = validatePhone(inputBizPhone.getEditable())
        callToActionValid = validateWebsite(bizUrlEditText.getEditable())
      } else if (actionType != "6" && validateDestination()) {
        isBizEmailValid = false
        isBizPhoneValid = false
        callToActionValid = false
      }
    }
    // Focus and the keyboard go to the first failing field, in this order: nickname, username,
    // website, email, phone, call-to-action URL.
    if (!isNameValid) {
      profileNameEditText.requestFocus()
      profileNameEditText.showKeyboard()
    } else if (!isUserNameAvailable) {
      userNameEditText.requestFocus()
      userNameEditText.showKeyboard()
    } else if (user.isBiz && !isURlValid) {
      bizWebEditText.requestFocus()
      bizWebEditText.showKeyboard()
    } else if (user.isBiz && !isBizEmailValid) {
      bizEmailEditText.requestFocus()
      bizEmailEditText.showKeyboard()
    } else if (user.isBiz && !isBizPhoneValid) {
      inputBizPhone.requestFocus()
      inputBizPhone.showKeyboard()
    } else if (user.isBiz && !callToActionValid) {
      bizUrlEditText.requestFocus()
      bizUrlEditText.showKeyboard()
    }
    return isUserNameAvailable && isNameValid && isURlValid && isBizEmailValid && isBizPhoneValid && callToActionValid
  }

  private fun saveProfile() {
    // Moving focus to the root view takes it off the field being edited before the form is read.
    requireView().isFocusable = true
    requireView().isFocusableInTouchMode = true
    requireView().requestFocus()
    if (!isAdded) return
    val isSameUid = TextUtils.equals(userNameEditText.getText(), UserConfig.getUser().uid)
    Logger.debug(TAG, "saveProfile ... isSameUid: $isSameUid")
    val currUser = UserConfig.getUser()
    val currProfile = UserConfig.getProfile()

    // collect the changed fields
    val newProfile = Profile.createNew()
    if (!validateAllFields()) return
    // The fields below are written into currUser and currProfile before the save is sent; a save
    // that isn't sent or fails puts these back.
    val savedName = currUser.name
    // The Gson round trip makes a separate copy, so the writes below into currProfile don't reach
    // savedProfile. undoUnsavedChanges restores the name and all three info objects from it.
    val savedProfile = Gson().fromJson(Gson().toJson(currProfile), Profile::class.java)
    fun undoUnsavedChanges() {
      currUser.name = savedName
      currProfile.privateInfo = savedProfile.privateInfo
      currProfile.publicInfo = savedProfile.publicInfo
      currProfile.bizInfo = savedProfile.bizInfo
    }
    var newName = profileNameEditText.getText()
    if (isNameValid && !TextUtils.equals(newName, currUser.name)) {
      currUser.name = newName
      isNameChanged = true
    }
    var newBio = bioEditText.getText()
    isBioChanged = !TextUtils.equals(newBio, currProfile.publicInfo.about)
    if (isBioChanged) {
      Analytics.logEvent("Profile_EditProfile_Bio")
      newProfile.publicInfo.about = newBio
    }
    var uid = userNameEditText.getText()
    // A uid made only of whitespace is sent as "".
    if (TextUtils.getTrimmedLength(uid) == 0) {
      uid = ""
    }
    if (currUser.isBiz) {
      newProfile.bizInfo = currProfile.bizInfo
      var phone = inputBizPhone.getText()
      // Only one leading zero is dropped, so "0912345678" becomes "912345678" and "00123" becomes
      // "0123".
      if (phone.startsWith("0")) {
        phone = phone.substring(1)
      }
      isPhoneChanged = !TextUtils.equals(phone, currProfile.bizInfo.phone)
      if (isPhoneChanged) {
        newProfile.bizInfo.phone = phone
      }
      val countryCode = inputBizCountry.selectedCountryCode
      if (!TextUtils.equals(countryCode, currProfile.bizInfo.countryCode)) {
        newProfile.bizInfo.countryCode = countryCode
      }
      // From here on, isEmailValid holds whether the email differs from the stored email.
      isEmailValid = !TextUtils.equals(bizEmailEditText.getText(), currProfile.bizInfo.email)
      if (isEmailValid) {
        Analytics.logEvent(if (currUser.isBiz) "BP_EditProfile_Email" else "Profile_EditProfile_Email")
        newProfile.bizInfo.email = bizEmailEditText.getText()
      }
      if (!TextUtils.equals(bizWebEditText.getText(), currProfile.bizInfo.web)) {
        Analytics.logEvent(if (currUser.isBiz) "BP_EditProfile_Website" else "Profile_EditProfile_Website")
      }
      if (!TextUtils.equals(bizUrlEditText.getText(), currProfile.bizInfo.redirectPage)) {
        Analytics.logEvent("BP_EditProfile_CTAWebsite")
      }
      // Website, redirect page and action type are written for every business save, whether or not
      // they changed.
      newProfile.bizInfo.web = bizWebEditText.getText()
      newProfile.bizInfo.redirectPage = bizUrlEditText.getText()
      newProfile.bizInfo.actionType = actionType
    }
    if (isNameChanged) {
      Analytics.logEvent(if (currUser.isBiz) "BP_EditProfile_Nickname" else "Profile_EditProfile_Nickname")
    }
    if (isPhoneChanged) {
      Analytics.logEvent(if (currUser.isBiz) "BP_EditProfile_Phone" else "Profile_EditProfile_Phone")
    }
    // With no changed fields, no name change and the same uid, nothing is sent. The page closes,
    // with RESULT_OK only after an earlier successful save on this page.
    if (newProfile.isEmpty() && !isNameChanged && isSameUid) {
      if (shouldReturnResult) {
        finishFragment(Activity.RESULT_OK)
      } else {
        finish()
      }
      return
    }

    LoadingIndicator.show(context)
    // The save is sent only when the uid is unchanged or was marked valid. Otherwise the indicator
    // is dismissed, nothing is sent and the fields written above are put back.
    if (isValidProfileUid || isSameUid) {
      // The changed fields are merged into currProfile before the request. A failure reverts them
      // through undoUnsavedChanges.
      currProfile.update(newProfile)

      ServiceRegistry.getInstance(context)
          .accountManager
          .updateUserProfile(currUser, currProfile, uid, Consumer<Boolean> { success ->
            LoadingIndicator.hide(success)
            if (success) {
              val user = UserConfig.getUser()
              // needSafegaurd is read from currProfile at this point. trackSignUp logs the sign-up
              // events only when this was true and profile.privateInfo.needSafegaurd() is false.
              val hasPassword = currProfile.privateInfo.needSafegaurd()
              if (!isSameUid) {
                UserConfig.getProfile().privateInfo.uidModified = true
                Analytics.logEvent(if (user.isBiz) "BP_EditProfile_Username" else "Profile_EditProfile_Username")
              }
              user.uid = uid
              UserConfig.save()
              val intent = Intent("ev.InvalidateProfileUidOrPassword").putExtra("uidModified", true)
              LocalBroadcast.send(context, intent)
              trackSignUp(hasPassword)
              shouldReturnResult = true
              isValidProfileUid = true
            } else {
              undoUnsavedChanges()
            }
            // On failure the username field shows user_id_already_exist whatever made the update
            // fail. On success the page closes with RESULT_OK.
            activity?.runOnUiThread(Runnable {
              if (!success) {
                userNameEditText.setError(getString(R.string.user_id_already_exist))
              } else {
                userNameEditText.resetError()
                finishFragment(Activity.RESULT_OK)
              }
            })
          })
    } else {
      undoUnsavedChanges()
      LoadingIndicator.dismiss()
    }
  }

  private fun trackSignUp(hasPassword: Boolean) {
    // Fires the "SetUp" and "sign_up" events only in the case described where trackSignUp is
    // called.
    if (hasPassword && !profile.privateInfo.needSafegaurd()) {
      Analytics.logEvent("SetUp", "SetUp")
      Analytics.logEvent("sign_up")
    }
  }

  /**
   * Button 0 runs the back flow, including the discard check. Button 5 runs saveProfile.
   */
  private fun setupActionBar() {
    actionBar.setTitle(R.string.edit_profile)
    actionBar.setButtonClickListener(0, View.OnClickListener { onBackPressed() })
    actionBar.setTextButton(true, getString(R.string.save))
    actionBar.setTextButtonColor(R.color.primary_p1)
    actionBar.setButtonClickListener(5, View.OnClickListener { saveProfile() })
  }

  /**
   * Returns at once when isSelfPage is true. Viewing the headshot is offered only after the
   * headshot has loaded successfully, and choosing from posts only when postCount is above 0. No
   * dialog opens if the menu ends up empty.
   */
  private fun openHeadshotMenu(openInfo: Boolean, isSelfPage: Boolean) {
    if (isSelfPage) return
    val menu = Lists.newArrayList<Int>()
    if (!openInfo) {
      menu.add(R.string.profile_menu_take_a_video_or_photo)
      menu.add(R.string.profile_menu_upload_a_video_or_photo)
    }
    if (!openInfo && userProfile.count.postCount > 0) {
      menu.add(R.string.profile_menu_choose_a_talrato)
    }
    if (headshotUploaded) {
      menu.add(R.string.profile_menu_view_profile_photo_or_video)
    }
    if (menu.size == 0) return
    val dialog = ListDialog(requireActivity())
    dialog.setItems(menu)
    dialog.setOnItemClickListener(DialogInterface.OnClickListener { _: DialogInterface?, which: Int ->
      val menuStringId = menu[which]
      if (menuStringId == R.string.profile_menu_take_a_video_or_photo) {
        // Camera and gallery both pass 4097 as the capture type. The post list uses 8193, which
        // deliverResult turns into 4097.
        launchCapture(CaptureActivity.REQUEST_CODE_CAMERA, 4097, null)
      } else if (menuStringId == R.string.profile_menu_upload_a_video_or_photo) {
        launchCapture(CaptureActivity.REQUEST_CODE_GALLERY, 4097, null)
      } else if (menuStringId == R.string.profile_menu_choose_a_talrato) {
        openUserPostList(8193)
      } else if (menuStringId == R.string.profile_menu_view_profile_photo_or_video) {
        openHeadshotEditor()
      }
    })
    dialog.show()
  }

  /**
   * The list is stored before the UI update. One place shows its name and several show the count.
   * An empty result leaves textLocationCount as it was, and the loading indicator is dismissed
   * only in onCompleted.
   */
  private fun loadClaimedPlaces() {
    LoadingIndicator.show(context)
    ShowroomApi.getClaimedPlaces(user.id).then(object : ApiCallback<List<GeoInfo>>() {
     override fun onCompleted(claimPlaces: List<GeoInfo>) {
      claimedPlaces = claimPlaces
      activity?.runOnUiThread(Runnable {
        LoadingIndicator.dismiss()
        if (!claimPlaces.isEmpty()) {
          textLocationCount.text = if (claimPlaces.size == 1) claimPlaces[0].place.name else claimPlaces.size.toString()
        }
      })
     }
    })
  }

  /**
   * Replaces user and userProfile with the server result, refills the form on the UI thread, and
   * completes the returned promise with the same user.
   */
  private fun queryUser(): Promise<User> {
    Logger.debug(TAG, "queryUser ...")
    return DeviceManager.queryUser(user).then(object : ApiCallback<User>() {
      override fun onCompleted(result: User) {
        user = result
        userProfile = UserConfig.getUserProfile()
        activity?.runOnUiThread(Runnable { refreshProfileForm() })
        complete(result)
      }
    })
  }

  /**
   * Handles the three actions registered in onFragmentCreated. UI work runs on the UI thread and
   * is skipped if the activity is gone.
   */
  private val broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      when (intent.action) {
        "ev.InvalidateProfileHeadshot" -> {
          activity?.runOnUiThread(Runnable {
            LoadingIndicator.dismiss()
            refreshHeadshot()
          })
        }
        "ev.FFMpegConvertProgress" -> {
          val progress = intent.getIntExtra("progress", 0)
          activity?.runOnUiThread(Runnable { showUploadProgress(progress) })
        }
        "ev.SyncUserProfile" -> {
          queryUser()
        }
      }
    }
  }

  /**
   * Progress is multiplied by 3.6, so 50 becomes 180 and 100 becomes 360.
   */
  private fun showUploadProgress(progress: Int) {
    headshotUploadingView.visibility = View.VISIBLE
    headshotProgressWheel.visibility = View.VISIBLE
    headshotProgressWheel.setProgress((progress * 3.6f).toInt())
  }

  /**
   * The image is always loaded, and headshotCallback records whether that load worked. For any
   * hType other than "0", the video plays only when hType differs from the one recorded on the
   * previous call. That value is recorded again at the end.
   */
  private fun refreshHeadshot() {
    headshotImageVIew.visibility = View.VISIBLE
    headshotImageVIew.setBackgroundResource(R.drawable.circle_gray)
    if ("0" == user.hType) {
      headshotVideoView.visibility = View.INVISIBLE
      UserUtils.loadHeadshotWithCallback(requireContext(), user, headshotImageVIew, headshotCallback)
    } else {
      UserUtils.loadHeadshotWithCallback(requireContext(), user, headshotImageVIew, headshotCallback)
      if (!TextUtils.equals(originalUser.hType, user.hType)) {
        UserUtils.playUserVideo(requireContext(), user, headshotVideoView, true)
      }
    }

    // Save original data
    originalUser.hType = user.hType
    originalProfile.bizInfo.setCType(profile.bizInfo.getCType())
  }

  /**
   * Fills the shared fields, then shows either the business sections, whose fields setupBizFields
   * fills, or the upgrade row.
   */
  private fun refreshProfileForm() {
    userNameEditText.setText(user.uid)
    profileNameEditText.setText(user.name)
    bioEditText.setText(profile.publicInfo.about)
    updateProfileCompleteAlert()
    if (user.isBiz) {
      textCompleteTip.text = getString(R.string.biz_complete_profile_tip)
      viewPublicInfo.visibility = View.VISIBLE
      viewUpgradeBizAccount.visibility = View.GONE
      isEmailValid = bizEmailEditText.getText() != null && bizEmailEditText.getText().isNotEmpty()
      viewClaimedLocations.visibility = View.VISIBLE
      setupBizFields()
    } else {
      textCompleteTip.text = getString(R.string.complete_profile_tip)
      viewPublicInfo.visibility = View.GONE
      viewUpgradeBizAccount.visibility = View.VISIBLE
      viewClaimedLocations.visibility = View.GONE
    }
  }

  /**
   * An empty stored type becomes "6" when bizInfo is empty and "1" otherwise. A type larger than
   * the number of action_types entries becomes "6", so with 6 entries "7" becomes "6".
   */
  private fun setupBizFields() {
    val actionTypeMap = requireContext().resources.getStringArray(R.array.action_types)
    if (profile.bizInfo.actionType == "") {
      if (profile.bizInfo.isEmpty()) {
        profile.bizInfo.actionType = "6"
      } else {
        profile.bizInfo.actionType = "1"
      }
    } else {
      if (profile.bizInfo.actionType != "") {
        // fall back to "6" when the stored type is out of range
        if (Integer.parseInt(profile.bizInfo.actionType) > actionTypeMap.size) {
          profile.bizInfo.actionType = "6"
        }
      }
    }
    actionType = profile.bizInfo.actionType
    // Set a Spinner to the ActionSpinner
    mSpinAdapter = ArrayAdapter<CharSequence>(requireContext(), R.layout.gallery_spinner_item, ArrayList<CharSequence>()).apply {
      setDropDownViewResource(R.layout.gallery_spinner_dropdown_item)
    }
    val items = ArrayList<CharSequence>()
    for (s in actionTypeMap) {
      items.add(s)
    }
    mSpinAdapter.addAll(items)
    // Type "1" selects position 0.
    val spinnerPosition = Integer.parseInt(profile.bizInfo.actionType) - 1
    actionSpinner.adapter = mSpinAdapter
    actionSpinner.setSelection(spinnerPosition)
    actionSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
      override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Each selection stores position plus one and updates the destination section at once,
        // which clears those fields when "6" is chosen.
        actionType = (position + 1).toString()
        updateDestinationVisibility()
      }

      override fun onNothingSelected(parent: AdapterView<*>?) {}
    }
    updateDestinationVisibility()
    bizEmailEditText.setText(profile.bizInfo.email)
    var userCountryCode: String? = ""
    val locale = Locale.getDefault()
    val userCountry = locale.country
    // A stored code is used unless it is empty or just "+". Otherwise the code comes from the
    // device locale's country. A code that isn't numeric is logged and the picker is left as it
    // was.
    if (!TextUtils.isEmpty(profile.bizInfo.countryCode) && profile.bizInfo.countryCode != "+") {
      userCountryCode = profile.bizInfo.countryCode
    }
    if (TextUtils.isEmpty(userCountryCode)) {
      userCountryCode = CountryCodeUtil.getPhoneCode(requireContext(), userCountry) //user country on device
    }
    if (!userCountryCode.isNullOrEmpty()) {
      try {
        inputBizCountry.setCountryForPhoneCode(userCountryCode.toInt())
      } catch (numEx: NumberFormatException) {
        Logger.error(numEx)
      }
    }
    //Populate form data according from data structure
    inputBizPhone.setText(profile.bizInfo.phone)
    bizWebEditText.setText(profile.bizInfo.web)
    bizUrlEditText.setText(profile.bizInfo.redirectPage)
    if (user.isBiz) {
      loadClaimedPlaces()
    }
  }

  /**
   * For "6" the destination section is hidden, and its three fields are cleared, locked and have
   * their errors reset. The country picker is disabled and destinationError is hidden. Switching
   * back re-enables the fields but does not restore the cleared text.
   */
  private fun updateDestinationVisibility() {
    viewDestination.visibility = if (actionType == "6") View.GONE else View.VISIBLE
    if (actionType == "6") {
      bizEmailEditText.setEditable(false)
      if (bizEmailEditText.getText().isNotEmpty()) {
        bizEmailEditText.clearText()
      }
      bizEmailEditText.resetError()
      inputBizPhone.setEditable(false)
      if (inputBizPhone.getText().isNotEmpty()) {
        inputBizPhone.clearText()
      }
      inputBizPhone.resetError()
      bizUrlEditText.setEditable(false)
      if (bizUrlEditText.getText().isNotEmpty()) {
        bizUrlEditText.clearText()
      }
      bizUrlEditText.resetError()
      inputBizCountry.setCcpClickable(false)
      destinationError.visibility = View.GONE
    } else {
      inputBizCountry.setCcpClickable(true)
      bizEmailEditText.setEditable(true)
      inputBizPhone.setEditable(true)
      bizUrlEditText.setEditable(true)
    }
  }

  /**
   * headshotUploaded records whether the last headshot load succeeded, and openHeadshotMenu reads
   * it when building the menu.
   */
  private val headshotCallback: Action.Callback = object : Action.Callback {
    override fun onSuccess() {
      headshotUploaded = true
    }

    override fun onError() {
      headshotUploaded = false
    }
  }
  private var headshotUploaded = false

  /**
   * Does nothing when offline. Passes 4098 as "type" when hType is "1" and 4097 otherwise, along
   * with the user id.
   */
  private fun openHeadshotEditor() {
    if (NetworkUtils.isConnected(context)) {
      val type: Int
      type = if ("0" != user.hType && "1" == user.hType) {
        4098
      } else {
        4097
      }
      val i = Intent(context, HeadshotActivity::class.java)
          .putExtra("type", type)
          .putExtra("data", user.id)
      startActivity(i)
      requireActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_out)
    }
  }

  /**
   * The post's first component is used as the id for downloading its video into a new temp mp4
   * file. On success, if the page is still added, capture opens in view mode on that file with the
   * given capture type.
   */
  private fun downloadPostVideo(requestCode: Int, data: Bundle?) {
    val target = FileSystem.createTempFile("mp4")
    val post = Parcels.unwrap<Post>(data?.getParcelable<Parcelable>("data"))
    val postId = post.component1()
    LoadingIndicator.show(context)
    VideoDownloader.instance.downloadVideoById(requireContext(), postId, target, object : VideoDownloader.VideoDownloadListener {
      override fun onResult(fileId: String?, isOk: Boolean) {
        LoadingIndicator.hide(isOk)
        if (isOk && isAdded) {
          launchCapture(CaptureActivity.REQUEST_CODE_VIEW, requestCode, Uri.fromFile(target))
        }
      }
    })
  }

  /**
   * Extras come from resources, and the given URI, if any, becomes the intent data. Gallery
   * launches directly. Every other action first requests camera and record-audio permission and
   * starts only if the camera is granted. Capture type 4097 uses PROFILE_REQ and any other uses
   * EDIT_REQ.
   */
  private fun launchCapture(action: Int, requestCode: Int, uri: Uri?) {
    var i = Intent(activity, CaptureActivity::class.java)
        .putExtra("request_code", action)
        .putExtra("capture_type", requestCode)
        .putExtra("video_min_duration", resources.getInteger(R.integer.video_min_duration))
        .putExtra("video_max_duration", resources.getInteger(R.integer.video_max_duration))
        .putExtra("video_width", resources.getInteger(R.integer.video_width))
        .putExtra("video_height", resources.getInteger(R.integer.video_height))
        .putExtra("launch_from", "HeadShot")
        .putExtra("video_trimming_title", getString(R.string.preview))
    if (uri != null) {
      i.data = uri
    }
    if (action == CaptureActivity.REQUEST_CODE_GALLERY) {
      startActivityForResult(i, if (requestCode == 4097) ProfilePage.PROFILE_REQ else ProfilePage.EDIT_REQ)
      requireActivity().overridePendingTransition(R.anim.slide_in_bottom, 0)
    } else {
      val request = PermissionRequest2(requireActivity())
      request.addPermission(Manifest.permission.CAMERA, R.string.permission_camera_rationale)
      request.addPermission(Manifest.permission.RECORD_AUDIO, R.string.permission_record_audio_rationale, false)
      request.request(object : PermissionCallback {
        override fun onResult(results: Array<PermissionResult>, validate: Boolean) {
          if (activity == null) return
          for (result in results) {
            if (Manifest.permission.CAMERA == result.permission && result.granted) {
              startActivityForResult(i, if (requestCode == 4097) ProfilePage.PROFILE_REQ else ProfilePage.EDIT_REQ)
              activity!!.overridePendingTransition(R.anim.slide_in_bottom, 0)
              break
            }
          }
        }
      })
    }
  }

  private fun openUserPostList(requestCode: Int) {
    UserPostListPage.show(this, requestCode, userProfile)
  }

  /**
   * The card, photo dot, both field dots and the account-detail alert always share one visibility.
   */
  private fun showProfileNotComplete(show: Boolean) {
    viewProfileNotComplete.visibility = if (show) View.VISIBLE else View.GONE

    //Edit photo Alert
    editPhotoDot.visibility = if (show) View.VISIBLE else View.GONE

    //edit profile Alert
    userNameEditText.setAlertDotVisible(show)
    profileNameEditText.setAlertDotVisible(show)
    //account detail Alert
    accountDetailAlert.visibility = if (!show) View.GONE else View.VISIBLE
  }

  /**
   * Both request codes come from RequestCode.generate when the class loads. deliverResult compares
   * results against REQ_CAPTURE_CLAIM.
   */
  companion object {
    val TAG: String = EditProfilePage::class.java.simpleName

    @JvmField
    val REQ_CAPTURE = RequestCode.generate()
    @JvmField
    val REQ_CAPTURE_CLAIM = RequestCode.generate()
  }
}
