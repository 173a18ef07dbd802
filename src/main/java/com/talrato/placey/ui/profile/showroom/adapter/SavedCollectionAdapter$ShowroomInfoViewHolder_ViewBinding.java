/*
 * Fills each view field of a SavedCollectionAdapter.ShowroomInfoViewHolder by looking up its id in
 * the item's root view and checking its class, then releases those fields on unbind. All lookups
 * happen in the constructor, so the fields are set as soon as this object exists. Every id listed
 * must be present in the item layout with a compatible class, or Utils.findRequiredViewAsType
 * fails, naming the quoted field in its message. The two methods are meant to run once each, in
 * order: construct, then unbind.
 */
package com.talrato.placey.ui.profile.showroom.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrato.placey.R;
import com.talrato.placey.widget.CircleImageView;
import com.talrato.placey.widget.color.ColorRoundedCornerView;
import com.talrato.placey.widget.rounded.RoundedImageView;

public class SavedCollectionAdapter$ShowroomInfoViewHolder_ViewBinding implements Unbinder {
    /**
     * Set by the constructor and nulled by unbind; null marks the binding as already released.
     */
    private SavedCollectionAdapter.ShowroomInfoViewHolder target;

    public SavedCollectionAdapter$ShowroomInfoViewHolder_ViewBinding(SavedCollectionAdapter.ShowroomInfoViewHolder target, View source) {
        this.target = target;

        // Each lookup searches source independently, so their order does not matter, but each
        // field here must match a @BindView field on the holder.
        target.showroominfoBaseLayout = Utils.findRequiredViewAsType(source, R.id.showroominfo_base_layout, "field 'showroominfoBaseLayout'", RelativeLayout.class);
        target.addShowroominfoLayout = Utils.findRequiredViewAsType(source, R.id.add_showroominfo_layout, "field 'addShowroominfoLayout'", RelativeLayout.class);
        target.addText = Utils.findRequiredViewAsType(source, R.id.add_text, "field 'addText'", TextView.class);
        target.emptyLayout = Utils.findRequiredViewAsType(source, R.id.empty_layout, "field 'emptyLayout'", RelativeLayout.class);
        target.showroominfoLayout = Utils.findRequiredViewAsType(source, R.id.showroominfo_layout, "field 'showroominfoLayout'", RelativeLayout.class);
        // The three image slots are custom widget classes, so the layout must declare these
        // classes or subclasses of them for the type check to pass.
        target.postBgImage = Utils.findRequiredViewAsType(source, R.id.post_bg_image, "field 'postBgImage'", ColorRoundedCornerView.class);
        target.postImage = Utils.findRequiredViewAsType(source, R.id.post_image, "field 'postImage'", RoundedImageView.class);
        target.poiImage = Utils.findRequiredViewAsType(source, R.id.poi_image, "field 'poiImage'", CircleImageView.class);
        target.poiIcon = Utils.findRequiredViewAsType(source, R.id.poi_icon, "field 'poiIcon'", ImageView.class);
        target.nameText = Utils.findRequiredViewAsType(source, R.id.name_text, "field 'nameText'", TextView.class);
        target.collectionOwnerText = Utils.findRequiredViewAsType(source, R.id.collection_owner_text, "field 'collectionOwnerText'", TextView.class);
        target.noCollectionContentText = Utils.findRequiredViewAsType(source, R.id.no_collection_content_text, "field 'noCollectionContentText'", TextView.class);
        target.countText = Utils.findRequiredViewAsType(source, R.id.count_text, "field 'countText'", TextView.class);
        target.saveCountText = Utils.findRequiredViewAsType(source, R.id.save_count_text, "field 'saveCountText'", TextView.class);
        target.hintText = Utils.findRequiredViewAsType(source, R.id.hint_text, "field 'hintText'", TextView.class);
        // dragImage is the handle the adapter wires for long-press dragging, so this lookup is
        // what makes card reordering possible.
        target.dragImage = Utils.findRequiredViewAsType(source, R.id.drag_image, "field 'dragImage'", ImageView.class);
        target.selectImage = Utils.findRequiredViewAsType(source, R.id.select_image, "field 'selectImage'", ImageView.class);
        target.privateIcon = Utils.findRequiredViewAsType(source, R.id.private_icon, "field 'privateIcon'", ImageView.class);
    }

    @Override
    public void unbind() {
        // Reading into a local before nulling the field lets the clears below proceed, while a
        // repeated unbind finds null and throws IllegalStateException.
        SavedCollectionAdapter.ShowroomInfoViewHolder target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Every field set in the constructor is cleared here, so the holder stops referencing the
        // item's views once unbound.
        target.showroominfoBaseLayout = null;
        target.addShowroominfoLayout = null;
        target.addText = null;
        target.emptyLayout = null;
        target.showroominfoLayout = null;
        target.postBgImage = null;
        target.postImage = null;
        target.poiImage = null;
        target.poiIcon = null;
        target.nameText = null;
        target.collectionOwnerText = null;
        target.noCollectionContentText = null;
        target.countText = null;
        target.saveCountText = null;
        target.hintText = null;
        target.dragImage = null;
        target.selectImage = null;
        target.privateIcon = null;
    }
}
