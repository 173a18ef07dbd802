/*
 * Binds a geo-info card for a place's PopIn campaign. It picks the description and the action
 * button's look, label and click target from the owner flag, attendance, pending publish tasks,
 * start time and whether the device is in the area. The constructor records the button's initial
 * text and colors so later binds can restore them, because a recycled holder may still carry
 * settings from a previous card. Each bind first makes the button visible again, and every branch
 * then sets the description text. Titles, icons and backgrounds come from public getters that
 * other classes can override.
 */
package com.talrato.placey.ui.geoinfo.vh;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import butterknife.BindView;

import com.talrato.app.log.Logger;
import com.talrato.app.stream.Stream;
import com.talrato.placey.R;
import com.talrato.placey.model.poi.GeoInfo;
import com.talrato.placey.service.publish.Publisher;
import com.talrato.placey.ui.biz.campaign.AreaScreenshotter;
import com.talrato.placey.ui.biz.campaign.CampaignDateTimeFormat;
import com.talrato.placey.ui.checkin.CheckInRecordPage;
import com.talrato.placey.ui.geoinfo.GeoinfoAdapter;
import com.talrato.placey.util.AvatarLoader;
import com.talrato.placey.util.Analytics;
import com.talrato.placey.util.TimeZones;
import com.talrato.placey.util.TextDecorator;
import com.talrato.placey.widget.IconButton;

import java.util.Collections;
import java.util.Date;
import java.util.List;

public class PopInViewHolder extends BindableViewHolder {
  @BindView(R.id.tv_description) TextView descriptionTextView;
  @BindView(R.id.tv_card_title) TextView cardTitleTextView;
  @BindView(R.id.button_action) IconButton actionButton;
  @BindView(R.id.iv_card_icon) ImageView cardIconImageView;
  @BindView(R.id.iv_qa_icon) ImageView qaIconImageView;

  /**
   * Chooses the button label format: when true, an absolute start or end time shifted by the
   * place's time zone offset; when false, a relative time. It starts as true.
   */
  private boolean showAbsoluteTime = true;

  /**
   * Read from the button in the constructor, before any restyling, so these hold the layout's own
   * values rather than ones set by a later bind.
   */
  private final ColorStateList defaultTextColors;
  private final CharSequence defaultText;

  public PopInViewHolder(GeoinfoAdapter adapter, ViewGroup parent, View view) {
    super(adapter, parent, view);
    defaultTextColors = actionButton.getTextColors();
    defaultText = actionButton.getText();
    // These getters can be overridden and run during construction, so an override runs before a
    // subclass's own field initializers.
    cardTitleTextView.setText(getTitleResource());
    actionButton.setBackground(getGradientBackground());
    // A tap on the help icon is recorded in analytics before the check-in record page opens for
    // the holder's fragment.
    qaIconImageView.setOnClickListener(view2 -> {
      trackBonusInfoClick();
      CheckInRecordPage.Companion.launch(getFragment());
    });
  }

  /**
   * Used at construction and for the started, in-area state.
   */
  public Drawable getGradientBackground() {
    return ContextCompat.getDrawable(getContext(), R.drawable.popin_gradient_bg);
  }

  /**
   * Builds a new drawable from a color resource on each call; used for the upcoming and
   * out-of-area labels.
   */
  public Drawable getPlainBackground() {
    return new ColorDrawable(ContextCompat.getColor(getContext(), R.color.text_a20));
  }

  public void trackBonusInfoClick() {
    Analytics.track("GeoInfo", "BonusInfo");
  }

