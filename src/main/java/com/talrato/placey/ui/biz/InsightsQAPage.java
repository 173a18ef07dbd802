/*
 * Shows a page of explanatory text for the insights metrics, in either a profile set or a geo info
 * set. showInFragment fixes the mode in the arguments bundle. onFragmentCreated reads the mode
 * back and then builds the text, and onInvalidateToolbar picks the matching title. Each section
 * heading is wrapped in braces, and those marks are handed to TextDecorator.tagAllPlaceholders
 * with bold tags before Html.fromHtml renders the result.
 */
package com.talrato.placey.ui.biz;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;

import com.talrato.placey.R;
import com.talrato.placey.base.AppToolbar;
import com.talrato.placey.base.LayerFragment;
import com.talrato.placey.util.TextDecorator;

public class InsightsQAPage extends LayerFragment {

  /** Which set of insight explanations the page shows. */
  private interface Mode {
    /**
     * Stored as the int pageMode and passed through the arguments bundle; any other value is
     * accepted but matches neither branch below.
     */
    int PROFILE = 0;
    int GEO_INFO = 1;
  }

  /**
   * The mode is written onto the new instance's field and also into its arguments bundle, so it
   * survives recreation. It defaults to PROFILE.
   */
  public static void showInFragment(LayerFragment f, int pageMode) {
    InsightsQAPage insightsQAPage = new InsightsQAPage();
    // Setting the field covers this instance right away, and the bundle covers an instance
    // recreated by the framework, which gets only its arguments.
    insightsQAPage.pageMode = pageMode;
    Bundle args = new Bundle();
    args.putInt(ARG_PAGE_MODE, pageMode);
    insightsQAPage.setArguments(args);
    f.startFragment(insightsQAPage);
  }

  @Override
  public int getLayoutResId() {
    return R.layout.insights_qa_page;
  }

  @BindView(R.id.insights_qa_text) TextView insightsQaText;

  private static final String ARG_PAGE_MODE = "page_mode";

  /**
   * Used when no arguments are present, or when the bundle lacks the key.
   */
  private int pageMode = Mode.PROFILE;

  private void bindQaText() {
    // Both texts are assembled on each call, but only the one for pageMode is shown. Each heading
    // sits in braces with a trailing colon, followed by its explanation. Some headings reuse
    // profile strings while their explanations use geo strings.
    String profileQaText =
        "{" + getString(R.string.insights_profile_followers) + ":}\n" + getString(R.string.insights_profile_followers_qa) + "\n\n" +
            "{" + getString(R.string.insights_profile_views) + ":}\n" + getString(R.string.insights_profile_views_qa) + "\n\n" +
            "{" + getString(R.string.insights_profile_reachs) + ":}\n" + getString(R.string.insights_profile_reachs_qa) + "\n\n" +
            "{" + getString(R.string.insights_profile_phone_number_clicks) + ":}\n" + getString(R.string.insights_profile_phone_number_clicks_qa) + "\n\n" +
            "{" + getString(R.string.insights_profile_email_clicks) + ":}\n" + getString(R.string.insights_profile_email_clicks_qa) + "\n\n" +
            "{" + getString(R.string.insights_profile_website_clicks) + ":}\n" + getString(R.string.insights_profile_website_clicks_qa) + "\n\n" +
            "{" + getString(R.string.insights_post_engagements) + ":}\n" + getString(R.string.insights_profile_post_engagements_qa);

    String geoQaText =
        "{" + getString(R.string.insights_store_visits) + ":}\n" + getString(R.string.insights_store_visits_qa) + "\n\n" +
            "{" + getString(R.string.new_videos) + ":}\n" + getString(R.string.insights_videos_qa) + "\n\n" +
            "{" + getString(R.string.insights_geoinfo_followers) + ":}\n" + getString(R.string.insights_geoinfo_followers_qa) + "\n\n" +
            "{" + getString(R.string.insights_geoinfo_views) + ":}\n" + getString(R.string.insights_geoinfo_views_qa) + "\n\n" +
            "{" + getString(R.string.insights_geoinfo_reachs) + ":}\n" + getString(R.string.insights_geoinfo_reachs_qa) + "\n\n" +
            "{" + getString(R.string.insights_geoinfo_click_through) + ":}\n" + getString(R.string.insights_geoinfo_click_through_qa) + "\n\n" +
            "{" + getString(R.string.insights_profile_phone_number_clicks) + ":}\n" + getString(R.string.insights_geoinfo_phone_number_clicks_qa) + "\n\n" +
            "{" + getString(R.string.insights_profile_website_clicks) + ":}\n" + getString(R.string.insights_geoinfo_website_clicks_qa) + "\n\n" +
            "{" + getString(R.string.insights_post_engagements) + ":}\n" + getString(R.string.insights_geoinfo_post_engagements_qa);

    // For a mode other than the two known values, neither branch runs and the TextView keeps
    // whatever text the layout gives it.
    if (pageMode == Mode.PROFILE) {
      insightsQaText.setText(Html.fromHtml(TextDecorator.tagAllPlaceholders(profileQaText, "<b>", "</b>")));
    } else if (pageMode == Mode.GEO_INFO) {
      insightsQaText.setText(Html.fromHtml(TextDecorator.tagAllPlaceholders(geoQaText, "<b>", "</b>")));
    }
  }

  @Override
  public void onFragmentCreated(View v, Bundle savedInstanceState) {
    Bundle args = getArguments();
    if (args != null) {
      // The current field value is the default, so a bundle without the key leaves the mode as it
      // already is.
      pageMode = args.getInt(ARG_PAGE_MODE, pageMode);
    }
    // The mode is restored before the base callback and before bindQaText, so the rest of this
    // method uses the restored value.
    super.onFragmentCreated(v, savedInstanceState);
    setScreenName("Insights_About");
    bindQaText();
    placeholder();
  }

  @Override
  public void onInvalidateToolbar(AppToolbar toolbar) {
    super.onInvalidateToolbar(toolbar);
    // Set first as the fallback, so a mode other than PROFILE or GEO_INFO still ends up with the
    // profile title.
    getToolbar().setTitle(R.string.insights_qa_title_profile);
    if (pageMode == Mode.PROFILE) {
      getToolbar().setTitle(R.string.insights_qa_title_profile);
    } else if (pageMode == Mode.GEO_INFO) {
      getToolbar().setTitle(R.string.insights_qa_title_geoinfo);
    }
  }

  private void placeholder() {

  }
}
