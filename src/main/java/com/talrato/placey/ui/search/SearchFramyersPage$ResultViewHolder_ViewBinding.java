/*
 * Attaches the five views specific to SearchFramyersPage.ResultViewHolder on top of the base
 * search result binding, and detaches them again. The constructor runs the superclass binding
 * first and then fills the subclass fields. unbind clears the subclass fields before the
 * superclass clears its own.
 */
package com.talrato.placey.ui.search;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.internal.Utils;

import com.talrato.placey.R;
import com.talrato.placey.ui.common.search.SearchPage$ResultViewHolder_ViewBinding;
import com.talrato.placey.widget.UserIconView;

public class SearchFramyersPage$ResultViewHolder_ViewBinding extends SearchPage$ResultViewHolder_ViewBinding {
    private SearchFramyersPage.ResultViewHolder target;

    public SearchFramyersPage$ResultViewHolder_ViewBinding(SearchFramyersPage.ResultViewHolder target, View source) {
        super(target, source);
        this.target = target;

        // findRequiredViewAsType throws when a view is missing or has the wrong type, and uses the
        // quoted field name in its message, so the layout must contain all five ids.
        target.nickName = Utils.findRequiredViewAsType(source, R.id.nickName, "field 'nickName'", TextView.class);
        target.icon = Utils.findRequiredViewAsType(source, R.id.icon, "field 'icon'", UserIconView.class);
        target.bizColorIcon = Utils.findRequiredViewAsType(source, R.id.bizColorIcon, "field 'bizColorIcon'", ImageView.class);
        target.ctaTextView = Utils.findRequiredViewAsType(source, R.id.ctaTextView, "field 'ctaTextView'", TextView.class);
        target.removeButton = Utils.findRequiredViewAsType(source, R.id.removeButton, "field 'removeButton'", ImageButton.class);
    }

    @Override
    public void unbind() {
        SearchFramyersPage.ResultViewHolder target = this.target;
        // Clearing target before the fields makes a second unbind call throw instead of nulling
        // twice.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.nickName = null;
        target.icon = null;
        target.bizColorIcon = null;
        target.ctaTextView = null;
        target.removeButton = null;

        super.unbind();
    }
}
