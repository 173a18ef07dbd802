/*
 * Wires the views of a profile settings screen into the fields of a ProfileSettingPage and later
 * detaches them. The constructor looks up each view by resource id inside the given source view
 * and writes it straight into the page's field. For that to work, the page must expose these
 * fields to this package and the layout must contain every id. The page's personal, business and
 * public sections, contact inputs, two payment views, switches, version text and logout button all
 * come through this single pass. unbind clears the same fields and drops the link to the page,
 * after which the binder cannot be used again.
 */
package com.talrato.placey.ui.profile;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrato.placey.R;
import com.talrato.placey.ui.profile.view.SettingClaimedPlaceView;
import com.talrato.placey.ui.profile.view.SettingPaymentView;
import com.google.android.material.textfield.TextInputLayout;
import com.hbb20.CountryCodePicker;

public class ProfileSettingPage_ViewBinding implements Unbinder {
  /**
   * The page being bound; it is set in the constructor and set to null by unbind, which uses that
   * null as its already-unbound marker.
   */
  private ProfileSettingPage target;

  /**
   * Every lookup is required: if an id is absent from source, or its view is not of the stated
   * class, ButterKnife's Utils throws an IllegalStateException naming the field from the quoted
   * description, and fields assigned before the failing line stay set on the page.
   */
  public ProfileSettingPage_ViewBinding(ProfileSettingPage target, View source) {
    this.target = target;

    target.mScrollView = Utils.findRequiredViewAsType(source, R.id.scrollview, "field 'mScrollView'", ScrollView.class);
    target.mUserIdInputLayout = Utils.findRequiredViewAsType(source, R.id.input_layout_uid, "field 'mUserIdInputLayout'", TextInputLayout.class);
    target.mUserIdInput = Utils.findRequiredViewAsType(source, R.id.input_uid, "field 'mUserIdInput'", EditText.class);
    // Unlike its neighbours, this lookup and those for mChangePasswordView and inputBizLayoutName
    // use findRequiredView with no class, so the field receives a plain View and no cast check is
    // made.
    target.inputLayoutName = Utils.findRequiredView(source, R.id.input_layout_name, "field 'inputLayoutName'");
    target.mNameInput = Utils.findRequiredViewAsType(source, R.id.input_name, "field 'mNameInput'", EditText.class);
    target.mChangePasswordView = Utils.findRequiredView(source, R.id.change_password, "field 'mChangePasswordView'");
    target.mPasswordAlertImageView = Utils.findRequiredViewAsType(source, R.id.iv_password_alert, "field 'mPasswordAlertImageView'", ImageView.class);
    target.inputBizLayoutName = Utils.findRequiredView(source, R.id.input_biz_layout_name, "field 'inputBizLayoutName'");
    target.mBizNameInput = Utils.findRequiredViewAsType(source, R.id.input_biz_name, "field 'mBizNameInput'", EditText.class);
    target.mAboutMeInput = Utils.findRequiredViewAsType(source, R.id.input_about_me, "field 'mAboutMeInput'", EditText.class);
    // personalAccountLayout, bizAccountLayout and publicAccountLayout are bound as LinearLayout,
    // so changing those containers to another view type in the layout would make binding throw.
    target.personalAccountLayout = Utils.findRequiredViewAsType(source, R.id.personal_account_layout, "field 'personalAccountLayout'", LinearLayout.class);
    target.mEmailInput_1 = Utils.findRequiredViewAsType(source, R.id.input_email_1, "field 'mEmailInput_1'", EditText.class);
    target.mPhoneInput = Utils.findRequiredViewAsType(source, R.id.input_phone, "field 'mPhoneInput'", EditText.class);
    // The personal and business sections each get their own CountryCodePicker, here and as
    // mBizCountryInput, from separate ids.
    target.mCountryInput = Utils.findRequiredViewAsType(source, R.id.input_country, "field 'mCountryInput'", CountryCodePicker.class);
    target.mBirthdayInput = Utils.findRequiredViewAsType(source, R.id.input_birthday, "field 'mBirthdayInput'", EditText.class);
    // The two payment views and the two email inputs (settingPaymentView1/2, mEmailInput_1/2) are
    // bound from distinct ids, so the layout must define both copies of each.
    target.settingPaymentView1 = Utils.findRequiredViewAsType(source, R.id.setting_payment_view_1, "field 'settingPaymentView1'", SettingPaymentView.class);
    target.bizAccountLayout = Utils.findRequiredViewAsType(source, R.id.biz_account_layout, "field 'bizAccountLayout'", LinearLayout.class);
    target.publicAccountLayout = Utils.findRequiredViewAsType(source, R.id.public_account_layout, "field 'publicAccountLayout'", LinearLayout.class);
    target.bizAccountTitle = Utils.findRequiredViewAsType(source, R.id.biz_account_title, "field 'bizAccountTitle'", TextView.class);
    target.bizAccountDescText = Utils.findRequiredViewAsType(source, R.id.biz_account_desc, "field 'bizAccountDescText'", TextView.class);
    target.mBizEmailInput = Utils.findRequiredViewAsType(source, R.id.input_biz_email, "field 'mBizEmailInput'", EditText.class);
    target.mBizPhoneInput = Utils.findRequiredViewAsType(source, R.id.input_biz_phone, "field 'mBizPhoneInput'", EditText.class);
    target.mBizCountryInput = Utils.findRequiredViewAsType(source, R.id.input_biz_country, "field 'mBizCountryInput'", CountryCodePicker.class);
    target.mBizWebsiteInput = Utils.findRequiredViewAsType(source, R.id.input_biz_web, "field 'mBizWebsiteInput'", EditText.class);
    target.settingClaimedPlaceView = Utils.findRequiredViewAsType(source, R.id.setting_claimed_place_view, "field 'settingClaimedPlaceView'", SettingClaimedPlaceView.class);
    target.mBizBirthdayInput = Utils.findRequiredViewAsType(source, R.id.input_biz_birthday, "field 'mBizBirthdayInput'", EditText.class);
    target.mEmailInput_2 = Utils.findRequiredViewAsType(source, R.id.input_email_2, "field 'mEmailInput_2'", EditText.class);
    target.settingPaymentView2 = Utils.findRequiredViewAsType(source, R.id.setting_payment_view_2, "field 'settingPaymentView2'", SettingPaymentView.class);
    target.mPhoneHintText = Utils.findRequiredViewAsType(source, R.id.phone_hint_text, "field 'mPhoneHintText'", TextView.class);
    target.connectToFacebookTextView = Utils.findRequiredViewAsType(source, R.id.tv_connect_to_facebook, "field 'connectToFacebookTextView'", TextView.class);
    target.connectToGoogleTextView = Utils.findRequiredViewAsType(source, R.id.tv_connect_to_google, "field 'connectToGoogleTextView'", TextView.class);
    target.previewOnWifiSwitch = Utils.findRequiredViewAsType(source, R.id.switch_preview_on_wifi, "field 'previewOnWifiSwitch'", Switch.class);
    target.allowSponsorSwitch = Utils.findRequiredViewAsType(source, R.id.switch_allow_sponsor, "field 'allowSponsorSwitch'", Switch.class);
    target.mVersionTextView = Utils.findRequiredViewAsType(source, R.id.textview_version, "field 'mVersionTextView'", TextView.class);
    target.mLogoutButton = Utils.findRequiredViewAsType(source, R.id.button_logout, "field 'mLogoutButton'", Button.class);
  }

