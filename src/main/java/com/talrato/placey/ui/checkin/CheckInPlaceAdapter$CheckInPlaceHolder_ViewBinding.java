/*
 * Attaches the eight view fields of CheckInPlaceAdapter.CheckInPlaceHolder to the children of a
 * place row, and detaches them in unbind. The constructor looks up each id under source, checks
 * the view against the field's type, and stores it on the holder. unbind reverses this by nulling
 * those fields and the stored target.
 */
package com.talrato.placey.ui.checkin;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrato.placey.R;

public class CheckInPlaceAdapter$CheckInPlaceHolder_ViewBinding implements Unbinder {
    private CheckInPlaceAdapter.CheckInPlaceHolder target;

    public CheckInPlaceAdapter$CheckInPlaceHolder_ViewBinding(CheckInPlaceAdapter.CheckInPlaceHolder target, View source) {
        this.target = target;
        // If an id is missing from the layout, the lookup raises an error that names the quoted
        // field.
        target.thumbnailImage = Utils.findRequiredViewAsType(source, R.id.iv_thumbnail, "field 'thumbnailImage'", ImageView.class);
        target.selectedImage = Utils.findRequiredViewAsType(source, R.id.iv_selected, "field 'selectedImage'", ImageView.class);
        target.checkInNameTextView = Utils.findRequiredViewAsType(source, R.id.tv_checkin_name, "field 'checkInNameTextView'", TextView.class);
        target.checkInAddressText = Utils.findRequiredViewAsType(source, R.id.tv_checkin_address, "field 'checkInAddressText'", TextView.class);
        target.distanceTextView = Utils.findRequiredViewAsType(source, R.id.tv_distance, "field 'distanceTextView'", TextView.class);
        target.popInIconImageView = Utils.findRequiredViewAsType(source, R.id.iv_popin_icon, "field 'popInIconImageView'", ImageView.class);
        target.popInStatusTextView = Utils.findRequiredViewAsType(source, R.id.tv_popin_status, "field 'popInStatusTextView'", TextView.class);
        target.nearbyTextView = Utils.findRequiredViewAsType(source, R.id.tv_nearby, "field 'nearbyTextView'", TextView.class);
    }

    @Override
    public void unbind() {
        // Only the first unbind succeeds. Because this.target is cleared before the fields, a
        // second call throws IllegalStateException.
        CheckInPlaceAdapter.CheckInPlaceHolder target = this.target;
        if(target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        } else {
            this.target = null;
            target.thumbnailImage = null;
            target.selectedImage = null;
            target.checkInNameTextView = null;
            target.checkInAddressText = null;
            target.distanceTextView = null;
            target.popInIconImageView = null;
            target.popInStatusTextView = null;
            target.nearbyTextView = null;
        }
    }
}
