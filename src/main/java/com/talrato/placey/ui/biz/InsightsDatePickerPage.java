/*
 * Lets the user pick the date range for insights, either one of three presets (the last 7, 14 or
 * 30 days ending now) or a custom start and end chosen with date pickers, and returns the label
 * and both times to the fragment that opened it. show passes the current label in the arguments,
 * and onFragmentCreated rebuilds the selection from it through restorePeriod before wiring the
 * click handlers. startDate and endDate hold the range that finish reports. pendingStartDate and
 * pendingEndDate remember the custom range so it comes back when the user returns to the custom
 * option after trying a preset. The start and end text views also act as state, because
 * updatePeriodText builds the label from whatever they show.
 */
package com.talrato.placey.ui.biz;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import butterknife.BindView;

import com.talrato.app.function.Consumer;
import com.talrato.placey.R;
import com.talrato.placey.base.AppToolbar;
import com.talrato.placey.base.LayerFragment;
import com.talrato.placey.ui.biz.timezone.TimeZoneRepository;
import com.talrato.sdk.UserConfig;

import java.text.ParseException;
import java.util.Date;

/**
 * InsightsDatePickerPage allows user to choose period or date range to check out the insights data.
 */
public class InsightsDatePickerPage extends LayerFragment {
  @BindView(R.id.period_text) TextView periodText;
  @BindView(R.id.hours_icon) ImageView hoursIcon;
  @BindView(R.id.hours_icon2) ImageView hoursIcon2;
  @BindView(R.id.last_7_days_text) TextView last7DaysText;
  @BindView(R.id.last_14_days_text) TextView last14DaysText;
  @BindView(R.id.last_1_month_text) TextView last1monthText;
  @BindView(R.id.choose_a_time_period_text) TextView chooseATimePeriodText;

  @BindView(R.id.start_layout) RelativeLayout startLayout;
  @BindView(R.id.start_icon) ImageView startIcon;
  @BindView(R.id.start_text) TextView startText;
  @BindView(R.id.end_layout) RelativeLayout endLayout;
  @BindView(R.id.end_icon) ImageView endIcon;
  @BindView(R.id.end_text) TextView endText;

  /**
   * The range that finish returns; a null end means it has not been chosen, and finish then
   * refuses to close the page.
   */
  private Date startDate = null;
  private Date endDate = null;

  /**
   * The last custom range; selectPeriodOption copies these into startDate and endDate when the
   * custom option is chosen. Both start as the current time, so the custom rows show today until
   * the user picks a date.
   */
  private Date pendingStartDate = new Date();
  private Date pendingEndDate = new Date();

  @Override
  public int getLayoutResId() {
    return R.layout.calendar_page;
  }

  @Override
  public void onFragmentCreated(View rootView, Bundle savedInstanceState) {
    super.onFragmentCreated(rootView, savedInstanceState);
    setScreenName("Insights_TimePeriod");
    restorePeriod();
    setupClickListeners();
  }

  @Override
  public void onInvalidateToolbar(AppToolbar toolbar) {
    super.onInvalidateToolbar(toolbar);

    toolbar.setTitleRes(R.string.insights_calendar);
  }

  @Override
  public void finish() {
    // Both ends are required. The result carries the label shown in periodText and both ends as
    // epoch milliseconds, under the same period key that show uses for its input.
    if (startDate != null && endDate != null) {
      Bundle result = new Bundle();
      result.putString("BUNDLE_KEY_PERIOD", periodText.getText().toString());
      result.putLong("BUNDLE_KEY_START_DATE", startDate.getTime());
      result.putLong("BUNDLE_KEY_END_DATE", endDate.getTime());
      setResult(Activity.RESULT_OK, result);
      super.finish();
    } else {
      // Otherwise each missing end is flagged in red and a dialog asks the user to fix it; the
      // page stays open unless the user discards.
      if (startDate == null) {
        startIcon.setImageResource(R.drawable.schedule_icon_camp_gray);
        startText.setTextColor(Color.RED);
        startText.setText(R.string.error_field_required);
      }

      if (endDate == null) {
        endIcon.setImageResource(R.drawable.schedule_icon_camp_gray);
        endText.setTextColor(Color.RED);
        endText.setText(R.string.error_field_required);
      }

      DialogInterface.OnClickListener listener = (dialog, which) ->  onErrorDialogClick(dialog, which);

      new AlertDialog.Builder(getContext()).setMessage(R.string.insights_select_valid_time)
              .setPositiveButton(R.string.ok, listener)
              .setNegativeButton(R.string.discard, listener)
              .show();
    }
  }

