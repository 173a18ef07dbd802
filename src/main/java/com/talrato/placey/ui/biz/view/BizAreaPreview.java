/*
 * Shows a rounded, elevated card for a campaign area with the place name, a radius label and a
 * square map screenshot. setLocation stores the place, area and optional screenshot path, then
 * refreshes the card. Attaching to a window binds the views and refreshes again, so an early
 * refresh that found nothing to show is retried. After the next layout pass the screenshot view is
 * sized to the card width. It then either decodes the stored file or captures a new bitmap through
 * AreaScreenshotter, which is also handed to the optional callback.
 */
package com.talrato.placey.ui.biz.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.talrato.app.log.Logger;
import com.talrato.placey.R;
import com.talrato.placey.model.biz.campaign.CampaignArea;
import com.talrato.placey.model.poi.Place;
import com.talrato.placey.ui.biz.campaign.AreaScreenshotter;
import com.talrato.placey.util.DisplayUtils;
import com.talrato.placey.util.TextDecorator;
import com.talrato.placey.widget.rounded.RoundedLinearLayout;

import java.util.Collections;

public class BizAreaPreview extends RoundedLinearLayout {
	private static final String TAG = BizAreaPreview.class.getSimpleName();

    @BindView(R.id.imageview_screenshot)
	ImageView screenshotImageView;
    
    @BindView(R.id.textview_location)
	TextView locationTextView;
    
    @BindView(R.id.textview_radius)
	TextView radiusTextView;
	private PreviewCallback previewCallback;
	
	private CampaignArea area;
	private Place place;
	
	private String screenshotPath;

	public static interface PreviewCallback {
		public void onBitmapReady(Bitmap bitmap);
	}

	public BizAreaPreview(Context context) {
		this(context, null);
	}

	public BizAreaPreview(Context context, AttributeSet attrs) {
		super(context, attrs);

		setOrientation(VERTICAL);
		setBackgroundColor(Color.WHITE);
		setElevation(DisplayUtils.dpToPx(6.0F));
		applyRoundedCorners(this, DisplayUtils.dpToPx(10.0F));
	}
	
	/**
	 * Both onFinishInflate and onAttachedToWindow call this; the null check keeps the layout from
	 * being inflated and bound twice.
	 */
	private void bindViews() {
		if (screenshotImageView == null) {
			ButterKnife.bind(this, LinearLayout.inflate(getContext(), R.layout.biz_area_map_preview, this));
		}
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		bindViews();
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		bindViews();
		refreshPreview();
	}

	private void refreshPreview() {
		// Returns early until views are bound and a place is set; setLocation and
		// onAttachedToWindow call this again later.
		if (screenshotImageView == null || place == null)
			return;
		
		locationTextView.setText(place.name);
		// The format gives the radius label followed by the value, e.g. area.getRadius() 500 gives
		// "<label> 500m".
		radiusTextView.setText(TextDecorator.formatWithTypeface(
				String.format("%s %sm", getResources().getString(R.string.radius), String.valueOf(area.getRadius())),
				1, 
				Collections.singletonList(String.valueOf(area.getRadius()))));

		// Width is read only after layout, when getWidth is non-zero. The listener removes itself
		// so it runs once, and each refresh adds a fresh one.
		getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				getViewTreeObserver().removeOnGlobalLayoutListener(this);
				
				ViewGroup.LayoutParams params = screenshotImageView.getLayoutParams();
				int width = getWidth();
				// Height is set equal to width, so the screenshot is always square.
				params.width = params.height = width;
				screenshotImageView.setLayoutParams(params);

				// With no stored path, the parent view group is captured over a width-by-width
				// rect at the origin; otherwise the stored file is decoded.
				if (TextUtils.isEmpty(screenshotPath))
					AreaScreenshotter.capture((ViewGroup) getParent(), new Rect(0, 0, params.width, params.height),
							area, bmp -> {
								screenshotImageView.setImageBitmap(bmp);
								
								if (previewCallback != null)
									previewCallback.onBitmapReady(bmp);
							});
				else 
					screenshotImageView.setImageBitmap(BitmapFactory.decodeFile(screenshotPath));
			}
		});
	}
	
	public void setLocation(Place place, CampaignArea area, String screenshot) {
		Logger.debug(TAG, "setLocation { place: " + place + ", area: " + area + ", screenshot: " + screenshot + " }");
		
		this.place = place;
		this.area = area;
		screenshotPath = screenshot;
		
		setTag(screenshot);

		refreshPreview();
	}

	/**
	 * The callback receives only freshly captured bitmaps; it is not called when the image is
	 * decoded from screenshotPath.
	 */
	public void setPreviewCreateCallback(PreviewCallback previewCallback) {
		this.previewCallback = previewCallback;
	}
}
