/*
 * Shows a two-slide swipeable introduction. Each slide has a looping video, a title, and a
 * description whose brace-marked phrases are shown bold and black. The pager adapter is built in
 * onCreate and attached in onViewCreated. The Get Started button appears only on the last slide
 * and finishes the page with RESULT_OK, which AdsBuilderPage records as the intro being seen. The
 * action bar's first button goes back instead.
 */
package com.talrato.placey.ui.biz;

import com.talrato.app.util.RequestCode;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;

import com.talrato.app.log.Logger;
import com.talrato.placey.R;
import com.talrato.placey.base.AppToolbar;
import com.talrato.placey.base.LayerFragment;
import com.talrato.placey.util.DisplayUtils;
import com.talrato.placey.util.TextDecorator;
import com.talrato.placey.widget.PageIndicator;
import com.talrato.placey.widget.ScaleTypeVideoView;
import com.talrato.placey.widget.haptic.HapticActionBar;

import java.util.Arrays;
import java.util.List;

public class IntroPage extends LayerFragment {
    private static final String TAG = IntroPage.class.getSimpleName();
    /**
     * Taken from RequestCode once, when the class loads.
     */
    public static final int REQUEST_CODE_INTRO = RequestCode.generate();
    private IntroSlideAdapter adapter;

    @BindView(com.talrato.placey.R.id.action_bar)
    HapticActionBar mActionBar;
    @BindView(R.id.viewpager)
    ViewPager mViewPager;
    @BindView(R.id.indicator)
    PageIndicator mIndicator;
    @BindView(R.id.button_get_started)
    Button mGetStartedButton;

    /**
     * The three arrays are read by the same slide index, so they must stay the same length;
     * getCount uses the video array's length.
     */
    private static class IntroSlideAdapter extends PagerAdapter {
        private final int[] videoResIds = new int[] {R.raw.ads_p06, R.raw.ads_p04};
        private final int[] titleResIds = new int[] {R.string.ads_builder, R.string.visit_campaign};
        private final int[] descResIds = new int[] {
                R.string.ads_intro_desc01,
                R.string.ads_intro_desc02 };

        /**
         * The context argument is unused; each slide takes its context from the container instead.
         */
        IntroSlideAdapter(Context ctx) {

        }

        @Override
        public int getCount() {
            return videoResIds.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the inflated view itself as the page key, so an identity
            // check is enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Context ctx = container.getContext();
            // inflate
            View view = LayoutInflater.from(ctx).inflate(R.layout.biz_ads_intro_view, container, false);
            ((TextView)view.findViewById(R.id.textview_title)).setText(titleResIds[position]);
            ((TextView)view.findViewById(R.id.textview_description)).setText(decorateDescription(ctx, descResIds[position]));
            // The view is added by hand because inflate was called with attachToRoot false.
            container.addView(view);

            Logger.log(TAG, "instantiateItem: " + position);

            ScaleTypeVideoView videoView = view.findViewById(R.id.videoview);
            // Each slide's raw video is set to center-crop and looping, and starts playing as soon
            // as the slide is created.
            videoView.setScaleType(ScaleTypeVideoView.ScaleType.CENTER_CROP);
            videoView.setDataSource(container.getContext(), DisplayUtils.rawResourceUri(container.getContext(), videoResIds[position]));
            videoView.setLooping(true);
            videoView.start();

            // The container's tag ends up holding the video view of whichever slide was created
            // last.
            container.setTag(videoView);

            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            Logger.log(TAG, "destroyItem: " + position);
            container.removeView((View) object);
        }

        /**
         * Collects the text inside each brace pair, then strips every brace from a fresh copy of
         * the string and puts spans on the collected phrases. For example, "Reach {nearby} people
         * {fast}" gives the highlights [nearby, fast] and the text "Reach nearby people fast". A
         * "{" with no closing "}" only moves the scan past it, and the loop ends once no "{"
         * remains.
         */
        private CharSequence decorateDescription(Context ctx, int resId) {
            String desc = ctx.getString(resId);
            List<String> highlights = com.google.common.collect.Lists.newArrayList();
            while(true) {
                int start = desc.indexOf("{");
                if(start == -1) {
                    break;
                } else {
                    desc = desc.substring(start + 1);
                    int end = desc.indexOf("}");
                    if(end >= 0) {
                        highlights.add(desc.substring(0, end));
                        desc = desc.substring(end + 1);
                    }
                }
            }

            desc = ctx.getString(resId).replaceAll("[{}]", "");

            // With no brace pairs, the plain string is returned without spans.
            return !highlights.isEmpty() ? TextDecorator.applySpans(desc, () -> Arrays.asList(new CharacterStyle[] {new StyleSpan(Typeface.BOLD), new ForegroundColorSpan(Color.BLACK)}), highlights) : desc;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mGetStartedButton.setOnClickListener((v) -> finishFragment(Activity.RESULT_OK));
        // Hidden until the indicator reports the last slide, which is index 1 with two slides.
        mGetStartedButton.setVisibility(View.GONE);

        mViewPager.setAdapter(adapter);
        mIndicator.setViewPager(mViewPager);

        mIndicator.setOnPageSelectListener((index) -> mGetStartedButton.setVisibility(index == adapter.getCount() - 1 ? View.VISIBLE : View.GONE));
        mViewPager.setCurrentItem(0);

        // Back does not call finishFragment with RESULT_OK, and AdsBuilderPage leaves on any
        // result other than OK.
        mActionBar.setButtonClickListener(0, (v) -> onBackPressed());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built here so that it exists before onViewCreated hands it to the pager.
        adapter = new IntroSlideAdapter(getContext());
    }

    @Override
    public void onInvalidateToolbar(AppToolbar toolbar) {
        // Hides the toolbar and removes its elevation; unlike the other pages, it does not call
        // super.
        toolbar.hide();
        toolbar.getToolbar().setElevation(0);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.biz_ads_intro_page;
    }

}
