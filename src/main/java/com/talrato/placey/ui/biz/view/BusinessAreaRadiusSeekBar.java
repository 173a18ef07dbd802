/*
 * Maps seek bar progress onto a radius between minRadius and maxRadius, read from XML attributes,
 * treating progress as a 0 to 100 percentage. A user drag updates the radius and notifies the
 * listener only when the rounded radius changes. setRadius stores the radius and converts it back
 * into progress. Any resulting progress change arrives with fromUser false and also notifies the
 * listener with the stored radius.
 */
package com.talrato.placey.ui.biz.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.talrato.app.log.Logger;
import com.talrato.placey.R;

public class BusinessAreaRadiusSeekBar extends LinearLayout {
	private static final String TAG = BusinessAreaRadiusSeekBar.class.getSimpleName();

	public interface RadiusChangeListener {
		void onRadiusChanged(int radius);
	}

    @BindView(R.id.seekbar)
	SeekBar seekBar;
    
    @BindView(R.id.textview_radius)
	TextView radiusTextView;
	
	private RadiusChangeListener radiusChangeListener;
	
	/**
	 * Defaults are used when the matching XML attribute is absent.
	 */
	private int minRadius = 0;
	private int maxRadius = 100;
	private int defaultRadius = 0;
	
	/**
	 * Current radius; it changes only through a user drag or setRadius.
	 */
	private int radius = 0;

	public BusinessAreaRadiusSeekBar(Context context) {
		this(context, null);
	}

	public BusinessAreaRadiusSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	    if (attrs != null) {
	        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BusinessAreaRadiusSeekBar);
	        if (a.hasValue(R.styleable.BusinessAreaRadiusSeekBar_radiusSeekBarMin)) {
	        	minRadius = a.getInteger(R.styleable.BusinessAreaRadiusSeekBar_radiusSeekBarMin, 0);
	        }
	        if (a.hasValue(R.styleable.BusinessAreaRadiusSeekBar_radiusSeekBarMax)) {
	        	maxRadius = a.getInteger(R.styleable.BusinessAreaRadiusSeekBar_radiusSeekBarMax, 100);
	        }
	        if (a.hasValue(R.styleable.BusinessAreaRadiusSeekBar_radiusSeekBarDefault)) {
	        	defaultRadius = a.getInteger(R.styleable.BusinessAreaRadiusSeekBar_radiusSeekBarDefault, 0);
	        }
	        a.recycle();
	    }
	    
	    // The default is raised to minRadius but is not checked against maxRadius.
	    if (defaultRadius < minRadius)
	    	defaultRadius = minRadius;
	}

	public int getDefaultRadius() {
		return defaultRadius;
	}

	public int getMaxRadius() {
		return maxRadius;
	}

	public int getMinRadius() {
		return minRadius;
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// The seek bar and label are null until this runs, so setRadius, setText and resetRadius
		// require the view to be inflated first.
		ButterKnife.bind(this, LinearLayout.inflate(getContext(), R.layout.biz_area_radius_seekbar, this));
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Changes not made by the user are always reported, with the radius already stored
				// by setRadius. User changes are reported only when the rounded radius differs, so
				// drag steps that round to the same value stay silent.
				boolean dirty = !fromUser;
				if (fromUser) {
					int newRadius = progressToRadius(progress);
					if (radius != newRadius) {
						radius = newRadius;
						dirty = true;
					}
				}
				if (radiusChangeListener != null && dirty)
					radiusChangeListener.onRadiusChanged(radius);
			}
		});
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		if (seekBar != null)
			seekBar.setEnabled(enabled);
	}

	public void setOnRadiusChangeListener(RadiusChangeListener radiusChangeListener) {
		this.radiusChangeListener = radiusChangeListener;
	}

	private int progressToRadius(int progress) {
		int d = maxRadius - minRadius;
		// Adds 0.5 before truncating to round to nearest. With min 100 and max 1000, progress 50
		// gives 900 × 50 / 100 + 100 + 0.5 = 550.5, which becomes 550.
		return (int) ((d * progress) / 100f + minRadius + 0.5f);
	}

	public void setRadius(int radius) {
		Logger.debug(TAG, "setRadius { new: " + radius + ", current: " + this.radius + " }");
		// Setting the same radius changes nothing and so triggers no notification.
		if (this.radius != radius) {
			this.radius = radius;
			seekBar.setProgress(radiusToProgress(radius));
		}
	}
	
	private int radiusToProgress(int radius) {
		// Radii outside [minRadius, maxRadius] throw IllegalArgumentException.
		if (radius < minRadius)
			throw new IllegalArgumentException("given radius is out of range. min: " + minRadius + ", given: " + radius);
		if (radius > maxRadius)
			throw new IllegalArgumentException("given radius is out of range. max: " + maxRadius + ", given: " + radius);
		
		int d = maxRadius - minRadius;
		// Truncates instead of rounding. With min 100 and max 1000, radius 555 gives 100 × 455 /
		// 900 = 50.55, which becomes 50, and progress 50 maps back to 550.
		return (int) ((100f * (radius - minRadius)) / d);
	}

	public void setText(CharSequence text) {
		radiusTextView.setText(text);
	}

	public void resetRadius() {
		setRadius(defaultRadius);
	}
}
