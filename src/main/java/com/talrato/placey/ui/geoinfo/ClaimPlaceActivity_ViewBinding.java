/*
 * Looks up every view that ClaimPlaceActivity uses from its root and stores each in the matching
 * field, then clears them all on unbind. The constructor does all lookups at once, so a missing id
 * or a wrong view class fails there, before the activity can touch a field. unbind can run only
 * once per binding: it drops its target first, so a repeat call throws instead of clearing again.
 */
package com.talrato.placey.ui.geoinfo;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrato.placey.R;
import com.talrato.placey.widget.AppImageButton;
import com.talrato.placey.widget.CircleImageView;
import com.talrato.placey.widget.LabelEditText;
import com.hbb20.CountryCodePicker;

public class ClaimPlaceActivity_ViewBinding implements Unbinder {
  private ClaimPlaceActivity target;

  /**
   * Each findRequiredViewAsType call finds the id under source and casts the view to the given
   * class. The quoted text names the field in the error thrown when the view is absent or of
   * another class.
   */
  public ClaimPlaceActivity_ViewBinding(ClaimPlaceActivity target, View source) {
    this.target = target;

    // Page frame: the root layout, the back button, the title and the two scroll views.
    target.baseLayout = Utils.findRequiredViewAsType(source, R.id.claim_place_base_layout, "field 'baseLayout'", RelativeLayout.class);
    target.backButton = Utils.findRequiredViewAsType(source, R.id.back_button, "field 'backButton'", AppImageButton.class);
    target.activityTitle = Utils.findRequiredViewAsType(source, R.id.activity_title, "field 'activityTitle'", TextView.class);
    target.scrollView = Utils.findRequiredViewAsType(source, R.id.scrollview, "field 'scrollView'", ScrollView.class);
    target.scrollView2 = Utils.findRequiredViewAsType(source, R.id.scrollview2, "field 'scrollView2'", ScrollView.class);
    // Section containers such as upgradeView are found with findRequiredView and stored as plain
    // View, so only their presence is checked, not their class.
    target.upgradeView = Utils.findRequiredView(source, R.id.upgrade_view, "field 'upgradeView'");
    // Fields prefixed upgrade and update hold the hint texts, the user id, business title and
    // email inputs, and the continue button, which is bound as a TextView.
    target.upgradeHintText = Utils.findRequiredViewAsType(source, R.id.upgrade_hint_text, "field 'upgradeHintText'", TextView.class);
    target.userIdLabeledit = Utils.findRequiredViewAsType(source, R.id.user_id_labeledit, "field 'userIdLabeledit'", LabelEditText.class);
    target.businessTitleLabeledit = Utils.findRequiredViewAsType(source, R.id.business_title_labeledit, "field 'businessTitleLabeledit'", LabelEditText.class);
    target.emailLabeledit = Utils.findRequiredViewAsType(source, R.id.email_labeledit, "field 'emailLabeledit'", LabelEditText.class);
    target.updateContinueHintText = Utils.findRequiredViewAsType(source, R.id.update_continue_hint_text, "field 'updateContinueHintText'", TextView.class);
    target.updateContinueButton = Utils.findRequiredViewAsType(source, R.id.update_continue_button, "field 'updateContinueButton'", TextView.class);
    // The confirm fields hold their own user id and business title inputs under separate ids, so
    // they are distinct views from the ones bound above.
    target.confirmView = Utils.findRequiredView(source, R.id.confirm_view, "field 'confirmView'");
    target.confirmUserIdLabeledit = Utils.findRequiredViewAsType(source, R.id.confirm_user_id_labeledit, "field 'confirmUserIdLabeledit'", LabelEditText.class);
    target.confirmBusinessTitleLabeledit = Utils.findRequiredViewAsType(source, R.id.confirm_business_title_labeledit, "field 'confirmBusinessTitleLabeledit'", LabelEditText.class);
    target.confirmContinueHintText = Utils.findRequiredViewAsType(source, R.id.confirm_continue_hint_text, "field 'confirmContinueHintText'", TextView.class);
    target.confirmContinueButton = Utils.findRequiredViewAsType(source, R.id.confirm_continue_button, "field 'confirmContinueButton'", TextView.class);
    // Phone fields cover the place summary (map image, name, address), the CountryCodePicker bound
    // from id ccp, the number text, and its hint and continue controls.
    target.phoneView = Utils.findRequiredView(source, R.id.phone_view, "field 'phoneView'");
    target.placeLayout = Utils.findRequiredViewAsType(source, R.id.place_layout, "field 'placeLayout'", RelativeLayout.class);
    target.placeMapImage = Utils.findRequiredViewAsType(source, R.id.place_map_image, "field 'placeMapImage'", ImageView.class);
    target.placeNameText = Utils.findRequiredViewAsType(source, R.id.place_name_text, "field 'placeNameText'", TextView.class);
    target.placeAddressText = Utils.findRequiredViewAsType(source, R.id.place_address_text, "field 'placeAddressText'", TextView.class);
    target.countryCodePicker = Utils.findRequiredViewAsType(source, R.id.ccp, "field 'countryCodePicker'", CountryCodePicker.class);
    target.phoneNumberText = Utils.findRequiredViewAsType(source, R.id.phone_number_text, "field 'phoneNumberText'", TextView.class);
    target.phoneVerifyHintText = Utils.findRequiredViewAsType(source, R.id.phone_verify_hint_text, "field 'phoneVerifyHintText'", TextView.class);
    target.phoneContinueButton = Utils.findRequiredViewAsType(source, R.id.phone_continue_button, "field 'phoneContinueButton'", TextView.class);
    target.dialView = Utils.findRequiredView(source, R.id.dial_view, "field 'dialView'");
    target.dialHintText = Utils.findRequiredViewAsType(source, R.id.dial_hint_text, "field 'dialHintText'", TextView.class);
    // VerificationCodeView is used without an import, so it resolves from this same package.
    target.verificationCodeView = Utils.findRequiredViewAsType(source, R.id.verification_code_view, "field 'verificationCodeView'", VerificationCodeView.class);
    target.dialWrongCodeText = Utils.findRequiredViewAsType(source, R.id.dial_wrong_code_text, "field 'dialWrongCodeText'", TextView.class);
    target.dialWrongCodeTimeText = Utils.findRequiredViewAsType(source, R.id.dial_wrong_code_time_text, "field 'dialWrongCodeTimeText'", TextView.class);
    target.dialAgainText = Utils.findRequiredViewAsType(source, R.id.dial_again_text, "field 'dialAgainText'", TextView.class);
    target.dialNeedHelpText = Utils.findRequiredViewAsType(source, R.id.dial_need_help_text, "field 'dialNeedHelpText'", TextView.class);
    target.dialContinueButton = Utils.findRequiredViewAsType(source, R.id.dial_continue_button, "field 'dialContinueButton'", TextView.class);
    // In the done fields, doneMapCircleImage must be a CircleImageView, not just any ImageView.
    target.doneView = Utils.findRequiredView(source, R.id.done_view, "field 'doneView'");
    target.doneMapCircleImage = Utils.findRequiredViewAsType(source, R.id.done_map_circleimage, "field 'doneMapCircleImage'", CircleImageView.class);
    target.doneCongratulationsText = Utils.findRequiredViewAsType(source, R.id.done_congratulations_text, "field 'doneCongratulationsText'", TextView.class);
    target.doneUserIdText = Utils.findRequiredViewAsType(source, R.id.done_user_id_text, "field 'doneUserIdText'", TextView.class);
    target.doneClaimPlaceText = Utils.findRequiredViewAsType(source, R.id.done_claim_place_text, "field 'doneClaimPlaceText'", TextView.class);
    target.doneContinueButton = Utils.findRequiredViewAsType(source, R.id.done_continue_button, "field 'doneContinueButton'", TextView.class);
    // The fake views are bound like the rest and need the same classes as placeMapImage and
    // doneMapCircleImage: ImageView and CircleImageView.
    target.fakePlaceMapImage = Utils.findRequiredViewAsType(source, R.id.fake_place_map_image, "field 'fakePlaceMapImage'", ImageView.class);
    target.fakeDoneMapCircleImage = Utils.findRequiredViewAsType(source, R.id.fake_done_map_circleimage, "field 'fakeDoneMapCircleImage'", CircleImageView.class);
    // measuringLayout must be a FrameLayout, or binding fails here.
    target.measuringLayout = Utils.findRequiredViewAsType(source, R.id.measuring_layout, "field 'measuringLayout'", FrameLayout.class);
  }

