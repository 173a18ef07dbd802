/*
 * Binds the collection search result holder's extra text and layout views on top of the base
 * search result binding. The superclass constructor binds the base holder fields first, then this
 * class looks up its four views in the same item view. unbind clears its own fields and then
 * delegates, so the base fields are cleared last.
 */
package com.talrato.placey.ui.search;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.internal.Utils;

import com.talrato.placey.R;
import com.talrato.placey.ui.common.search.SearchPage$ResultViewHolder_ViewBinding;

public class SearchCollectionsPage$ResultViewHolder_ViewBinding extends SearchPage$ResultViewHolder_ViewBinding {
    private SearchCollectionsPage.ResultViewHolder target;

    public SearchCollectionsPage$ResultViewHolder_ViewBinding(SearchCollectionsPage.ResultViewHolder target, View view) {
        super(target, view);
        this.target = target;

        target.infoLayout = Utils.findRequiredViewAsType(view, R.id.info_layout, "field 'infoLayout'", ViewGroup.class);
        target.ownerText = Utils.findRequiredViewAsType(view, R.id.textview_owner, "field 'ownerText'", TextView.class);
        target.videoCount = Utils.findRequiredViewAsType(view, R.id.textview_video_count, "field 'videoCount'", TextView.class);
        target.collectCount = Utils.findRequiredViewAsType(view, R.id.textview_collect_count, "field 'collectCount'", TextView.class);
    }

    @Override
    public void unbind() {
        SearchCollectionsPage.ResultViewHolder target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        this.target = null;

        target.infoLayout = null;
        target.ownerText = null;
        target.videoCount = null;
        target.collectCount = null;

        // Reached only after the local target was checked and cleared, so a repeated unbind throws
        // above before reaching the base class.
        super.unbind();
    }
}