  @Override
  public void bind(GeoinfoAdapter adapter, int pos, GeoInfo geoInfo) {
    super.bind(adapter, pos, geoInfo);

    // Logs the place name, the raw and formatted end time, and the current epoch time on every
    // bind.
    Logger.log("PopInViewHolder", "info>> " + geoInfo.place.name + " ≤ " + geoInfo.popIn.willEndAt + ", " + CampaignDateTimeFormat.formatDateTime(geoInfo.popIn.willEndAt) + ", now: " + System.currentTimeMillis());

    // time zone offset at the place's position
    long offset = CampaignDateTimeFormat.getOffset(TimeZones.forContext(getContext()).timeZoneAt(geoInfo.getPosition()));

    cardIconImageView.setImageResource(getIconResource(geoInfo));
    // A recycled holder may have hidden the button in the owner or attended branch, so it is shown
    // again before the branches run.
    actionButton.setVisibility(View.VISIBLE);

    // PopIn ids of posts that are still being published
    List<String> popper = Stream.of(Publisher.getInstance(getContext()).listTasks()).map(task -> task.post.geo.popIn.id).filter(s -> !TextUtils.isEmpty(s)).collect(java.util.stream.Collectors.toList());

    // Owner status is checked first and wins over everything else. A campaign whose id is among
    // the pending publish task ids is treated like an attended one, so the card switches to the
    // attended text as soon as a post for it is queued.
    if (geoInfo.biz.isBiz()) {
      // bind Biz campaign card
      descriptionTextView.setText(adapter.getString(R.string.geoinfo_popin_owner));
      // The owner styling replaces the gradient and sets black text, which later binds must undo.
      // The button is configured and then hidden at the end of this branch.
      actionButton.setBackgroundResource(R.drawable.white_bg_gray_border);
      actionButton.setText(R.string.goto_campaign_details);
      actionButton.setTextColor(Color.BLACK);
      actionButton.setOnClickListener(view -> adapter.navigator.openCampaign(geoInfo.popIn.id));
      actionButton.setVisibility(View.GONE);
    } else if (!geoInfo.popIn.attended && !popper.contains(geoInfo.popIn.id)) {
      // The owner branch may have set black text on this recycled button, so the constructor-time
      // colors are restored.
      actionButton.setTextColor(defaultTextColors);
      // The current time is compared with willStartAt unshifted. The relative labels format the
      // unshifted times.
      long now = new Date().getTime();
      // Only a time strictly before willStartAt counts as upcoming; a time equal to it or later
      // goes to the started branch. The check-in call passes false here and true there as its
      // second argument.
      if (now < geoInfo.popIn.willStartAt) {
        descriptionTextView.setText(buildDescription(geoInfo.getName()));
        actionButton.setOnClickListener(view -> {
          // The area is checked again on tap, so checkin gets the position at tap time, not at
          // bind time.
          boolean isInArea = AreaScreenshotter.isInArea(getContext(), geoInfo);
          adapter.navigator.checkin(isInArea, false);
        });
        actionButton.setBackground(getPlainBackground());
        if (showAbsoluteTime) {
          // The offset is added to the epoch time before formatting. With an offset of 3,600,000,
          // the label reads one hour later than the unshifted start would.
          actionButton.setText(adapter.getFormattedString(R.string.campaign_start_at, CampaignDateTimeFormat.formatDateTime(geoInfo.popIn.willStartAt + offset)));
        } else {
          // The relative label uses the unshifted start time, the same value that was compared
          // with now.
          actionButton.setText(adapter.getFormattedString(R.string.campaign_start_in, CampaignDateTimeFormat.formatRelative(geoInfo.popIn.willStartAt)));
        }
      } else {
        descriptionTextView.setText(buildDescription(geoInfo.getName()));

        actionButton.setOnClickListener(view -> {
          boolean isInArea = AreaScreenshotter.isInArea(getContext(), geoInfo);
          adapter.navigator.checkin(isInArea, true);
        });
        // This is checked once at bind. Outside the area, the button gets the plain background and
        // the end time. Inside it, the button gets the gradient background and the layout's text.
        boolean inArea = AreaScreenshotter.isInArea(getContext(), geoInfo);
        if (!inArea) {
          actionButton.setBackground(getPlainBackground());
          if (showAbsoluteTime) {
            // End labels follow the same rule as the start labels, using willEndAt and the same
            // offset.
            actionButton.setText(adapter.getFormattedString(R.string.campaign_end_at, CampaignDateTimeFormat.formatDateTime(geoInfo.popIn.willEndAt + offset)));
          } else {
            actionButton.setText(adapter.getFormattedString(R.string.campaign_end_in, CampaignDateTimeFormat.formatRelative(geoInfo.popIn.willEndAt)));
          }
        } else {
          actionButton.setBackground(getGradientBackground());
          // Restores the layout text captured in the constructor, replacing any start or end label
          // left from a previous bind.
          actionButton.setText(defaultText);
        }
      }
    } else {
      // bind Fan attended card
      actionButton.setVisibility(View.GONE);
      // Reached for an attended campaign or one with a pending post; the button stays hidden, so
      // no check-in is offered.
      descriptionTextView.setText(adapter.getString(getAttendedResource()));
    }
  }

  /**
   * Fills the description resource with the name, strips every brace, including any in the name,
   * and then bolds the name. For example, a format such as "{%s} is here" with the name Cafe
   * becomes "Cafe is here" with Cafe in bold.
   */
  private CharSequence buildDescription(String name) {
    String description = adapter.getFormattedString(getDescriptionResource(), name);
    description = description.replaceAll("\\{", "").replaceAll("\\}", "");
    return TextDecorator.formatWithTypeface(description, Typeface.BOLD, Collections.singletonList(name));
  }

  /**
   * The constructor and bind read these resource hooks; overriding one changes only that piece of
   * text.
   */
  public int getAttendedResource() {
    return R.string.geoinfo_popin_attended;
  }

  public int getDescriptionResource() {
    return R.string.geoinfo_popin_desc;
  }

  public int getTitleResource() {
    return R.string.popin;
  }

  /**
   * The PopIn model chooses the icon, using this holder's context.
   */
  public int getIconResource(GeoInfo geoInfo) {
    return geoInfo.popIn.getIconResource(getContext());
  }
}