  @Override
  public void unbind() {
    // Copies the target to a local before the field is cleared, so the lines below can still reach
    // the page's fields.
    ProfileSettingPage target = this.target;
    // A second call to unbind fails here instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields are touched, so any later call is rejected by the check above.
    this.target = null;

    // Every field set in the constructor is nulled here, so the page holds none of these views
    // after unbinding; a field added to the constructor needs a matching line here.
    target.mScrollView = null;
    target.mUserIdInputLayout = null;
    target.mUserIdInput = null;
    target.inputLayoutName = null;
    target.mNameInput = null;
    target.mChangePasswordView = null;
    target.mPasswordAlertImageView = null;
    target.inputBizLayoutName = null;
    target.mBizNameInput = null;
    target.mAboutMeInput = null;
    target.personalAccountLayout = null;
    target.mEmailInput_1 = null;
    target.mPhoneInput = null;
    target.mCountryInput = null;
    target.mBirthdayInput = null;
    target.settingPaymentView1 = null;
    target.bizAccountLayout = null;
    target.publicAccountLayout = null;
    target.bizAccountTitle = null;
    target.bizAccountDescText = null;
    target.mBizEmailInput = null;
    target.mBizPhoneInput = null;
    target.mBizCountryInput = null;
    target.mBizWebsiteInput = null;
    target.settingClaimedPlaceView = null;
    target.mBizBirthdayInput = null;
    target.mEmailInput_2 = null;
    target.settingPaymentView2 = null;
    target.mPhoneHintText = null;
    target.connectToFacebookTextView = null;
    target.connectToGoogleTextView = null;
    target.previewOnWifiSwitch = null;
    target.allowSponsorSwitch = null;
    target.mVersionTextView = null;
    target.mLogoutButton = null;
  }
}
