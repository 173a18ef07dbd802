/*
 * Lets the user pick a place and a circular area on a map for a campaign, then returns the choice
 * to the page that opened it. The page is opened through start with a campaign. When the map is
 * ready, it works on clones of that campaign's place and area. Camera moves, radius changes and
 * place picks update the local place and area, and the first change marks the page dirty so the
 * confirm menu item appears. Confirming captures a square screenshot to a temp JPEG and returns
 * the place, the area and the file path as the page result.
 */
package com.talrato.placey.ui.biz.campaign.vc;

import com.talrato.app.util.RequestCode;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.BindView;

import com.talrato.app.log.Logger;
import com.talrato.placey.util.BitmapUtils;
import com.talrato.placey.R;
import com.talrato.placey.base.LayerFragment;
import com.talrato.placey.base.FileSystem;
import com.talrato.placey.base.prefs.UserPrefs;
import com.talrato.placey.model.biz.campaign.Campaign;
import com.talrato.placey.model.biz.campaign.CampaignArea;
import com.talrato.placey.model.poi.GeoInfo;
import com.talrato.placey.model.poi.Place;
import com.talrato.placey.service.location.LocationService;
import com.talrato.placey.ui.biz.ClaimedGeoinfoPickPage;
import com.talrato.placey.ui.biz.BizPageDialogs;
import com.talrato.placey.ui.biz.campaign.AreaScreenshotter;
import com.talrato.placey.ui.biz.view.BusinessAreaMapFragment;
import com.talrato.placey.ui.biz.view.BusinessAreaRadiusSeekBar;
import com.talrato.placey.util.DisplayUtils;
import com.talrato.placey.util.GeoUtils;
import com.google.android.gms.maps.model.LatLng;

import org.parceler.Parcels;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;

public class BizAreaSelectionPage extends LayerFragment {
  private static final String TAG = BizAreaSelectionPage.class.getSimpleName();

  @BindView(R.id.scrollview)
  ScrollView scrollView;
  @BindView(R.id.textview_location)
  TextView locationTextView;
  @BindView(R.id.textview_hint)
  TextView hintTextView;
  @BindView(R.id.imageview_target_area)
  ImageView targetAreaImageView;
  @BindView(R.id.imageview_marker)
  ImageView markerImageView;
  @BindView(R.id.view_transparent)
  View transparentView;
  @BindView(R.id.biz_area_radius_seekbar)
  BusinessAreaRadiusSeekBar radiusSeekBar;
  @BindView(R.id.hint_mask)
  View hintMask;
  @BindView(R.id.button_focus_poi)
  ImageButton focusPoiButton;

  private BusinessAreaMapFragment mapFragment;
  public static final int REQUEST_CODE_AREA = RequestCode.generate();

  private Campaign campaign;
  private Place place = new Place();
  private CampaignArea area = new CampaignArea();
  /**
   * Set once on the first edit and never cleared here; it gates both the confirm menu item and the
   * discard warning on back.
   */
  boolean dirty;

  // call this if something changed
  private void markDirty() {
    // Only the first change refreshes the menu, because onCreateOptionsMenu adds the confirm item
    // once the page is dirty and later edits do not change that.
    if (!dirty) {
      dirty = true;
      refreshOptionsMenu();
    }
  }

  @SuppressLint("ClickableViewAccessibility")
  private final View.OnTouchListener touchListener = (v, event) -> {
    // DOWN and MOVE stop the ScrollView from taking over the gesture so drags can pan the map, and
    // UP gives control back. Returning false on DOWN and MOVE leaves those events unconsumed,
    // while UP and any other action are consumed.
    switch (event.getAction()) {
      case MotionEvent.ACTION_MOVE:
        scrollView.requestDisallowInterceptTouchEvent(true);
        return false;
      case MotionEvent.ACTION_UP:
        scrollView.requestDisallowInterceptTouchEvent(false);
        return true;
      case MotionEvent.ACTION_DOWN:
        scrollView.requestDisallowInterceptTouchEvent(true);
        return false;
      default:
        return true;
    }
  };

  @Override public boolean onBackPressed() {
    Logger.debug(TAG, "onBackPressed { selected: " + area + ", campaign: " + campaign.area + " }");

    // warn user regarding back with unsaved modifications
    if (area.isPositionValid() && dirty) {
      // Confirming the discard dialog calls the superclass back handling, so the page still
      // closes. True is returned now so the back press stops here while the dialog is open.
      showDialog(BizPageDialogs.createDiscardDialog(getContext(), () -> BizAreaSelectionPage.super.onBackPressed()));
      return true;
    }
    return super.onBackPressed();
  }

