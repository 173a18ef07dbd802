/*
 * Connects the views of EngineeringPage's layout to its fields and later releases them, following
 * Butter Knife's Unbinder contract. The constructor looks up each id under the given root view and
 * assigns the result to the matching page field. unbind sets every one of those fields back to
 * null and drops the stored page, so it can succeed only once.
 */
package com.talrato.placey.ui.engineering;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrato.placey.R;

public class EngineeringPage_ViewBinding implements Unbinder {
  /**
   * Held until unbind runs; null marks the bindings as already cleared.
   */
  private EngineeringPage target;

  public EngineeringPage_ViewBinding(EngineeringPage target, View source) {
    this.target = target;

    target.userIdTextView = Utils.findRequiredViewAsType(source, R.id.engineering_textview_userid, "field 'userIdTextView'", TextView.class);
    target.shareLinkCheckbox = Utils.findRequiredViewAsType(source, R.id.engineering_checkbox_share_link, "field 'shareLinkCheckbox'", CheckBox.class);
    target.appLogCheckbox = Utils.findRequiredViewAsType(source, R.id.engineering_checkbox_app_log, "field 'appLogCheckbox'", CheckBox.class);
    target.productionApiCheckbox = Utils.findRequiredViewAsType(source, R.id.engineering_checkbox_production_api, "field 'productionApiCheckbox'", CheckBox.class);
    target.apiDebugCheckbox = Utils.findRequiredViewAsType(source, R.id.engineering_checkbox_api_debug, "field 'apiDebugCheckbox'", CheckBox.class);
    target.interestDebugCheckbox = Utils.findRequiredViewAsType(source, R.id.engineering_checkbox_interest_debug, "field 'interestDebugCheckbox'", CheckBox.class);
    target.dumpUserStatsCheckbox = Utils.findRequiredViewAsType(source, R.id.engineering_checkbox_dump_user_stats, "field 'dumpUserStatsCheckbox'", CheckBox.class);
    target.dumpMapViewportCheckbox = Utils.findRequiredViewAsType(source, R.id.engineering_checkbox_dump_map_viewport, "field 'dumpMapViewportCheckbox'", CheckBox.class);
    target.iapTestCheckbox = Utils.findRequiredViewAsType(source, R.id.engineering_checkbox_iap_test, "field 'iapTestCheckbox'", CheckBox.class);
    target.adsTestCheckbox = Utils.findRequiredViewAsType(source, R.id.engineering_checkbox_ads_test, "field 'adsTestCheckbox'", CheckBox.class);
    target.shareTestCheckbox = Utils.findRequiredViewAsType(source, R.id.engineering_checkbox_share_test, "field 'shareTestCheckbox'", CheckBox.class);
    target.updateDeviceButton = Utils.findRequiredViewAsType(source, R.id.engineering_button_update_device, "field 'updateDeviceButton'", Button.class);
    target.resetBizTutorialButton = Utils.findRequiredViewAsType(source, R.id.engineering_button_reset_biz_tutorial, "field 'resetBizTutorialButton'", Button.class);
    target.currencyCheckbox = Utils.findRequiredViewAsType(source, R.id.engineering_checkbox_currency_selector, "field 'currencyCheckbox'", CheckBox.class);
    target.chooseMapSortButton = Utils.findRequiredViewAsType(source, R.id.engineering_button_choose_map_sort_type, "field 'chooseMapSortButton'", Button.class);
    target.godModeCheckbox = Utils.findRequiredViewAsType(source, R.id.engineering_checkbox_god_mode, "field 'godModeCheckbox'", CheckBox.class);
    target.deletePostsTextButton = Utils.findRequiredViewAsType(source, R.id.engineering_button_delete_posts, "field 'deletePostsTextButton'", Button.class);
    target.showDebugTextButton = Utils.findRequiredViewAsType(source, R.id.engineering_button_show_debug_text, "field 'showDebugTextButton'", Button.class);
    target.enableMeAvatarControllerButton = Utils.findRequiredViewAsType(source, R.id.engineering_button_enable_me_avatar_controller, "field 'enableMeAvatarControllerButton'", Button.class);
  }

  @Override
  public void unbind() {
    EngineeringPage target = this.target;
    // A second call to unbind fails here, because the first call has already cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target before the fields ensures that any later call reaches the check above.
    this.target = null;

    // After this, any use of these page fields throws NullPointerException until a new binding
    // assigns them, and the released views are no longer reachable through the page.
    target.userIdTextView = null;
    target.shareLinkCheckbox = null;
    target.appLogCheckbox = null;
    target.productionApiCheckbox = null;
    target.apiDebugCheckbox = null;
    target.interestDebugCheckbox = null;
    target.dumpUserStatsCheckbox = null;
    target.dumpMapViewportCheckbox = null;
    target.iapTestCheckbox = null;
    target.adsTestCheckbox = null;
    target.shareTestCheckbox = null;
    target.updateDeviceButton = null;
    target.resetBizTutorialButton = null;
    target.currencyCheckbox = null;
    target.chooseMapSortButton = null;
    target.godModeCheckbox = null;
    target.deletePostsTextButton = null;
    target.showDebugTextButton = null;
    target.enableMeAvatarControllerButton = null;
  }
}
