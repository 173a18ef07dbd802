/*
 * Fills the eight view fields of ClaimPlaceTutorialActivity from the root passed in when
 * ButterKnife.bind runs in initViews, and clears them on unbind. Each lookup checks both the id
 * and the view class. A layout without tutorial_gallery, or with one that is not an RtlViewPager,
 * therefore fails at bind time rather than later in populateSlides.
 */
package com.talrato.placey.ui.geoinfo;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrato.placey.R;
import com.talrato.placey.widget.AppImageButton;
import com.talrato.placey.widget.rtlviewpager.RtlViewPager;

public class ClaimPlaceTutorialActivity_ViewBinding implements Unbinder {
  private ClaimPlaceTutorialActivity target;

  public ClaimPlaceTutorialActivity_ViewBinding(ClaimPlaceTutorialActivity target, View source) {
    this.target = target;

    target.backButton = Utils.findRequiredViewAsType(source, R.id.back_button, "field 'backButton'", AppImageButton.class);
    target.activityTitle = Utils.findRequiredViewAsType(source, R.id.activity_title, "field 'activityTitle'", TextView.class);
    target.tutorialLayout = Utils.findRequiredViewAsType(source, R.id.tutorial_layout, "field 'tutorialLayout'", RelativeLayout.class);
    target.tutorialGallery = Utils.findRequiredViewAsType(source, R.id.tutorial_gallery, "field 'tutorialGallery'", RtlViewPager.class);
    // The three dot_image ids must exist, since onPageSelected swaps their drawables on every page
    // change.
    target.dotImage1 = Utils.findRequiredViewAsType(source, R.id.dot_image_1, "field 'dotImage1'", ImageView.class);
    target.dotImage2 = Utils.findRequiredViewAsType(source, R.id.dot_image_2, "field 'dotImage2'", ImageView.class);
    target.dotImage3 = Utils.findRequiredViewAsType(source, R.id.dot_image_3, "field 'dotImage3'", ImageView.class);
    target.tutorialFinishButton = Utils.findRequiredViewAsType(source, R.id.tutorial_finish_button, "field 'tutorialFinishButton'", TextView.class);
  }

  @Override
  public void unbind() {
    ClaimPlaceTutorialActivity target = this.target;
    // Throws on a second call, since the first call cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Each of the eight fields assigned in the constructor is nulled, keeping the lookups and the
    // clearing paired one to one.
    target.backButton = null;
    target.activityTitle = null;
    target.tutorialLayout = null;
    target.tutorialGallery = null;
    target.dotImage1 = null;
    target.dotImage2 = null;
    target.dotImage3 = null;
    target.tutorialFinishButton = null;
  }
}
