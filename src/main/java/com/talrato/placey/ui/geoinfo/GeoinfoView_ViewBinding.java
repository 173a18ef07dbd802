/*
 * Looks up four views by id in the source hierarchy and stores them on GeoinfoView's fields, and
 * unbind sets those fields back to null. unbind works once; a second call throws because the
 * target reference was cleared by the first.
 */
package com.talrato.placey.ui.geoinfo;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrato.placey.R;

public class GeoinfoView_ViewBinding implements Unbinder {
  private GeoinfoView target;

  public GeoinfoView_ViewBinding(GeoinfoView target, View source) {
    this.target = target;

    // findRequiredViewAsType throws when the id is missing or of another type, and the quoted
    // field name goes into that error.
    target.listView = Utils.findRequiredViewAsType(source, R.id.list_view, "field 'listView'", RecyclerView.class);
    target.viewMini = Utils.findRequiredViewAsType(source, R.id.view_mini, "field 'viewMini'", RelativeLayout.class);
    target.textLocationName = Utils.findRequiredViewAsType(source, R.id.text_location_name, "field 'textLocationName'", TextView.class);
    target.viewLocation = Utils.findRequiredViewAsType(source, R.id.view_location, "field 'viewLocation'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    GeoinfoView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.listView = null;
    target.viewMini = null;
    target.textLocationName = null;
    target.viewLocation = null;
  }
}
