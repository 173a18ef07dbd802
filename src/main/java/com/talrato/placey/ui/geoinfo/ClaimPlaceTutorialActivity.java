/*
 * Runs a three-page swipeable tutorial and then hands the same place on to ClaimPlaceActivity.
 * createIntent stores the GeoInfo as a JSON string under the extra key data, and getGeoInfo parses
 * it back when the finish button is pressed. onCreate binds the views, fills the pager with three
 * looping video slides, and then wires the listeners. The finish button appears half a second
 * after the third page is selected and hides again on the first two. Finishing records in
 * UserPrefs that the tutorial is done before the claim screen opens.
 */
package com.talrato.placey.ui.geoinfo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.talrato.placey.R;
import com.talrato.placey.base.prefs.UserPrefs;
import com.talrato.placey.model.poi.GeoInfo;
import com.talrato.placey.util.Analytics;
import com.talrato.placey.util.DisplayUtils;
import com.talrato.placey.util.TextDecorator;
import com.talrato.placey.widget.AppImageButton;
import com.talrato.placey.widget.ScaleTypeVideoView;
import com.talrato.placey.widget.rtlviewpager.RtlViewPager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ClaimPlaceTutorialActivity extends AppCompatActivity implements View.OnClickListener {
  @BindView(R.id.back_button) AppImageButton backButton;
  @BindView(R.id.activity_title) TextView activityTitle;
  @BindView(R.id.tutorial_layout) RelativeLayout tutorialLayout;
  @BindView(R.id.tutorial_gallery) RtlViewPager tutorialGallery;
  @BindView(R.id.dot_image_1) ImageView dotImage1;
  @BindView(R.id.dot_image_2) ImageView dotImage2;
  @BindView(R.id.dot_image_3) ImageView dotImage3;
  @BindView(R.id.tutorial_finish_button) TextView tutorialFinishButton;

  /**
   * Builds each page on demand from a Slide: a looping, oval-clipped video with a title and text.
   * The page view itself is the key returned to the pager.
   */
  private static class SlideAdapter extends PagerAdapter {

    private Context context;
    private List<Slide> slides;

    /**
     * context must be an Activity, because instantiateItem casts it to reach the layout inflater.
     */
    public SlideAdapter(Context context, List<Slide> slides) {
      this.context = context;
      this.slides = slides;
    }

    @Override
    public int getCount() {
      return slides.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      RelativeLayout view = new RelativeLayout(context);
      // The layout is inflated with no parent and then added to a fresh RelativeLayout that fills
      // the page; the findViewById calls below search that wrapper.
      View header = ((Activity) context).getLayoutInflater().inflate(R.layout.claim_place_tutorial, null);
      view.addView(header, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

      ScaleTypeVideoView image = (ScaleTypeVideoView) view.findViewById(R.id.tutorial_video);
      TextView title = (TextView) view.findViewById(R.id.tutorial_title);
      TextView text = (TextView) view.findViewById(R.id.tutorial_text);

      image.setScaleType(ScaleTypeVideoView.ScaleType.CENTER_CROP);
      // Points the video at the slide's raw resource, for example R.raw.ads_p01 on the first page,
      // and starts playback before turning on looping.
      image.setDataSource(context, DisplayUtils.rawResourceUri(context, slides.get(position).resId));
      image.startPlayback();
      image.setLooping(true);
      image.setVisibility(View.VISIBLE);
      // Clip the video to an oval
      image.setOutlineProvider(new ViewOutlineProvider() {
        @Override
        public void getOutline(final View view, final Outline outline) {
          // The oval spans the view's full bounds: a 300 by 200 view clips to an ellipse, and a
          // square one clips to a circle.
          outline.setOval(new Rect(0, 0, view.getWidth(), view.getHeight()));
        }
      });
      image.setClipToOutline(true);

      title.setText(slides.get(position).title);
      text.setText(slides.get(position).text);
      // The page must be added to container here. destroyItem removes the same object, and
      // isViewFromObject matches it by identity.
      container.addView(view);
      return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
      return view == object;
    }
  }

  /**
   * geoinfo must not be null, since toJSONObject is called on it directly.
   */
  public static Intent createIntent(Context activity, GeoInfo geoinfo) {
    Intent intent = new Intent(activity, ClaimPlaceTutorialActivity.class);
    intent.putExtra("data", geoinfo.toJSONObject().toString());
    return intent;
  }

  /**
   * Holds one page's content: a raw video resource id plus title and body text, which may be
   * styled CharSequences.
   */
  public static class Slide {
    public int resId;
    public CharSequence title;
    public CharSequence text;

    public Slide(int resId, CharSequence title, CharSequence text) {
      this.resId = resId;
      this.title = title;
      this.text = text;
    }
  }

  /**
   * Returns null if the stored JSON cannot be parsed, and the error is only printed. The result
   * goes straight to ClaimPlaceActivity.createIntent.
   */
  public GeoInfo getGeoInfo() {
    try {
      return GeoInfo.parse(new JSONObject(getIntent().getStringExtra("data")));
    } catch (JSONException ex) {
      ex.printStackTrace();
    }
    return null;
  }

  /**
   * Must run before populateSlides, setupListeners and setTitle, because they all use fields that
   * ButterKnife.bind fills.
   */
  public void initViews() {
    setContentView(R.layout.activity_claim_tutorial_place);
    ButterKnife.bind(this);
  }

  public void setupListeners() {
    backButton.setOnClickListener(this);

    tutorialFinishButton.setOnClickListener(this);

    tutorialGallery.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      // A single Runnable instance is kept so that removeCallbacks cancels exactly the one posted
      // for the third page.
      private final Runnable showFinishButton = () -> tutorialFinishButton.setVisibility(View.VISIBLE);

      @Override
      public void onPageScrolled(int i, float v, int i1) {

      }

      @Override
      public void onPageSelected(int position) {
        // All three dots are reset first, so only the selected page's dot ends up filled.
        dotImage1.setImageResource(R.drawable.purple_dot_0);
        dotImage2.setImageResource(R.drawable.purple_dot_0);
        dotImage3.setImageResource(R.drawable.purple_dot_0);

        if (position == 0) {
          dotImage1.setImageResource(R.drawable.purple_dot_1);
          // Cancels a pending show if the user leaves the third page within 500 ms, then hides the
          // button.
          tutorialGallery.removeCallbacks(showFinishButton);
          tutorialFinishButton.setVisibility(View.GONE);
          Analytics.logEvent("GeoinfoClaimTutorialView_1");
        } else if (position == 1) {
          dotImage2.setImageResource(R.drawable.purple_dot_1);
          tutorialGallery.removeCallbacks(showFinishButton);
          tutorialFinishButton.setVisibility(View.GONE);
          Analytics.logEvent("GeoinfoClaimTutorialView_2");
        } else if (position == 2) {
          dotImage3.setImageResource(R.drawable.purple_dot_1);
          // Example: selecting page 3 posts the Runnable; if page 2 is selected 300 ms later, the
          // callback is removed and the button stays hidden.
          tutorialGallery.postDelayed(showFinishButton, 500);
          Analytics.logEvent("GeoinfoClaimTutorialView_3");
        }
      }

      @Override
      public void onPageScrollStateChanged(int i) {

      }
    });
  }

  public void populateSlides() {
    List<Slide> slides = new ArrayList<>();

    slides.add(new Slide(R.raw.ads_p01, getString(R.string.claim_place_tutorial_title_1), getString(R.string.claim_place_tutorial_text_1)));

    // The second slide's text goes through Html.fromHtml, which turns the b and black font tags
    // passed to getTaggedString into bold black spans wherever they appear in its result.
    slides.add(new Slide(R.raw.ads_p02, getString(R.string.claim_place_tutorial_title_2),
        Html.fromHtml(TextDecorator.getTaggedString(this, R.string.claim_place_tutorial_text_2,
            "<b><font color=\"#000000\">", "</font></b>"))));

    slides.add(new Slide(R.raw.ads_p03, getString(R.string.claim_place_tutorial_title_3), getString(R.string.claim_place_tutorial_text_3)));

    tutorialGallery.setAdapter(new SlideAdapter(this, slides));
  }

  @Override
  public void onClick(View v) {
    // View does not override equals, so this compares identity, and only these two bound views
    // trigger an action.
    if (v.equals(backButton)) {
      finish();

    } else if (v.equals(tutorialFinishButton)) {
      Analytics.logEvent("GeoinfoClaimComfirmAccountView");
      // The flag is saved before the claim screen starts.
      UserPrefs.getInstance(this).setClaimTutorialDone(true);

      startActivity(ClaimPlaceActivity.createIntent(this, getGeoInfo()));
      finish();
      // Called right after finish, so the fade replaces the default transition for leaving this
      // screen and opening the next.
      overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    initViews();
    populateSlides();
    setupListeners();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Logs the first-page view event on each resume; onPageSelected logs the same event name when
    // the user swipes back to page one.
    Analytics.logEvent("GeoinfoClaimTutorialView_1");
  }

  @Override
  public void setTitle(int resId) {
    // activityTitle is null until initViews has bound it, so a call before that fails.
    activityTitle.setText(resId);
  }

  @Override
  public void setTitle(CharSequence title) {
    activityTitle.setText(title);
  }

}
