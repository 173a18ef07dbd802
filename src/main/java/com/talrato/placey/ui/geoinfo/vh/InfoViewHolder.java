/*
 * Fills a card with one place's address, phone, website, business hours and edit-suggestion rows,
 * and handles taps on those rows. bind takes the GeoinfoView from the adapter, asks it to bind the
 * map, then calls bindDetail to fill each row. An empty value shows a greyed "add" prompt whose
 * tap opens the edit or hours page. A filled value shows black text whose tap copies the address,
 * places a call, opens the website or expands a per-day hours list. Taps log analytics names
 * chosen by sourceType, and call and website taps also send business and ad events.
 */
package com.talrato.placey.ui.geoinfo.vh;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import butterknife.BindView;

import com.talrato.app.stream.Stream;
import com.talrato.placey.R;
import com.talrato.placey.base.PermissionRequest2;
import com.talrato.placey.model.poi.BusinessHours;
import com.talrato.placey.model.poi.GeoInfo;
import com.talrato.placey.model.post.Post;
import com.talrato.placey.model.user.User;
import com.talrato.placey.ui.geoinfo.GeoinfoAdapter;
import com.talrato.placey.ui.geoinfo.GeoinfoView;
import com.talrato.placey.util.Analytics;
import com.talrato.placey.util.DisplayUtils;
import com.talrato.placey.util.TimeZones;
import com.talrato.placey.util.ToastUtils;
import com.talrato.placey.widget.AppImageView;
import com.talrato.sdk.api.EventApi2;
import com.google.android.gms.maps.model.LatLng;
import com.google.common.base.Joiner;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class InfoViewHolder extends BindableViewHolder {

    @BindView(R.id.info_detail) View infoDetail;
    @BindView(R.id.imageview_screenshot) public ImageView screenshotImage;

    @BindView(R.id.address_color_icon) AppImageView addressColorIcon;
    @BindView(R.id.textview_address) TextView addressText;
    @BindView(R.id.phone_color_icon) AppImageView phoneColorIcon;
    @BindView(R.id.textview_phone) TextView phoneText;
    @BindView(R.id.website_color_icon) AppImageView websiteColorIcon;
    @BindView(R.id.textview_website) TextView websiteText;
    @BindView(R.id.textview_business_hours) TextView businessHours;
    @BindView(R.id.business_hours_color_icon) AppImageView businessHoursColorIcon;
    @BindView(R.id.business_hours_detail) ViewGroup businessHoursDetail;
    @BindView(R.id.imageview_arrow) ImageView arrow;
    @BindView(R.id.suggest_color_icon) AppImageView suggestColorIcon;
    @BindView(R.id.textview_suggest) TextView suggestText;
    @BindView(R.id.imageview_provider) ImageView provider;

    /**
     * bind takes this from the adapter; the handlers that open pages call through it, so they rely
     * on bind having run first.
     */
    private GeoinfoView geoinfoView;
    /* 2: ad */
    int sourceType;
    /**
     * sourceType is fixed for the life of the holder; the value 2 switches each analytics name
     * below to its AdGeoinfo variant.
     */
    public InfoViewHolder(GeoinfoAdapter adapter, ViewGroup parent, View view, int sourceType) {
        super(adapter, parent, view);
        this.sourceType = sourceType;
    }

    /**
     * The event carries the business owner's id, the given code and the place id; biz must hold a
     * User or the cast throws.
     */
    private void sendBizEvent(GeoinfoAdapter adapter, GeoInfo geoInfo, String eventCode) {
        EventApi2.send(((User) geoInfo.biz).id, eventCode, "", geoInfo.place.id, "", null, "", "", null);
    }

    /**
     * An ad event is logged only when the GeoinfoView has a post and that post's getCmpStatus() is
     * 2; otherwise nothing is sent.
     */
    private void sendAdEvent(GeoinfoAdapter adapter, GeoInfo geoInfo, String eventCode) {
        Post po = adapter.geoinfoView.getPost();
        if (po != null && po.getCmpStatus() == 2) {
            EventApi2.logAd(((User) geoInfo.biz).id, eventCode, po.id, geoInfo.place.id, po.getCmpId(), 0, po.getAdId(), po.placement);
        }
    }

    /**
     * This is the permission callback. Index 0 is the CALL_PHONE result, the only permission
     * onPhoneClick asks for. When it is granted, both events are sent before the call starts, so a
     * refusal sends nothing.
     */
    private void callPhone(GeoInfo geoInfo, PermissionRequest2.PermissionResult[] permissions, boolean granted) {
        if (permissions[0].granted) {
            sendBizEvent(adapter, geoInfo, "161");
            sendAdEvent(adapter, geoInfo, "231");
            getActivity().startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + geoInfo.detail.phone)));
        }
    }

    /**
     * An empty address opens the edit page. Otherwise the text that bindDetail put in the address
     * row is copied to the clipboard and a toast confirms it.
     */
    private void onAddressClick(GeoInfo geoInfo, View view) {
        // Action: edit
        if (TextUtils.isEmpty(geoInfo.place.address)) {
            Analytics.logEvent("Geoinfo_AddAddressClick");
            geoinfoView.openEditPage();
        } else {
            // Action: copy
            if (sourceType == 2) {
                Analytics.logEvent("AdGeoinfo_Information");
            } else {
                Analytics.logEvent("Geoinfo_Information");
            }

            ClipboardManager clipboardManager = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            clipboardManager.setPrimaryClip(ClipData.newPlainText(null, addressText.getText()));
            ToastUtils.show(getContext(), R.string.address_copied);
        }
    }

    /**
     * An empty phone number opens the edit page. Otherwise CALL_PHONE is requested and callPhone
     * finishes the call once the request returns.
     */
    private void onPhoneClick(GeoInfo geoInfo, View view) {
        // Action: edit
        if (TextUtils.isEmpty(geoInfo.detail.phone)) {
            Analytics.logEvent("Geoinfo_AddPhoneClick");
            geoinfoView.openEditPage();
        } else {
            // Action: call
            if (sourceType == 2) {
                Analytics.logEvent("AdGeoinfo_Information");
            } else {
                Analytics.logEvent("Geoinfo_Information");
            }
            PermissionRequest2.Builder builder = new PermissionRequest2.Builder((Activity) getContext());
            builder.addPermission(Manifest.permission.CALL_PHONE, R.string.permission_call_rationale);
            // geoInfo is captured here, so the call goes to the number bound at tap time even if
            // the holder is rebound before the request returns.
            builder.request((results, granted) -> callPhone(geoInfo, results, granted));
        }
    }

    /**
     * Opens the full stored website, not the shortened host shown in the row. The events are sent
     * before the attempt, so they are recorded even when no app can open the link and only a toast
     * appears.
     */
    private void onWebsiteClick(GeoInfo geoInfo, View view) {
        // Action: edit
        if (TextUtils.isEmpty(geoInfo.detail.website)) {
            Analytics.logEvent("Geoinfo_AddWebsiteClick");
            geoinfoView.openEditPage();
        } else {
            // Action: visit website
            if (sourceType == 2) {
                Analytics.logEvent("AdGeoinfo_Information");
            } else {
                Analytics.logEvent("Geoinfo_Information");
            }
            sendBizEvent(adapter, geoInfo, "162");
            sendAdEvent(adapter, geoInfo, "232");
            try {
                getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(geoInfo.detail.website)));
            } catch (ActivityNotFoundException e) {
                ToastUtils.show(getContext(), "No application found to handle this action");
            }
        }
    }

    private void onAddHoursClick(View view) {
        Analytics.logEvent("Geoinfo_AddHoursClick");
        geoinfoView.openBusinessHours();
    }

    /**
     * Flips the per-day list between visible and gone; the arrow is selected when the list is
     * expanded.
     */
    private void onHoursToggle(View view) {
        if (sourceType == 2) {
            Analytics.logEvent("AdGeoinfo_Information");
        } else {
            Analytics.logEvent("Geoinfo_Information");
        }
        int vis = businessHoursDetail.getVisibility();
        boolean open = (vis == View.VISIBLE);
        businessHoursDetail.setVisibility(open ? View.GONE : View.VISIBLE);
        arrow.setSelected(!open);
    }

    private void onSuggestEditClick(View view) {
        if (sourceType == 2) {
            Analytics.logEvent("AdGeoinfo_SuggestanEditClick");
        } else {
            Analytics.logEvent("Geoinfo_SuggestanEditClick");
        }
        geoinfoView.openEditPage();
    }

    /**
     * Turns one day's periods into text. Null or empty means closed, 0000 to 0000 means closed,
     * and 0000 to 2400 means open all day. Any other pair is parsed as HHmm, reformatted in the
     * locale's short time style and wrapped in a new Period whose toString gives the entry. The
     * entries are then joined with delim; for example, 0930 to 1730 becomes 9:30 AM and 5:30 PM in
     * a US English locale.
     */
    private String formatHours(Context context, List<BusinessHours.Period> periods, String delim) {
        if (periods == null || periods.isEmpty()) return context.getString(R.string.business_hour_closed);

        SimpleDateFormat fmt1 = new SimpleDateFormat("HHmm", Locale.getDefault());
        DateFormat fmt = SimpleDateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
        List<String> s = Stream.of(periods).map(p -> {
            if (p.from.equals("0000") && p.to.equals("0000")) {
                return context.getString(R.string.business_hour_closed);
            } else if (p.from.equals("0000") && p.to.equals("2400")) {
                return context.getString(R.string.business_hour_open_24hrs);
            } else {
                try {
                    // The default lenient parser reads 2400 as midnight of the next day, so a
                    // closing time of 2400 still formats.
                    Date from = fmt1.parse(p.from), to = fmt1.parse(p.to);
                    String x = fmt.format(from);
                    String y = fmt.format(to);
                    return new BusinessHours.Period(x, y).toString();
                } catch (ParseException ex) {
                    // A malformed time gives an empty entry instead of failing the whole day,
                    // which leaves a blank between delimiters.
                    ex.printStackTrace();
                    return "";
                }
            }
        }).collect(java.util.stream.Collectors.toList());
        return Joiner.on(delim).join(s);
    }

    /**
     * The Calendar uses the place's own time zone, so "today" is the place's local weekday, which
     * can differ from the device's near midnight.
     */
    private void bindBusinessHours(Context context, GeoInfo geoInfo) {
        Calendar cal = Calendar.getInstance(TimeZones.forContext(context).timeZoneAt(geoInfo.getPosition()));
        // 1 ~ 7
        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);

        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), while the periods map is keyed 0 to 6,
        // hence the minus one; Monday gives key 1.
        List<BusinessHours.Period> todays = geoInfo.detail.getBusinessHours().periods.get(dayOfWeek - 1);
        businessHours.setText(formatHours(context, todays, ", "));

        fillHoursDetail(context, dayOfWeek, geoInfo.detail.getBusinessHours().periods);
    }

    /**
     * Builds seven rows that start at today and wrap around the week. The short weekday array
     * holds days 1 to 7 in Calendar order and leaves index 0 unused, so i only counts rows while j
     * walks the days: with today at 5 (Thursday), j goes 5, 6, 7, 1, 2, 3, 4.
     */
    private void fillHoursDetail(Context context, int today, Map<Integer, List<BusinessHours.Period>> periods) {
        // Existing rows are cleared first, so repeated binds never duplicate
        // them.
        businessHoursDetail.removeAllViews();

        String[] dow = DateFormatSymbols.getInstance().getShortWeekdays();
        for (int i = 1, j = today; i < dow.length; ++i) {
            ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Every row except the last gets a 16 dp gap below it.
            if (i < dow.length - 1) params.bottomMargin = DisplayUtils.dpToPx(16.0F);
            View v = LayoutInflater.from(context).inflate(R.layout.business_hour_view, null);
            businessHoursDetail.addView(v, params);

            TextView dayOfWeek = v.findViewById(R.id.textview_day_of_week);
            TextView hours = v.findViewById(R.id.textview_hours);

            // bold, if today
            if (j == today) {
                dayOfWeek.setTypeface(dayOfWeek.getTypeface(), Typeface.BOLD);
                hours.setTypeface(hours.getTypeface(), Typeface.BOLD);
            }
            dayOfWeek.setText(dow[j]);
            List<BusinessHours.Period> x = periods.get(j - 1);
            hours.setText(formatHours(context, x, "\n"));

            // j wraps from Saturday (7) back to Sunday (1). It never returns to today within the
            // seven passes, so only the first row is bold.
            if (++j >= dow.length) j = 1;
        }
    }

    /**
     * Sets each row's colours, text and click listener from geoInfo. Listeners are replaced on
     * every bind and each lambda captures the current geoInfo, so a recycled holder acts on the
     * place it last showed. Each listener is set on the text view's grandparent, so the layout
     * must keep each text view two levels below its clickable row.
     */
    private void bindDetail(GeoInfo geoInfo) {
        infoDetail.setVisibility(View.VISIBLE);

        // Address
        if (TextUtils.isEmpty(geoInfo.place.address)) {
            addressColorIcon.setImageTintList(ColorStateList.valueOf(0xFF9B9B9B));
            addressText.setTextColor(0xFF9B9B9B);
            addressText.setText(R.string.add_address);
        } else {
            addressColorIcon.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.label_l1)));
            addressText.setTextColor(Color.BLACK);
            addressText.setText(geoInfo.place.address);
        }
        ((ViewGroup) addressText.getParent().getParent()).setOnClickListener(v -> onAddressClick(geoInfo, v));

        // Phone
        if (TextUtils.isEmpty(geoInfo.detail.phone)) {
            phoneColorIcon.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.brown_grey)));
            phoneText.setTextColor(0xFF9B9B9B);
            phoneText.setText(R.string.add_phone);
        } else {
            phoneColorIcon.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.label_l1)));
            phoneText.setTextColor(Color.BLACK);
            phoneText.setText(geoInfo.detail.phone);
        }
        ((ViewGroup) phoneText.getParent().getParent()).setOnClickListener(v -> onPhoneClick(geoInfo, v));

        // Website
        StringBuilder fmt = new StringBuilder(geoInfo.detail.website.replaceFirst("http[s]?://", ""));
        int len = fmt.indexOf("?"); if (len >= 0) fmt.setLength(len);
        len = fmt.indexOf("/"); if (len >= 0) fmt.setLength(len);
        if (TextUtils.isEmpty(fmt.toString())) {
            websiteColorIcon.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.brown_grey)));
            websiteText.setTextColor(0xFF9B9B9B);
            websiteText.setText(R.string.add_website);
        } else {
            websiteColorIcon.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.label_l1)));
            websiteText.setTextColor(Color.BLACK);
            websiteText.setText(fmt.toString());
        }
        ((ViewGroup) websiteText.getParent().getParent()).setOnClickListener(v -> onWebsiteClick(geoInfo, v));

        // Business hours
        boolean empty = true;
        boolean closed = true;
        // Only the first period of each day is checked. Days with no periods are skipped, and a
        // 0000 to 0000 start clears empty but keeps closed. Any other start means real hours exist
        // and ends the scan, so a week of all 0000 to 0000 days still shows the add-hours prompt.
        for (List<BusinessHours.Period> l : geoInfo.detail.getBusinessHours().periods.values()) {
            if (l.isEmpty()) continue;
            BusinessHours.Period p = l.get(0);
            if (p.from.equals("0000") && p.to.equals("0000")) {
                empty = false;
            } else {
                closed = empty = false;
                break;
            }
        }

        ViewGroup businessHoursParent = (ViewGroup) businessHours.getParent().getParent();

        if (empty || closed) {
            businessHoursColorIcon.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.brown_grey)));
            businessHours.setTextColor(0xFF9B9B9B);
            businessHours.setText(R.string.add_hours);
            // hide arrow
            arrow.setVisibility(View.GONE);
            businessHoursParent.setOnClickListener(v -> onAddHoursClick(v));
        } else {
            businessHoursColorIcon.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.label_l1)));
            arrow.setVisibility(View.VISIBLE);
            businessHours.setTextColor(Color.BLACK);
            businessHoursParent.setOnClickListener(v -> onHoursToggle(v));
            bindBusinessHours(getContext(), geoInfo);
        }

        // Edit suggestion
        suggestColorIcon.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.label_l1)));
        ((ViewGroup) suggestText.getParent().getParent()).setOnClickListener(v -> onSuggestEditClick(v));
    }

    @Override
    public void bind(GeoinfoAdapter adapter, int position, GeoInfo geoInfo) {
        super.bind(adapter, position, geoInfo);

        // This must be set before bindDetail, whose click handlers call through geoinfoView.
        geoinfoView = adapter.getGeoinfoView();
        String pid = geoinfoView.getGeoInfo().getId();
        LatLng pos = geoinfoView.getGeoInfo().getPosition();
        // The map is bound with the id and position of the GeoinfoView's own place, not of the
        // geoInfo passed to this call.
        geoinfoView.bindMap(this, pid, pos);

        bindDetail(geoInfo);
        // The provider badge is shown only when place.from equals "fs" and is hidden otherwise, so
        // a recycled holder never keeps an old badge.
        provider.setVisibility("fs".equals(geoInfo.place.from) ? View.VISIBLE : View.GONE);
    }
}
