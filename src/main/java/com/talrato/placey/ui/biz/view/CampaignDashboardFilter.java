/*
 * Shows a filter panel with the selected type's name and one clickable row per entry of the filter
 * string array. The rows sit in a container clipped to rounded corners. A row click reports its
 * index to the listener and does not change the selection itself. setSelected stores the index and
 * updates the name label once the views exist.
 */
package com.talrato.placey.ui.biz.view;

import android.content.Context;
import android.graphics.Outline;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.talrato.placey.util.DisplayUtils;
import com.talrato.placey.R;

public class CampaignDashboardFilter extends LinearLayout {
	public static interface ItemSelectListener {
		public void onItemSelected(CampaignDashboardFilter filter, int index);
	}

    @BindView(R.id.container)
    ViewGroup container;
    
    @BindView(com.talrato.placey.R.id.textview_name)
    TextView nameTextView;

	private int selectedIndex;
	private ItemSelectListener itemSelectListener;
	
	public CampaignDashboardFilter(Context context) {
		super(context);
	}

	public CampaignDashboardFilter(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public CampaignDashboardFilter(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		// When built in code instead of inflated from XML, onFinishInflate is never called by the
		// inflater, so it runs here; a null nameTextView means binding has not happened yet.
		if (nameTextView == null)
			this.onFinishInflate();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		ButterKnife.bind(this, inflate(getContext(), com.talrato.placey.R.layout.campaign_dashboard_filter_expand, this));
		
		// selectedIndex must be a valid index into the types array, or the array access throws.
		nameTextView.setText(getResources().getStringArray(com.talrato.placey.R.array.campaign_dashboard_types)[selectedIndex]);
		
		String[] filters = getResources().getStringArray(com.talrato.placey.R.array.campaign_dashboard_filters);
		for (int i = 0; i < filters.length; i ++) {
			View view = View.inflate(getContext(), com.talrato.placey.R.layout.campaign_dashboard_filter_item, null);
			container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(36.0F)));
			// Row selected state is set only here, from selectedIndex at inflation; a later
			// setSelected changes only the name label.
			view.setSelected(i == selectedIndex);
			((TextView) view).setText(filters[i]);
			// A final copy of i is needed for the click lambda to capture.
			final int position = i;
			view.setOnClickListener(v -> {
				if (itemSelectListener != null)
					itemSelectListener.onItemSelected(this, position);
			});
		}

        // The outline is recomputed from the container's current size, so the 16dp rounded clip
        // follows its layout.
        container.setClipToOutline(true);
        container.setOutlineProvider(new ViewOutlineProvider() {
			@Override
			public void getOutline(View view, Outline outline) {
		        outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), DisplayUtils.dpToPx(16.0F));
			}
		});
	}

	public void setOnItemSelectListener(ItemSelectListener itemSelectListener) {
		this.itemSelectListener = itemSelectListener;
	}

	/**
	 * type must index into the types array; before binding, only the index is stored and is used
	 * at inflation.
	 */
	public void setSelected(int type) {
		this.selectedIndex = type;

		if (nameTextView != null) 
			nameTextView.setText(getResources().getStringArray(com.talrato.placey.R.array.campaign_dashboard_types)[type]);
	}
}
