/*
 * Shows and edits the signed-in user's account settings: name, uid, bio, phone, country code,
 * birthday, business contact fields, linked social accounts and the wifi preview preference, plus
 * legal links, cache clearing and logout. reload copies a User into the form and chooses between
 * the business and personal layouts. onFragmentCreated calls it once with the stored account,
 * attaches the validators and listeners, then fetches a fresh user and reloads again. Text
 * watchers keep the shared flags nameValid, emailValid and uidLegal current. Back goes through
 * performSaving, which first lets a changed uid be sent by the focus listener and updateUserId,
 * then compares the form with UserConfig's account and sends one update before closing.
 */
package com.talrato.placey.ui.profile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.BindView;

import com.talrato.app.util.RequestCode;
import com.talrato.app.util.BackgroundTask;
import com.talrato.app.log.Logger;
import com.talrato.placey.R;
import com.talrato.placey.base.AppToolbar;
import com.talrato.placey.base.LocalBroadcast;
import com.talrato.placey.base.FileSystem;
import com.talrato.placey.base.LayerFragment;
import com.talrato.placey.base.prefs.AppConfig;
import com.talrato.placey.base.prefs.UserPrefs;
import com.talrato.placey.model.Profile;
import com.talrato.placey.model.User;
import com.talrato.placey.model.poi.GeoInfo;
import com.talrato.placey.ui.profile.showroom.ClaimedPlaceManagementPage;
import com.talrato.placey.ui.biz.payment.PaymentMethodsPage;
import com.talrato.placey.ui.common.BrowserActivity;
import com.talrato.placey.ui.profile.privacy.PrivacySafetyPage;
import com.talrato.placey.ui.profile.view.SettingClaimedPlaceView;
import com.talrato.placey.ui.profile.view.SettingPaymentView;
import com.talrato.placey.util.UserUtils;
import com.talrato.placey.util.Analytics;
import com.talrato.placey.util.CountryCodeUtil;
import com.talrato.placey.util.DisplayUtils;
import com.talrato.placey.util.ToastUtils;
import com.talrato.placey.util.NetworkUtils;
import com.talrato.placey.util.Dumps;
import com.talrato.placey.util.AppInfo;
import com.talrato.placey.widget.FeedbackReporter;
import com.talrato.placey.widget.AppDialog;
import com.talrato.placey.widget.LoadingIndicator;
import com.talrato.placey.widget.dialog.CoachMarkDialog;
import com.talrato.placey.service.core.ServiceRegistry;
import com.talrato.sdk.ApiCallback;
import com.talrato.sdk.api.AccountApi;
import com.talrato.sdk.UserConfig;
import com.talrato.sdk.api.ProfileApi;
import com.talrato.sdk.api.ShowroomApi;
import com.talrato.sdk.api.UserSettingsApi;
import com.talrato.sdk.callback.BooleanCallback;
import com.google.android.material.textfield.TextInputLayout;
import com.hbb20.CountryCodePicker;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class ProfileSettingPage extends LayerFragment {
  private static final String logTag = ProfileSettingPage.class.getSimpleName();

  /**
   * Request codes come from RequestCode.generate() when the class loads, and deliverResult matches
   * on them. A REQUEST_CHANGE_EMAIL result carries the new address under the "data" key.
   */
  public static final int REQUEST_CHANGE_EMAIL = RequestCode.generate();
  /**
   * deliverResult reloads from the stored account on this code, whatever the result code is.
   */
  public static final int REQUEST_RELOAD = RequestCode.generate();
  public static final int REQUEST_CODE_CLAIMED_PLACES = RequestCode.generate();

  @BindView(R.id.input_name) EditText mNameInput;
  @BindView(R.id.input_about_me) EditText mAboutMeInput;
  @BindView(R.id.input_email_1) EditText mEmailInput_1;
  @BindView(R.id.input_email_2) EditText mEmailInput_2;
  /**
   * Set by reload to mEmailInput_2 for business or contact-subscribed users and to mEmailInput_1
   * otherwise. setInputsEnabled and deliverResult act on whichever field it holds at the time.
   */
  private EditText mCurrentEmailInput;
  @BindView(R.id.input_uid) EditText mUserIdInput;
  @BindView(R.id.switch_preview_on_wifi) Switch previewOnWifiSwitch;
  @BindView(R.id.setting_claimed_place_view) SettingClaimedPlaceView settingClaimedPlaceView;
  @BindView(R.id.setting_payment_view_1) SettingPaymentView settingPaymentView1;
  @BindView(R.id.setting_payment_view_2) SettingPaymentView settingPaymentView2;

  @BindView(R.id.scrollview) ScrollView mScrollView;

  /**
   * True when the uid text may be sent. onTextChanged sets a provisional value and
   * afterTextChanged then recomputes it, so the later check wins. updateUserId sends nothing while
   * it is false.
   */
  private boolean uidLegal = false;
  /**
   * Change markers that performSaving logs to analytics. nameChanged also counts as an edit that
   * needs a request. uidChanged makes a save with no other edits close through
   * finishFragment(RESULT_OK) instead of finish.
   */
  private boolean uidChanged, nameChanged, aboutChanged, phoneChanged, birthdayChanged;
  /**
   * Set when performSaving stops to let a uid change be sent. updateUserId's callback clears it
   * and runs onBackPressed again.
   */
  private boolean pendingUidCheck;
  /**
   * Set after a failed update request, so the next back press sends a request even when the form
   * no longer differs from the in-memory session user.
   */
  private boolean pendingProfileSave;
  private boolean statsDumpEnabled;
  @BindView(R.id.textview_version) TextView mVersionTextView;
  @BindView(R.id.button_logout) Button mLogoutButton;
  @BindView(R.id.iv_password_alert) ImageView mPasswordAlertImageView;
  @BindView(R.id.tv_connect_to_facebook) TextView connectToFacebookTextView;
  @BindView(R.id.tv_connect_to_google) TextView connectToGoogleTextView;

  @BindView(R.id.biz_account_layout) LinearLayout bizAccountLayout;
  @BindView(R.id.personal_account_layout) LinearLayout personalAccountLayout;
  @BindView(R.id.public_account_layout) LinearLayout publicAccountLayout;
  @BindView(R.id.biz_account_title) TextView bizAccountTitle;
  @BindView(R.id.biz_account_desc) TextView bizAccountDescText;
  @BindView(R.id.input_biz_name) EditText mBizNameInput;
  @BindView(R.id.input_biz_country) CountryCodePicker mBizCountryInput;
  @BindView(R.id.input_biz_phone) EditText mBizPhoneInput;
  @BindView(R.id.input_biz_birthday) EditText mBizBirthdayInput;
  @BindView(R.id.input_biz_email) EditText mBizEmailInput;
  @BindView(R.id.input_biz_web)  EditText mBizWebsiteInput;
  @BindView(R.id.switch_allow_sponsor) Switch allowSponsorSwitch;

  @BindView(R.id.input_birthday) EditText mBirthdayInput;
  @BindView(R.id.input_country) CountryCodePicker mCountryInput;
  @BindView(R.id.input_phone) EditText mPhoneInput;
  @BindView(R.id.phone_hint_text) TextView mPhoneHintText;
  @BindView(R.id.change_password) View mChangePasswordView;
  @BindView(R.id.input_layout_uid) TextInputLayout mUserIdInputLayout;
  @BindView(R.id.input_layout_name) View inputLayoutName;
  @BindView(R.id.input_biz_layout_name) View inputBizLayoutName;

  /**
   * emailValid decides whether the business email is saved or blanked, and nameValid decides
   * whether the name is saved. Both name watchers write nameValid, so the field that changed last
   * decides it.
   */
  private boolean emailValid = false;
  private boolean nameValid = false;

  private SocialAccountBinder socialAccountBinder;
  private User currentUser;
  public static final int REQUEST_SOCIAL_BIND = RequestCode.generate();
  /**
   * Claimed places from the last ShowroomApi.getClaimedPlaces reply. The list starts empty, so the
   * claimed-place row ignores taps until a reply arrives.
   */
  private List<GeoInfo> claimedGeoInfos = com.google.common.collect.Lists.newArrayList();

  /**
   * Fetches the account for currentUser again and stores the reply as the session account through
   * UserConfig.setAccount. It then passes the user on with complete, and geoinfoReceiver chains a
   * reload onto the returned callback.
   */
  private ApiCallback<User> queryUser() {
    Logger.debug(logTag, "queryUser ...");
    return AccountApi.fetch(currentUser).then(new ApiCallback<User>() {
      @Override
      public void onCompleted(User user) {
        Logger.debug(logTag, "queryUser: " + user);
        UserConfig.setAccount(user);
        complete(user);
      }
    });
  }
  
  /**
   * Opens a date picker seeded from the stored birthday in month/day/year form. It falls back to
   * today if the birthday is missing, empty or has fewer than three slash parts. Backslashes are
   * stripped first and the stripped value is written back to the account.
   */
  private void showBirthdayPicker() {
    User user = UserConfig.getAccount();
    if (user.profile.birthday != null) {
      if (user.profile.birthday.contains("\\")) {
        user.profile.birthday = user.profile.birthday.replaceAll("\\\\", "");
      }
    }
    Calendar calendar = Calendar.getInstance();
    final int mYear, mMonth, mDay;
    // Example: "3/7/1990" gives year 1990, zero-based month 2 and day 7, which is the form
    // DatePickerDialog expects.
    if (user.profile.birthday != null && !user.profile.birthday.equals("") && user.profile.birthday.split("/").length >= 3) {
      String[] date = user.profile.birthday.split("/");
      mYear = Integer.parseInt(date[2]);
      mMonth = Integer.parseInt(date[0]) - 1;
      mDay = Integer.parseInt(date[1]);
    } else {
      mYear = calendar.get(Calendar.YEAR);
      mMonth = calendar.get(Calendar.MONTH);
      mDay = calendar.get(Calendar.DAY_OF_MONTH);
    }
    // The chosen date goes to both birthday fields through setBirthdayText, which turns the
    // zero-based month back into a calendar month.
    DatePickerDialog mDatePickerDialog = new DatePickerDialog(getActivity(), (view1, year, monthOfYear, dayOfMonth) -> {
      setBirthdayText(year, monthOfYear, dayOfMonth);
    }, mYear, mMonth, mDay);
    // The upper bound of now keeps future dates out of the picker.
    mDatePickerDialog.getDatePicker().setMaxDate(calendar.getTimeInMillis());
    showDialog(mDatePickerDialog);
  }

  /**
   * Shows a coach mark over the public account layout, only while that layout is shown. The shown
   * flag is written before the dialog appears, so the tip appears at most once even if the user
   * leaves early.
   */
  private void showPublicAccountTip(){
    if(publicAccountLayout.isShown() && !UserPrefs.getInstance(getContext()).isContactTipShown()){
      UserPrefs.getInstance(getContext()).setContactTipShown(true);
      Rect publicAccountRect = new Rect();
      publicAccountLayout.getGlobalVisibleRect(publicAccountRect);
      // Scrolls so the layout's vertical center lands mid-screen. A centerY of 1800 on a
      // 1600-pixel screen gives scrollTo(0, 1000).
      mScrollView.scrollTo(0, publicAccountRect.centerY() - DisplayUtils.getScreenHeight()/2);

      CoachMarkDialog dialog = CoachMarkDialog.create(getContext());
      dialog.show();
      dialog.setOnTapListener(view -> dialog.dismiss());

      // Posted so the target rectangle is measured again after the scroll has taken effect. The
      // rectangle is extended 20dp downward before it becomes the coach mark target.
      postToHandler(() -> {
        Rect rect = new Rect();
        publicAccountLayout.getGlobalVisibleRect(rect);
        rect.bottom += DisplayUtils.dpToPx(20.f);
        dialog.reset();
        dialog.setMessage(R.string.add_your_contact_options);
        dialog.setPosition(4098);
        dialog.setTarget(rect, rect, 14);
        dialog.setTouchOutsideEnabled(false);
        dialog.setAnimation(R.anim.fade_in);
        dialog.refresh();
      });
    }
  }

  /**
   * The root view takes focus first, so a focused uid field loses it and its focus listener can
   * send a changed uid. The method returns true in every case, so the page closes only through
   * finish or finishFragment inside the save flow.
   */
  @Override
  public boolean onBackPressed() {
    getRootView().setFocusable(true);
    getRootView().setFocusableInTouchMode(true);
    getRootView().requestFocus();

    if(isAdded()) {
      performSaving();
    }

    return true;
  }

  /**
   * While this page is visible the window does not resize or pan for the keyboard.
   */
  @Override
  public void onFragmentVisible() {
    super.onFragmentVisible();
    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
  }

  /**
   * On leaving, the window goes back to a hidden keyboard with pan adjustment.
   */
  @Override
  public void onFragmentInvisible() {
    super.onFragmentInvisible();
    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN|WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
  }

  /**
   * A linked provider's label becomes a black "connected" text and stops taking taps. An unlinked
   * provider stays clickable, so a tap starts binding through socialAccountBinder.
   */
  void invalidateBindingAccounts() {
    Logger.debug(logTag, "invalidateBindingAccounts ... fb=" + currentUser.profile.account.facebookBinding + ", gp=" + currentUser.profile.account.googleBinding);
    if (currentUser.profile.account.facebookBinding) {
      connectToFacebookTextView.setText(R.string.connected);
      connectToFacebookTextView.setTextColor(Color.BLACK);
    }
    connectToFacebookTextView.setClickable(!currentUser.profile.account.facebookBinding);
    if (currentUser.profile.account.googleBinding) {
      connectToGoogleTextView.setText(R.string.connected);
      connectToGoogleTextView.setTextColor(Color.BLACK);
    }
    connectToGoogleTextView.setClickable(!currentUser.profile.account.googleBinding);
  }

  /**
   * Saves edited fields when leaving the page. If the uid text differs from the session uid,
   * saving is deferred once. Clearing focus triggers updateUserId, and its callback calls
   * onBackPressed again once pendingUidCheck is set. A uid that is taken or not legal stays
   * unsaved, and the next back saves the other fields and closes the page.
   */
  void performSaving() {
    // Compares the typed uid with the session uid in UserConfig.getUser(). updateUserId replaces
    // that uid on success, so this is true on the second run after an accepted change.
    boolean isSameUid = TextUtils.equals(mUserIdInput.getText().toString(), UserConfig.getUser().uid);
    Logger.debug(logTag, "performSaving ... isSameUid: " + isSameUid);

    // Nothing is saved on this pass. The other edits are read only when the method runs again.
    if (!isSameUid && !pendingUidCheck) {
      pendingUidCheck = true;
      mUserIdInput.clearFocus();
      return;
    }

    // The form is compared with the stored session account, and alteredProfile collects only the
    // fields that differ.
    User realUser = UserConfig.getAccount();
    Profile alteredProfile = Profile.newBlank();

    // Obtain biz account details
    if (realUser.isBiz || realUser.isContactSubscribed()) {
      // This assigns the session's own biz object, so the email and web writes further down change
      // the session user directly, before mergeFrom.
      alteredProfile.biz = realUser.profile.biz;
    }

    // Update display name
    String newName = mNameInput.getText().toString();
    // Business users edit their name in the business name field, whose watcher also checks for
    // reserved words.
    if (realUser.isBiz) {
      newName = mBizNameInput.getText().toString();
    }
    // An invalid or unchanged name is not written. nameChanged is never cleared here once it is
    // set.
    if (nameValid && !TextUtils.equals(newName, realUser.name)) {
      realUser.name = newName;
      nameChanged = true;
    }

    // Check autobiography
    String newAbout = mAboutMeInput.getText().toString();
    aboutChanged = !TextUtils.equals(newAbout, realUser.profile.about);
    if (aboutChanged) {
      alteredProfile.about = newAbout;
    }

    // And phone number
    String newPhone;
    if(!realUser.isBiz && !realUser.isContactSubscribed()){
      newPhone = mPhoneInput.getText().toString();
    }else{
      newPhone = mBizPhoneInput.getText().toString();
    }

    // Only one leading zero is dropped: "0912345" is saved as "912345", and "00912" as "0912". The
    // phone watchers have already removed spaces.
    if(newPhone.startsWith("0")){
      newPhone = newPhone.substring(1);
    }

    // The comparison uses the stripped number, so a stored "912345" and a typed "0912345" count as
    // unchanged.
    phoneChanged = !TextUtils.equals(newPhone, realUser.profile.phone);
    if (phoneChanged) {
      alteredProfile.phone = newPhone;
    }

    //country
    CountryCodePicker countryCodePicker;
    if(!realUser.isBiz && !realUser.isContactSubscribed()){
      countryCodePicker = mCountryInput;
    } else {
      countryCodePicker = mBizCountryInput;
    }

    // The country code follows the same personal-or-business choice as the phone field. It is
    // recorded only when it differs from the stored one.
    String newCountryCode =  countryCodePicker.getSelectedCountryCode();
    if (!TextUtils.equals(newCountryCode, realUser.profile.countryCode)) {
      alteredProfile.countryCode = newCountryCode;
    }

    // And biz email, website
    if (realUser.isBiz || realUser.isContactSubscribed()) {
      // An email that failed the watcher's check is saved as an empty string rather than kept at
      // its old value.
      if(emailValid) {
        alteredProfile.biz.email = mBizEmailInput.getText().toString();
      } else {
        alteredProfile.biz.email = "";
      }
      alteredProfile.biz.web = mBizWebsiteInput.getText().toString();
    }
    // Birthday
    String newBirthday = mBirthdayInput.getText().toString();
    // Birthday text is already in month/day/year form, written by setBirthdayText or reload.
    if (realUser.isBiz || realUser.isContactSubscribed()) {
      newBirthday = mBizBirthdayInput.getText().toString();
    }

    birthdayChanged = !TextUtils.equals(newBirthday, realUser.profile.birthday);
    if(birthdayChanged) {
      alteredProfile.birthday = newBirthday;
    }

    Logger.debug(logTag, "alteredProfile.isEmpty(): " + alteredProfile.isEmptyProfile() + ", name: " + nameChanged + ", uid: " + uidChanged + ", mDumpUserStatsEnabled: " + statsDumpEnabled);

    if (uidChanged) {
      Analytics.logEvent("Profile_SettingUID");
    }

    if (nameChanged) {
      Analytics.logEvent("Profile_SettingNickname");
    }

    if (aboutChanged) {
      Analytics.logEvent("Profile_SettingBio");
    }

    if (phoneChanged) {
      Analytics.logEvent("Profile_SettingPhone");
    }

    if(birthdayChanged){
      Analytics.logEvent("Profile_SettingBirthday");
    }

    // With nothing to send, the page closes without a request. After a successful uid change it
    // uses finishFragment(RESULT_OK); otherwise it uses finish, which may first show the
    // incomplete-account warning.
    if (alteredProfile.isEmptyProfile() && !nameChanged && !pendingProfileSave) {
      if (uidChanged) {
        finishFragment(Activity.RESULT_OK);
      } else {
        finish();
      }
    } else {
      LoadingIndicator.show(getContext());
      // The merge changes the session user in memory before the request. Only a successful update
      // persists it with UserConfig.save and closes the page; on failure the page stays open.
      realUser.profile.mergeFrom(alteredProfile);
      // pendingProfileSave takes the opposite of the outcome, so after a failure the empty-check
      // condition above still leads to another request on the next back press.
      ServiceRegistry.getInstance(getContext()).getAccountManager().updateUser(realUser, success1 -> {
        LoadingIndicator.dismiss(success1);
        pendingProfileSave = !success1;
        if (success1) {
          UserConfig.save();
          finishFragment(Activity.RESULT_OK);
        }
      });
    }
  }

  /**
   * Every activity result is also passed to the social network service.
   */
  @Override
  public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    ServiceRegistry.getInstance(getContext()).getSocialNetworkService().onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Reads the stats-dump setting once and creates the social binder before the views exist. The
   * connect handlers call socialAccountBinder later.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getResources().getStringArray(R.array.gender_choice);
    statsDumpEnabled = AppConfig.getInstance(getContext()).isDumpUserStats();
    socialAccountBinder = new SocialAccountBinder(this);
  }

  /**
   * Deletes the contents of the cache, temp and thumbnail directories off the main thread, with a
   * loading indicator showing. With relaunch true, the "ev.ResetApp" local broadcast is sent after
   * deletion; logout passes true and cache clearing passes false.
   */
  @SuppressLint("StaticFieldLeak")
  private void clearData(boolean relaunch) {
    new BackgroundTask<Void, Void, Void, Context>(getContext()) {
      @Override
      protected void onPreExecute(Context context) {
        LoadingIndicator.show(context);
      }

      @Override
      protected Void doInBackground(Context context, Void... params) {
        FileSystem.delete(FileSystem.getCacheDir().listFiles());
        FileSystem.delete(FileSystem.getTempDir().listFiles());
        FileSystem.delete(FileSystem.getThumbnailDir().listFiles());
        return null;
      }

      @Override
      protected void onPostExecute(Context context, Void aVoid) {
        LoadingIndicator.dismiss();
        if (relaunch)
          LocalBroadcast.send(context, new Intent("ev.ResetApp"));
      }
    }.execute();
  }

  /**
   * Turns every editable field on or off together. onFragmentCreated disables them when the fresh
   * fetch returns no user. It uses mCurrentEmailInput, so reload must have set that field first.
   */
  private void setInputsEnabled(boolean b) {
    mNameInput.setEnabled(b);
    mBizNameInput.setEnabled(b);

    mUserIdInput.setEnabled(b);
    mAboutMeInput.setEnabled(b);
    mCurrentEmailInput.setEnabled(b);
    mBizEmailInput.setEnabled(b);
    mPhoneInput.setEnabled(b);
    mBizPhoneInput.setEnabled(b);
    mCountryInput.setEnabled(b);
    mBizCountryInput.setEnabled(b);
    mBizWebsiteInput.setEnabled(b);
    mBirthdayInput.setEnabled(b);
    mBizBirthdayInput.setEnabled(b);
  }

  /**
   * Fires the sign-up events only on the change from an incomplete account to a complete
   * currentUser. Callers read isIncomplete into the argument before they mark the uid or password
   * as modified.
   */
  void trackSignUp(boolean oldUid) {
    if (oldUid && !currentUser.profile.account.isIncomplete()) {
      Analytics.trackEvent("SetUp", "SetUp");
      Analytics.logEvent("sign_up");
    }
  }

  @Override
  public void onFragmentCreated(View view, Bundle savedInstanceState) {
    super.onFragmentCreated(view, savedInstanceState);
    setScreenName("ProfileSettingView");
    Analytics.logEvent("Profile_Setting_Main");

    // The first reload uses the stored account and runs before any watcher or switch listener is
    // attached. Its setText and setChecked calls therefore trigger no validation or API call, and
    // uidLegal keeps the value reload gave it.
    User curUser = UserConfig.getAccount();
    reload(curUser);

    mNameInput.addTextChangedListener(new TextWatcher() {

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        // Text over 40 characters is cut to the first 40. clear and append run this watcher again,
        // and the pass with the 40-character text does the validation. A 45-character paste keeps
        // characters 0 to 39.
        String err = s.toString();
        if (err.length() > 40) {
          s.clear();
          s.append(err.substring(0, 40));
        } else {
          // A name made only of whitespace counts as empty.
          String name = s.toString().trim();
          nameValid = false;
          if (TextUtils.isEmpty(name)) {
            mNameInput.setError(getString(R.string.nickname_prompt));
          } else {
            mNameInput.setError(null);
            nameValid = true;
          }
        }
      }
    });

    mBizNameInput.addTextChangedListener(new TextWatcher() {

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        // Same empty check as the personal field, plus a reserved-word check. Both watchers write
        // the shared nameValid.
        String name = s.toString().trim();
        nameValid = false;
        if (TextUtils.isEmpty(name)) {
          mBizNameInput.setError(getString(R.string.nickname_prompt));
        } else if(UserUtils.containsReservedWord(getContext(), name)) {
          mBizNameInput.setError(getString(R.string.illegal_word));
        } else {
          mBizNameInput.setError(null);
          nameValid = true;
        }
      }
    });

    //-- UserId related

    mUserIdInput.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // A provisional value: afterTextChanged runs next and overwrites it.
        uidLegal = TextUtils.equals(s, UserConfig.getUser().uid);
        //limit text
        SpannableStringBuilder builder = new SpannableStringBuilder(s);
        // Removes each character that Dumps.isValidUid rejects. delete counts earlier removals so
        // indices stay aligned: rejected characters at 1 and 3 are removed at builder index 1,
        // then at 2. setText runs the watcher again, but the filtered text comes through
        // unchanged, so it stops after one round.
        int delete = 0;
        for(int i = 0; i < s.length(); i++){
          if(!Dumps.isValidUid(String.valueOf(s.charAt(i)))){
            builder.delete(i - delete, i + 1 - delete);
            delete++;
          }
        }

        if(!TextUtils.equals(s, builder)) {
          mUserIdInput.setText(builder);
          mUserIdInput.setSelection(builder.length());
        }
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        // The checks run in order and the first match sets the error. A uid fails if
        // Dumps.isValidUid rejects it, if it equals the display name while the uid was never
        // modified, or if it differs from the name but contains a reserved word. Otherwise
        // non-empty text clears the error.
        uidLegal = true;
        if (!Dumps.isValidUid(s.toString())) {
          mUserIdInput.setError(getString(R.string.userid_not_valid));
          uidLegal = false;
        } else if (TextUtils.equals(currentUser.name, s) && !currentUser.profile.account.uidModified) {
          mUserIdInput.setError(getString(R.string.warning_create_custom_userid));
          uidLegal = false;
        } else if(!TextUtils.equals(currentUser.name, s) && UserUtils.containsReservedWord(getContext(), s.toString())) {
          mUserIdInput.setError(getString(R.string.illegal_word));
          uidLegal = false;
        } else if (!TextUtils.isEmpty(s)) {
          mUserIdInput.setError(null);
        }
      }
    });

    // The uid is sent only on focus loss, and only for non-blank text that differs from the
    // session uid.
    mUserIdInput.setOnFocusChangeListener((v, hasFocus) -> {
      Logger.debug(logTag, "userId :: hasFocus: " + hasFocus + ", mLegalUid: " + uidLegal);
      String uid = mUserIdInput.getText().toString();
      if (!hasFocus && TextUtils.getTrimmedLength(uid) != 0) {
        if (!TextUtils.equals(uid, UserConfig.getUser().uid)) {
          updateUserId(mUserIdInput.getText().toString());
        }
      }
    });

    // Every touch is consumed, so the email is never edited in place. Lifting the finger opens
    // ChangeEmailPage with the current address, and deliverResult writes the returned address
    // back.
    mCurrentEmailInput.setOnTouchListener((v, event) -> {
      if(event.getAction() == MotionEvent.ACTION_UP) {
        Bundle data = new Bundle();
        data.putString("data", mCurrentEmailInput.getText().toString());
        startFragmentForResult(new ChangeEmailPage(), REQUEST_CHANGE_EMAIL, data);
      }
      return true;
    });

    mBizEmailInput.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        // Empty input is valid. Non-empty input is trimmed before the email check.
        emailValid = true;
        if (s.toString().length() != 0 && !Dumps.isValidEmail(s.toString().trim())) {
          mBizEmailInput.setError(getString(R.string.email_not_valid));
          emailValid = false;
        }
      }
    });

    //-- END Userid

    //limit phone format
    mPhoneInput.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Removes every space as it is typed or pasted and moves the cursor to the end, so "091
        // 234" becomes "091234". The rewrite runs the watcher once more with text that has no
        // spaces, and it stops there.
        SpannableStringBuilder builder = new SpannableStringBuilder(s);
        int delete = 0;
        for(int i = 0; i < s.length(); i++){
          if(s.charAt(i) == ' '){
            builder.delete(i - delete, i + 1 - delete);
            delete++;
          }
        }
        if(!s.toString().equals(builder.toString())) {
          mPhoneInput.setText(builder);
          mPhoneInput.setSelection(builder.length());
        }
      }
      @Override
      public void afterTextChanged(Editable s) {

      }
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }
    });

    // Same space filter for the business phone field.
    mBizPhoneInput.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        SpannableStringBuilder builder = new SpannableStringBuilder(s);
        int delete = 0;
        for(int i = 0; i < s.length(); i++){
          if(s.charAt(i) == ' '){
            builder.delete(i - delete, i + 1 - delete);
            delete++;
          }
        }
        if(!s.toString().equals(builder.toString())) {
          mBizPhoneInput.setText(builder);
          mBizPhoneInput.setSelection(builder.length());
        }
      }
      @Override
      public void afterTextChanged(Editable s) {

      }
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }
    });

    //-- Birthday related --//

    mBirthdayInput.setFocusable(false);
    // The field cannot take focus, so the keyboard never opens for it. Lifting the finger opens
    // the date picker, and returning true consumes the other touch events.
    mBirthdayInput.setOnTouchListener((v, event) -> {
      if(event.getAction() == MotionEvent.ACTION_UP) {
       showBirthdayPicker();
      }
      return true;
    });

    // The business birthday field uses the same picker, which fills both fields.
    mBizBirthdayInput.setFocusable(false);
    mBizBirthdayInput.setOnTouchListener((v, event) -> {
      if(event.getAction() == MotionEvent.ACTION_UP) {
        showBirthdayPicker();
      }
      return true;
    });
    //-- END Birthday --//

    // ----

    mPasswordAlertImageView.setOnClickListener(v -> {
      AppDialog d = AppDialog.create(getContext());
      d.setMessage(R.string.warning_create_custom_password);
      d.build();
      showDialog(d);
    });

    // Tells ChangePasswordPage whether a password was already set. Its RESULT_OK comes back to
    // deliverResult under ChangePasswordPage.DEFAULT_MODE.
    mChangePasswordView.setOnClickListener(v -> {
      Bundle args = new Bundle();
      args.putBoolean("isResetPwd", UserConfig.getProfile().getPrivateInfo().getPasswordModified());
      startFragmentForResult(new ChangePasswordPage(), ChangePasswordPage.DEFAULT_MODE, args);
    });

    connectToFacebookTextView.setOnClickListener(v -> socialAccountBinder.connectFacebook());
    connectToGoogleTextView.setOnClickListener(v -> socialAccountBinder.connectGoogle());

    // Each change of checked state logs the status and sends it to UserSettingsApi;
    // PreviewOnWifiCallback receives this page and the requested state. Later reloads call
    // setChecked, which fires this listener when the stored preference differs from the switch.
    previewOnWifiSwitch.setOnCheckedChangeListener((btn, checked) -> {
      Bundle b = new Bundle();
      b.putString("status", checked ? "on" : "off");
      Analytics.logEvent("Profile_Setting_ReviewWifiOnly", b);
      LoadingIndicator.show(getContext());
      UserSettingsApi.setPreviewOnWifiOnly(checked).then(new PreviewOnWifiCallback(this, checked));
    });

    allowSponsorSwitch.setOnCheckedChangeListener((btn, checked) -> {
    });

    // ---- legal stuff

    View.OnClickListener privacyClicked = v -> {
      Analytics.logEvent("Profile_PSClick");
      Analytics.logEvent("Profile_PS_Main");
      startFragment(new PrivacySafetyPage());
    };
    // Both privacy rows open the same page.
    findViewCached(R.id.privacy_safety).setOnClickListener(privacyClicked);
    findViewCached(R.id.privacy_safety_2).setOnClickListener(privacyClicked);

    findViewCached(R.id.textview_feedback).setOnClickListener(v -> FeedbackReporter.create(getActivity()));
    findViewCached(R.id.textview_tos).setOnClickListener(v -> BrowserActivity.launch(getActivity(), getString(R.string.url_user_tos), getString(R.string.terms_of_service)));
    findViewCached(R.id.textview_privacy_policy).setOnClickListener(v -> BrowserActivity.Companion.launchPrivacyPolicy(getActivity()));
    findViewCached(R.id.textview_tou).setOnClickListener(v -> BrowserActivity.launch(getActivity(), getString(R.string.url_talrato_rules), getString(R.string.terms_of_use)));
    // Business terms row. The next statement hides its whole parent row for users who are not
    // business users.
    findViewCached(R.id.textview_btos).setOnClickListener(v -> BrowserActivity.launch(getActivity(), getString(R.string.url_biz_tos), getString(R.string.biz_tos)));
    ((ViewGroup)findViewCached(R.id.textview_btos).getParent()).setVisibility(currentUser.isBiz ? View.VISIBLE : View.GONE);
    //---end

    findViewCached(R.id.textview_rate).setOnClickListener(v -> {
      // When offline, only the network error dialog appears. Otherwise the store app's market
      // scheme is tried first, and ActivityNotFoundException falls back to the web store page.
      if(!NetworkUtils.isConnected(getActivity())) {
        AppDialog.showNetworkError(getActivity());
      } else {
        Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

        try {
          startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
          startActivity(new Intent(Intent.ACTION_VIEW,
              Uri.parse("http://play.google.com/store/apps/details?id=" + getActivity().getPackageName())));
        }
      }
    });

    // Asks for confirmation, then clears the files without a relaunch.
    findViewCached(R.id.textview_clear_cache).setOnClickListener(v -> {
      AppDialog d = AppDialog.create(getContext());
      d.setMessage(R.string.ask_clear_cache);
      d.setPositiveButton(R.string.clear, (di, w) -> {
        clearData(false);
      });
      d.build();
      showDialog(d);
    });

    mVersionTextView.setText(AppInfo.getVersionName(getActivity()));
    ((View) mVersionTextView.getParent()).setOnClickListener(new View.OnClickListener() {
      int count = 0;
      @Override
      public void onClick(View v) {
        UserPrefs store = UserPrefs.getInstance(getContext());
        if (store.isEngineeringModeEnabled()) return;
        // enable engineering mode after repeated taps on the version row
        if (count++ > 7) {
          count = 0;
          store.setEngineeringMode(true);
          ToastUtils.show(getContext(), "Engineering mode is enabled.");
        }
      }
    });

    // The confirmation text differs for incomplete accounts and shows the session uid. Confirming
    // clears the files with relaunch, which ends in the reset broadcast.
    mLogoutButton.setOnClickListener(v -> {
      Analytics.logEvent("Profile_SettingLogOut");
      AppDialog d = AppDialog.create(getContext());
      d.setFormattedMessage(currentUser.profile.account.isIncomplete() ? R.string.logout_confirm2 : R.string.logout_confirm, new Object[]{UserConfig.getUser().uid});
      d.setPositiveButton(R.string.ok, (di, w) -> {
        Analytics.logEvent("Profile_SettingLogOut_Sure");
        clearData(true);
      });
      d.setNegativeButton(R.string.no, (di, w) -> Analytics.logEvent("Profile_SettingLogOut_No"));
      d.build();
      showDialog(d);
    });

    // Fetches a fresh user and moves the UI work to the main thread. A reply with a user reloads
    // the form and may show the public account tip; a null reply leaves all inputs disabled.
    LoadingIndicator.show(getContext());
    ServiceRegistry.getInstance(getActivity()).getAccountManager().fetchUser(user_ -> {
      runOnMainThread(() -> {
        boolean r = user_ != null;
        if (r) {
          reload(user_);
          showPublicAccountTip();
        }
        setInputsEnabled(r);
        LoadingIndicator.dismiss(r);
      });

      return null;
    });
    // Listens for place-unclaim events so the claimed-place summary is refreshed.
    registerReceiver(geoinfoReceiver, true, new String[]{"ev.GeoinfoUnclaimed", "ev.GeoinfoUnclaimedAll"});
  }

  /**
   * Both unclaim actions fetch the account again through queryUser and reload on the main thread.
   * Other actions are ignored.
   */
  private final BroadcastReceiver geoinfoReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      switch (intent.getAction()) {
        case "ev.GeoinfoUnclaimed":
        case "ev.GeoinfoUnclaimedAll":
          queryUser().then(new ApiCallback<User>() {
            @Override
            public void onCompleted(User result) {
              runOnMainThread(() -> reload(result));
            }
          });
          break;
      }
    }
  };

  /**
   * Always sets RESULT_OK. For an incomplete account the warning dialog is shown, and the page
   * closes only when that dialog is dismissed.
   */
  @Override
  public void finish() {
    Logger.log("[finish] uidModified: " + currentUser.profile.account.uidModified + ", passwordModified: " + currentUser.profile.account.passwordModified);
    setResult(Activity.RESULT_OK);
    if (currentUser.profile.account.isIncomplete()) {
      AppDialog d = AppDialog.create(getContext());
      d.setMessage(R.string.warning_safeguard_account);
      d.setDismissListener((DialogInterface.OnDismissListener) di -> super.finish());
      d.build();
      showDialog(d);
    } else {
      super.finish();
    }
  }

  /**
   * While uidLegal is false nothing is sent, no loading indicator appears and pendingUidCheck
   * stays set.
   */
  private void updateUserId(final String newUid) {
    if(!uidLegal) {
      return;
    }

    LoadingIndicator.show(getContext());
    // Compared with currentUser's uid, so uidModified is marked only when the new uid differs from
    // the one loaded into the form.
    final boolean uidModified = !TextUtils.equals(currentUser.uid, newUid);
    ProfileApi.updateUserId(newUid).then(new BooleanCallback() {
      @Override
      public void onSuccess(boolean success) {
          if(success) {
            User user = UserConfig.getAccount();
            boolean old = user.profile.account.isIncomplete();
            if(uidModified) {
              user.profile.account.uidModified = true;
            }
            // Updates both the account and the session user's uid before saving, which lets
            // performSaving's uid comparison pass on the second run.
            user.uid = UserConfig.getUser().uid = newUid;
            UserConfig.save();
            // old was read before the uid flag was set, so trackSignUp sees the state before and
            // after the change.
            trackSignUp(old);
            uidChanged = true;
            uidLegal = true;
          }
          // On failure the field shows the taken-uid error. If a save is waiting, the flag is
          // cleared and back runs again so performSaving continues.
          runOnMainThread(() -> {
            mUserIdInput.setError(success ? null : getString(R.string.user_id_taken));
            if(pendingUidCheck) {
              pendingUidCheck = false;
              onBackPressed();
            }
          });
          LoadingIndicator.dismiss();
      }
    });
  }

  /**
   * Makes the given user currentUser and rebuilds the form from it. It runs on first display,
   * after the fresh fetch, after unclaim events and after some returned pages.
   */
  void reload(User user) {
    Logger.debug(logTag, "reload: " + user);
    currentUser = user;
    // Business users get the business name field, the business layout, the claimed-place row and
    // no payment rows. Other users see the personal layout, or the business contact layout with
    // public account texts if they are contact-subscribed.
    mCurrentEmailInput = user.isBiz || user.isContactSubscribed() ? mEmailInput_2 : mEmailInput_1;
    if (user.isBiz) {
      inputLayoutName.setVisibility(View.GONE);
      inputBizLayoutName.setVisibility(View.VISIBLE);
      personalAccountLayout.setVisibility(View.GONE);
      bizAccountLayout.setVisibility(View.VISIBLE);
      settingClaimedPlaceView.setVisibility(View.VISIBLE);
      mPhoneHintText.setVisibility(View.GONE);
      settingPaymentView1.setVisibility(View.GONE);
      settingPaymentView2.setVisibility(View.GONE);
      settingPaymentView2.badgeView.setVisibility(ServiceRegistry.getInstance(getContext()).paymentState.hasPaymentIssue() ? View.VISIBLE : View.INVISIBLE);
      bizAccountTitle.setText(R.string.setting_business_account_information);
      bizAccountDescText.setText(R.string.permission_contacts_rationale);

      // Claimed places load asynchronously and the summary text is set on the main thread. Exactly
      // one place shows its name; any other count, including zero, shows the formatted count such
      // as "3".
      ShowroomApi.getClaimedPlaces(user.id).then(new ApiCallback<List<GeoInfo>>() {
        @Override
        public void onCompleted(List<GeoInfo> result) {
          claimedGeoInfos = result;
          runOnMainThread(() -> {
            if (result.size() == 1) {
              settingClaimedPlaceView.valueText.setText(result.get(0).place.name);
            } else {
              settingClaimedPlaceView.valueText.setText(getString(R.string.setting_claimed_geoinfos, String.valueOf(result.size())));
            }
          });
        }
      });
    } else {
      inputLayoutName.setVisibility(View.VISIBLE);
      inputBizLayoutName.setVisibility(View.GONE);

      personalAccountLayout.setVisibility(currentUser.isContactSubscribed() ? View.GONE : View.VISIBLE);
      bizAccountLayout.setVisibility(currentUser.isContactSubscribed() ? View.VISIBLE : View.GONE);
      settingClaimedPlaceView.setVisibility(View.GONE);
      mPhoneHintText.setVisibility(View.VISIBLE);
      bizAccountTitle.setText(R.string.setting_public_account_information);
      bizAccountDescText.setText(R.string.profile_setting_subscribe_contact_hint);

      // Users who are not business users see the first payment row if they were business users
      // before or if a payment issue exists. Only the issue case shows the badge.
      settingPaymentView1.setVisibility(user.wasBiz ? View.VISIBLE : View.GONE);
      settingPaymentView2.setVisibility(View.GONE);
      settingPaymentView1.badgeView.setVisibility(View.INVISIBLE);

      if(ServiceRegistry.getInstance(getContext()).paymentState.hasPaymentIssue()){
        settingPaymentView1.setVisibility(View.VISIBLE);
        settingPaymentView1.badgeView.setVisibility(View.VISIBLE);
      }
    }

    {
      mNameInput.setText(user.name);
      mBizNameInput.setText(user.name);

      // Set before setText. Once watchers are attached, setText makes them recompute uidLegal; on
      // the first call they are not attached, so this value stands.
      uidLegal = !TextUtils.isEmpty(user.uid);
      mUserIdInput.setText(user.uid);

      mAboutMeInput.setText(user.profile.about);
      // Fills whichever email field mCurrentEmailInput chose above.
      mCurrentEmailInput.setText(user.profile.email);

      mBizEmailInput.setText(user.profile.biz.email);

      //country code init
      String locale = Locale.getDefault() != null ? Locale.getDefault().getCountry() : "";
      // With no stored code, the phone code for the default locale's country is used. The result
      // is parsed as an integer for both pickers, so it must be numeric.
      String countryCode = TextUtils.isEmpty(user.profile.countryCode) ? "" :  user.profile.countryCode;
      if(TextUtils.isEmpty(countryCode)) {
        countryCode = CountryCodeUtil.getPhoneCode(getContext(), locale);
      }
      mCountryInput.setCountryForPhoneCode(Integer.parseInt(countryCode));

      mPhoneInput.setText(user.profile.phone);
      mBizCountryInput.setCountryForPhoneCode(Integer.parseInt(countryCode));

      mBizPhoneInput.setText(user.profile.phone);
      mBizWebsiteInput.setText(user.profile.biz.web);

      // A null birthday is replaced by "" in the user object too. Backslashes are removed from
      // both the shown text and the stored value.
      String birthday = user.profile.birthday;
      if(birthday == null)
        user.profile.birthday = birthday = "";

      if(birthday.contains("\\")){
        birthday = birthday.replaceAll("\\\\", "");
        user.profile.birthday = birthday;
      }

      mBirthdayInput.setText(birthday);
      mBizBirthdayInput.setText(birthday);

      mVersionTextView.setText(AppInfo.getVersionName(getActivity()));

      // These listeners are set again on each reload and replace the earlier ones. A tap with no
      // claimed places does nothing.
      settingClaimedPlaceView.setOnClickListener(v -> {
        if(claimedGeoInfos.size() == 0) return;

        ClaimedPlaceManagementPage.start(this, UserConfig.getUser(), claimedGeoInfos);
      });

      // Both payment rows open PaymentMethodsPage.
      View.OnClickListener paymentItemClicked = v -> {
        PaymentMethodsPage page = new PaymentMethodsPage();
        page.setHapticType(1);
        startFragment(page);
      };
      settingPaymentView1.setOnClickListener(paymentItemClicked);
      settingPaymentView2.setOnClickListener(paymentItemClicked);

      // The alert icon shows until a password has been set.
      mPasswordAlertImageView.setVisibility(currentUser.profile.account.passwordModified ? View.GONE : View.VISIBLE);
    }

    invalidateBindingAccounts();

    // The switch mirrors the wifi preview preference stored in UserPrefs.
    previewOnWifiSwitch.setChecked(UserPrefs.getInstance(getContext()).isPreviewOnWifiOnly());
  }

  /**
   * A new email replaces the current email field. A changed password marks the account, saves it,
   * tracks sign-up and reloads if the account was incomplete before. A successful bind reloads the
   * stored account, and REQUEST_RELOAD reloads it for any result.
   */
  @Override
  public void deliverResult(int requestCode, int resultCode, Bundle data) {
    super.deliverResult(requestCode, resultCode, data);
    if (requestCode == REQUEST_CHANGE_EMAIL && resultCode == Activity.RESULT_OK) {
      mCurrentEmailInput.setText(data.getString("data"));
    } else if (requestCode == ChangePasswordPage.DEFAULT_MODE && resultCode == Activity.RESULT_OK) {
      User user = UserConfig.getAccount();
      boolean old = user.profile.account.isIncomplete();
      user.profile.account.passwordModified = true;
      UserConfig.save();
      trackSignUp(old);
      mPasswordAlertImageView.setVisibility(View.GONE);
      if (old) {
        reload(user);
      }
    } else if (requestCode == BindAccountPage.Companion.getRequestCode() && resultCode == Activity.RESULT_OK) {
        reload(UserConfig.getAccount());
    } else if (requestCode == REQUEST_RELOAD) {
      reload(UserConfig.getAccount());
    }
  }

  @Override
  public void onInvalidateToolbar(AppToolbar config) {
    super.onInvalidateToolbar(config);
    config.setTitle(R.string.settings);
  }

  /**
   * The picker's month is zero-based, so (1990, 2, 7) becomes "3/7/1990", the month/day/year form
   * that showBirthdayPicker parses back. Both birthday fields get the same text.
   */
  private void setBirthdayText(int year, int month, int day){
    month++;
    String birthday = month + "/" + day + "/" + year;
    mBirthdayInput.setText(birthday);
    mBizBirthdayInput.setText(birthday);
  }

  @Override
  public int getLayoutResId() {
    return R.layout.profile_settings_page;
  }
}
