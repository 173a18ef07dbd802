/*
 * Looks up, by id, the four views a CheckInPlaceView's layout must contain and writes them into
 * its fields, with Utils failing on a missing or wrongly typed view; unbind clears the fields
 * again.
 */
package com.talrato.placey.ui.checkin;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrato.placey.R;
import com.talrato.placey.widget.DistanceProgressBar;

public class CheckInPlaceView_ViewBinding implements Unbinder {
  private CheckInPlaceView target;

  public CheckInPlaceView_ViewBinding(CheckInPlaceView target, View source) {
    this.target = target;

    target.headerView = Utils.findRequiredView(source, R.id.header_view, "field 'headerView'");
    target.qaIcon = Utils.findRequiredView(source, R.id.iv_qa_icon, "field 'qaIcon'");
    target.checkInButton = Utils.findRequiredViewAsType(source, R.id.tv_record, "field 'checkInButton'", DistanceProgressBar.class);
    target.listView = Utils.findRequiredViewAsType(source, R.id.list_view, "field 'listView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    CheckInPlaceView target = this.target;
    // A second unbind throws, because the first drops the target reference.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.headerView = null;
    target.qaIcon = null;
    target.checkInButton = null;
    target.listView = null;
  }
}
