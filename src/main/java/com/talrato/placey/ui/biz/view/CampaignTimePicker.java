/*
 * Lets the user pick a daily start and end time for a campaign and shows an optional error line
 * below. The picker owns one ScheduleTime object. Its inner ScheduleTimeView writes the chosen
 * times straight into that object's start and end, refreshes the labels and then calls
 * notifyTimeChanged, which hands the same object to the listener. Both child views are created in
 * onFinishInflate, so setError needs the view to be inflated first. An end of 00:00 acts as a
 * special value: it is the fallback whenever an end would not follow the start, and any start is
 * accepted against it.
 */
package com.talrato.placey.ui.biz.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.talrato.placey.R;
import com.talrato.placey.model.biz.campaign.ScheduleTime;
import com.talrato.placey.ui.biz.campaign.CampaignDateTimeFormat;
import com.talrato.placey.util.DisplayUtils;

public class CampaignTimePicker extends LinearLayout {
    /**
     * Shared by reference with ScheduleTimeView and with listeners; setScheduleTime replaces the
     * object rather than copying it.
     */
    private ScheduleTime scheduleTime = new ScheduleTime();

    private TextView errorTextView;
    private ScheduleTimeView scheduleTimeView;
    private OnTimeChangeListener timeChangeListener;

    public CampaignTimePicker(Context context) {
        super(context);
    }

    public CampaignTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CampaignTimePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Added after the time row so the error sits below it with a 4dp gap. It is visible but empty
     * until setError fills or hides it.
     */
    private void createErrorView() {
        errorTextView = new TextView(getContext());
        errorTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.highlight));
        errorTextView.setTextSize(12);
        MarginLayoutParams params = new MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = DisplayUtils.dpToPx(4f);
        addView(errorTextView, params);
    }

    private void createScheduleTimeView() {
        scheduleTimeView = new ScheduleTimeView(this);
        MarginLayoutParams params = new MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        addView(scheduleTimeView, params);
    }

    /**
     * Returns the live object, not a copy, so later picks change what a caller holds.
     */
    public ScheduleTime getScheduleTime() {
        return scheduleTime;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setOrientation(VERTICAL);
        setPadding(DisplayUtils.dpToPx(12f), DisplayUtils.dpToPx(6f), DisplayUtils.dpToPx(12f), DisplayUtils.dpToPx(6f));
        // Order matters: the time row is added before the error view so that it appears on top.
        createScheduleTimeView();
        createErrorView();
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Only the two labels' clickability changes, and before inflation there is nothing to
        // toggle.
        if (scheduleTimeView != null) {
            scheduleTimeView.startTextView.setClickable(enabled);
            scheduleTimeView.endTextView.setClickable(enabled);
        }
    }

    public void setError(CharSequence error) {
        errorTextView.setText(error);
        // Null or empty text hides the line entirely.
        errorTextView.setVisibility(TextUtils.isEmpty(error) ? View.GONE : View.VISIBLE);
    }

    public void setOnTimeChangeListener(OnTimeChangeListener timeChangeListener) {
        this.timeChangeListener = timeChangeListener;
    }

    public void setScheduleTime(ScheduleTime scheduleTime) {
        this.scheduleTime = scheduleTime;
        // The labels are refreshed only once the row exists; a time set before inflation is only
        // stored.
        if (scheduleTimeView != null) {
            scheduleTimeView.updateTimeTexts();
        }
    }

    @SuppressLint("ViewConstructor")
    static class ScheduleTimeView extends LinearLayout {
        @BindView(R.id.textview_time_start)
        TextView startTextView;
        @BindView(R.id.textview_time_end)
        TextView endTextView;

        /**
         * The parent picker whose scheduleTime this row reads and writes.
         */
        private final CampaignTimePicker picker;

        public ScheduleTimeView(CampaignTimePicker picker) {
            super(picker.getContext());
            this.picker = picker;
            View contentView = inflate(picker.getContext(), R.layout.campaign_schedule_time, this);
            ButterKnife.bind(this, contentView);
        }

        @OnClick(R.id.textview_time_end)
        public void onEndTimeClick() {
            CampaignDateTimeFormat.showTimePicker(getContext(), picker.scheduleTime.end, time -> {
                // An end that is not after the start resets to 00:00; e.g. with start 09:00,
                // picking 08:30 or 09:00 gives 00:00. Only the end label changes here.
                picker.scheduleTime.end = (time.compareTo(picker.scheduleTime.start) <= 0) ? new ScheduleTime.HourMinute(0, 0) : time;
                endTextView.setText(CampaignDateTimeFormat.format(picker.scheduleTime.end));
                picker.notifyTimeChanged();
            }).show();
        }

        @OnClick(R.id.textview_time_start)
        public void onStartTimeClick() {
            CampaignDateTimeFormat.showTimePicker(getContext(), picker.scheduleTime.start, time -> {
                picker.scheduleTime.start = time;
                // When the new start is at or past an end other than 00:00, the end is cleared to
                // 00:00. E.g. end 17:00 with new start 18:00 resets the end, while an end already
                // at 00:00 accepts any start.
                if (!(picker.scheduleTime.end.hour == 0 && picker.scheduleTime.end.minute == 0) && time.compareTo(picker.scheduleTime.end) >= 0) {
                    picker.scheduleTime.end = new ScheduleTime.HourMinute(0, 0);
                    endTextView.setText(CampaignDateTimeFormat.format(picker.scheduleTime.end));
                }
                startTextView.setText(CampaignDateTimeFormat.format(picker.scheduleTime.start));
                picker.notifyTimeChanged();
            }).show();
        }

        /**
         * Rewrites both labels from the picker's current times.
         */
        public void updateTimeTexts() {
            startTextView.setText(CampaignDateTimeFormat.format(picker.scheduleTime.start));
            endTextView.setText(CampaignDateTimeFormat.format(picker.scheduleTime.end));
        }
    }

    public void notifyTimeChanged() {
        if (timeChangeListener != null) timeChangeListener.onTimeChanged(getScheduleTime());
    }

    public interface OnTimeChangeListener {
        void onTimeChanged(ScheduleTime time);
    }
}
