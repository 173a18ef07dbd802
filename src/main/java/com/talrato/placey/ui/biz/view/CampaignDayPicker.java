/*
 * Shows the seven weekdays as a horizontal row of toggleable labels and reports which ones are
 * chosen. Each day is identified by its child position as a string, "0" to "6", in the order
 * DateFormatSymbols lists the short weekday names, starting from Sunday. A day counts as chosen
 * only when its label is both selected and enabled, so setEnabledDays narrows what getSelectedDays
 * and the listener see. setSelectedDays, setEnabledDays and each accepted click pass a freshly
 * built list to the listener when one is set.
 */
package com.talrato.placey.ui.biz.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrato.app.log.Logger;
import com.talrato.placey.R;
import com.talrato.placey.util.DisplayUtils;
import com.talrato.placey.widget.DialogBuilder;
import com.google.common.collect.Lists;

import java.text.DateFormatSymbols;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class CampaignDayPicker extends LinearLayout {
    private static final String TAG = CampaignDayPicker.class.getSimpleName();

    /**
     * The seven day ids this view uses, matching child positions 0 to 6.
     */
    public static final List<String> DAY_INDICES = Arrays.asList("0", "1", "2", "3", "4", "5", "6");

    static {
        Collections.emptyList();
    }

    public interface OnDaysSelectListener {
        void onDaysSelected(List<String> days);
    }

    /**
     * Optional; while null, selection changes are not reported.
     */
    private OnDaysSelectListener daysSelectListener;

    public CampaignDayPicker(Context context) {
        super(context);
    }

    public CampaignDayPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CampaignDayPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Builds a new id list by child position and skips labels that setEnabledDays disabled; e.g.
     * children 1 and 3 selected with 3 disabled gives ["1"].
     */
    public List<String> getSelectedDays() {
        List<String> days = Lists.newArrayList();
        for (int i = 0, n = getChildCount(); i < n; i++) {
            View child = getChildAt(i);
            if (child.isEnabled() && child.isSelected()) days.add(String.valueOf(i));
        }
        return days;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        setOrientation(HORIZONTAL);
        // getShortWeekdays is indexed by Calendar day constants, which start at SUNDAY = 1, so the
        // loop starts at 1 and child i - 1 holds entry i.
        final String[] shortWeekdays = DateFormatSymbols.getInstance().getShortWeekdays();
        for (int i = 1; i < shortWeekdays.length; i++) {
            TextView dayView = (TextView) View.inflate(getContext(), R.layout.campaign_schedule_day, null);
            dayView.setLayoutParams(new MarginLayoutParams(DisplayUtils.dpToPx(32f), DisplayUtils.dpToPx(32f)));
            dayView.setText(shortWeekdays[i]);
            dayView.setOnClickListener(v -> {
                // The state this click asks for; it is applied only if at least one enabled day
                // stays chosen.
                boolean selected = !v.isSelected();
                // When the clicked label is the only counted day and would be cleared, a message
                // dialog is shown and the selection is left unchanged.
                if (getSelectedDays().size() == 1 && !selected) {  // One day must be selected
                    DialogBuilder dialog = DialogBuilder.create(getContext());
                    dialog.setMessage(R.string.error_active_days_empty);
                    dialog.build();
                    dialog.show();
                    return;
                }
                v.setSelected(selected);
                if (daysSelectListener != null) daysSelectListener.onDaysSelected(getSelectedDays());
            });
            addView(dayView);

            // The params are read back after addView because the layout may swap in its own params
            // type. Only the last day gets no 8dp end gap, so seven 32dp days span 7×32 + 6×8 =
            // 272dp.
            MarginLayoutParams params = (MarginLayoutParams) dayView.getLayoutParams();
            if (i < shortWeekdays.length - 1) {
                params.setMarginEnd(DisplayUtils.dpToPx(8f));
                dayView.setLayoutParams(params);
            }
        }
    }

    @Override
    public void setClickable(boolean clickable) {
        super.setClickable(clickable);
        for (int i = 0, n = getChildCount(); i < n; i++) {
            getChildAt(i).setClickable(clickable);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Container enabling only changes clickability and dims the labels to 40% alpha. It leaves
        // each label's own enabled flag, which setEnabledDays controls, untouched.
        super.setEnabled(enabled);
        for (int i = 0, n = getChildCount(); i < n; i++) {
            final View child = getChildAt(i);
            child.setClickable(enabled);
            child.setAlpha(enabled ? 1f : 0.4f);
        }
    }

    /**
     * Enables exactly the labels whose ids appear in days, e.g. ["1","5"] disables the other five,
     * then reports the resulting selection.
     */
    public void setEnabledDays(List<String> days) {
        Logger.debug(TAG, "setEnabledDays: " + days);
        for (int i = 0, n = getChildCount(); i < n; i++)
            getChildAt(i).setEnabled(days.contains(String.valueOf(i)));
        if (daysSelectListener != null) daysSelectListener.onDaysSelected(getSelectedDays());
    }

    public void setOnDaysSelectListener(OnDaysSelectListener daysSelectListener) {
        this.daysSelectListener = daysSelectListener;
    }

    public void setSelectedDays(List<String> days) {
        setSelectedDays(days, false);
    }

    /**
     * Marks each listed id as selected. Unlisted labels are deselected, or removed from the row
     * when deselectOthers is true; e.g. ["0","2"] with deselectOthers removes children 6, 5, 4, 3
     * and 1.
     */
    public void setSelectedDays(List<String> days, boolean deselectOthers) {
        Logger.debug(TAG, "setSelectedDays: " + days);
        // Walks from the last child down so that removing a view does not shift the positions of
        // children still to be visited.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            final View child = getChildAt(i);
            if (days.contains(String.valueOf(i))) child.setSelected(true);
            else {
                if (!deselectOthers) child.setSelected(false);
                else removeView(child);
            }
        }
        if (daysSelectListener != null) daysSelectListener.onDaysSelected(getSelectedDays());
    }
}
