/*
 * Shows the name of the selected time zone as a title, with a list of every time zone under it.
 * Each tap on a row is reported to an optional listener. The time zones load in every constructor,
 * and the child views are built in onFinishInflate, or on attach when the view was created in
 * code. selectedIndex drives both the title and the highlighted row. A tap does not change the
 * selection by itself, so the listener must call setSelected or setSelectedTimeZoneId to move it.
 */
package com.talrato.placey.ui.biz.view;

import android.content.Context;
import android.graphics.Outline;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.talrato.placey.R;
import com.talrato.placey.ui.biz.timezone.TimeZoneItem;
import com.talrato.placey.ui.biz.timezone.TimeZoneRepository;
import com.talrato.placey.util.DisplayUtils;
import com.google.common.collect.Lists;

import java.util.List;

public class TimeZoneFilter extends LinearLayout {
  public interface OnItemSelectListener {
    void onItemSelected(TimeZoneFilter filter, int position, TimeZoneItem item);
  }

  @BindView(R.id.container) ViewGroup container;
  @BindView(R.id.title_text) TextView nameTextView;

  /**
   * Filled before any views exist, so onFinishInflate can read it. If the list is empty, the
   * get(selectedIndex) there throws.
   */
  private List<TimeZoneItem> timeZones;
  private OnItemSelectListener itemSelectListener;
  /**
   * Starts at 0 and must stay inside timeZones, since every place that reads it calls get with it
   * directly.
   */
  private int selectedIndex;
  private BaseAdapter adapter;

  public TimeZoneFilter(Context context) {
    super(context);
    loadTimeZones();
  }

  public TimeZoneFilter(Context context, AttributeSet attrs) {
    super(context, attrs);
    loadTimeZones();
  }

  public TimeZoneFilter(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    loadTimeZones();
  }

  /**
   * The position is the adapter position, which is the same as the index into timeZones.
   */
  private void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    if (itemSelectListener != null) {
      itemSelectListener.onItemSelected(this, position, timeZones.get(position));
    }
  }

  private void loadTimeZones() {
    timeZones = Lists.newArrayList(TimeZoneRepository.loadTimeZones(getContext()));
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // The framework calls onFinishInflate only for views inflated from XML, so a filter built with
    // new would have no children. A null nameTextView shows the children are not built yet.
    if (nameTextView == null) {
      onFinishInflate();
    }
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    // Inflating with this as the root attaches the layout's children to the filter, so binding
    // against view finds container and title_text.
    View view = inflate(getContext(), R.layout.campaign_dashboard_filter_expand, this);
    ButterKnife.bind(this, view);

    nameTextView.setText(timeZones.get(selectedIndex).getName());

    ListView listView = new ListView(getContext());
    container.addView(listView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    listView.setAdapter(adapter = new BaseAdapter() {
      @Override
      public int getCount() {
        return timeZones.size();
      }

      @Override
      public Object getItem(int position) {
        return timeZones.get(position);
      }

      @Override
      public long getItemId(int position) {
        return position;
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
          // Each new row gets a fixed height of 36dp. Recycled rows keep their params and only
          // have their state and text refreshed.
          convertView = inflate(getContext(), R.layout.campaign_dashboard_filter_item, null);
          convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(36f)));
        }
        // Only the row whose position equals selectedIndex is marked selected, which lets the row
        // layout highlight the current choice.
        convertView.setSelected(position == selectedIndex);
        ((TextView) convertView).setText(timeZones.get(position).getName());
        return convertView;
      }
    });
    listView.setOnItemClickListener((parent, itemView, position, id) -> TimeZoneFilter.this.onItemClick(parent, itemView, position, id));

    // Clipping to the 16dp rounded outline also clips the list's rows at the corners.
    container.setClipToOutline(true);
    container.setOutlineProvider(new ViewOutlineProvider() {
      @Override
      public void getOutline(View view, Outline outline) {
        outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), DisplayUtils.dpToPx(16f));
      }
    });
  }

  public void setOnItemSelectListener(OnItemSelectListener itemSelectListener) {
    this.itemSelectListener = itemSelectListener;
  }

  /**
   * The index is not range-checked. Before the views exist it is only stored, and onFinishInflate
   * applies it later.
   */
  public void setSelected(int index) {
    this.selectedIndex = index;
    if (nameTextView != null) {
      nameTextView.setText(timeZones.get(index).getName());
      adapter.notifyDataSetChanged();
    }
  }

  public void setSelectedTimeZoneId(String timezoneId) {
    // Resetting to 0 first makes an unknown or null id select the first entry, because
    // equalsIgnoreCase(null) returns false. The loop does not stop at a match, so if two ids
    // match, the later one wins.
    this.selectedIndex = 0;
    for (TimeZoneItem timeZone : timeZones) {
      if (timeZone.id.equalsIgnoreCase(timezoneId)) {
        this.selectedIndex = timeZones.indexOf(timeZone);
      }
    }
    // Skipped before the views exist, and onFinishInflate then shows the stored index.
    if (nameTextView != null) {
      nameTextView.setText(timeZones.get(this.selectedIndex).getName());
      adapter.notifyDataSetChanged();
    }
  }
}
