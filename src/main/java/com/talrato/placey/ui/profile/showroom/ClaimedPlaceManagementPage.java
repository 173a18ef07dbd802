/*
 * Lists the places a user has claimed, filters them by a search query, and runs the flow for
 * unclaiming one of them. claimedPlaces holds the server's list. displayedPlaces is the list given
 * to the adapter; it is rebuilt from claimedPlaces by finishSearch, startSearch and
 * refreshClaimedPlaces. Unclaiming is a chain of steps: the unclaim button opens confirmUnclaim,
 * which calls checkUnclaimPayment, then processPayment if anything is owed, then submitUnclaim,
 * and finally refreshClaimedPlaces. Each step reads selectedGeoInfo, which onUnclaimClick sets.
 * The toolbar menu switches between a single search icon and an expanded SearchView, and
 * searchMode records which one is shown.
 */
package com.talrato.placey.ui.profile.showroom;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.talrato.app.base.DataCache;
import com.talrato.app.log.Logger;
import com.talrato.placey.R;
import com.talrato.placey.base.LayerFragment;
import com.talrato.placey.base.AppToolbar;
import com.talrato.placey.base.prefs.UserPrefs;
import com.talrato.placey.model.user.User;
import com.talrato.placey.model.poi.GeoInfo;
import com.talrato.placey.ui.biz.helper.BizPermissionHelper;
import com.talrato.placey.ui.biz.payment.PaymentMethodsPage;
import com.talrato.placey.ui.post.PostCubePresenter;
import com.talrato.placey.ui.post.PostCubePresenters;
import com.talrato.placey.ui.profile.ProfileSettingsPage;
import com.talrato.placey.ui.geoinfo.GeoinfoView;
import com.talrato.placey.ui.profile.showroom.adapter.PlaceListAdapter;
import com.talrato.placey.ui.profile.showroom.view.UnclaimCheckView;
import com.talrato.placey.util.FeedUtils;
import com.talrato.placey.util.DisplayUtils;
import com.talrato.placey.util.NetworkUtils;
import com.talrato.placey.util.GeoInfoUtils;
import com.talrato.placey.util.TextDecorator;
import com.talrato.placey.util.Analytics;
import com.talrato.placey.base.LocalBroadcast;
import com.talrato.placey.widget.DialogBuilder;
import com.talrato.placey.widget.LoadingIndicator;
import com.talrato.sdk.ApiCallback;
import com.talrato.sdk.api.ShowroomApi;
import androidx.core.content.ContextCompat;
import com.talrato.sdk.api.PlaceClaimApi;
import com.talrato.sdk.callback.BooleanCallback;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class ClaimedPlaceManagementPage extends LayerFragment implements PostCubePresenter.OnPostActionListener {
    private static final String TAG = ClaimedPlaceManagementPage.class.getSimpleName();
    private User user;
    private PlaceListAdapter adapter;
    private List<GeoInfo> claimedPlaces = Lists.newArrayList();
    /**
     * displayedPlaces is passed to the adapter when it is built and is changed in place before
     * each notifyDataSetChanged. It can hold a blank GeoInfo at index 0, or a single null that
     * marks a search with no results.
     */
    private List<GeoInfo> displayedPlaces = Lists.newArrayList();
    /**
     * Set by onUnclaimClick. checkUnclaimPayment, processPayment and submitUnclaim all read its
     * place id, so it must be set before the unclaim chain starts.
     */
    private GeoInfo selectedGeoInfo;

    /**
     * optionsMenu and menuInflater are saved in onCreateOptionsMenu. resetSearchMenu,
     * showSearchView and exitSearchMode need them, so those methods can only run after the menu
     * has been created.
     */
    private Menu optionsMenu;
    private MenuInflater menuInflater;
    /**
     * Null until setupSearchView runs for the first time, which is why resetSearchMenu checks it
     * before clearing the text.
     */
    private EditText searchEditText;

    /**
     * Set by newInstance when the parent is a ProfileSettingsPage. When it is false, the list gets
     * a blank GeoInfo at index 0 whenever searchMode is off.
     */
    private boolean fromProfileSetting = false;
    /**
     * True while the expanded SearchView is in the menu. It keeps the blank top entry out of the
     * list and makes the back button close the search before leaving the page.
     */
    private boolean searchMode = false;
    /**
     * The last query that was applied. setupSearchView compares against it so it does not filter
     * the same text twice.
     */
    protected String searchQuery;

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

    @Override
    public int getLayoutResId() {
        return R.layout.claimed_place_page;
    }

    @Override
    public void onInvalidateToolbar(AppToolbar toolbar) {
        super.onInvalidateToolbar(toolbar);
        toolbar.setTitle(R.string.setting_claimed_geoinfo);
        toolbar.showActions();
    }

    /**
     * Sets searchMode to false before clearing the text. startSearch("") then falls through to
     * finishSearch, which sees searchMode off and puts the blank top entry back. The menu is then
     * rebuilt with only the search icon.
     */
    private void resetSearchMenu() {
        searchMode = false;
        if (searchEditText != null) {
            searchEditText.setText("");
            startSearch("");
        }
        optionsMenu.clear();

        // The item id 0 is the value that onOptionsItemSelected checks to open the search view.
        MenuItem searchItem = optionsMenu.add(this.hashCode(), 0, 0, R.string.unclaimed_geoinfos_search_geoinfo);
        searchItem.setIcon(R.drawable.search_icon_navi).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        optionsMenu = menu;
        menuInflater = inflater;

        resetSearchMenu();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch(item.getItemId()){
            case  0:
                showSearchView();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * searchMode is set to true before setupSearchView runs. That way the finishSearch call made
     * for an empty query rebuilds the list without the blank top entry.
     */
    private void showSearchView(){
        searchMode = true;
        optionsMenu.clear();

        menuInflater.inflate(R.menu.search, optionsMenu);

        MenuItem searchItem = optionsMenu.findItem(R.id.menu_search);
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        searchView.setIconified(false);
        searchView.setIconifiedByDefault(true);

        // Returning false from onMenuItemActionCollapse stops the action view from collapsing. The
        // search view therefore closes only through the back button, which calls resetSearchMenu.
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {

                return false;
            }
        });
        searchView.clearFocus();

        setupSearchView(searchView);
    }

    @Override
    public boolean onBackPressed() {

        // isShown is true only while the form and all its parents are visible.
        if (unclaimPlaceLayout.isShown()) {
            claimedPlaceLayout.setVisibility(View.VISIBLE);
            unclaimPlaceLayout.setVisibility(View.GONE);

            getToolbar().setTitle(R.string.setting_claimed_geoinfo);
            Analytics.trackScreen("BizProfile_ClaimedGeoInfo");
            resetSearchMenu();
            return true;
        }
        else if (searchMode){
            DisplayUtils.hide(getActivity());
            resetSearchMenu();
            return true;
        }
        else {
            return super.onBackPressed();
        }

    }

    /**
     * Restores the full list. For example, with 3 claimed places, not opened from profile settings
     * and not in search mode, displayedPlaces ends up with 4 entries: the blank GeoInfo at index 0
     * and then the 3 places.
     */
    public void finishSearch() {
        Logger.debug(TAG, "finishSearch");
        searchQuery = "";

        displayedPlaces.clear();
        displayedPlaces.addAll(claimedPlaces);

        // Placeholder entry at the top of the list
        if (!fromProfileSetting && !searchMode)
            displayedPlaces.add(0, new GeoInfo());

        adapter.notifyDataSetChanged();
    }


    /**
     * Fetches the claimed places again after a successful unclaim and rebuilds both lists inside
     * the API callback. Only the adapter update and the dialog run on the main thread.
     * campaignResult chooses the thank-you text: status 0 uses the plain message, and statuses 1,
     * 2 and 3 use the payment message. For example, ONLY_UNCLEARED_PAYMENT_EXIST (ordinal 2) shows
     * the payment message.
     */
    private void refreshClaimedPlaces(final int campaignResult) {
        ShowroomApi.getClaimedPlaces(user.id).then(new ApiCallback<List<GeoInfo>>() {
            @Override
            public void onCompleted(List<GeoInfo> geoInfos) {
                claimedPlaces.clear();
                claimedPlaces.addAll(geoInfos);

                displayedPlaces.clear();
                displayedPlaces.addAll(geoInfos);

                // Placeholder entry at the top of the list
                if (!fromProfileSetting && !searchMode)
                    displayedPlaces.add(0, new GeoInfo());

                runOnMainThread(() -> {
                    adapter.notifyDataSetChanged();

                    if (claimedPlaces.size() > 0) {

                        // This default is kept for any status that matches none of the four
                        // ordinals below.
                        String message = getString(R.string.unclaimed_geoinfos_thank_you, user.uid);

                        if (campaignResult == CampaignResult.NO_CAMPAIGNS_OR_PAYMENT_TO_PROCESS.ordinal()) {
                            message = getString(R.string.unclaimed_geoinfos_thank_you, user.uid);

                        } else if (campaignResult == CampaignResult.EXIST_ONGOING_CAMPAIGNS_AND_UNCLEARED_PAYMENT.ordinal()) {
                            message = getString(R.string.unclaimed_geoinfos_payment_thank_you1, user.uid);

                        } else if (campaignResult == CampaignResult.ONLY_UNCLEARED_PAYMENT_EXIST.ordinal()) {
                            message = getString(R.string.unclaimed_geoinfos_payment_thank_you1, user.uid);

                        } else if (campaignResult == CampaignResult.ONLY_ONGOING_CAMPAIGNS_EXIST.ordinal()) {
                            message = getString(R.string.unclaimed_geoinfos_payment_thank_you1, user.uid);
                        }

                        new AlertDialog.Builder(getContext())
                                .setMessage(message)
                                .setPositiveButton(R.string.ok, (dialog, id) -> dialog.dismiss())
                                .setCancelable(false)
                                .create().show();

                    } else {
                        // No places are left, so the stored flag is cleared and
                        // "ev.GeoinfoUnclaimedAll" is broadcast with the campaign result for other
                        // listeners to handle. No dialog is shown in this case.
                        UserPrefs.getInstance(getContext()).putBoolean("has_claimed_geoinfo", false);
                        LocalBroadcast.send(getContext(), new Intent("ev.GeoinfoUnclaimedAll").putExtra("BUNDLE_KEY_CAMPAIGN_RESULT", campaignResult));
                    }
                });
            }
        });
    }

    /**
     * Filtering follows onQueryTextChange: empty text calls finishSearch, and any other text calls
     * startSearch, so the list updates as the user types.
     */
    public void setupSearchView(final SearchView searchView) {
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                Logger.info(TAG, "onQueryTextSubmit:" + query);

                // Moving focus to the page's root view takes focus from the edit text. Its focus
                // listener below then hides the keyboard.
                requireView().requestFocus();
                // Only an empty submit is passed on, and startSearch handles it like finishSearch.
                // A non-empty query has already been applied by onQueryTextChange.
                if (query.length() < 1)
                    startSearch(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                Logger.info(TAG, "onQueryTextChange:" + newText);

                if (newText.length() == 0) {
                    finishSearch();
                    return true;
                } else if (newText.length() >= 1) {
                    startSearch(newText);
                    return true;
                }
                return false;
            }
        });
        searchView.clearFocus();
        searchView.findViewById(R.id.search_plate).setBackgroundColor(Color.TRANSPARENT);

        searchEditText = (EditText) searchView.findViewById(R.id.search_src_text);
        searchEditText.setHint(R.string.unclaimed_geoinfos_search_geoinfo);
        searchEditText.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) DisplayUtils.hideKeyboard(v);
        });
        searchEditText.requestFocus();
        DisplayUtils.showKeyboard(searchEditText);

        styleSearchText(searchEditText);

        ImageView searchCloseButton = (ImageView) searchView.findViewById(R.id.search_close_btn);
        searchCloseButton.setImageResource(R.drawable.cancel_button);

        // Applies any text the field already holds. The TextUtils.equals check skips filtering
        // again when the text matches searchQuery.
        String query = searchEditText.getText().toString();
        if (query.length() == 0) {
            finishSearch();
        } else if (query.length() >= 1) {
            if (!TextUtils.equals(searchQuery, query))
                startSearch(query);
        }
    }

    /**
     * When a place is claimed elsewhere, removes the matching row for users who are not admins. It
     * loops over a copy of the adapter's items so the removal does not disturb the loop, stops
     * after the first match, and skips null entries such as the no-results marker.
     */
    private final BroadcastReceiver claimReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "ev.GeoinfoClaimed":
                    String geoInfoId = intent.getStringExtra("data");
                    if (!TextUtils.isEmpty(geoInfoId) && !user.isAdmin()) {
                        for (GeoInfo geoInfo : Lists.newArrayList(adapter.getItems())) {
                            if (geoInfo != null && geoInfoId.equals(geoInfo.getId())) {
                                adapter.removeItem(geoInfo);
                                break;
                            }
                        }
                    }
                    break;
            }
        }
    };

    @Override
    public void onFragmentCreated(View view, Bundle state) {
        super.onFragmentCreated(view, state);

        setScreenName("BizProfile_ClaimedGeoInfo");

        setupViews();

        setupListeners();

        registerAlwaysReceiver(claimReceiver, "ev.GeoinfoClaimed");
    }

    private void setupListeners() {
        adapter.setListener(new PlaceListAdapter.OnItemActionListener() {
            @Override
            public void onPoiClick(GeoInfo geoInfo) {
                Logger.debug("[onPoiClick] place: " + geoInfo);
                // A place with at least one post opens its post feed. A place with no posts opens
                // the place detail view.
                if (geoInfo.count.postCount > 0)
                    openPlacePosts(geoInfo.place.id);
                else
                    showPlaceDetail(geoInfo);
            }

            @Override
            public void onUnclaimClick(GeoInfo geoInfo) {
                // If the permission check fails, nothing changes and the list stays in view.
                if (!BizPermissionHelper.check(ClaimedPlaceManagementPage.this))
                    return;

                selectedGeoInfo = geoInfo;

                claimedPlaceLayout.setVisibility(View.GONE);
                unclaimPlaceLayout.setVisibility(View.VISIBLE);

                businessNameText.setText(geoInfo.place.name);
                businessAddressText.setText(geoInfo.place.address);

                // Clears the form each time it opens so answers for an earlier place are not
                // carried over. "0 / 240" uses the same format as the counter in afterTextChanged.
                checkView1.setChecked(false);
                checkView2.setChecked(false);
                checkView3.setChecked(false);
                msgEdit.setText("");
                remainMsgText.setText("0 / 240");
                unclaimPlaceScrollView.scrollTo(0, 0);

                // Removes every menu item, so the form shows no search icon. The back press that
                // leaves the form calls resetSearchMenu, which puts the icon back.
                exitSearchMode();

                getToolbar().setTitle(R.string.unclaimed_geoinfos);
                Analytics.trackScreen("BizProfile_UnclaimGeoInfo");

                // With more than one claimed place the first alert text is shown; otherwise the
                // second one is. The <b> tags are rendered as bold by Html.fromHtml.
                if (claimedPlaces.size() > 1)
                    unclaimAlertText.setText(Html.fromHtml(TextDecorator.getTaggedString(getContext(), R.string.unclaimed_geoinfos_unclaim_alert1, "<b>", "</b>")));
                else
                    unclaimAlertText.setText(Html.fromHtml(TextDecorator.getTaggedString(getContext(), R.string.unclaimed_geoinfos_unclaim_alert2, "<b>", "</b>")));
            }

            @Override
            public void onSaveClick(ImageView imageView, GeoInfo geoInfo) {
                // The icon is marked selected only when the callback returns Boolean.TRUE. A false
                // or null result leaves it unselected.
                GeoInfoUtils.toggleCollect(ClaimedPlaceManagementPage.this, geoInfo, null, selected -> imageView.setSelected(Boolean.TRUE.equals(selected)));
            }

            @Override
            public void onAddPlaceClick() {
                ClaimPlacePage.start(ClaimedPlaceManagementPage.this, claimedPlaces);
            }
        });

        // The three listeners make the check views act like a radio group. Checking one unchecks
        // the other two, while unchecking one changes nothing. At most one reason is ever checked,
        // and submitUnclaim turns it into an index.
        checkView1.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                checkView2.setChecked(false);
                checkView3.setChecked(false);
            }
        });
        checkView2.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                checkView1.setChecked(false);
                checkView3.setChecked(false);
            }
        });
        checkView3.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                checkView1.setChecked(false);
                checkView2.setChecked(false);
            }
        });

        // "Not now" behaves the same as the back button. While the form is shown, that takes the
        // user back to the list.
        notnowButton.setOnClickListener(view -> onBackPressed());

        unclaimButton.setOnClickListener(v -> confirmUnclaim());

        msgEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable editable) {
                String text = editable.toString();

                if (text.length() > 240) {
                    editable.clear();
                    editable.append(text.substring(0, 240));
                }

                int remain = editable.toString().length();
                remainMsgText.setText(remain + " / 240");
            }
        });
    }

    /**
     * Unlike resetSearchMenu, this leaves the typed text and the filtered list as they are and
     * adds no search item back.
     */
    private void exitSearchMode(){
        searchMode = false;
        optionsMenu.clear();
    }
    /**
     * Asks the server whether the place has campaigns or payments still pending. optInt returns 0
     * when "status" is missing, and 0 is NO_CAMPAIGNS_OR_PAYMENT_TO_PROCESS, so the unclaim goes
     * ahead directly. Any other status asks the user to pay first. Answering "No" ends the chain
     * and leaves the form open.
     */
    private void checkUnclaimPayment() {
        LoadingIndicator.show(getContext());

        PlaceClaimApi.checkUnclaimStatus(selectedGeoInfo.place.id).then(new ApiCallback<JSONObject>() {
            @Override
            public void onCompleted(JSONObject result) {
                LoadingIndicator.dismiss();

                int campaignResult = result.optInt("status");

                if (campaignResult == CampaignResult.NO_CAMPAIGNS_OR_PAYMENT_TO_PROCESS.ordinal()) {
                    submitUnclaim(campaignResult);

                } else {
                    DialogBuilder builder = DialogBuilder.create(getContext());
                    builder.setMessage(R.string.pay_and_unclaim_now);
                    builder.setPositiveButton(R.string.yes, (dialog, which) -> {
                        processPayment(campaignResult);
                    });
                    builder.setNegativeButton(R.string.no, (dialog, which) -> {
                        dialog.dismiss();
                    });
                    runOnMainThread(builder::show);
                }
            }
        });
    }

    /**
     * On success, the same campaignResult is passed to submitUnclaim so the final thank-you
     * message matches it. On failure, a dialog offers the payment methods page;
     * BizPermissionHelper is reset before that page opens.
     */
    private void processPayment(int campaignResult) {
        LoadingIndicator.show(getContext());

        PlaceClaimApi.payOutstanding(selectedGeoInfo.place.id).then(new BooleanCallback() {
            @Override
            public void onSuccess(boolean success) {
                LoadingIndicator.dismiss();

                if (success) {
                    submitUnclaim(campaignResult);
                } else {
                    DialogBuilder builder = DialogBuilder.create(getContext());
                    builder.setTitle(R.string.payment_failure);
                    builder.setMessage(R.string.solve_payment_failure);
                    builder.setPositiveButton(R.string.go_to_payment_methods, (dialog, which) -> {
                        BizPermissionHelper.reset();
                        startFragment(new PaymentMethodsPage());
                    });
                    runOnMainThread(builder::show);
                }
            }
        });
    }

    /**
     * First step of the unclaim chain, started by the unclaim button. Answering "Yes" starts the
     * payment check.
     */
    private void confirmUnclaim() {
        DialogBuilder builder = DialogBuilder.create(getContext());
        builder.setMessage(R.string.unclaim_geoinfo_confirm);
        builder.setPositiveButton(R.string.yes, (dialog, which) -> {
            checkUnclaimPayment();
        });
        builder.setNegativeButton(R.string.no, (dialog, which) -> {
            dialog.dismiss();
        });
        builder.show();
    }

    /**
     * The reason and message are sent without waiting for a result, and then the unclaim request
     * is made. On success, the list is fetched again, the "geoinfo:" cache entry for the place is
     * removed, and "ev.GeoinfoUnclaimed" is broadcast with the place id.
     */
    private void submitUnclaim(int campaignResult) {
        // Index of the checked reason, or -1 if none is checked
        String unclaimReason = checkView1.isChecked() ? "0" : checkView2.isChecked() ? "1" : checkView3.isChecked() ? "2" : "-1";
        String unclaimMsg = msgEdit.getText().toString();
        PlaceClaimApi.submitUnclaimReason(selectedGeoInfo.place.id, unclaimMsg, unclaimReason);

        ShowroomApi.unclaimGeoInfo(selectedGeoInfo.place.id).then(new BooleanCallback() {
            @Override
            public void onSuccess(boolean result) {
                runOnMainThread(() -> {
                    if (result) {
                        refreshClaimedPlaces(campaignResult);
                        DataCache.getInstance().remove("geoinfo:" + selectedGeoInfo.place.id);

                        LocalBroadcast.send(getContext(), new Intent("ev.GeoinfoUnclaimed").putExtra("data", selectedGeoInfo.place.id));
                    }
                    // This runs whether or not the unclaim succeeded. With the form still shown,
                    // it switches back to the list and restores the search menu.
                    onBackPressed();
                });
            }
        });
    }

    /**
     * The adapter reads displayedPlaces, which newInstance has already filled. The alert text set
     * here is the starting value; onUnclaimClick sets it again from the current number of places.
     */
    private void setupViews() {
        adapter = new PlaceListAdapter(this, fromProfileSetting, user, displayedPlaces);
        claimedPlaceListview.setLayoutManager(new LinearLayoutManager(getContext()));
        claimedPlaceListview.setItemAnimator(new DefaultItemAnimator());
        claimedPlaceListview.setAdapter(adapter);

        checkView1.label.setText(R.string.unclaimed_geoinfos_reason1);
        checkView2.label.setText(R.string.unclaimed_geoinfos_reason2);
        checkView3.label.setText(R.string.unclaimed_geoinfos_reason3);

        if (claimedPlaces.size() > 1)
            unclaimAlertText.setText(Html.fromHtml(TextDecorator.getTaggedString(getContext(), R.string.unclaimed_geoinfos_unclaim_alert1, "<b>", "</b>")));
        else
            unclaimAlertText.setText(Html.fromHtml(TextDecorator.getTaggedString(getContext(), R.string.unclaimed_geoinfos_unclaim_alert2, "<b>", "</b>")));
    }

    /**
     * Opens a post feed limited to this one place and tags it with the source
     * "profile_claim_place_list". When the feed reports back, onPostAction closes it.
     */
    public void openPlacePosts(String placeId) {
        PostCubePresenter<String, String> presenter = PostCubePresenters.openWithPlaceIds(this, null, Collections.singletonList(placeId), placeId, Collections.emptyList(), "");
        presenter.getArguments().putString("view_source", "profile_claim_place_list");
        FeedUtils.openPresenter(this, presenter, null, null, null, null);
    }

    /**
     * Matches a place when its name or address contains the query, ignoring case. For example,
     * "cafe" matches a place named "Blue Cafe". Search results never include the blank top entry.
     * The network state is only logged and does not change the result.
     */
    public void startSearch(String query) {
        Logger.info(TAG, "startSearch:" + query + ".. " + NetworkUtils.isConnected(getContext()));
        searchQuery = query;

        if (TextUtils.isEmpty(query))
            finishSearch();
        else {
            displayedPlaces.clear();

            for (int i = 0; i < claimedPlaces.size(); i++) {
                if (claimedPlaces.get(i).place.name.toLowerCase().contains(query.toLowerCase()) ||
                        claimedPlaces.get(i).place.address.toLowerCase().contains(query.toLowerCase())) {

                    displayedPlaces.add(claimedPlaces.get(i));
                }
            }

            // A null entry marks an empty search result
            if (displayedPlaces.isEmpty())
                displayedPlaces.add(null);

            adapter.notifyDataSetChanged();
        }
    }

    public void styleSearchText(EditText editText) {
        editText.setTextColor(Color.BLACK);
        editText.setHintTextColor(ContextCompat.getColor(requireContext(), R.color.text_a40));
    }

    public void showPlaceDetail(GeoInfo geoInfo) {
        GeoinfoView.showInFragment(this, geoInfo, null, false, true, null);
    }


    /**
     * Does nothing when there is no network connection. The result comes back to the parent under
     * ProfileSettingsPage.REQUEST_CODE.
     */
    public static void start(LayerFragment parent, User user, List<GeoInfo> geoinfos) {
        if (NetworkUtils.isConnected(parent.getContext()))
            parent.startFragmentForResult(newInstance(parent, user, geoinfos), ProfileSettingsPage.REQUEST_CODE, null);
    }

    /**
     * Sets the fields directly on the new instance before it is shown. A parent that is not a
     * ProfileSettingsPage gets the blank top entry; searchMode is always false at this point, so
     * it does not need checking.
     */
    private static ClaimedPlaceManagementPage newInstance(LayerFragment parent, User user, List<GeoInfo> geoinfos) {
        ClaimedPlaceManagementPage instance = new ClaimedPlaceManagementPage();

        instance.fromProfileSetting = parent instanceof ProfileSettingsPage;

        instance.claimedPlaces.clear();
        instance.claimedPlaces.addAll(geoinfos);

        instance.displayedPlaces.clear();
        instance.displayedPlaces.addAll(geoinfos);

        if (!instance.fromProfileSetting)
            instance.displayedPlaces.add(0, new GeoInfo());

        instance.user = user;

        return instance;
    }

    /**
     * The server's integer "status" is compared with these ordinals 0 to 3, so changing the order
     * of the constants would change how each status is read.
     */
    public enum CampaignResult {
        NO_CAMPAIGNS_OR_PAYMENT_TO_PROCESS,
        EXIST_ONGOING_CAMPAIGNS_AND_UNCLEARED_PAYMENT,
        ONLY_UNCLEARED_PAYMENT_EXIST,
        ONLY_ONGOING_CAMPAIGNS_EXIST
    }

    @Override
    public void onPostAction(PostCubePresenter<?, ?> presenter, String tag, Bundle result) {
        // Closes the returning presenter onto this page's view.
        presenter.closeWithView(this, getView());
    }

}
