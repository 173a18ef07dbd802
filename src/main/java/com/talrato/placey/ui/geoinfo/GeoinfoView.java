/*
 * Shows a place's details in a sliding panel that sits in a LayerFragment's view tree. Static
 * helpers find or create the one view with id geoinfo_view and hand it a GeoInfo and an optional
 * Post. showGeoInfo resets the adapter, falls back to cached data and registers the SlideAnimator
 * state callback that drives loading. Loading moves the shared AtomicInteger loadState through 0
 * to 4: queryMini fetches the place, populateMini lays out the panel and collapses or expands it,
 * the collapse end runs showDetail or queryDetail, and populateDetail rebuilds the rows after the
 * header. Local broadcasts received while attached (claim, unclaim, collect, refresh) patch
 * geoInfo and rerun these steps, and map snapshots are cached per place id and recycled on detach.
 */
package com.talrato.placey.ui.geoinfo;

import android.animation.Animator;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.talrato.app.log.Logger;
import com.talrato.app.stream.Stream;
import com.talrato.app.util.RequestCode;
import com.talrato.placey.R;
import com.talrato.placey.base.LayerFragment;
import com.talrato.placey.base.LocalBroadcast;
import com.talrato.placey.base.ViewFragment;
import com.talrato.placey.map.BaseMapPage;
import com.talrato.placey.map.SingleMapPage;
import com.talrato.placey.model.claim.CheckClaimPlace;
import com.talrato.placey.model.poi.BusinessHours;
import com.talrato.placey.model.poi.GeoInfo;
import com.talrato.placey.model.poieditor.PoiInfo;
import com.talrato.placey.model.post.Post;
import com.talrato.placey.model.post.PostMin;
import com.talrato.placey.model.user.User;
import com.talrato.placey.model.user.UserProfile;
import com.talrato.placey.ui.biz.InsightWebActivity;
import com.talrato.placey.ui.common.BizBrowserActivity;
import com.talrato.placey.ui.common.LoginDialogs;
import com.talrato.placey.ui.geoinfo.vh.HeaderViewHolder;
import com.talrato.placey.ui.geoinfo.vh.HorizontalListViewViewHolder;
import com.talrato.placey.ui.geoinfo.vh.InfoViewHolder;
import com.talrato.placey.ui.messsage.MessagePage;
import com.talrato.placey.ui.poieditor.EditPoiPage;
import com.talrato.placey.ui.poieditor.HoursEditor;
import com.talrato.placey.ui.post.PostCubePresenter;
import com.talrato.placey.ui.profile.ProfilePageNew;
import com.talrato.placey.ui.upgrade.UpgradeAccountFragment;
import com.talrato.placey.util.AnimationUtils2;
import com.talrato.placey.util.Analytics;
import com.talrato.placey.util.DisplayUtils;
import com.talrato.placey.util.Dumps;
import com.talrato.placey.util.GeoInfoUtils;
import com.talrato.placey.util.UpgradeAccountUtil;
import com.talrato.placey.widget.AppLinearLayoutManager;
import com.talrato.placey.widget.AppRecyclerView;
import com.talrato.placey.widget.DialogBuilder;
import com.talrato.placey.widget.LoadingIndicator;
import com.talrato.placey.widget.dialog.ListDialog;
import com.talrato.placey.service.core.ServiceRegistry;
import com.talrato.sdk.ApiCallback;
import com.talrato.sdk.DeviceManager;
import com.talrato.sdk.StorageClient;
import com.talrato.sdk.Pagination;
import com.talrato.sdk.UserConfig;
import com.talrato.sdk.api.EventApi2;
import com.talrato.sdk.api.Geo;
import com.google.android.gms.maps.model.LatLng;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class GeoinfoView extends ViewFragment implements PostCubePresenter.OnPostActionListener {

    /**
     * An immutable empty list. Callers copy it into a new ArrayList before appending it, so after
     * clearItems the adapter has no rows and this shared list is never changed.
     */
    public static final List<GeoinfoAdapter.ItemId> EMPTY_ITEMS = Arrays.asList();

    /**
     * Generated once when the class loads and passed to EditPoiPage.launch, so every edit page
     * opened from any instance uses the same code.
     */
    private static final int        REQUEST_EDIT_POI  = RequestCode.generate();
    public static final String      TAG               = GeoinfoView.class.getSimpleName();

    /**
     * The group id is this instance's hashCode. onContextItemSelected returns false for items of
     * any other group, so menus created by other views are ignored here.
     */
    private final        int        menuGroupId = hashCode();
    /**
     * Holds the last bitmap delivered by SnapshotHelper in loadScreenshots or loadSnapshots. Each
     * delivery overwrites it.
     */
    public               Bitmap     screenshot  = null;
    /**
     * Maps a place id to its map snapshot so rebinding the info row skips a new snapshot.
     * releaseSnapshotCache recycles every entry on detach.
     */
    private Map<String, Bitmap> snapshotCache = Maps.newHashMap();

    /**
     * Created in onAttachedToWindow and released in onDetachedFromWindow. It is null before the
     * first attach, which is why pause and resume check it.
     */
    private MapSnapshotter mapLayer;

    private SnapshotHelper snapshotHelper;
    /**
     * Loading stage, moved by compareAndSet: queryMini 0→1, populateMini 1→2, queryDetail 2→3,
     * populateDetail 3→4. The expand animation end and the unclaim broadcasts also set it
     * directly.
     */
    public final AtomicInteger loadState = new AtomicInteger();
    public SlideAnimator slideAnimator;
    boolean dismissEnabled = false;
    boolean pendingRefresh;
    /**
     * Static helpers store the negation of their showMiniMap argument here, and only when they
     * create the view. When this is true, populateMini hides viewMini, shows the list and expands;
     * when false, it shows viewMini and collapses.
     */
    public boolean showMiniMap = false;
    @BindView(R.id.list_view)      RecyclerView  listView;
    @BindView(R.id.text_location_name) TextView  textLocationName;
    @BindView(R.id.view_location) LinearLayout viewLocation;
    @BindView(R.id.view_mini)  RelativeLayout viewMini;
    GeoinfoAdapter adapter;

    /**
     * The post the place was opened from. Static helpers replace it on every show, and it may be
     * null. Analytics, event codes and BaseMapPage.restoreFlag all branch on it.
     */
    private Post post;

    /**
     * The place being shown. It is replaced by cached data, fetch results and broadcasts; fetch
     * callbacks compare against it with equals and drop results that no longer match.
     */
    GeoInfo  geoInfo;

    /**
     * Set on pause and before the claim flow leaves the page. dispatchResume then refetches the
     * place once and clears the flag.
     */
    private boolean resumeRefresh = false;

    private TransitionListener transitionListener;

    /**
     * Set by a refresh broadcast whose upgrade_biz extra is true. After the next queryDetail that
     * completes for a matching place, showDetailAfterQuery shows the upgrade success dialog once
     * and clears the flag.
     */
    private boolean upgradeBizPending = false;

    /**
     * Registered in onAttachedToWindow for six actions and unregistered in onDetachedFromWindow,
     * so broadcasts sent while detached are not handled.
     */
    private final BroadcastReceiver eventReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {

            switch (intent.getAction()) {
                case "ev.GeoinfoClaimed":

                    // revise the GeoinfoView: refresh the owner and modules
                    pendingRefresh = true;
                    // Hides the parent's bottom navigation, sets the current user's level to 3 and
                    // stores that user as the place's biz. It then forces populateDetail, which
                    // skips the loadState gate.
                    getParentFragment().hideBottomNavigationView();
                    User user = UserConfig.getUser();
                    user.level = 3;
                    geoInfo.biz = user;

                    populateDetail(true);

                    break;

                case "ev.GeoinfoUnclaimed": {
                    // The "data" extra carries a place id. Nothing changes unless it equals the
                    // shown place, so unclaiming another place leaves this view alone.
                    String placeId = intent.getStringExtra("data");
                    if(geoInfo.place.id.equals(placeId)) {
                        geoInfo.biz = new User();
                        // Resetting to 1 lets populateMini's compareAndSet(1, 2) pass once
                        // refreshMini has fetched fresh data. Without it, a view already at state
                        // 4 would never rebuild the mini panel.
                        loadState.set(1);

                        refreshMini(() -> refreshMiniAfterUnclaim());

                        populateDetail(true);
                    }
                    break;
                }

                case "ev.GeoinfoUnclaimedAll": {
                    // Unlike the single-place case, no id is checked: whatever place is shown
                    // loses its biz.
                    geoInfo.biz = new User();
                    loadState.set(1);
                    refreshMini(() -> refreshMiniAfterUnclaimAll());
                    populateDetail(true);

                    break;
                }
                case "ev.EditPost":
                case "ev.GeoinfoRefresh": {

                    if(intent.hasExtra("upgrade_biz") && intent.getBooleanExtra("upgrade_biz", false)) {
                        upgradeBizPending = true;
                    }

                    // The refresh runs through postWhenAttached. It reloads the user's own profile
                    // and then forces queryDetail, so the owner modules reflect the new account
                    // state.
                    postWhenAttached(() -> refreshUserThenDetail());
                    break;
                }
                case "ev.GeoinfoCollected": {
                    String placeId = intent.getStringExtra("data");
                    if(geoInfo.place.id.equals(placeId)) {
                        // Copies the following flag and follower count from the extras; the count
                        // falls back to 0 when the extra is missing.
                        boolean response = intent.getBooleanExtra("result", false);
                        geoInfo.relation.isFollowing = response;
                        geoInfo.count.followerCount = intent.getIntExtra("count", 0);

                        int headerIndex = adapter.indexOfItem(GeoinfoAdapter.ItemId.HEADER);
                        if(headerIndex >= 0) {
                            // findViewHolderForAdapterPosition returns null when the header row is
                            // not laid out, and then no rebind happens; the new values appear at
                            // the header's next bind.
                            RecyclerView.ViewHolder holder = listView.findViewHolderForAdapterPosition(headerIndex);
                            if(holder instanceof HeaderViewHolder) {
                                ((HeaderViewHolder) holder).bind(adapter, headerIndex, geoInfo);
                            }
                        }

                        // The follow event with code 220 is sent only when the post's cmp status
                        // is 2 and the place is now followed. Unfollowing sends nothing.
                        if(post != null && post.getCmpStatus() == 2 && geoInfo.relation.isFollowing){
                            EventApi2.sendEvent(((User) geoInfo.biz).id, "220", post.id, geoInfo.place.id, post.getCmpId(), 0, post.getAdId(), post.placement);

                        }
                    }
                    break;
                }
            }
        }

        // Shows the loading indicator and fetches the current user's profile. On completion it
        // hides the indicator, stores the profile and calls queryDetail(true), whose forced flag
        // passes its loadState gate in any state.
        private void refreshUserThenDetail() {
            LoadingIndicator.show(getContext());
            DeviceManager.fetchSelfProfile(UserConfig.getUser()).then(new ApiCallback<UserProfile>() {
                @Override public void onCompleted(UserProfile result) {
                    LoadingIndicator.hide();
                    UserConfig.setUserProfile(result);

                    queryDetail(true);
                }
            });
        }

        // Both unclaim follow-ups only call populateMini, which does work only because the
        // receiver set loadState to 1 before calling refreshMini.
        private void refreshMiniAfterUnclaim() {
            populateMini();
        }

        private void refreshMiniAfterUnclaimAll() {
            populateMini();
        }
    };

    /******************************************************************************
     * Initialization methods
     *
     *****************************************************************************/
    public GeoinfoView(Context context) {
        super(context);
    }
    // for xml inflation
    public GeoinfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public GeoinfoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /******************************************************************************
     * Overrides
     *
     *****************************************************************************/
    @Override public int getLayoutResource() {
        return R.layout.geoinfo_view;
    }

    /**
     * Builds the adapter with an empty list and installs the row action handlers. onViewReady
     * attaches the adapter to listView later.
     */
    @Override public void dispatchCreate() {
        super.dispatchCreate();
        adapter = new GeoinfoAdapter(this, Lists.newArrayList());
        adapter.setListener(new GeoinfoAdapter.ActionListener() {
            /* user profile */
            @Override public void onBack() {
                // Fetches the biz owner's full profile by uid, then opens a message page with the
                // returned user.
                DeviceManager.fetchProfile(geoInfo.biz.uid).then(new ApiCallback<UserProfile>() {
                    @Override
                    public void onCompleted(UserProfile result) {
                        User user = result.getUser();
                        MessagePage.openWithUser(getParentFragment(), user);
                    }
                });

            }

            @Override public void onMore() {
                // Opens the context menu anchored on the list. Its items are built in
                // onCreateContextMenu and handled in onContextItemSelected.
                showContextMenuFor(listView);
            }

            @Override public void onEdit() {
                Analytics.logEvent(UserConfig.getUser().isBiz() ? "Geoinfo_Claim_Biz" : "Geoinfo_Claim_Normal");
                // Asks the server whether the place can be claimed, then handles the answer
                // through postWhenAttached.
                Geo.checkClaim(geoInfo.place.id).then(new ApiCallback<CheckClaimPlace>() {
                    @Override
                    public void onCompleted(CheckClaimPlace result) {

                        postWhenAttached(()->showClaimResult(result));
                    }

                    private void showClaimResult(CheckClaimPlace result) {
                        switch (result.status) {
                            case 0: {

                                // Status 0 leaves the page. Setting resumeRefresh makes the return
                                // trip refetch the place, so a completed claim shows up.
                                resumeRefresh = true;

                                // Biz users go to the dashboard for this place in the in-app
                                // browser. Other users get UpgradeAccountFragment with fromGeoInfo
                                // set.
                                if(UserConfig.getUser().isBiz()) {
                                    BizBrowserActivity.launch(getActivity(), "/dashboard?poi=" + geoInfo.place.id + "&utm_source=LorvilioApp&utm_medium=ProfileHamburger&utm_campaign=UpgradeBiz&tracker_source=LorvilioApp_ProfileCard_UpgradeBiz", true);
                                }
                                else {
                                    Bundle bundle = new Bundle();
                                    bundle.putBoolean("fromGeoInfo", true);
                                    getParentFragment().startFragmentForResult(new UpgradeAccountFragment(), UpgradeAccountFragment.REQUEST_CODE, bundle);
                                }
                            } break;
                            case 2: {
                                // Status 2 shows the phone verification limit dialog. Any other
                                // status shows the unknown error dialog. Both can only be closed
                                // with their button.
                                AlertDialog dialog = new AlertDialog.Builder(getContext())
                                        .setMessage(R.string.geoinfo_you_have_reached_your_phone_verification_limit)
                                        .setPositiveButton(R.string.geoinfo_return_to_geoInfo, (dialog1, which) -> dialog1.dismiss()).setCancelable(false).create();
                                dialog.show();

                            } break;
                            default: {
                                AlertDialog dialog = new AlertDialog.Builder(getContext())
                                        .setMessage(R.string.unknown_error)
                                        .setPositiveButton(R.string.geoinfo_return_to_geoInfo, (dialog1, which) -> dialog1.dismiss()).setCancelable(false).create();
                                dialog.show();
                            }
                        }
                    }
                });
            }

            @Override public void onUploadVideo() {
                Analytics.logEvent("GeoInfo", "UploadVideo");
                // Logs the ad event when the post's cmp status is 2, otherwise the plain one, then
                // logs in place of an empty account or launches the studio.
                if(post != null && post.getCmpStatus() == 2) {
                    Analytics.logEvent("AdGeoinfo_UploadVideo");
                }
                else{
                    Analytics.logEvent("Geoinfo_Upload");
                }
                // An empty account card gets the login dialog instead of the studio.
                if(ServiceRegistry.getInstance(getContext()).getAccountManager().isEmptyAccountCard()) {
                    LoginDialogs.create(getContext()).show();
                }
                else {
                    Logger.info(TAG, "onUploadVideo: " + geoInfo);
                    // restoreFlag is true only when no post is attached. Every action here that
                    // leaves the page sets it the same way.
                    BaseMapPage.restoreFlag = post == null;
                    // Launches the studio by broadcast, passing the wrapped place, the gallery
                    // flag and the publish source.
                    LocalBroadcast.send(getContext(), new Intent("ev.launchStudio")
                            .putExtra("location", Parcels.wrap(geoInfo))
                            .putExtra("open_gallery", true)
                            .putExtra("publish_from", "geoinfo"));
                }
            }

            @Override public void onShare() {
                slideAnimator.expand();
            }

            @Override public void onSave() {
                // Sends event 130 and forwards the post's campaign, ad and placement only when the
                // place is claimed and a post is attached; otherwise opens the owner's profile
                // without them.
                if(geoInfo.isClaimed() && post != null) {
                    EventApi2.sendEvent(((User) geoInfo.biz).id, "130", post.id, geoInfo.getId(), post.getCmpId(), null, post.getAdId(), post.placement);

                    ProfilePageNew.openByUid(getParentFragment(), geoInfo.biz.uid, post.getCmpId(), post.getAdId(), post.placement);
                }
                else {
                    ProfilePageNew.openByUid(getParentFragment(), geoInfo.biz.uid, null, null, null);
                }
            }

            @Override public void onInsight() {
                int id = R.string.url_insights_geo;
                // Uses the production URL template when StorageClient reports production, then
                // fills it with the language and place id.
                if(StorageClient.getInstance(getContext()).isProduction()) {
                    id = R.string.url_insights_geo_prod;
                }
                String url = getActivity().getString(id, Dumps.getLang(), getGeoInfo().getId());
                InsightWebActivity.Launcher.launch(getActivity(), url, getActivity().getString(R.string.insights));
            }
        });
    }

    @Override public void dispatchPause() {
        super.dispatchPause();
        // Setting the flag here means every resume after a pause refetches the place once.
        resumeRefresh = true;
        if(mapLayer != null) {
            mapLayer.setActive(false);
        }
    }

    @Override public void dispatchResume() {
        super.dispatchResume();
        if(mapLayer != null) {
            mapLayer.setActive(true);
        }
        // Refetches only when paused since the last resume or after leaving for the claim flow;
        // the flag is cleared after the call starts.
        if(resumeRefresh) {
            refreshGeoInfo();
            resumeRefresh = false;
        }
    }

    /******************************************************************************
     * Public methods
     *
     *****************************************************************************/
    public void bindMap(InfoViewHolder holder, final String id,  LatLng pos) {
        // On a cache hit the snapshot is applied at once. On a miss, mapLayer snapshots the
        // position at zoom 14.5 into the root view and onSnapshotReady checks the place is still
        // current.
        Logger.info(TAG, "makeMap { id: " + id + ", position: " + pos + " }");

        Bitmap bitmap = snapshotCache.get(id);
        if(bitmap != null) {
            Logger.verbose(TAG, "  >> makeMap: " + id + ". set snapshot from cache: " + bitmap);
            applyMapSnapshot(holder, bitmap);
        }
        else {
            mapLayer.snapshot((ViewGroup) getRootView(), pos, 14.5f, bmp -> onSnapshotReady(id, holder, bmp));
        }
    }

    public void showGeoInfo(final LayerFragment parent, GeoInfo geoInfo) {
        Logger.info(TAG, "showGeoInfo@ " + Integer.toHexString(geoInfo.hashCode()) + ": " + geoInfo);
        // Showing the same place again while visible does nothing. If the view is hidden, the rest
        // runs, so the parent and visibility are restored.
        if(geoInfo.equals(this.geoInfo) && getVisibility() == View.VISIBLE) return;

        setParentFragment(parent);

        slideAnimator.animateOnShow = false;
        // queried is cleared on the incoming object. If it differs from the current place it
        // becomes this.geoInfo, and the cache is consulted. If it equals the current place, the
        // old object is kept with its own queried flag, so a fully queried place skips the cache.
        geoInfo.queried = false;

        if(!geoInfo.equals(this.geoInfo)) {
            this.geoInfo = geoInfo;
            // The show animation and the adapter and loadState reset happen only when the place
            // changes. Returning to a hidden view of the same place keeps its rows and stage.
            slideAnimator.animateOnShow = true;
            adapter.clearItems();
            adapter.appendItems(Lists.newArrayList(EMPTY_ITEMS));
            // Back to 0 so the next onMiniStateChanged either runs queryMini or uses the queried
            // data.
            loadState.set(0);
        }
        // if not loaded fully, retrieve cached data
        if(!this.geoInfo.queried) {
            GeoInfo cachedData = GeoInfoUtils.getGeoInfo(this.geoInfo.place.id);
            if(cachedData != null) {
                this.geoInfo = cachedData;
                // The cached object replaces the current one but takes the incoming more.queried
                // flag, so showDetail decides whether to query details from the caller's object,
                // not from the cache.
                this.geoInfo.more.queried = geoInfo.more.queried;
                Logger.info(TAG, "  >> GeoInfo loaded from cache: " + this.geoInfo);
            }
        }

        setVisibility(View.VISIBLE);
        textLocationName.setText(this.geoInfo.place.name);
        // Leaves 48dp beside the name. At density 3 on a 1080px wide screen this is 1080 − 144 =
        // 936px.
        int maxWidth = DisplayUtils.getScreenWidth() - DisplayUtils.dpToPx(48f);
        textLocationName.setMaxWidth(maxWidth);

        // The state callback is registered on every show; it is what starts loading, through
        // onMiniStateChanged.
        slideAnimator.setOnStateChange(this::onMiniStateChanged);
    }

    private void loadScreenshots(GeoInfo info) {
        // Caps the post count at 3, which only matters for choosing a branch: 0 does nothing, 1
        // snapshots the attached post, and 2 or more queries up to 30 posts for this place. For
        // example, postCount 7 gives 3 and the nearby query.
        int count = Math.min(info.count.postCount, 3);

        if(count == 1) {
            Post post = getPost();
            // With a count of 1 but no attached post, no snapshot is taken.
            if(post != null) {
                List<Post> posts = new ArrayList<>();
                posts.add(post);
                postWhenAttached(() -> loadSnapshots(posts));
            }
        }
        else if(count > 1) {
            Geo.queryNearby(null, geoInfo.place.id, Pagination.create(30), false).then(new ApiCallback<Object>() {
                @Override public void onCompleted(Object data) {
                    // The callback result is treated as a raw List of posts and handed to
                    // SnapshotHelper.
                    List posts = (List) data;
                    postWhenAttached(() -> showSnapshots(posts));
                }
                private void showSnapshots(List data) {
                    snapshotHelper.takeSnapshots(getContext(), data, (ViewGroup) getRootView(), bmp -> setScreenshot(bmp));
                }
                private void setScreenshot(Bitmap bmp) {
                    screenshot = bmp;
                }
            });
        }
    }

    public void openEditPage() {
        // Wraps the current place for the editor. onEditResult shows the thank-you dialog only on
        // RESULT_OK.
        BaseMapPage.restoreFlag = post == null;
        Bundle bundle = new Bundle();
        bundle.putParcelable("geo_info", Parcels.wrap(geoInfo));
        EditPoiPage.launch(getParentFragment(), REQUEST_EDIT_POI, bundle, this::onEditResult);
    }

    public void openBusinessHours() {
        BaseMapPage.restoreFlag = post == null;
        // A new request code is generated on each call. onHoursResult submits the edited hours on
        // RESULT_OK.
        HoursEditor.open(getParentFragment(), geoInfo.detail.getBusinessHours(), RequestCode.generate(), this::onHoursResult);
    }

    public boolean isPanelExpanded() {
        // Reads the animator's flag directly, so it needs setupAnimations to have run in
        // onViewReady.
        return slideAnimator.expanded;
    }

    @Override public boolean onContextItemSelected(MenuItem item) {
        Logger.verbose(TAG, "onContextItemSelected { group: " + item.getGroupId() + ", id: " + item.getItemId() + ", item: " + item + " }");
        // Only items added in onCreateContextMenu carry menuGroupId; their ids 10, 11 and 13 are
        // the cases below.
        if(item.getGroupId() != menuGroupId) return false;

        switch (item.getItemId()) {
            // notifications
            case 10: {
                if(post != null && post.getCmpStatus() == 2) {
                    Analytics.logEvent("AdGeoinfo_MoreTurnonNotif");
                }
                else{
                    Analytics.logEvent("Geoinfo_MoreTurnonNotif");
                }
                // Toggles the place's notification status; the menu label for id 10 was chosen
                // from relation.isAttention.
                GeoInfoUtils.toggleStatus(getContext(), geoInfo);
                return true;
            }
            // report
            case 11: {
                if(post != null && post.getCmpStatus() == 2) {
                    Analytics.logEvent("AdGeoinfo_MoreReport");
                }
                else{
                    Analytics.logEvent("Geoinfo_MoreReport");
                }
                GeoInfoUtils.reportGeoInfo(getParentFragment(), geoInfo.place);
                return true;
            }
            // report place not exist
            // report place duplicate
            // report information update
            case 13: {
                if(post != null && post.getCmpStatus() == 2) {
                    Analytics.logEvent("AdGeoinfo_More_SuggestanEditClick");
                }
                else{
                    Analytics.logEvent("Geoinfo_More_SuggestanEditClick");
                }
                // Opens the three-option list handled by onReportOption.
                showReportDialog();
                return true;
            }

            default: return false;
        }
    }

    public static boolean hide(final LayerFragment parent) {
        Logger.verbose(TAG, "hide");

        // findView returns null when the parent is null or not added, so this returns false
        // without touching anything. Otherwise the view is only set GONE and stays in the tree.
        FrameLayout layout = findView(parent);
        if(layout == null) {
            return false;
        }
        layout.setVisibility(View.GONE);

        return true;
    }

    public static boolean dismissFromLayer(LayerFragment parent) {
        Logger.verbose(TAG, "dismiss");

        GeoinfoView view = findView(parent);
        if(view == null) {
            return false;
        }

        // The view is detached from its parent, and the listener gets transition end 0.
        // ev.ShowGoGlobal is sent with isShow true only when there was a parent to remove it from.
        ViewGroup group = (ViewGroup) view.getParent();
        if(group != null) {
            group.removeView(view);

            if(view.transitionListener != null) {
                view.transitionListener.onTransitionEnd(view, 0);
            }

            LocalBroadcast.send(parent.getContext(), new Intent("ev.ShowGoGlobal").putExtra("isShow", true));
            return true;
        }

        return false;
    }

    public static void showInFragment(LayerFragment parent, GeoInfo geoInfo, Post post, boolean showMiniMap, boolean dismissEnabled, TransitionListener listener) {
        // Reuses the view with id geoinfo_view on the parent's root. Otherwise it creates one,
        // fills the root with it and reports transition end 1. showMiniMap is applied only at
        // creation, and dismissEnabled is not read here.
        GeoinfoView view = (GeoinfoView) parent.findViewOnRoot(R.id.geoinfo_view);
        if(view == null) {
            view = new GeoinfoView(parent.getContext());
            view.setId(R.id.geoinfo_view);
            view.showMiniMap = !showMiniMap;
            parent.getRootView().addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            if(listener != null) {
                listener.onTransitionEnd(view, 1);
            }
        }
        // When opened from a post and the place counts no posts, the count becomes 1 and postMin
        // comes from the post, so loadScreenshots takes the single post branch.
        if(post != null && geoInfo.count.postCount == 0) {
            geoInfo.count.postCount = 1;
            geoInfo.postMin = PostMin.parse(post);
        }

        // The listener and post are replaced on every call, before showGeoInfo, so later callbacks
        // see this call's values.
        view.transitionListener = listener;
        view.post = post;

        view.showGeoInfo(parent, geoInfo);
    }

    public static void showInLayer(LayerFragment parent, int layerId, GeoInfo geoInfo, Post post, boolean showMiniMap, TransitionListener listener) {
        // Same as showInLayerWithOptions with dismissEnabled set to true.
        showInLayerWithOptions(parent, layerId, geoInfo, post, showMiniMap, true, listener);
    }

    public static void showInLayerWithOptions(LayerFragment parent, int layerId, GeoInfo geoInfo, Post post, boolean showMiniMap, boolean dismissEnabled, TransitionListener listener) {
        ViewGroup layer = (ViewGroup) parent.findViewOnRoot(layerId);
        // The layer's first child is taken to be the view. The layer is made visible only when a
        // new view is created; dismissEnabled is only logged.
        GeoinfoView view = layer.getChildCount() > 0 ? (GeoinfoView) layer.getChildAt(0) : null;
        if(view == null) {
            view = new GeoinfoView(parent.getContext());
            view.setId(R.id.geoinfo_view);
            view.showMiniMap = !showMiniMap;
            layer.setVisibility(View.VISIBLE);
            layer.addView(view);
            if(listener != null) {
                listener.onTransitionEnd(view, 1);
            }
        }

        Logger.verbose(TAG, "show { fragment: " + parent + ", info: " + geoInfo + ", post: " + (post != null ? post.id : null) + ", show_mini_map: " + showMiniMap + ", dismiss_enabled: " + dismissEnabled + ", view: " + view + " }");

        if(post != null && geoInfo.count.postCount == 0) {
            geoInfo.count.postCount = 1;
            geoInfo.postMin = PostMin.parse(post);
        }

        view.transitionListener = listener;
        view.post = post;

        view.showGeoInfo(parent, geoInfo);
    }

    public static void expandLayer(LayerFragment parent) {
        GeoinfoView view = findView(parent);
        if(view != null) {
            // Expands only from a non-expanded state, so repeat calls do not restart the
            // animation.
            if(!view.slideAnimator.expanded) {
                view.slideAnimator.expand();
            }
        }
    }

    public static boolean minimize(LayerFragment parent) {
        Logger.verbose(TAG, "minimize");

        GeoinfoView view = findView(parent);
        if(view == null) {
            return false;
        }
        // Returns true only when an expanded panel was found and minimize was started; a collapsed
        // or missing view returns false.
        if(view.slideAnimator.expanded) {
            view.slideAnimator.minimize();

            return true;
        }
        else {
            return false;
        }
    }

    public static boolean isExpanded(LayerFragment parent) {
        GeoinfoView view = findView(parent);
        return view != null && view.slideAnimator.expanded;
    }

    public static boolean isShown(LayerFragment parent) {
        FrameLayout layout = findView(parent);
        // View.isShown also requires every ancestor to be visible, so a view inside a hidden layer
        // reports false.
        return layout != null && layout.isShown();
    }

    public static void updateInfo(LayerFragment parent, GeoInfo info) {
        GeoinfoView view = findView(parent);
        // Acts only while not expanded: it swaps the place, refreshes the whole adapter through
        // postWhenAttached and expands.
        if(view != null && !view.slideAnimator.expanded) {
            view.setGeoInfo(info);
            view.slideAnimator.expand();
        }
    }

    public static void pauseGeoInfo(LayerFragment parent) {
        GeoinfoView view = findView(parent);
        if(view != null) {
            view.dispatchPause();
        }
    }

    public static void resumeGeoInfo(LayerFragment parent) {
        GeoinfoView view = findView(parent);
        if(view != null) {
            view.dispatchResume();
        }
    }

    public static void suspendView(LayerFragment parent) {
        // suspendView forwards to the view's dispatchStart, and restoreView below forwards to
        // dispatchStop.
        ViewFragment view = findView(parent);
        if(view != null) {
            view.dispatchStart();
        }
    }

    public static void restoreView(LayerFragment parent) {
        ViewFragment view = findView(parent);
        if(view != null) {
            view.dispatchStop();
        }
    }

    public static GeoinfoView findView(LayerFragment parent) {
        // Returns null unless the parent is non-null and added. The cast assumes whatever has id
        // geoinfo_view on the root is a GeoinfoView.
        return parent != null && parent.isAdded() ? (GeoinfoView) parent.findViewOnRoot(R.id.geoinfo_view) : null;
    }

    /******************************************************************************
     * Private methods
     *
     *****************************************************************************/
    private void setupAnimations() {
        // Called from onViewReady. Each listener passes a fixed code to transitionListener: 0
        // around the mini animation, 2 around expand and 3 around collapse.
        slideAnimator = new SlideAnimator(this);
        slideAnimator.addMiniListener(new Animator.AnimatorListener() {
            @Override public void onAnimationStart(Animator animation) {
                if(transitionListener != null) {
                    transitionListener.onTransitionStart(GeoinfoView.this, 0);
                }
            }

            @Override public void onAnimationEnd(Animator animation) {
                if(transitionListener != null) {
                    transitionListener.onTransitionEnd(GeoinfoView.this, 0);
                }
            }

            @Override public void onAnimationCancel(Animator animation) {
            }

            @Override public void onAnimationRepeat(Animator animation) {
            }
        });
        slideAnimator.addExpandListener(new Animator.AnimatorListener() {
            @Override public void onAnimationStart(Animator animation) {
                if(transitionListener != null) {
                    transitionListener.onTransitionStart(GeoinfoView.this, 2);
                }
            }

            @Override public void onAnimationEnd(Animator animation) {
                ((ViewGroup) listView.getParent()).setBackgroundColor(0x00000000);
                // Reaching full expansion sets stage 3, which lets the next unforced
                // populateDetail pass its compareAndSet(3, 4).
                loadState.set(3);

                if(transitionListener != null) {
                    transitionListener.onTransitionEnd(GeoinfoView.this, 2);
                }
            }

            @Override public void onAnimationCancel(Animator animation) {
            }

            @Override public void onAnimationRepeat(Animator animation) {

            }
        });
        slideAnimator.addCollapseListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
                if (transitionListener != null) {
                    transitionListener.onTransitionStart(GeoinfoView.this, 3);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The collapse end starts the detail stage. showDetail either populates queried
                // details or calls queryDetail, which goes ahead only from stage 2 or 3.
                showDetail(false);
                logViewEvent(post);
                ((ViewGroup) listView.getParent()).setBackgroundColor(ContextCompat.getColor(getContext(), R.color.black_50));
                AnimationUtils2.setAnimationEnd(listView, null, a -> hideListView(a));
                AnimationUtils2.setAnimationStart(listView, a -> showListView(a), null);

                if (transitionListener != null) {
                    transitionListener.onTransitionEnd(GeoinfoView.this, 3);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

            private void hideListView(Animation animation) {
                listView.setVisibility(View.GONE);
            }

            private void showListView(Animation animation) {
                listView.setVisibility(View.VISIBLE);
            }
        });
    }

    private void showDetail(boolean forceRefresh) {
        Logger.debug(TAG, "showDetail forceRefresh=" + forceRefresh + " queried=" + geoInfo.more.queried);

        // Unforced calls reuse details that have already been queried; forced calls, or details
        // not yet queried, go to the server.
        if (!forceRefresh && geoInfo.more.queried) {
            populateDetail(false);
        }
        else {
            queryDetail(forceRefresh);
        }
    }

    private void onMiniStateChanged(Integer state) {
        // If the place was already queried, the stages are set directly: 1 for populateMini's gate
        // and, when details are also queried, 3 for populateDetail's gate. Otherwise queryMini
        // starts from stage 0. The state argument is not read.
        if(geoInfo.queried) {
            loadState.set(1);
            populateMini();
            if (geoInfo.more.queried) {
                loadState.set(3);
                populateDetail(false);
            }
        }
        else {
            queryMini();
        }

        if(transitionListener != null) {
            // Transition end 4 is reported after every state change, whichever branch ran.
            transitionListener.onTransitionEnd(this, 4);
        }
    }

    private void showReportDialog() {
        ListDialog dialog = new ListDialog(getContext());
        // The order of these three strings sets the which index handled in onReportOption: 0, 1
        // and 2.
        dialog.setItems(Lists.newArrayList(R.string.this_place_is_closed_or_does_not_exist, R.string.this_place_is_a_duplicate, R.string.edit_current_information));
        dialog.setOnItemClickListener(this::onReportOption);
        dialog.show();
    }

    private void onReportOption(DialogInterface dialog, int which) {
        /*
         *  0. This place is closed or does not exist
         *  1. This place is a duplicate
         *  2. Edit current information
         */
        ApiCallback callback = new ApiCallback<Boolean>() {
            @Override public void onCompleted(Boolean result) {
                postWhenAttached(() -> showReportResult(result));
            }

            private void showReportResult(Boolean result) {
                LoadingIndicator.hide();
                if(result) {
                    DialogBuilder builder = DialogBuilder.create(getContext());
                    builder.setMessage(R.string.thank_you_your_edit_has_been_submitted_for_review);
                    builder.setPositiveButton(R.string.ok, (d, w) -> {});
                    builder.show();
                }
            }
        };

        if(which == 0) {
            // report place not exist
            if(post != null && post.getCmpStatus() == 2) {
                Analytics.logEvent("AdGeoinfo_More_DoesnotExist");
            }
            else{
                Analytics.logEvent("Geoinfo_More_DoesnotExist");
            }
            LoadingIndicator.show(getContext());
            // Options 0 and 1 submit the place id with type 1 and type 2 and no edit data. Option
            // 2 opens the edit page and sends nothing.
            Geo.submitGeoInfo(geoInfo.getId(), null, null, 1).then(callback);
        }
        else if(which == 1) {
            // report place duplicate
            if(post != null && post.getCmpStatus() == 2) {
                Analytics.logEvent("AdGeoinfo_More_Duplicate");
            }
            else{
                Analytics.logEvent("Geoinfo_More_Duplicate");
            }
            LoadingIndicator.show(getContext());
            Geo.submitGeoInfo(geoInfo.getId(), null, null, 2).then(callback);
        }
        else if(which == 2) {
            // report information update
            if(post != null && post.getCmpStatus() == 2) {
                Analytics.logEvent("AdGeoinfo_More_Edit");
            }
            else{
                Analytics.logEvent("Geoinfo_More_Edit");
            }
            openEditPage();
        }
    }

    private void refreshGeoInfo() {
        Logger.info(TAG, "updateGeoInfo");
        // The fetched result is cached even when the shown place has changed, but it replaces
        // geoInfo only when it still equals it. After a match, the HEADER row is removed from the
        // adapter with a notify.
        Geo.fetchGeoInfo(geoInfo.place.id).then(new ApiCallback<GeoInfo>() {
            @Override public void onCompleted(GeoInfo result) {
                GeoInfoUtils.cacheGeoInfo(result);

                // match place
                if(result.equals(geoInfo)) {
                    geoInfo = result;
                    Logger.info(TAG, " -- updateGeoInfo [" + Integer.toHexString(geoInfo.hashCode()) + "] " + geoInfo);
                    postWhenAttached(() -> refreshHeader());
                }
                else {
                    Logger.verbose(TAG, " -- updateGeoInfo [" + Integer.toHexString(geoInfo.hashCode()) + "] " + "cannot update data due to unmatched place. current: " + geoInfo.place.id + ", expected: " + result.place.id);
                }
            }

            private void refreshHeader() {
                adapter.removeItemAndNotify(GeoinfoAdapter.ItemId.HEADER);
            }
        });
    }

    private void setGeoInfo(GeoInfo geoInfo) {
        this.geoInfo = geoInfo;
        // The adapter is refreshed through postWhenAttached after the field is set, so rows bound
        // later read the new object.
        postWhenAttached(() -> refreshAdapter());
    }

    private void refreshAdapter() {
        adapter.notifyDataSetChanged();
    }

    private void refreshMini(Runnable onPopulateAction) {
        Logger.info(TAG, " - updateMini [" + Integer.toHexString(geoInfo.hashCode()) + "] " + geoInfo);
        // Fetches and caches the place. The caller's action runs through postWhenAttached only
        // when the result equals the current place, so a result for a place shown earlier is
        // dropped.
        Geo.fetchGeoInfo(geoInfo.place.id).then(new ApiCallback<GeoInfo>() {
            @Override public void onCompleted(GeoInfo result) {
                GeoInfoUtils.cacheGeoInfo(result);

                // match place
                if(result.equals(geoInfo)) {
                    geoInfo = result;
                    Logger.info(TAG, " -- updateMini [" + Integer.toHexString(geoInfo.hashCode()) + "] " + geoInfo);
                    postWhenAttached(onPopulateAction);
                }
                else {
                    Logger.verbose(TAG, " -- updateMini [" + Integer.toHexString(geoInfo.hashCode()) + "] " + "cannot update data due to unmatched place. current: " + geoInfo.place.id + ", expected: " + result.place.id);
                }
            }
        });
    }

    private void submitHours(BusinessHours hours) {
        LoadingIndicator.show(getContext());

        // Only the hours slot of PoiInfo is filled, with the hours formatted as a string, and it
        // is submitted with type 0.
        PoiInfo info = new PoiInfo(null, null, null, null, null, null, hours.toFormattedString(), null, null);
        Geo.submitGeoInfo(geoInfo.getId(), info, null, 0).then(new ApiCallback<Boolean>() {
            @Override public void onCompleted(Boolean result) {
                // The result is handled through the parent fragment's runOnMainThread, not
                // postWhenAttached.
                getParentFragment().runOnMainThread(() -> showSubmitResult(result));
            }

            private void showSubmitResult(Boolean result) {
                LoadingIndicator.hide();
                if (result) {
                    DialogBuilder builder = DialogBuilder.create(getContext());
                    builder.setMessage(R.string.thank_you_your_edit_has_been_submitted_for_review);
                    builder.setPositiveButton(R.string.ok, (d, w) -> {
                    });
                    builder.show();
                }
            }
        });
    }

    private void queryMini() {
        Logger.info(TAG, " - queryMini: " + geoInfo.place.id + ", " + loadState.get());
        // Only the call that moves the stage from 0 to 1 goes on; repeated state changes while
        // loading return here.
        if(!loadState.compareAndSet(0, 1)) return;

        adapter.clearItems();
        adapter.appendItems(Lists.newArrayList(EMPTY_ITEMS));

        // populateMini runs after the fetch only if the place still matches; until then the
        // adapter stays empty.
        refreshMini(this::populateMini);
    }

    public void populateMini() {
        Logger.info(TAG, " - populateMini: " + geoInfo.place.id + ", state: " + loadState.get());
        // The compareAndSet(1, 2) makes this run once per stage-1 entry, so a second trigger
        // cannot relayout or reanimate the panel.
        if(!loadState.compareAndSet(1, 2)) return;

        Logger.info(TAG, " - populateMini: " + geoInfo.place.id + ", item_count: " + adapter.getItemCount());

        // Starts screenshot loading before the panel is laid out; the bitmaps arrive later in the
        // screenshot field.
        loadScreenshots(geoInfo);

        textLocationName.setText(geoInfo.place.name);

        // The chosen animation carries the flow on: the collapse end calls showDetail, and the
        // expand end sets stage 3.
        if (showMiniMap) {
            viewMini.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            slideAnimator.expand();
        } else {
            viewMini.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            slideAnimator.collapse();
        }

        Logger.info(TAG, " >> populateMini: " + adapter.getItems());
    }

    private void queryDetail(boolean forced) {
        Logger.info(TAG, " - queryDetail: " + geoInfo.place.id + ", " + loadState.get());

        // Forced calls always go on. Unforced calls go on when the stage moves from 2 to 3 or is
        // already 3. Stages 0, 1 and 4 return; for example, stage 4 fails the compareAndSet and is
        // not 3.
        if(!forced && !loadState.compareAndSet(2, 3) && loadState.get() != 3) {
            Logger.debug(TAG, "return");
            return;
        }

        // Appends HEADER and LOADING rows before the request, so populateDetail finds a header and
        // trims everything after it.
        postWhenAttached(() -> removeHeaderAndLoading());

        Geo.queryDetail(geoInfo).then(new ApiCallback<GeoInfo>() {
            @Override public void onCompleted(GeoInfo result) {

                Logger.info(TAG, "[GEOINFO_CLAIMED] mGeoInfo.biz -> " + geoInfo.biz);

                // match place
                if(result.equals(geoInfo)) {
                    // Only the detail part is copied into the current object, so biz and relation
                    // values set by broadcasts are kept.
                    geoInfo.more = result.more;
                    Logger.info(TAG, " -- queryDetail [" + Integer.toHexString(geoInfo.hashCode()) + "] " + geoInfo);
                    postWhenAttached(() -> showDetailAfterQuery(forced));
                }
                else {
                    Logger.verbose(TAG, " -- queryDetail [" + Integer.toHexString(geoInfo.hashCode()) + "] " + "cannot update data due to unmatched place. current: " + geoInfo.place.id + ", expected: " + result.place.id);
                }
            }

            private void showDetailAfterQuery(boolean forced) {
                // The forced flag is passed through, so a forced query also skips populateDetail's
                // stage gate.
                populateDetail(forced);

                if (upgradeBizPending) {
                    UpgradeAccountUtil.showUpgradeSuccessDialog(getContext(), UpgradeAccountUtil.UpgradeFrom.FROM_GEO);
                    upgradeBizPending = false;
                }
            }
        });
    }

    private void removeHeaderAndLoading() {
        adapter.appendItem(GeoinfoAdapter.ItemId.HEADER);
        adapter.appendItem(GeoinfoAdapter.ItemId.LOADING);
    }

    private void populateDetail(boolean forced) {
        Logger.info(TAG, " - populateDetail: " + geoInfo.place.id + ", " + loadState.get());
        // Unforced calls need the stage to move from 3 to 4, so details are laid out once; forced
        // calls, from broadcasts and refreshes, always rebuild.
        if(!forced && !loadState.compareAndSet(3, 4)) return;

        if(!adapter.getItems().contains(GeoinfoAdapter.ItemId.HEADER)) {
            adapter.appendItem(GeoinfoAdapter.ItemId.HEADER);
        }

        // drop everything after the header
        int from = adapter.indexOfItem(GeoinfoAdapter.ItemId.HEADER)+1;
        if(from < adapter.getItemCount()) {
            adapter.removeRange(from, adapter.getItemCount());
        }

        List<GeoinfoAdapter.ItemId> toAdd = Lists.newArrayList();
        toAdd.add(GeoinfoAdapter.ItemId.INFO);

        Logger.debug(TAG, "nearby=" + geoInfo.more.nearby.isEmpty());
        Logger.info(TAG, " >> populateDetail mGeoInfo.more.nearby: " + geoInfo.more.nearby);

        // INFO is appended only if no row after the trim is already INFO.
        toAdd.removeAll(adapter.getItems());
        adapter.appendItems(toAdd);

        // scroll to the item following the header
        if(forced && adapter.containsItem(GeoinfoAdapter.ItemId.HEADER)) {
            GeoinfoAdapter.ItemId id = GeoinfoAdapter.ItemId.HEADER;
            // Picks the row right after the last HEADER; if the header is the last row, the target
            // stays HEADER. For [HEADER, INFO] the list scrolls to index 1.
            for(int s=0;s<adapter.getItemCount();++s) {
                if(adapter.getItem(s) == GeoinfoAdapter.ItemId.HEADER) {
                    int e = s+1;
                    if(e < adapter.getItemCount()) {
                        id = adapter.getItem(e);
                    }
                }
            }

            listView.scrollToPosition(adapter.indexOfItem(id));
            // Forced rebuilds also rebind the info row with the current place, since its view
            // holder may already show old data.
            adapter.bindInfo(geoInfo);
        }

        // SPACER is removed without a notify and NEARBY with one, so neither row is left after a
        // rebuild.
        adapter.removeItem(GeoinfoAdapter.ItemId.SPACER);
        adapter.removeItemAndNotify(GeoinfoAdapter.ItemId.NEARBY);

        Logger.info(TAG, " >> populateDetail: " + adapter.getItems());
    }

    public void logViewEvent(Post post) {
        if (post != null) {
            // Always sends event 110, and adds event 210 when the post's cmp status is 2. Without
            // a post it sends 110 for the place alone. The owner id comes from casting biz to
            // User.
            EventApi2.sendEvent(((User) geoInfo.biz).id, "110", post.id, geoInfo.place.id, post.getCmpId(), 0, post.getAdId(), getAdPlacement());
            if (post.getCmpStatus() == 2)
                EventApi2.sendEvent(((User) geoInfo.biz).id, "210", post.id, geoInfo.place.id, post.getCmpId(), 0, post.getAdId(), getAdPlacement());
        }
        else {
            EventApi2.sendEvent(((User) geoInfo.biz).id, "110", null, geoInfo.place.id, null, 0, null, getAdPlacement());
        }
    }

    private String getAdPlacement() {
        // The placement is passed only when the post has a non-empty cmp id; otherwise the empty
        // string is sent.
        return (post != null && !TextUtils.isEmpty(post.getCmpId()))? post.placement : "";
    }

    private void releaseSnapshotCache() {
        Logger.info(TAG, "releaseSnapshotCache");
        // Recycles each cached bitmap before clearing, so the cache holds nothing after detach.
        Stream.of(snapshotCache.values()).forEach(Bitmap::recycle);
        snapshotCache.clear();
    }

    private void applyMapSnapshot(InfoViewHolder holder, Bitmap bitmap) {
        Logger.info(TAG, "setMapSnapshot: " + holder + ", bitmap: " + bitmap);
        // Clicking the snapshot opens the full map page. The image fades from alpha 0 to 1 over
        // 500ms.
        holder.screenshotImage.setOnClickListener(this::onMapClicked);
        holder.screenshotImage.setImageBitmap(bitmap);
        holder.screenshotImage.setVisibility(View.VISIBLE);
        holder.screenshotImage.setAlpha(0f);
        holder.screenshotImage.animate().alpha(1f).setDuration(500);
        Logger.info(TAG, "setMapSnapshot: holder.screenshot.isShown() -> " + holder.screenshotImage.isShown());
    }

    private void onSnapshotReady(String id, InfoViewHolder holder, Bitmap bitmap) {
        // the place changed while the snapshot was taken: make one for the current place
        if(!TextUtils.equals(id, geoInfo.getId())) {
            bindMap(holder, geoInfo.getId(), geoInfo.getPosition());
            return;
        }
        // A snapshot is cached only under the id it was taken for, and only when that id is still
        // the current place.
        snapshotCache.put(id, bitmap);
        Logger.verbose(TAG, "  >> makeMap: " + id + ". set snapshot: " + bitmap);
        applyMapSnapshot(holder, bitmap);
    }

    private void loadSnapshots(List<Post> posts) {
        // Snapshots the given posts into the root view; each delivered bitmap replaces screenshot.
        snapshotHelper.takeSnapshots(getContext(), posts, (ViewGroup) getRootView(), bmp -> storeSnapshot(bmp));
    }

    private void storeSnapshot(Bitmap bmp) {
        screenshot = bmp;
    }

    private void onPresenterClosed(View root, PostCubePresenter<?, ?> presenter, HorizontalListViewViewHolder holder, int index) {
        Logger.verbose(TAG, "onClosePresenter { holder: " + holder + ", index: " + index + " }");
        if(holder != null) {
            // Scrolls the horizontal nearby list to the item first. The 100ms delay gives it time
            // to lay out that position before openPresenterAt looks up its view holder.
            holder.listView.scrollToPosition(index);
            postDelayed(() -> openPresenterAt(holder, index, presenter), 100);
        }
        else {
            // With no list holder, the presenter closes back to the parent's root view.
            presenter.closeWithView(getParentFragment(), root);
        }
    }

    private void openPresenterAt(HorizontalListViewViewHolder holder, int index, PostCubePresenter presenter) {
        // Casts whatever sits at the index to AppRecyclerView.ItemViewHolder and lets the
        // presenter close into it.
        AppRecyclerView.ItemViewHolder vh = (AppRecyclerView.ItemViewHolder) holder.listView.findViewHolderForAdapterPosition(index);
        Logger.verbose(TAG, "onClosePresenter: matched item @ " + index + ": " + vh);
        presenter.closeFromRecycler(getParentFragment(), vh, holder.listView);
    }

    /******************************************************************************
     * Event handlers (including UI handlers)
     *
     *****************************************************************************/
    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Registers the broadcast actions handled by eventReceiver. Each attach creates a new map
        // snapshotter for a 340 × 112dp area and a new SnapshotHelper.
        LocalBroadcast.register(getContext(), eventReceiver, "ev.GeoinfoCollected", "ev.GeoinfoClaimed", "ev.GeoinfoUnclaimed", "ev.GeoinfoUnclaimedAll", "ev.EditPost", "ev.GeoinfoRefresh");

        mapLayer = new MapSnapshotter(new Rect(0, 0, DisplayUtils.dpToPx(340f), DisplayUtils.dpToPx(112f)), true);
        snapshotHelper = new SnapshotHelper();
    }

    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Unregisters before releasing, so no broadcast handler runs against released snapshot
        // helpers.
        LocalBroadcast.unregister(getContext(), eventReceiver);

        // release snapshots
        releaseSnapshotCache();

        if(mapLayer != null) {
            mapLayer.release();
        }
        if(snapshotHelper != null) {
            snapshotHelper.release();
        }
    }

    @Override public void onViewReady(View v) {
        super.onViewReady(v);
        listView.setLayoutManager(new AppLinearLayoutManager(getContext()));
        listView.setItemAnimator(new DefaultItemAnimator());
        // Adds 20dp vertical spacing between rows except SPACER rows, whose view type is their
        // enum ordinal.
        AppRecyclerView.ExcludeTypeItemDecoration decoration = new AppRecyclerView.VerticalSpacingItemDecoration(DisplayUtils.dpToPx(20f));
        decoration.excludeViewType(GeoinfoAdapter.ItemId.SPACER.ordinal());
        listView.addItemDecoration(decoration);
        listView.setAdapter(adapter);

        viewLocation.setOnClickListener(this::onLocationClicked);

        // The animator is created last, after the list and click handlers exist; the state
        // callback added in showGeoInfo needs it.
        setupAnimations();
    }

    private void onEditResult(int requestCode, int resultCode, Bundle bundle) {
        if(resultCode == AppCompatActivity.RESULT_OK) {
            DialogBuilder builder = DialogBuilder.create(getContext());
            builder.setMessage(R.string.thank_you_your_edit_has_been_submitted_for_review);
            builder.addOkButton();
            builder.show();
        }
    }

    private void onHoursResult(int requestCode, int resultCode, Bundle bundle) {
        if(resultCode == AppCompatActivity.RESULT_OK) {
            // The hours come back as the "hours" extra and are submitted only on RESULT_OK.
            submitHours((BusinessHours) bundle.get("hours"));
        }
    }

    private void onLocationClicked(View view) {
        slideAnimator.expand();
    }

    private void onMapClicked(View view) {
        if(post != null && post.getCmpStatus() == 2) {
            Analytics.logEvent("AdGeoinfo_Map");
        }
        else{
            Analytics.logEvent("Geoinfo_Map");
        }
        // Sets restoreFlag from whether a post is attached, then opens the single-map page for the
        // current place.
        BaseMapPage.restoreFlag = post == null;
        SingleMapPage.Companion.showInfo(getParentFragment(), geoInfo);
    }

    @Override
    protected void onCreateContextMenu(ContextMenu menu) {
        super.onCreateContextMenu(menu);
        if(post != null && post.getCmpStatus() == 2) {
            Analytics.logEvent("AdGeoinfo_MoreClick");
        }
        else{
            Analytics.logEvent("Geoinfo_MoreClick");
        }
        // The item ids 10, 11 and 13 match the cases in onContextItemSelected. The first label
        // offers turning notifications off when relation.isAttention is true, and on otherwise.
        menu.add(menuGroupId, 10, 0, getContext().getString(geoInfo.relation.isAttention ? R.string.notification_off : R.string.notification_on));
        menu.add(menuGroupId, 11, 0, getContext().getString(R.string.report));
        menu.add(menuGroupId, 13, 0, getContext().getString(R.string.suggest_an_edit));
    }

    /******************************************************************************
     * Accessors
     *
     *****************************************************************************/
    public int getCollapsedTop() {
        // Read from the animator, so it needs setupAnimations to have run.
        return slideAnimator.collapsedTop;
    }
    public GeoInfo getGeoInfo() {
        return geoInfo;
    }
    public Post getPost() {
        return post;
    }

    @Override
    public void onPostAction(PostCubePresenter<?, ?> holder, String source, Bundle extras) {
        // Only the "geoinfo_nearby" source is handled. The current item is matched against geo ids
        // in the nearby list. If the NEARBY row or the item is missing, the presenter closes to
        // the parent's view; if the row is not laid out, nothing happens.
        Object item = Parcels.unwrap(extras.getParcelable("current_item"));
        View  view = getParentFragment().getView();
        Logger.info(TAG, "onClosePresenter @ " + Integer.toHexString(hashCode()) + ":" + holder + ", " + source + ", " + item);
        switch(source) {
            case "geoinfo_nearby": {
                int nearbyIndex = adapter.indexOfItem(GeoinfoAdapter.ItemId.NEARBY);
                int index = Dumps.indexOf(geoInfo.more.nearby, p -> p.geo.getId().equals(item));
                Logger.verbose(TAG, "onClosePresenter: SOURCE_GEOINFO_NEARBY: " + nearbyIndex + ", " + index);
                if(nearbyIndex == -1 || index == -1) {
                    holder.closeWithView(getParentFragment(), view);
                }
                else {
                    RecyclerView.ViewHolder vh = listView.findViewHolderForAdapterPosition(nearbyIndex);
                    if (vh != null) {
                        onPresenterClosed(view, holder, (HorizontalListViewViewHolder) vh, index);
                    }
                }
            } break;
        }
    }

    /**
     * Receives the codes passed in this class: 0 for the mini animation and dismissal, 1 when the
     * view is created, 2 for expand, 3 for collapse and 4 after each mini state change.
     */
    public interface TransitionListener {
        void onTransitionStart(GeoinfoView view, int transition);
        void onTransitionEnd(GeoinfoView view, int transition);
    }
}