  @Override public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // mapFragment is assigned in onFragmentCreated, which this depends on having run already.
    final ViewGroup container = (ViewGroup)mapFragment.getView();
    // Waits for the first layout pass so the container has a real width, and the listener removes
    // itself so it runs only once.
    container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override public void onGlobalLayout() {
        container.getViewTreeObserver().removeOnGlobalLayoutListener(this);

        int size = container.getWidth();
        ViewGroup.LayoutParams params = container.getLayoutParams();
        // Makes the map square and the target area half its side. For example, a width of 1080
        // gives a 1080x1080 map and a 540x540 target area.
        params.height = params.width = size;
        container.setLayoutParams(params);

        // adjust target area
        params = targetAreaImageView.getLayoutParams();
        params.width = params.height = size / 2;
        targetAreaImageView.setLayoutParams(params);
      }
    });
  }

  @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    Logger.debug(TAG, "onCreateOptionsMenu: " + place.isValid() + ", " + dirty);
    // The confirm item is added only when a valid place is chosen and something has changed.
    if (!place.isValid() || !dirty) return;

    inflater.inflate(R.menu.confirm, menu);
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.menu_confirm) {
      // Captures a square of the root view, using its width for both sides. The bitmap is saved as
      // a temp JPEG named after the campaign's place id. The keys "place", "area" and "path" are
      // the ones VisitCampaignCreatePage.deliverResult reads.
      AreaScreenshotter.capture(getRootView(), new Rect(0, 0, getRootView().getWidth(), getRootView().getWidth()), area, bm -> {
        try {
          File file = FileSystem.createTempFile(campaign.place.id, "jpg");
          BitmapUtils.save(bm, file, Bitmap.CompressFormat.JPEG);
          Bundle args = new Bundle();
          args.putParcelable("place", Parcels.wrap(place));
          args.putParcelable("area", Parcels.wrap(area));
          args.putString("path", file.getPath());
          setResult(Activity.RESULT_OK, args);
        } catch (IOException err) {
          err.printStackTrace();
        }
      });
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * campaign is set on the field and also kept in the arguments with editable, so a recreated
   * page can restore it.
   */
  public static void start(LayerFragment fragment, Campaign campaign, boolean editable) {
    Bundle args = new Bundle();
    args.putBoolean("editable", editable);
    args.putParcelable("campaign", Parcels.wrap(campaign));

    BizAreaSelectionPage frag = new BizAreaSelectionPage();
    frag.campaign = campaign;
    // REQUEST_CODE_AREA lets the opening page tell this result apart from its other results in
    // deliverResult.
    fragment.startFragmentForResult(frag, REQUEST_CODE_AREA, args);
  }

  @Override
  public void onFragmentCreated(View v, Bundle savedInstanceState) {
    super.onFragmentCreated(v, savedInstanceState);

    if (campaign == null) {
      campaign = Parcels.unwrap(getArguments().getParcelable("campaign"));
    }

    locationTextView.setOnClickListener(view -> ClaimedGeoinfoPickPage.start(this, campaign.place.id));

    if (campaign.place.hasValidName()) {
      locationTextView.setText(campaign.place.name);
    }

    if (!getArguments().getBoolean("editable")) {
      locationTextView.setBackground(null);
      locationTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.location_icon_publishpage, 0, 0, 0);
    }

    // Two spaces are appended, and the last one is covered by an ImageSpan, so the help icon
    // appears after the text with a single space before it.
    SpannableStringBuilder spb = new SpannableStringBuilder(getString(R.string.zoom_and_move_map)).append("  ");
    spb.setSpan(new ImageSpan(getContext(), R.drawable.question_btn_m), spb.length() - 1, spb.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
    hintTextView.setText(spb, TextView.BufferType.SPANNABLE);
    hintTextView.setOnClickListener(view -> showDialog(BizPageDialogs.createAreaHintDialog(getContext())));

    // Stays disabled until setLocation calls hideHintMask, so the radius cannot be changed before
    // a location exists.
    radiusSeekBar.setEnabled(false);
    radiusSeekBar.setOnRadiusChangeListener((radius) -> {
      radiusSeekBar.setText(String.format("%sm", String.valueOf(radius)));
      mapFragment.setZoomLevel(radius);
      // The comparison runs before setRadius, so setting the same radius again does not mark the
      // page dirty.
      if (area.getRadius() != radius) {
        markDirty();
      }
      area.setRadius(radius);
      Logger.debug(TAG, "onRadiusChanged: " + radius + ", dirty: " + dirty);
    });

    mapFragment = (BusinessAreaMapFragment)getChildFragmentManager().findFragmentById(R.id.biz_area_fragment);
    mapFragment.setMapListener(new BusinessAreaMapFragment.MapListener() {
      @Override public void onMapReady() {
        // With a valid campaign place, the page edits clones, not the campaign's own objects. With
        // no valid place, the camera goes to the last known device location at the default radius.
        // The place stays invalid, so onCameraSettled records no position until one is picked.
        if (campaign.place.isValid()) {
          try {
            place = campaign.place.clone();
          } catch (CloneNotSupportedException e) {  // Place is Cloneable: never thrown
            throw new IllegalStateException(e);
          }
          area = campaign.area.clone();
          setLocation(campaign.place.name, campaign.area.toLatLng(), campaign.area.getRadius());
        } else {
          radiusSeekBar.resetRadius();
          mapFragment.moveCameraWithZoom(LocationService.getService(getContext()).getLastLatLng(), getResources().getInteger(R.integer.visit_campaign_area_radius_default));
        }
      }

      @Override public void onCameraSettled(LatLng pos) {
        Logger.debug(TAG, "onPositionChanged: " + pos);
        // Rounds to 6 decimals, half up, so tiny camera drift does not count as a move. For
        // example, 37.12345678 becomes 37.123457.
        double latitude = new BigDecimal(pos.latitude).setScale(6, BigDecimal.ROUND_HALF_UP).doubleValue();
        double longitude = new BigDecimal(pos.longitude).setScale(6, BigDecimal.ROUND_HALF_UP).doubleValue();
        if (place.isValid()) {
          if (!GeoUtils.isSamePosition(latitude, longitude, area.getLatitude(), area.getLongitude())) {
            markDirty();

            // The focus button's tag is set while the button's own animation is running. If the
            // camera settles with the tag set, the button is hidden and the tag is cleared instead
            // of the button being shown again.
            if (area.isPositionValid() && focusPoiButton.getTag() == null) {
              focusPoiButton.setEnabled(true);
              focusPoiButton.setVisibility(View.VISIBLE);
            } else {
              focusPoiButton.setTag(null);
              focusPoiButton.setVisibility(View.GONE);
            }
          }
          // The position is stored after the comparison, so the next settle is compared against
          // this one.
          area.setLatitude(latitude);
          area.setLongitude(longitude);
        }
        Logger.debug(TAG, "onPositionChanged: " + pos + " (" + latitude + ", " + longitude + "), dirty: " + dirty);
      }
    });

    focusPoiButton.setVisibility(View.GONE);
    focusPoiButton.setOnClickListener((view) -> {
      if (place.isValid()) {
        // The tag marks this camera move as a return to the place, which onCameraSettled uses to
        // hide the button. Disabling the button stops repeated taps during the animation.
        focusPoiButton.setTag("focusing_poi");
        focusPoiButton.setEnabled(false);
        mapFragment.animateCenter(place.getPosition());
      }
    });

    transparentView.setOnTouchListener(touchListener);
  }

  private void hideHintMask() {
    ViewGroup parent = (ViewGroup)hintMask.getParent();
    // The null check makes repeated calls harmless once the mask has been removed.
    if (parent != null) {
      parent.removeView(hintMask);
    }
    radiusSeekBar.setEnabled(true);
  }

  @Override
  public void deliverResult(int requestCode, int resultCode, Bundle data) {
    super.deliverResult(requestCode, resultCode, data);
    if (requestCode == ClaimedGeoinfoPickPage.REQUEST_CODE_PICK) {
      if (resultCode == Activity.RESULT_OK) {
        GeoInfo geo = Parcels.unwrap(data.getParcelable("data"));
        // dirty is set directly rather than through markDirty. refreshOptionsMenu below then runs
        // whether or not the place changed.
        if (!geo.place.equals(place)) {
          dirty = true;
        }
        place = geo.place;
        // Picking a place resets the radius to the default value, not to the previous area's
        // radius.
        setLocation(place.name, place.getPosition(),
                getResources().getInteger(R.integer.visit_campaign_area_radius_default));

        refreshOptionsMenu();

        if (UserPrefs.getInstance(getContext()).getBoolean("geoinfo_selection_notice", true)) {
          Dialog dlg = BizPageDialogs.createSelectionNoticeDialog(getContext(), checked -> {
            // The stored preference is the inverse of the checkbox, so checking it stops this
            // notice from showing again.
            UserPrefs.getInstance(getContext()).putBoolean("geoinfo_selection_notice", !checked);
          });
          showDialog(dlg);
          View view = dlg.findViewById(com.talrato.placey.R.id.container);
          view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override public void onGlobalLayout() {
              view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
              ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
              // Needs the dialog's measured height, hence the layout listener. It places the
              // dialog so its bottom sits 32dp below the marker's top offset. For example, a
              // marker offset of 600px, a height of 400px and 32dp at density 2 (64px) give a
              // topMargin of 264px.
              params.topMargin = DisplayUtils.getOffsetTop(scrollView, markerImageView) - view.getHeight()
                      + DisplayUtils.dpToPx(32.0f);
              view.setLayoutParams(params);
            }
          });
        }
      }
    }
  }

  private void setLocation(String name, LatLng pos, int radius) {
    Logger.debug(TAG, "setLocation { name: " + name + ", position: " + pos + ", radius: " + radius + " }");
    locationTextView.setText(name);
    // Moves the boundary and the camera to the position. Hiding the hint mask also enables the
    // radius seek bar.
    mapFragment.setBoundaryCenter(pos);
    mapFragment.moveCameraWithZoom(pos, radius);
    radiusSeekBar.setRadius(radius);
    hideHintMask();
  }

  @Override
  public int getLayoutResId() {
    return R.layout.biz_area_selection_page;
  }
}