  /**
   * OK only dismisses the dialog, leaving the page open to correct the range. Discard closes with
   * RESULT_CANCELED through super.finish, which skips the checks in finish.
   */
  private void onErrorDialogClick(DialogInterface dialog, int which) {
    dialog.dismiss();
    if (which == DialogInterface.BUTTON_NEGATIVE) {
      setResult(Activity.RESULT_CANCELED);
      super.finish();
    }
  }

  /**
   * Applies a start date from the picker and keeps the range ordered and no longer than
   * 7,689,600,000 ms, which is 89 days. If the end is more than that after the new start, it is
   * pulled back to start plus 89 days; if the end lies before the start, it is moved to the start.
   * Example: with the end on day 100 and a new start on day 5, the end becomes day 94. Both
   * pending fields are updated so the custom range survives a switch to a preset and back.
   */
  private void setStartDate(Date date) {
    startDate = date;
    startIcon.setImageResource(R.drawable.schedule_icon_camp);
    startText.setTextColor(Color.BLACK);
    startText.setText(TimeZoneRepository.displayFormat.format(date));

    if (endDate != null && endDate.getTime() > startDate.getTime() + 7689600000L) {
      endDate = new Date(startDate.getTime() + 7689600000L);
      startIcon.setImageResource(R.drawable.schedule_icon_camp);
      endIcon.setImageResource(R.drawable.schedule_icon_camp);
      endText.setTextColor(Color.BLACK);
      endText.setText(TimeZoneRepository.displayFormat.format(endDate));

      pendingEndDate = endDate;
    } else if (endDate != null && startDate.getTime() > endDate.getTime()) {
      endDate = new Date(startDate.getTime() );
      startIcon.setImageResource(R.drawable.schedule_icon_camp);
      endIcon.setImageResource(R.drawable.schedule_icon_camp);
      endText.setTextColor(Color.BLACK);
      endText.setText(TimeZoneRepository.displayFormat.format(endDate));

      pendingEndDate = endDate;
    }

    pendingStartDate = startDate;
    updatePeriodText();
  }

  /**
   * Mirrors setStartDate for the end. A new end more than 89 days after the start pushes the start
   * forward to the end minus 89 days. An end before the start is not corrected here; the end
   * picker's minimum date set in showDatePicker limits that choice.
   */
  private void setEndDate(Date date) {
    endDate = date;
    endIcon.setImageResource(R.drawable.schedule_icon_camp);
    endText.setTextColor(Color.BLACK);
    endText.setText(TimeZoneRepository.displayFormat.format(date));

    if (startDate != null && endDate.getTime() > startDate.getTime() + 7689600000L) {
      startDate = new Date(endDate.getTime() - 7689600000L);
      endIcon.setImageResource(R.drawable.schedule_icon_camp);
      startIcon.setImageResource(R.drawable.schedule_icon_camp);
      startText.setTextColor(Color.BLACK);
      startText.setText(TimeZoneRepository.displayFormat.format(startDate));

      pendingStartDate = startDate;
    }

    pendingEndDate = endDate;

    updatePeriodText();
  }

  /**
   * Preset handlers call selectPeriodOption first because it hides the custom rows and resets
   * their text; the range, ending now, is set after that. The pending custom dates are left
   * untouched.
   */
  private void onLast7DaysClick(View view) {
    selectPeriodOption(view);

    periodText.setText(R.string.insights_last_7_days);

    endDate = new Date();
    startDate = new Date(endDate.getTime() - DateUtils.DAY_IN_MILLIS * 7);
  }

  private void onLast14DaysClick(View view) {
    selectPeriodOption(view);

    periodText.setText(R.string.insights_last_14_days);

    endDate = new Date();
    // 1,209,600,000 ms is 14 × 86,400,000, that is 14 days.
    startDate = new Date(endDate.getTime() - 1209600000L);
  }

  private void onLast1MonthClick(View view) {
    selectPeriodOption(view);

    periodText.setText(R.string.insights_last_1_month);

    endDate = new Date();
    // 2,592,000,000 ms is 30 days, so this option is a fixed 30-day span.
    startDate = new Date(endDate.getTime() - 2592000000L);
  }

  /**
   * selectPeriodOption puts the pending custom range back into the text views, and
   * updatePeriodText then rebuilds the label from them.
   */
  private void onChooseTimePeriodClick(View view) {
    selectPeriodOption(view);
    updatePeriodText();
  }

  private void onStartLayoutClick(View view) {
    showDatePicker(true, startDate, date -> setStartDate(date));
  }

