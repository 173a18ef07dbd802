/*
 * A fragment page that lists a user's claimed places and lets the viewer filter them by text, open
 * a place's posts or details, show all of them on a map, and walk through a form to unclaim one.
 * Two lists hold the state: allGeoInfos is the full set, and displayedGeoInfos is the list the
 * adapter renders, cleared and refilled in place by filtering, resetting or reloading. An unclaim
 * goes from a row's unclaim button to the form (the two layouts swap), then a confirm dialog, then
 * the API calls, then a reload of the list on the main thread. finish() works in layers: it first
 * leaves the form, then search, and only then closes the page. onFragmentCreated must call
 * setupViews before setupListeners, because the listeners are attached to the adapter that
 * setupViews creates.
 */
package com.talrato.placey.ui.biz;

import com.talrato.app.base.DataCache;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.talrato.app.log.Logger;
import com.talrato.placey.R;
import com.talrato.placey.base.AppToolbar;
import com.talrato.placey.base.LayerFragment;
import com.talrato.placey.base.prefs.UserPrefs;
import com.talrato.placey.model.poi.GeoInfo;
import com.talrato.placey.model.user.User;
import com.talrato.placey.ui.post.PostCubePresenter;
import com.talrato.placey.ui.post.PostCubePresenters;
import com.talrato.placey.ui.profile.EditProfilePage;
import com.talrato.placey.ui.geoinfo.GeoinfoView;
import com.talrato.placey.ui.profile.showroom.adapter.PlaceListAdapter;
import com.talrato.placey.ui.profile.showroom.view.UnclaimCheckView;
import com.talrato.placey.util.Analytics;
import com.talrato.placey.util.FeedUtils;
import com.talrato.placey.util.GeoInfoUtils;
import com.talrato.placey.util.KeyboardUtil;
import com.talrato.placey.util.NetworkUtils;
import com.talrato.placey.util.TextDecorator;
import com.talrato.placey.widget.AppLinearLayoutManager;
import com.talrato.placey.widget.DialogBuilder;
import com.talrato.placey.widget.haptic.HapticActionBar;
import com.talrato.placey.widget.searchbar.SearchBar;
import com.talrato.sdk.ApiCallback;
import com.talrato.sdk.api.ShowroomApi;
import com.talrato.sdk.api.PlaceClaimApi;
import com.talrato.sdk.callback.BooleanCallback;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

