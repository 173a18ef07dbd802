/*
 * Binds the tutorial ImageView from the page's root by id and clears it in unbind. unbind may run
 * once, and clearing target makes a second call throw.
 */
package com.talrato.placey.ui.challenge;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrato.placey.R;

public class ChallengeTutorialPage_ViewBinding implements Unbinder {
  private ChallengeTutorialPage target;

  public ChallengeTutorialPage_ViewBinding(ChallengeTutorialPage target, View source) {
    this.target = target;

    target.tutorialImage = Utils.findRequiredViewAsType(source, R.id.tutorial_image, "field 'tutorialImage'", ImageView.class);
  }

  @Override
  public void unbind() {
    ChallengeTutorialPage target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tutorialImage = null;
  }
}