  private void onEndLayoutClick(View view) {
    showDatePicker(false, endDate, date -> setEndDate(date));
  }

  /**
   * Opens a picker at initialDate, or at now when it is null, and hands the chosen time to
   * onDateSet as a Date. Each picker is capped at the current time so no future date can be
   * picked, and the end picker also starts at startDate when one is set.
   */
  private void showDatePicker(boolean isStart, Date initialDate, Consumer<Date> onDateSet) {
    if (initialDate == null) {
      initialDate = new Date();
    }

    DatePickerDialog datePickerDialog = TimeZoneRepository.createDatePicker(getContext(),
            initialDate.getTime(),
            selectedMillis -> {
              // A null callback makes the selection a no-op.
              if (onDateSet != null) {
                onDateSet.accept(new Date(selectedMillis));
              }
            });

    // disable days outside the selectable range
    if (isStart) {
      if (endDate != null) {
        long currentTime = new Date().getTime();
        datePickerDialog.getDatePicker().setMaxDate(currentTime);
      } else {
        long currentTime = new Date().getTime();
        datePickerDialog.getDatePicker().setMaxDate(currentTime);
      }
    } else {
      if (startDate != null) {
        long startTime = startDate.getTime();
        long currentTime = new Date().getTime();
        datePickerDialog.getDatePicker().setMinDate(startTime);
        datePickerDialog.getDatePicker().setMaxDate(currentTime);
      } else {
        long currentTime = new Date().getTime();
        datePickerDialog.getDatePicker().setMaxDate(currentTime);
      }
    }

    showDialog(datePickerDialog);
  }

  /**
   * Marks only selectedView as selected among the four options, then shows or hides the custom
   * rows. For the custom option it copies the pending dates into the live range and paints each
   * row as active when its date is set. For a preset it hides the rows and writes the placeholder
   * text, which updatePeriodText treats as blank. It sets no dates for presets; the callers do
   * that.
   */
  private void selectPeriodOption(View selectedView) {
    hoursIcon.setVisibility(View.VISIBLE);
    hoursIcon2.setVisibility(View.GONE);

    last7DaysText.setSelected(false);
    last14DaysText.setSelected(false);
    last1monthText.setSelected(false);
    chooseATimePeriodText.setSelected(false);

    selectedView.setSelected(true);

    // This test relies on selectedView having just been marked, so it is true only when the custom
    // option was passed in.
    if (chooseATimePeriodText.isSelected()) {
      startLayout.setVisibility(View.VISIBLE);
      endLayout.setVisibility(View.VISIBLE);

      startDate = pendingStartDate;
      endDate = pendingEndDate;

      // Each row is painted gray first and switched to the active look only when its date is
      // present.
      startIcon.setImageResource(R.drawable.schedule_icon_camp_gray);
      startText.setTextColor(ContextCompat.getColor(getContext(), R.color.text_a40));
      if (startDate != null) {
        startIcon.setImageResource(R.drawable.schedule_icon_camp);
        startText.setTextColor(Color.BLACK);
        startText.setText(TimeZoneRepository.displayFormat.format(startDate));
      }

      endIcon.setImageResource(R.drawable.schedule_icon_camp_gray);
      endText.setTextColor(ContextCompat.getColor(getContext(), R.color.text_a40));
      if (endDate != null) {
        endIcon.setImageResource(R.drawable.schedule_icon_camp);
        endText.setTextColor(Color.BLACK);
        endText.setText(TimeZoneRepository.displayFormat.format(endDate));
      }
    } else {
      startLayout.setVisibility(View.GONE);
      endLayout.setVisibility(View.GONE);

      startText.setText(R.string.insights_date_placeholder);
      endText.setText(R.string.insights_date_placeholder);
    }
  }

  /**
   * Builds the label "start - end" from the text views and treats the placeholder as blank, so
   * with only a start shown the label becomes "X - ". When both are blank the label is cleared and
   * hoursIcon2 replaces hoursIcon. The locals shadow the Date fields; only the displayed strings
   * are used.
   */
  private void updatePeriodText() {
    String startDate = TextUtils.equals(startText.getText().toString(), getString(R.string.insights_date_placeholder)) ?
        "" : startText.getText().toString();

    String endDate = TextUtils.equals(endText.getText().toString(), getString(R.string.insights_date_placeholder)) ?
        "" : endText.getText().toString();

    if (TextUtils.isEmpty(startDate) && TextUtils.isEmpty(endDate)) {
      periodText.setText("");
      hoursIcon.setVisibility(View.GONE);
      hoursIcon2.setVisibility(View.VISIBLE);
    } else {
      periodText.setText(startDate + " - " + endDate);
      hoursIcon.setVisibility(View.VISIBLE);
      hoursIcon2.setVisibility(View.GONE);
    }
  }