public class ClaimedPlaceManagementPage extends LayerFragment implements PostCubePresenter.OnPostActionListener,
        SearchBar.QueryTextListener {
    private static final String TAG = ClaimedPlaceManagementPage.class.getSimpleName();

    /**
     * Full set of claimed places. Filtering reads from it, and the map page receives it.
     */
    private List<GeoInfo> allGeoInfos = Lists.newArrayList();
    /**
     * The list the adapter renders. It may start with an empty GeoInfo that acts as the header
     * row, or hold a single null meaning no search results. This code never reassigns it; it only
     * clears and refills it.
     */
    private List<GeoInfo> displayedGeoInfos = Lists.newArrayList();
    private User user;
    /**
     * True when the page was opened from EditProfilePage. In that case no header row is inserted,
     * and the adapter gets the same flag.
     */
    private boolean fromEditProfile = false;
    /**
     * Set by a row's unclaim click and read by submitUnclaim and onUnclaimResult. It stays null
     * until a row's unclaim is clicked.
     */
    private GeoInfo selectedGeoInfo;
    /**
     * Set in onCreateOptionsMenu. clearSearchState and resetOptionsMenu dereference it, so they
     * need the menu to exist first.
     */
    private Menu optionsMenu;
    private boolean isSearching = false;

    /**
     * Only ordinal() is used. The int is passed through submitUnclaim and reloadClaimedPlaces and
     * into an intent extra, so reordering the constants changes those values.
     */
    public enum CampaignResult {
        NO_CAMPAIGNS_OR_PAYMENT_TO_PROCESS,
        EXIST_ONGOING_CAMPAIGNS_AND_UNCLEARED_PAYMENT,
        ONLY_UNCLEARED_PAYMENT_EXIST,
        ONLY_ONGOING_CAMPAIGNS_EXIST
    }

    @BindView(R.id.claimed_place_layout) RelativeLayout claimedPlaceLayout;
    @BindView(R.id.claimed_place_listview) RecyclerView claimedPlaceListview;
    @BindView(R.id.unclaim_place_layout) RelativeLayout unclaimPlaceLayout;
    @BindView(R.id.unclaim_place_scroll_view) ScrollView unclaimPlaceScrollView;
    @BindView(R.id.business_name_text) TextView businessNameText;
    @BindView(R.id.business_address_text) TextView businessAddressText;
    @BindView(R.id.check_view_1) UnclaimCheckView checkView1;
    @BindView(R.id.check_view_2) UnclaimCheckView checkView2;
    @BindView(R.id.check_view_3) UnclaimCheckView checkView3;
    @BindView(R.id.msg_edit) EditText msgEdit;
    @BindView(R.id.remain_msg_text) TextView remainMsgText;
    @BindView(R.id.unclaim_alert_text) TextView unclaimAlertText;
    @BindView(R.id.not_now_button) TextView notnowButton;
    @BindView(R.id.unclaim_button) TextView unclaimButton;
    @BindView(R.id.action_bar) HapticActionBar actionBar;
    @BindView(R.id.search_bar) SearchBar searchBar;

    private PlaceListAdapter adapter;
    private EditText searchText;

    /**
     * The three reason boxes act like radio buttons. Checking one unchecks the other two, while
     * unchecking changes nothing, so zero or one box ends up checked.
     */
    private void onReason1CheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            checkView2.setChecked(false);
            checkView3.setChecked(false);
        }
    }

    private void onReason2CheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            checkView1.setChecked(false);
            checkView3.setChecked(false);
        }
    }

    private void onReason3CheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            checkView1.setChecked(false);
            checkView2.setChecked(false);
        }
    }

    /**
     * finish() returns to the list when the form is showing, instead of closing the page.
     */
    private void onNotNowClicked(View button) {
        finish();
    }

    private void onUnclaimClicked(View button) {
        showUnclaimConfirmDialog();
    }

    /**
     * Yes starts the unclaim; No only dismisses the dialog.
     */
    private void showUnclaimConfirmDialog() {
        DialogBuilder dialog = DialogBuilder.create(getContext());
        dialog.setMessage(R.string.unclaim_geoinfo_confirm);
        dialog.setPositiveButton(R.string.yes, (dlg, which) -> onUnclaimConfirmed(dlg, which));
        dialog.setNegativeButton(R.string.no, (dlg, which) -> dlg.dismiss());
        dialog.show();
    }

    // Limits the message to 240 characters and shows the current count.
    private void onMsgTextChanged(Editable msg) {
        String inputMsg = msg.toString();
        // Truncating the Editable fires afterTextChanged again; that second pass sees exactly 240
        // characters and only updates the counter. Example: pasting 300 characters keeps the first
        // 240 and shows "240 / 240".
        if (inputMsg.length() > 240) {
            msg.clear();
            msg.append(inputMsg.substring(0, 240));
        }

        inputMsg = msg.toString();
        int countLength = inputMsg.length();
        remainMsgText.setText(String.valueOf(countLength) + " / 240");
    }

    private void onUnclaimConfirmed(DialogInterface dlg, int which) {
        // Always passes ordinal 0, the first constant.
        submitUnclaim(CampaignResult.NO_CAMPAIGNS_OR_PAYMENT_TO_PROCESS.ordinal());
    }

    private void submitUnclaim(int campaignResult) {
        // The first checked box in order gives "0", "1" or "2"; "-1" is sent when no box is
        // checked.
        String unclaimRequestReason = checkView1.isChecked() ? "0" : checkView2.isChecked() ? "1" : checkView3.isChecked() ? "2" : "-1";
        String message = msgEdit.getText().toString();
        // Its result is not used here. The unclaim call below is issued right after it, without
        // waiting.
        PlaceClaimApi.submitUnclaimReason(selectedGeoInfo.place.id, message, unclaimRequestReason);

        ShowroomApi.unclaimGeoInfo(selectedGeoInfo.place.id).then(new BooleanCallback() {
            @Override
            public void onSuccess(boolean unclaimed) {
                // The UI work from the callback is posted to the main thread, because it touches
                // views and the adapter.
                runOnMainThread(() -> onUnclaimResult(unclaimed, campaignResult));
            }
        });
    }

    /**
     * On success it reloads the list, removes the cached entry and starts an ev.GeoinfoUnclaimed
     * intent with the place id. finish() runs in both cases; since the form is showing, it returns
     * to the list.
     */
    private void onUnclaimResult(boolean unclaimed, int campaignResult) {
        if (unclaimed) {
            reloadClaimedPlaces(campaignResult);

            // The cache key is "geoinfo:" followed by the place id, for example "geoinfo:p1".
            DataCache.getInstance().remove("geoinfo:" + selectedGeoInfo.place.id);
            startActivitySafely(new Intent("ev.GeoinfoUnclaimed")
                    .putExtra("data", selectedGeoInfo.place.id));
        }
        finish();
    }

    private void setupActionBar() {
        actionBar.setVisibility(View.VISIBLE);
        actionBar.setTitle(R.string.setting_claimed_geoinfo);
        // Button index 0 of the action bar acts as back.
        actionBar.setButtonClickListener(0, this::onActionBarBackClicked);
    }

    private void onActionBarBackClicked(View button) {
        onBackPressed();
    }

    /**
     * Both lists receive the given places in their own ArrayLists, so later changes to the
     * caller's list do not reach the page.
     */
    private static ClaimedPlaceManagementPage createInstance(LayerFragment fragment, User user, List<GeoInfo> geoInfos) {
        ClaimedPlaceManagementPage page = new ClaimedPlaceManagementPage();
        page.fromEditProfile = fragment instanceof EditProfilePage;

        page.allGeoInfos.clear();
        page.allGeoInfos.addAll(geoInfos);
        page.displayedGeoInfos.clear();
        page.displayedGeoInfos.addAll(geoInfos);

        // An empty GeoInfo at the top serves as the list's header row.
        if (!page.fromEditProfile) {
            page.displayedGeoInfos.add(0, new GeoInfo());
        }

        page.user = user;
        return page;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.claimed_place_page;
    }

    /**
     * Does nothing when there is no network connection. Otherwise it opens the page for a result
     * under EditProfilePage.REQ_CAPTURE_CLAIM.
     */
    public static void startClaimedPlaceManagement(LayerFragment fragment, User user, List<GeoInfo> geoInfos) {
        if (NetworkUtils.isConnected(fragment.getContext())) {
            fragment.startFragmentForResult(
                    createInstance(fragment, user, geoInfos),
                    EditProfilePage.REQ_CAPTURE_CLAIM,
                    null);
        }
    }

    /**
     * Opens a post feed limited to the one place id and tags it with its view source.
     */
    public void openPostList(String geoInfoId) {
        PostCubePresenter<String, String> presenter = PostCubePresenters.openWithPlaceIds(
                this,
                null,
                Collections.singletonList(geoInfoId),
                geoInfoId, Collections.emptyList(), "");
        presenter.getArguments().putString("view_source", "profile_claim_place_list");
        FeedUtils.openPresenter(this, presenter);
    }

    /**
     * Any post action closes the presenter over this page's view.
     */
    @Override
    public void onPostAction(PostCubePresenter<?, ?> presenter, String action, Bundle bundle) {
        presenter.closeWithView(this, getView());
    }

    public void openGeoInfoDetail(GeoInfo geoInfo) {
        GeoinfoView.showInFragment(this, geoInfo, null, false, true, null);
    }

    private void setupListeners() {
        adapter.setListener(new PlaceListAdapter.OnItemActionListener() {
            @Override
            public void onUnclaimClick(GeoInfo geoInfo) {
                // Every form field is reset on each open, so a previous place's reason and message
                // do not carry over.
                selectedGeoInfo = geoInfo;

                claimedPlaceLayout.setVisibility(View.GONE);
                unclaimPlaceLayout.setVisibility(View.VISIBLE);

                businessNameText.setText(geoInfo.place.name);
                businessAddressText.setText(geoInfo.place.address);

                checkView1.setChecked(false);
                checkView2.setChecked(false);
                checkView3.setChecked(false);
                msgEdit.setText("");
                remainMsgText.setText("0 / 240");

                unclaimPlaceScrollView.scrollTo(0, 0);

                // Drops the search flag and empties the menu, so the search icon is gone while the
                // form shows. finish() later restores it through resetOptionsMenu.
                clearSearchState();
                actionBar.setTitle(R.string.unclaimed_geoinfos);

                Analytics.trackScreen("BizProfile_UnclaimGeoInfo");
                unclaimAlertText.setText(Html.fromHtml(TextDecorator.getTaggedString(getContext(), R.string.unclaimed_geoinfos_unclaim_alert1, "<b>", "</b>")));
            }

            @Override
            public void onSaveClick(ImageView collectButton, GeoInfo geoInfo) {
                GeoInfoUtils.toggleCollect(ClaimedPlaceManagementPage.this, geoInfo, null, collectButton::setSelected);
            }

            @Override
            public void onPoiClick(GeoInfo geoInfo) {
                Logger.log("[onPoiClick] place: " + geoInfo);

                Analytics.logEvent("BP_ClaimedLocationClick");
                // Places that have posts open the post feed; the rest open the detail view.
                if (geoInfo.hasPost()) {
                    openPostList(geoInfo.place.id);
                } else {
                    openGeoInfoDetail(geoInfo);
                }
            }

            // The header row: on this page it shows the places on the map.
            @Override
            public void onAddPlaceClick() {
                Analytics.logEvent(user.isMe() ? "BP_ClaimedShowOnMap_Click" : "OBP_ClaimedShowOnMap_Click");
                // Passes allGeoInfos rather than the displayed list, so the map gets every place
                // regardless of the filter or the header row.
                ClaimedPlacesMapPage.show(ClaimedPlaceManagementPage.this, allGeoInfos, user);
            }
        });
        checkView1.setOnCheckedChangeListener((button, checked) -> onReason1CheckedChanged(button, checked));
        checkView2.setOnCheckedChangeListener((button, checked) -> onReason2CheckedChanged(button, checked));
        checkView3.setOnCheckedChangeListener((button, checked) -> onReason3CheckedChanged(button, checked));
        notnowButton.setOnClickListener(view -> onNotNowClicked(view));
        unclaimButton.setOnClickListener(view -> onUnclaimClicked(view));
        // Only afterTextChanged does any work; the other two callbacks are empty.
        msgEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                onMsgTextChanged(editable);
            }

            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {}
        });
    }

    /**
     * Rebuilds the displayed list from the full set. The header row is put back only when the page
     * was not opened from edit profile and search is off.
     */
    public void showAllGeoInfos() {
        Logger.info(TAG, "finishSearch");
        displayedGeoInfos.clear();
        displayedGeoInfos.addAll(allGeoInfos);

        if (!fromEditProfile && !isSearching) {
            displayedGeoInfos.add(0, new GeoInfo());
        }

        adapter.notifyDataSetChanged();
    }

    private void setupViews() {
        // The adapter gets displayedGeoInfos itself. In-place edits followed by
        // notifyDataSetChanged are how every other method updates the rows.
        adapter = new PlaceListAdapter(this, fromEditProfile, user, displayedGeoInfos);
        adapter.setHeaderLabel(R.string.claimed_places_show_on_map);

        claimedPlaceListview.setLayoutManager(new AppLinearLayoutManager(getContext()));
        claimedPlaceListview.setItemAnimator(new DefaultItemAnimator());
        claimedPlaceListview.setAdapter(adapter);

        checkView1.label.setText(R.string.unclaimed_geoinfos_reason1);
        checkView2.label.setText(R.string.unclaimed_geoinfos_reason2);
        checkView3.label.setText(R.string.unclaimed_geoinfos_reason3);
        unclaimAlertText.setText(Html.fromHtml(TextDecorator.getTaggedString(getContext(), R.string.unclaimed_geoinfos_unclaim_alert1, "<b>", "</b>")));

        searchBar.setBackButtonShow(false);
        // The cast needs the search bar's parent to supply margin layout params.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) searchBar.getLayoutParams();
        layoutParams.topMargin = 0;
        searchBar.setLayoutParams(layoutParams);
        searchBar.setQueryTextListener(this);

        setupActionBar();
    }

    /**
     * For another user's list, an ev.GeoinfoClaimed intent with a non-empty id removes the first
     * matching place from both allGeoInfos and the adapter. It loops over a copy of the adapter
     * items, so removing an item does not disturb the loop. The null no-results entry is skipped.
     */
    private final BroadcastReceiver geoInfoClaimedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "ev.GeoinfoClaimed":
                    String geoinfoId = intent.getStringExtra("data");
                    if (!TextUtils.isEmpty(geoinfoId) && !user.isMe()) {
                        for (GeoInfo geoInfo : Lists.newArrayList(adapter.getItems())) {
                            if (geoInfo != null && geoinfoId.equals(geoInfo.getId())) {
                                allGeoInfos.remove(geoInfo);
                                adapter.removeItem(geoInfo);
                                break;
                            }
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Replaces both lists with the server result, without inserting a header row, then reports the
     * outcome.
     */
    private void reloadClaimedPlaces(int campaignResult) {
        ShowroomApi.getClaimedGeoInfos(user.id).then(new ApiCallback<List<GeoInfo>>() {
            @Override
            public void onCompleted(List<GeoInfo> geoInfos) {
                runOnMainThread(() -> {
                    allGeoInfos.clear();
                    allGeoInfos.addAll(geoInfos);
                    displayedGeoInfos.clear();
                    displayedGeoInfos.addAll(geoInfos);

                    onUnclaimFinished(campaignResult);
                });
            }

            private void onUnclaimFinished(int campaignResult) {
                adapter.notifyDataSetChanged();

                // If any places remain, a non-cancelable dialog thanks the user by uid. If none
                // remain, has_claimed_geoinfo is set to false and ev.GeoinfoUnclaimedAll is
                // started with the campaign result.
                if (allGeoInfos.size() > 0) {
                    String alertMsg = getString(R.string.unclaimed_geoinfos_thank_you, user.uid);
                    if (campaignResult == CampaignResult.NO_CAMPAIGNS_OR_PAYMENT_TO_PROCESS.ordinal()) {
                        alertMsg = getString(R.string.unclaimed_geoinfos_thank_you, user.uid);
                    } else if (campaignResult == CampaignResult.EXIST_ONGOING_CAMPAIGNS_AND_UNCLEARED_PAYMENT.ordinal()) {
                    } else if (campaignResult == CampaignResult.ONLY_UNCLEARED_PAYMENT_EXIST.ordinal()) {
                    } else if (campaignResult == CampaignResult.ONLY_ONGOING_CAMPAIGNS_EXIST.ordinal()) {
                    }

                    new AlertDialog.Builder(getContext())
                            .setMessage(alertMsg)
                            .setPositiveButton(R.string.ok, (dlg, which) -> {
                                dlg.dismiss();
                            })
                            .setCancelable(false)
                            .create()
                            .show();
                } else {
                    UserPrefs.getInstance(getContext()).putBoolean("has_claimed_geoinfo", false);
                    startActivitySafely(new Intent("ev.GeoinfoUnclaimedAll")
                            .putExtra("BUNDLE_KEY_CAMPAIGN_RESULT", campaignResult));
                }
            }
        });
    }

    @Override
    public void onFragmentCreated(View view, Bundle savedInstanceState) {
        super.onFragmentCreated(view, savedInstanceState);

        // Business users get separate screen names for their own profile and for another user's.
        if (user.isBiz()) {
            setScreenName(user.isMe() ? "BP_Claimed_View" : "OBP_Claimed_View");
        } else {
            setScreenName("BizProfile_ClaimedGeoInfo");
        }

        Analytics.logEvent(user.isMe() ? "BP_ClaimedMain" : "OBP_Claimed_Main");
        setupViews();

        setupListeners();

        // Listens for ev.GeoinfoClaimed so the list drops places claimed elsewhere.
        registerAlwaysReceiver(geoInfoClaimedReceiver, "ev.GeoinfoClaimed");
    }

    @Override
    public boolean onBackPressed() {
        Analytics.setCurrentScreen(getActivity(), user.isMe() ? "BP_Claimed_View" : "OBP_Claimed_View");
        return super.onBackPressed();
    }

    @Override
    public void onInvalidateToolbar(AppToolbar toolbar) {
        super.onInvalidateToolbar(toolbar);

        toolbar.hide();
    }

    @Override
    public void finish() {
        // isShown is true only when the form and all of its ancestors are visible.
        if (unclaimPlaceLayout.isShown()) {
            claimedPlaceLayout.setVisibility(View.VISIBLE);
            unclaimPlaceLayout.setVisibility(View.GONE);

            actionBar.setTitle(R.string.setting_claimed_geoinfo);
            Analytics.trackScreen("BizProfile_ClaimedGeoInfo");

            resetOptionsMenu();
        } else if (isSearching) {
            KeyboardUtil.hide(getActivity());

            resetOptionsMenu();
        } else {
            super.finish();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The menu is kept so that the search state can later clear or refill it.
        this.optionsMenu = menu;
        resetOptionsMenu();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryChanged(String newText) {
        Logger.debug(TAG, "onQueryTextChange:" + newText);

        // Empty text restores the full list; any other text filters. Both cases report the change
        // as handled.
        if (newText.length() == 0) {
            showAllGeoInfos();
        } else if (newText.length() >= 1) {
            searchGeoInfos(newText);
        } else {
            return false;
        }

        return true;
    }

    @Override
    public boolean onQuerySubmit(String newText) {
        Logger.debug(TAG, "onQueryTextSubmit:" + newText);
        // Moving focus to the root view takes it off the search field.
        rootView.requestFocus();

        if (newText.length() < 1) {
            searchGeoInfos(newText);
        }
        return true;
    }

    /**
     * Matches the query as a case-insensitive substring of each place's name or address. Example:
     * "caf" keeps "Blue Cafe". No header row is added, and a single null entry marks no matches.
     */
    public void searchGeoInfos(String query) {
        Logger.debug(TAG, "startSearch:" + query + ".. " + NetworkUtils.isConnected(getContext()));
        if (TextUtils.isEmpty(query)) {
            showAllGeoInfos();
        } else {
            displayedGeoInfos.clear();
            for (int i = 0; i < allGeoInfos.size(); i++) {
                // Expects every entry to have a place with a non-null name and address, because
                // both are dereferenced.
                if (allGeoInfos.get(i).place.name.toLowerCase().contains(query.toLowerCase()) ||
                        allGeoInfos.get(i).place.address.toLowerCase().contains(query.toLowerCase())) {
                    displayedGeoInfos.add(allGeoInfos.get(i));
                }
            }

            // A null entry stands for "no results".
            if (displayedGeoInfos.isEmpty()) {
                displayedGeoInfos.add(null);
            }

            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Unlike resetOptionsMenu, it leaves the list and the search text alone and adds no menu item.
     */
    private void clearSearchState() {
        isSearching = false;
        optionsMenu.clear();
    }

    /**
     * When the search field exists, clearing it restores the full list. The menu is then rebuilt
     * with a single always-shown search item, grouped under this fragment's hashCode.
     */
    private void resetOptionsMenu() {
        isSearching = false;
        if (searchText != null) {
            searchText.setText("");
            searchGeoInfos("");
        }

        optionsMenu.clear();
        optionsMenu.add(hashCode(), 0, 0, R.string.unclaimed_geoinfos_search_geoinfo).setIcon(R.drawable.ic_search_s).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }
}
