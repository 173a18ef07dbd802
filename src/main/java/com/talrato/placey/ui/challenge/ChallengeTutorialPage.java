/*
 * Shows a tutorial page with a fixed title and an image resized to the full screen width once the
 * view is created. open does nothing when offline.
 */
package com.talrato.placey.ui.challenge;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import butterknife.BindView;

import com.talrato.placey.R;
import com.talrato.placey.base.AppToolbar;
import com.talrato.placey.base.LayerFragment;
import com.talrato.placey.util.DisplayUtils;
import com.talrato.placey.util.NetworkUtils;

public class ChallengeTutorialPage extends LayerFragment {

  @BindView(R.id.tutorial_image) ImageView tutorialImage;

  @Override
  public int getLayoutResId() {
    return R.layout.challenge_tutorial_page;
  }

  private void adjustImageSize() {
    // Keeps the image at 360:270 at full screen width. For example, a width of 1080 px gives a
    // height of 1080 * 270 / 360 = 810 px. Multiplying before dividing keeps the integer result
    // exact here.
    int imageWidth = 360;
    int imageHeight = 270;
    tutorialImage
            .getLayoutParams().width = DisplayUtils.getScreenWidth();
    tutorialImage
            .getLayoutParams().height = DisplayUtils.getScreenWidth() * imageHeight / imageWidth;
    tutorialImage.requestLayout();
  }

  private void onReady() {
  }

  public static void open(LayerFragment parent) {
    if (!NetworkUtils.isConnected(parent.getContext())) return;

    parent.startFragment(new ChallengeTutorialPage());
  }

  @Override
  public void onInvalidateToolbar(AppToolbar ab) {
    super.onInvalidateToolbar(ab);
    ab.setTitleRes(R.string.challenge_accepted);
  }

  @Override
  public void onFragmentCreated(View root, Bundle savedInstanceState) {
    super.onFragmentCreated(root, savedInstanceState);
    adjustImageSize();
    onReady();
  }
}
