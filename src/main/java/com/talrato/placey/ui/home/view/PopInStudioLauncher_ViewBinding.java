/*
 * ButterKnife binding for PopInStudioLauncher's three view fields, looked up by id in the source
 * view; unbind nulls them and can run only once.
 */
package com.talrato.placey.ui.home.view;

import android.support.rastermill.FrameSequenceImageView;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrato.placey.R;

public class PopInStudioLauncher_ViewBinding implements Unbinder {
  private PopInStudioLauncher target;

  public PopInStudioLauncher_ViewBinding(PopInStudioLauncher target, View source) {
    this.target = target;

    // The layout must declare this id as a PopInBeerImageView, or the typed lookup fails.
    target.beerImageView = Utils.findRequiredViewAsType(source, R.id.iv_beer, "field 'beerImageView'", PopInBeerImageView.class);
    target.starImageView = Utils.findRequiredViewAsType(source, R.id.iv_popin_star, "field 'starImageView'", FrameSequenceImageView.class);
    target.pinImageView = Utils.findRequiredViewAsType(source, R.id.iv_pin, "field 'pinImageView'", ImageView.class);
  }

  @Override
  public void unbind() {
    PopInStudioLauncher target = this.target;
    // Because target is cleared first, any later unbind throws instead of nulling the fields a
    // second time.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.beerImageView = null;
    target.starImageView = null;
    target.pinImageView = null;
  }
}
