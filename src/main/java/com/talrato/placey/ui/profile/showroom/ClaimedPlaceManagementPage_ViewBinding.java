/*
 * Butter Knife-style binding for the claimed-place management page. The constructor finds fourteen
 * views in the source view and assigns them straight to the page's fields. Each lookup passes a
 * field label that is used in the error message when the lookup fails. The unbind method clears
 * those same fields, so the pair brackets the period in which the page may use its views.
 */
package com.talrato.placey.ui.profile.showroom;

import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrato.placey.R;
import com.talrato.placey.ui.profile.showroom.view.UnclaimCheckView;

/**
 * Implements Unbinder, so the page can hold this object and release its views through unbind.
 */
public class ClaimedPlaceManagementPage_ViewBinding implements Unbinder {
  /**
   * Non-null only between the constructor and the first unbind.
   */
  private ClaimedPlaceManagementPage target;

  /**
   * Touches views, so the annotation marks it for the main thread.
   */
  @UiThread
  public ClaimedPlaceManagementPage_ViewBinding(ClaimedPlaceManagementPage target, View source) {
    this.target = target;

    // findRequiredViewAsType fails at bind time if an id is missing from the layout or its view
    // has another type. A layout that drops any of these ids therefore fails here rather than at
    // first use.
    target.claimedPlaceLayout = Utils.findRequiredViewAsType(source, R.id.claimed_place_layout, "field 'claimedPlaceLayout'", RelativeLayout.class);
    // Only the RecyclerView itself is found here. The page supplies its adapter and layout
    // manager.
    target.claimedPlaceListview = Utils.findRequiredViewAsType(source, R.id.claimed_place_listview, "field 'claimedPlaceListview'", RecyclerView.class);
    target.unclaimPlaceLayout = Utils.findRequiredViewAsType(source, R.id.unclaim_place_layout, "field 'unclaimPlaceLayout'", RelativeLayout.class);
    target.unclaimPlaceScrollView = Utils.findRequiredViewAsType(source, R.id.unclaim_place_scroll_view, "field 'unclaimPlaceScrollView'", ScrollView.class);
    target.businessNameText = Utils.findRequiredViewAsType(source, R.id.business_name_text, "field 'businessNameText'", TextView.class);
    target.businessAddressText = Utils.findRequiredViewAsType(source, R.id.business_address_text, "field 'businessAddressText'", TextView.class);
    // The three check views share one type and differ only by id.
    target.checkView1 = Utils.findRequiredViewAsType(source, R.id.check_view_1, "field 'checkView1'", UnclaimCheckView.class);
    target.checkView2 = Utils.findRequiredViewAsType(source, R.id.check_view_2, "field 'checkView2'", UnclaimCheckView.class);
    target.checkView3 = Utils.findRequiredViewAsType(source, R.id.check_view_3, "field 'checkView3'", UnclaimCheckView.class);
    target.msgEdit = Utils.findRequiredViewAsType(source, R.id.msg_edit, "field 'msgEdit'", EditText.class);
    target.remainMsgText = Utils.findRequiredViewAsType(source, R.id.remain_msg_text, "field 'remainMsgText'", TextView.class);
    target.unclaimAlertText = Utils.findRequiredViewAsType(source, R.id.unclaim_alert_text, "field 'unclaimAlertText'", TextView.class);
    // The field name and the id spelling differ, and the id is what the lookup uses.
    target.notnowButton = Utils.findRequiredViewAsType(source, R.id.not_now_button, "field 'notnowButton'", TextView.class);
    target.unclaimButton = Utils.findRequiredViewAsType(source, R.id.unclaim_button, "field 'unclaimButton'", TextView.class);
  }

  /**
   * Subclasses that override this must call it, or the fields listed here stay set.
   */
  @Override
  @CallSuper
  public void unbind() {
    ClaimedPlaceManagementPage target = this.target;
    // Unbinding works only once, because target is nulled first and a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields, so the guard above catches a second call.
    this.target = null;

    // From here on the page's view fields are null, so the page must not touch them after
    // unbinding.
    target.claimedPlaceLayout = null;
    target.claimedPlaceListview = null;
    target.unclaimPlaceLayout = null;
    target.unclaimPlaceScrollView = null;
    target.businessNameText = null;
    target.businessAddressText = null;
    target.checkView1 = null;
    target.checkView2 = null;
    target.checkView3 = null;
    target.msgEdit = null;
    target.remainMsgText = null;
    target.unclaimAlertText = null;
    target.notnowButton = null;
    target.unclaimButton = null;
  }
}
