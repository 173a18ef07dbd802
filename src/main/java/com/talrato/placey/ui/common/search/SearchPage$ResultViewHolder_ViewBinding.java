/*
 * Binds the five view fields of a SearchPage.ResultViewHolder to the matching child views of a
 * row's layout when constructed, and sets them back to null on unbind. Each lookup is optional, so
 * a row layout without one of these ids leaves that field null instead of failing, which is why
 * the holder code checks removeButton for null.
 */
package com.talrato.placey.ui.common.search;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrato.placey.R;
import com.talrato.placey.widget.styled.FollowButton;

public class SearchPage$ResultViewHolder_ViewBinding implements Unbinder {
	private SearchPage.ResultViewHolder holder;

	public SearchPage$ResultViewHolder_ViewBinding(SearchPage.ResultViewHolder target, View source) {
		this.holder = target;
		target.backgroundLayout = Utils.findOptionalViewAsType(source, R.id.backgroundLayout, "field \'backgroundLayout\'", ConstraintLayout.class);
		target.icon = Utils.findOptionalViewAsType(source, R.id.icon, "field \'icon\'", ImageView.class);
		target.name = Utils.findOptionalViewAsType(source, R.id.name, "field \'name\'", TextView.class);
		target.removeButton = Utils.findOptionalViewAsType(source, R.id.removeButton, "field \'removeButton\'", ImageButton.class);
		target.followButton = Utils.findOptionalViewAsType(source, R.id.followButton, "field \'followButton\'", FollowButton.class);
	}

	@Override
	public void unbind() {
		SearchPage.ResultViewHolder target = this.holder;
		// Because holder is cleared to null before the fields are, a second unbind call on the
		// same binding reaches this check and throws.
		if(target == null) {
			throw new IllegalStateException("Bindings already cleared.");
		}

		this.holder = null;
		target.backgroundLayout = null;
		target.icon = null;
		target.name = null;
		target.removeButton = null;
		target.followButton = null;
	}
}