  @Override
  public void unbind() {
    // Copies the target to a local before the field is cleared, so the nulling below still has an
    // object to work on.
    ClaimPlaceActivity target = this.target;
    // A null target means unbind has already run on this binding.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Sets all 43 fields assigned in the constructor back to null, so the activity holds no view
    // references after unbinding. Adding a field means adding both its lookup above and its
    // nulling here.
    target.baseLayout = null;
    target.backButton = null;
    target.activityTitle = null;
    target.scrollView = null;
    target.scrollView2 = null;
    target.upgradeView = null;
    target.upgradeHintText = null;
    target.userIdLabeledit = null;
    target.businessTitleLabeledit = null;
    target.emailLabeledit = null;
    target.updateContinueHintText = null;
    target.updateContinueButton = null;
    target.confirmView = null;
    target.confirmUserIdLabeledit = null;
    target.confirmBusinessTitleLabeledit = null;
    target.confirmContinueHintText = null;
    target.confirmContinueButton = null;
    target.phoneView = null;
    target.placeLayout = null;
    target.placeMapImage = null;
    target.placeNameText = null;
    target.placeAddressText = null;
    target.countryCodePicker = null;
    target.phoneNumberText = null;
    target.phoneVerifyHintText = null;
    target.phoneContinueButton = null;
    target.dialView = null;
    target.dialHintText = null;
    target.verificationCodeView = null;
    target.dialWrongCodeText = null;
    target.dialWrongCodeTimeText = null;
    target.dialAgainText = null;
    target.dialNeedHelpText = null;
    target.dialContinueButton = null;
    target.doneView = null;
    target.doneMapCircleImage = null;
    target.doneCongratulationsText = null;
    target.doneUserIdText = null;
    target.doneClaimPlaceText = null;
    target.doneContinueButton = null;
    target.fakePlaceMapImage = null;
    target.fakeDoneMapCircleImage = null;
    target.measuringLayout = null;
  }
}
