/*
 * Connects a CampaignTimePicker.ScheduleTimeView to its start and end time labels. The constructor
 * looks up both views by id, stores them in the target's fields and routes their clicks to
 * onStartTimeClick and onEndTimeClick. It keeps its own references to the clicked views so that
 * unbind can detach the listeners after clearing the target's fields.
 */
package com.talrato.placey.ui.biz.view;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.talrato.placey.R;

public class CampaignTimePicker$ScheduleTimeView_ViewBinding implements Unbinder {
  private CampaignTimePicker.ScheduleTimeView target;

  private View startClickView;

  private View endClickView;

  public CampaignTimePicker$ScheduleTimeView_ViewBinding(CampaignTimePicker.ScheduleTimeView target,
      View source) {
    this.target = target;

    View startView;
    // findRequiredView fails with the quoted description if the layout lacks this id, so both
    // labels must exist in the inflated layout.
    startView = Utils.findRequiredView(source, R.id.textview_time_start, "field 'startTextView' and method 'onStartTimeClick'");
    target.startTextView = Utils.castView(startView, R.id.textview_time_start, "field 'startTextView'", TextView.class);
    startClickView = startView;
    // The debouncing listener ignores rapid repeat clicks, so one quick double tap does not open
    // two time dialogs.
    startView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.onStartTimeClick();
      }
    });
    View endView;
    endView = Utils.findRequiredView(source, R.id.textview_time_end, "field 'endTextView' and method 'onEndTimeClick'");
    target.endTextView = Utils.castView(endView, R.id.textview_time_end, "field 'endTextView'", TextView.class);
    endClickView = endView;
    endView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.onEndTimeClick();
      }
    });
  }

  @Override
  public void unbind() {
    CampaignTimePicker.ScheduleTimeView target = this.target;
    // unbind may run only once; a second call throws because target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    this.target = null;

    target.startTextView = null;
    target.endTextView = null;

    startClickView.setOnClickListener(null);
    startClickView = null;
    endClickView.setOnClickListener(null);
    endClickView = null;
  }
}
