/*
 * Builds a vertical list with one tappable row per entry of a string-array resource, once the view
 * is inflated from XML. Each row shows an icon and a label looked up from its type string. Tapping
 * a row flips the selected state of its button and adds or removes that type in `selectedTypes`.
 * `getSelectedTypes` hands out that same list.
 */
package com.talrato.placey.ui.biz.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrato.placey.R;
import com.talrato.placey.model.poi.Place;
import com.talrato.placey.util.DisplayUtils;
import com.google.common.collect.Lists;

import java.util.List;

public class CrossSponsorshipTypePicker extends LinearLayout {

    private final List<String> selectedTypes = Lists.newArrayList();

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // In the layout editor preview, skip the resource lookups and row building.
        if (isInEditMode()) return;

        setOrientation(VERTICAL);

        final String[] types = getResources().getStringArray(R.array.cross_sponsorship_types);
        for (final String STYPE : types) {
            // The row is inflated with no parent, so its size comes from the LayoutParams passed
            // to addView: full width and 64dp tall.
            final View ITEM = inflate(getContext(), R.layout.cross_sponsorship_type_view, null);
            addView(ITEM, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(64f)));

            ITEM.setOnClickListener(__ -> {
                View button = ITEM.findViewById(R.id.button);
                // The selection state lives on the row's button view. The list is kept in step
                // because each tap either adds or removes the type.
                boolean selected = !button.isSelected();
                button.setSelected(selected);

                if (selected)
                    selectedTypes.add(STYPE);
                else
                    selectedTypes.remove(STYPE);
            });

            ((ImageView) ITEM.findViewById(R.id.imageview)).setImageResource(Place.getIcon(getContext(), STYPE));
            ((TextView) ITEM.findViewById(R.id.textview_label)).setText(DisplayUtils.getResourceId(getContext(), "string", "ac_type_" + STYPE));
        }
    }

    public CrossSponsorshipTypePicker(Context context) {
        super(context);
    }

    public CrossSponsorshipTypePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CrossSponsorshipTypePicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Returns the live list that the click handlers edit, not a copy.
     */
    public List<String> getSelectedTypes() {
        return selectedTypes;
    }
}