  /**
   * Rebuilds the page from the label passed in show. Preset labels match case-insensitively and
   * recompute their range from the current time.
   */
  private void restorePeriod() {
    // Defaults to the last 7 days with both rows gray before the argument is examined.
    last7DaysText.setSelected(true);
    last14DaysText.setSelected(false);
    last1monthText.setSelected(false);
    chooseATimePeriodText.setSelected(false);

    startIcon.setImageResource(R.drawable.schedule_icon_camp_gray);
    startText.setTextColor(ContextCompat.getColor(getContext(), R.color.text_a40));
    endIcon.setImageResource(R.drawable.schedule_icon_camp_gray);
    endText.setTextColor(ContextCompat.getColor(getContext(), R.color.text_a40));

    // The label passed to show. It is written to periodText as is, and none of the branches below
    // replaces it.
    final String period = getArguments().getString("BUNDLE_KEY_PERIOD");

    periodText.setText(period);

    // Each preset recomputes its range to end now. The DAY_IN_MILLIS multiples give the same spans
    // as the literals in the click handlers.
    if (getString(R.string.insights_last_7_days).equalsIgnoreCase(period)) {
      selectPeriodOption(last7DaysText);

      endDate = new Date();
      startDate = new Date(endDate.getTime() - DateUtils.DAY_IN_MILLIS * 7);
    } else if (getString(R.string.insights_last_14_days).equalsIgnoreCase(period)) {
      selectPeriodOption(last14DaysText);

      endDate = new Date();
      startDate = new Date(endDate.getTime() - DateUtils.DAY_IN_MILLIS * 14);
    } else if (getString(R.string.insights_last_1_month).equalsIgnoreCase(period)) {
      selectPeriodOption(last1monthText);

      endDate = new Date();
      startDate = new Date(endDate.getTime() - DateUtils.DAY_IN_MILLIS * 30);
    } else {
      // Any other label is read as a custom range of the form "start - end" and split on the
      // hyphen. The two parts are parsed with TimeZoneRepository.parser and shown again with
      // displayFormat.
      selectPeriodOption(chooseATimePeriodText);

      String startStr = period.split("\\-")[0].trim();
      String endStr = period.split("\\-")[1].trim();
      try {
        startDate = TimeZoneRepository.parser.parse(startStr);
        endDate = TimeZoneRepository.parser.parse(endStr);

        // Parsed a second time so the pending fields get their own Date instances instead of
        // sharing the mutable objects held in startDate and endDate.
        pendingStartDate = TimeZoneRepository.parser.parse(startStr);
        pendingEndDate = TimeZoneRepository.parser.parse(endStr);
      } catch (ParseException e) {
        // A parse failure is printed and not rethrown, and the code below still runs with whatever
        // dates were assigned.
        e.printStackTrace();
      }

      startIcon.setImageResource(R.drawable.schedule_icon_camp);
      startText.setTextColor(Color.BLACK);
      startText.setText(TimeZoneRepository.displayFormat.format(startDate));

      endIcon.setImageResource(R.drawable.schedule_icon_camp);
      endText.setTextColor(Color.BLACK);
      endText.setText(TimeZoneRepository.displayFormat.format(endDate));
    }
  }

  /**
   * Runs after restorePeriod, so the initial selection does not go through the click handlers.
   */
  private void setupClickListeners() {
    last7DaysText.setOnClickListener(this::onLast7DaysClick);
    last14DaysText.setOnClickListener(this::onLast14DaysClick);
    last1monthText.setOnClickListener(this::onLast1MonthClick);
    chooseATimePeriodText.setOnClickListener(this::onChooseTimePeriodClick);

    startLayout.setOnClickListener(this::onStartLayoutClick);
    endLayout.setOnClickListener(this::onEndLayoutClick);
  }

  /**
   * Opens the page for a result with request code 21862. period is the label that restorePeriod
   * reads back, and finish returns its result under the same key.
   */
  public static void show(LayerFragment fragment, String period) {
    InsightsDatePickerPage insightsDatePickerPage = new InsightsDatePickerPage();

    UserConfig.getUser();

    Bundle bundle = new Bundle();
    bundle.putString("BUNDLE_KEY_PERIOD", period);

    insightsDatePickerPage.setArguments(bundle);

    fragment.startFragmentForResult(insightsDatePickerPage, 21862, null);
  }
}
