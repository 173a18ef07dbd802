/*
 * Fills the header row of the geo-info list for one place: the name, a follow toggle, video and
 * follower counts, a thumbnail or an add-videos prompt, and an owner or claim section. bind stores
 * the GeoInfo and drives everything else. bindBizSection may finish later on the main thread after
 * a relation request, and the thumbnail waits for a posts request plus a 500 ms delay before it
 * copies geoinfoView.screenshot. The click handlers forward to adapter.listener and log Analytics
 * events, picking one of two event names from a campaign status. cmpStatus is captured once in the
 * constructor, while the geoInfo field is replaced on every bind and read later by the handlers.
 */
package com.talrato.placey.ui.geoinfo.vh;

import android.content.res.ColorStateList;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import butterknife.BindView;

import com.talrato.app.log.Logger;
import com.talrato.placey.R;
import com.talrato.placey.model.poi.GeoInfo;
import com.talrato.placey.model.post.Post;
import com.talrato.placey.model.user.User;
import com.talrato.placey.model.user.UserRelation;
import com.talrato.placey.model.ads.Campaign;
import com.talrato.placey.ui.common.ViewAllFramysPage;
import com.talrato.placey.ui.geoinfo.GeoinfoAdapter;
import com.talrato.placey.ui.geoinfo.GeoinfoView;
import com.talrato.placey.util.Analytics;
import com.talrato.placey.util.GeoInfoUtils;
import com.talrato.placey.util.TextDecorator;
import com.talrato.placey.util.UserUtils;
import com.talrato.placey.widget.AppImageView;
import com.talrato.placey.widget.CircleImageView;
import com.talrato.placey.widget.color.BizColorIcon;
import com.talrato.sdk.ApiCallback;
import com.talrato.sdk.Pagination;
import com.talrato.sdk.ResponseException;
import com.talrato.sdk.api.EventApi2;
import com.talrato.sdk.api.Geo;
import com.talrato.sdk.api.ProfileApi;

import java.util.List;

import kotlin.jvm.functions.Function1;

public class HeaderViewHolder extends BindableViewHolder {

    private static final String TAG = "HeaderViewHolder";

    @BindView(R.id.imageview_icon)
    CircleImageView iconImage;

    @BindView(R.id.biz_color_icon)
    BizColorIcon bizColorIcon;

    @BindView(R.id.text_videos_count)
    TextView textVideosCount;

    @BindView(R.id.text_followers_count)
    TextView textFollowersCount;

    @BindView(R.id.textview_checkin_friends)
    TextView checkInFriends;

    @BindView(R.id.view_info_count)
    LinearLayout viewInfoCount;

    @BindView(R.id.divider)
    View divider;

    @BindView(R.id.claim_layout)
    RelativeLayout claimLayout;

    @BindView(R.id.insights_divider)
    View insightsDivider;

    @BindView(R.id.biz_layout)
    RelativeLayout bizLayout;

    @BindView(R.id.biz_uid_textview)
    TextView bizUidText;

    @BindView(R.id.biz_name_textview)
    TextView bizNameText;

    @BindView(R.id.biz_reclaim_textview)
    TextView bizReclaimText;

    @BindView(R.id.user_cell_name)
    LinearLayout userCellName;

    @BindView(R.id.biz_info_layout)
    LinearLayout bizInfoLayout;

    @BindView(R.id.button_action)
    AppImageView messageButton;

    @BindView(R.id.view_insight)
    public RelativeLayout viewInsight;

    @BindView(R.id.view_insight_icon)
    RelativeLayout viewInsightIcon;

    @BindView(R.id.image_insight_arrow)
    ImageView imageInsightArrow;

    @BindView(R.id.view_divider)
    View viewDivider;

    @BindView(R.id.image_more)
    public ImageView imageMore;

    @BindView(R.id.loading)
    FrameLayout loading;

    @BindView(R.id.biz_profile_icon_image)
    ImageView bizProfileIconImage;

    @BindView(R.id.ownerText)
    TextView ownerText;

    @BindView(R.id.layout_no_thumbnail)
    RelativeLayout noThumbnailLayout;

    @BindView(R.id.layout_with_thumbnail)
    RelativeLayout thumbnailLayout;

    @BindView(R.id.thumbnail_image)
    ImageView collageImageView;

    @BindView(R.id.addVideosButton)
    RelativeLayout addVideosButton;

    @BindView(R.id.textview_name)
    TextView name;
    private void onAddVideosClick(GeoinfoAdapter adapter, View view) {
        // Uses the cmpStatus captured at construction, not the status of the current post.
        Analytics.logEvent(cmpStatus == Campaign.STATUS_ACTIVE ? "AdGeoinfo_NoVideo_AddVideos" : "Geoinfo_NoVideo_AddVideos");

        adapter.listener.onUploadVideo();
    }

    @BindView(R.id.imageview_collect)
    ImageView collect;
    /**
     * Campaign status of the adapter's post when the holder was built, or 0 without a post. It is
     * never refreshed, so the add-videos and view-all handlers use it, while onBizClick,
     * onMessageClick and onFollowClick read the post's status afresh.
     */
    private int cmpStatus;
    public HeaderViewHolder(GeoinfoAdapter adapter, ViewGroup parent, View itemView) {
        super(adapter, parent, itemView);

        cmpStatus = adapter.geoinfoView.getPost() != null ? adapter.geoinfoView.getPost().getCmpStatus() : 0;
        // collect is used as soon as super returns, so it must already be bound by then. The
        // handler gets its GeoInfo from the view tag that bind sets.
        collect.setOnClickListener(view -> onFollowClick(adapter, view));
    }

    /**
     * Created at most once per holder, so repeated binds do not stack pre-draw listeners.
     */
    private ViewTreeObserver.OnPreDrawListener preDrawListener;
    /**
     * The last GeoInfo bound. bindBizInfo, onFollowClick and the all-videos page read it after
     * bind has returned.
     */
    private GeoInfo geoInfo;

    /**
     * Runs three scale animations on the whole row, each startAnimation replacing the one before.
     * It goes from 1.0 to 0.9 over 100 ms, then at 100 ms from 0.9 to 1.05 over 300 ms, then at
     * 400 ms from 1.05 back to 1.0 over 800 ms, ending at 1200 ms.
     */
    private void startPulseAnimation() {
        Animation scaleDown = createScaleAnimation(1.0f, 0.9f, 100);
        itemView.startAnimation(scaleDown);
        // Schedule scale up and down animations after appropriate delays
        itemView.postDelayed(() -> animateScaleUp(), 100);
        itemView.postDelayed(() -> animateScaleDown(), 400);
    }

    @Override
    public void bind(GeoinfoAdapter adapter, int position, GeoInfo geoInfo) {
        // Set first because bindBizSection, bindBizInfo and the later clicks read the field.
        this.geoInfo = geoInfo;

        // Icon and tint both follow relation.isFollowing and are reset on every bind, so a
        // recycled row does not keep the previous place's state.
        collect.setImageResource(geoInfo.relation.isFollowing ? R.drawable.ic_following_location_s : R.drawable.ic_add_location_f);
        collect.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), geoInfo.relation.isFollowing ? R.color.dark_grey : R.color.highlight)));
        // onFollowClick takes the GeoInfo from this tag rather than from the field.
        collect.setTag(geoInfo);
        // INVISIBLE rather than GONE keeps the button's space in the layout when biz.isMe() is
        // true.
        collect.setVisibility(geoInfo.biz.isMe() ? View.INVISIBLE : View.VISIBLE);

        name.setText(geoInfo.place.name);
        // Hidden on every bind; nothing in this class shows it again.
        checkInFriends.setVisibility(View.GONE);
        bindBizSection(geoInfo);
        final GeoinfoView geoinfoView = adapter.getGeoinfoView();

        // The overlay shows only while loadState holds 1; any other value hides it.
        loading.setVisibility(geoinfoView.loadState.get() == 1 ? View.VISIBLE : View.GONE);
        // Only the first bind registers the listener, so it keeps the geoinfoView of that first
        // bind.
        if (preDrawListener == null) {
            preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // Removing itself first makes this fire once, on the first frame after
                    // registration.
                    itemView.getViewTreeObserver().removeOnPreDrawListener(this);
                    // Runs after layout, so getHeight is the measured size; for example, a height
                    // of 1200 px gives an offset of 600.
                    geoinfoView.slideAnimator.setOffset(geoinfoView.getHeight() / 2);
                    // Returning true lets this frame draw.
                    return true;
                }
            };
            itemView.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
        }
        invalidateCounts(geoInfo);

        Analytics.logEvent("Geoinfo_Display");

        // With a post count of 0, no request is made and the add-videos prompt is shown instead of
        // the thumbnail.
        if(geoInfo.count.postCount != 0){
            // Asks for the place's first 30 posts. The result is only logged and used to switch
            // layouts; the image itself comes from geoinfoView.screenshot.
            Geo.getPosts(null, this.geoInfo.place.id, Pagination.create(30), false).then(new ApiCallback<Object>() {
                @Override
                public void onCompleted(Object result) {
                    List<Post> posts = (List<Post>) result;
                    Logger.info(TAG, "getPosts:" + HeaderViewHolder.this.geoInfo + ":" + posts.size());
                    thumbnailLayout.setVisibility(View.VISIBLE);
                    noThumbnailLayout.setVisibility(View.GONE);
                    // The collage is set 500 ms later through the fragment; setCollageImage checks
                    // that the view was not unbound in the meantime.
                    getFragment().postDelayed2(() -> setCollageImage(adapter), 500);
                }

                @Override
                public void onError(ResponseException exception) {
                    super.onError(exception);
                }
            });
        } else {
            thumbnailLayout.setVisibility(View.GONE);
            noThumbnailLayout.setVisibility(View.VISIBLE);
        }
        // Capped at 3: 7 posts give 3 and 0 gives 0. The click handler only tests it for being
        // above 0.
        final int maxPost = Math.min(geoInfo.count.postCount, 3);
        // Both listeners are set again on each bind, so they capture this bind's geoInfo and
        // maxPost.
        thumbnailLayout.setOnClickListener(view -> onViewAllVideosClick(maxPost, geoInfo, adapter, view));
        addVideosButton.setOnClickListener(view -> onAddVideosClick(adapter, view));
    }
    /**
     * The pivot is the view's own centre (0.5, 0.5), so the row shrinks and grows in place by the
     * same factor on both axes.
     */
    public Animation createScaleAnimation(float fromScale, float toScale, long duration) {
        ScaleAnimation scaleAnimation = new ScaleAnimation(
                fromScale, toScale, fromScale, toScale,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(duration);
        return scaleAnimation;
    }

    private void animateScaleUp() {
        Animation scaleUp = createScaleAnimation(0.9f, 1.05f, 300);
        itemView.startAnimation(scaleUp);
    }

    private void animateScaleDown() {
        Animation scaleDown = createScaleAnimation(1.05f, 1.0f, 800);
        itemView.startAnimation(scaleDown);
    }

    /**
     * Does nothing when the place had no posts at bind time. The page loads more items through
     * allFramysCallback and gets the argument's place id together with the holder's current
     * geoInfo field.
     */
    private void onViewAllVideosClick(final int maxPost, GeoInfo geoInfo, GeoinfoAdapter adapter, View view) {
        if(maxPost > 0) {
            if (cmpStatus == Campaign.STATUS_ACTIVE) {
                Analytics.logEvent("AdGeoinfo_ViewAllVideo");
            } else {
                Analytics.logEvent("Geoinfo_ViewAllVideo");
            }
            ViewAllFramysPage.openWithGeoInfo(getFragment(), "GeoinfoAllVideoView", geoInfo.place.id, null, allFramysCallback, this.geoInfo, adapter.geoinfoView.getPost());
        }
    }
    /**
     * The pulse starts 500 ms after this call, so it ends about 1700 ms after it.
     */
    public void playEntranceAnimation() {
        itemView.postDelayed(() -> startPulseAnimation(), 500);
    }

    /**
     * Adapts loadPosts to the page's loader signature; the id it receives is used as the place id.
     */
    private final ViewAllFramysPage.ItemLoader<String, String> allFramysCallback = (id, pagination, callback) -> loadPosts(id, pagination, callback);
    public void bindBizSection(GeoInfo geoInfo) {
        // Set before branching because bindBizInfo reads the field, not this parameter.
        this.geoInfo = geoInfo;
        // All three start hidden, so a recycled row shows only what a branch below turns on. If no
        // branch matches, the section stays hidden.
        divider.setVisibility(View.GONE);
        claimLayout.setVisibility(View.GONE);
        bizLayout.setVisibility(View.GONE);

        // Picks where the block state comes from. A biz id equal to "" uses the local biz.isBlock
        // and decides at once; any other id fetches the relation and applies the result
        // asynchronously.
        if (((User) geoInfo.biz).id.equals("")) {
            if (geoInfo.isClaimed() && !geoInfo.biz.isBlock) {
                divider.setVisibility(View.VISIBLE);

                // On this path the owner row becomes visible only with allowClaim set, though
                // bindBizInfo fills it either way.
                if (geoInfo.allowClaim) {
                    bizLayout.setVisibility(View.VISIBLE);
                }

                bindBizInfo();
            } else if (!TextUtils.isEmpty(geoInfo.detail.phone) && geoInfo.allowClaim && !geoInfo.biz.isBlock) {
                // The claim row needs a phone number, allowClaim and no block; a claimed place
                // never reaches this branch.
                divider.setVisibility(View.VISIBLE);

                claimLayout.setVisibility(View.VISIBLE);
                bindClaimLayout();
            }
        } else {
            // The branch tests below use the geoInfo parameter captured here, but bindBizInfo
            // reads the field as it stands when the response arrives.
            ProfileApi.getRelation(((User) geoInfo.biz).id).then(new ApiCallback<UserRelation>() {
                @Override
                public void onCompleted(UserRelation userRelation) {
                    // View changes go through runOnMainThread, since Android views may only be
                    // changed on the main thread.
                    getFragment().runOnMainThread(() -> {
                        // Only a usrBlock of exactly 1 counts as blocked.
                        boolean isBlocked = (userRelation.getUsrBlock() == 1);

                        // Unlike the empty-id path, this shows the owner row without checking
                        // allowClaim.
                        if (geoInfo.isClaimed() && !isBlocked) {
                            divider.setVisibility(View.VISIBLE);
                            bizLayout.setVisibility(View.VISIBLE);
                            bindBizInfo();
                        } else if (!TextUtils.isEmpty(geoInfo.detail.phone) && geoInfo.allowClaim && !isBlocked) {
                            divider.setVisibility(View.VISIBLE);
                            claimLayout.setVisibility(View.VISIBLE);
                            bindClaimLayout();
                        }
                    });
                }
            });
        }
    }

    /**
     * Fills the owner row from this.geoInfo.biz and wires its three click targets. Both branches
     * of bindBizSection call it.
     */
    private void bindBizInfo() {
        bizLayout.setOnClickListener(view -> onBizClick(view));

        UserUtils.loadHeadshot(getContext(), geoInfo.biz, iconImage);
        bizUidText.setText(geoInfo.biz.uid);
        bizNameText.setText(geoInfo.biz.name);
        bizColorIcon.setBackgroundResource(R.drawable.icon_profile_verified_f_p1);
        bizColorIcon.setAutoReverse(false);

        // Show the verified icon only for level 4
        if (geoInfo.biz.level == 4) {
            bizColorIcon.setVisibility(View.VISIBLE);
            ownerText.setText(getContext().getString(R.string.owner));
        } else {
            bizColorIcon.setVisibility(View.GONE);
            // Without the verified icon, the label gets a leading separator dot.
            ownerText.setText("・" + getContext().getString(R.string.owner));
        }

        // The text comes from a tagged string resource with a bold, coloured span and is hidden on
        // the next line, while its click handler is still attached.
        bizReclaimText.setText(Html.fromHtml(TextDecorator.getTaggedString(getContext(), R.string.geoinfo_biz_reclaim,"<b><font color=\"#6A9EFF\">", "</font></b>")));
        bizReclaimText.setVisibility(View.GONE);
        bizReclaimText.setOnClickListener(view -> onReclaimClick(view));

        // Hidden when the owner is the current user.
        messageButton.setVisibility(geoInfo.biz.isMe() ? View.GONE : View.VISIBLE);
        messageButton.setOnClickListener(view -> onMessageClick(view));

        // Both insight views follow UserUtils.isSelf, so they appear together or not at all.
        insightsDivider.setVisibility(UserUtils.isSelf(geoInfo.biz) ? View.VISIBLE : View.GONE);
        viewInsight.setVisibility(UserUtils.isSelf(geoInfo.biz) ? View.VISIBLE : View.GONE);
    }

    private void bindClaimLayout() {
        claimLayout.setOnClickListener((view) -> onClaimClick(view));
    }

    private void invalidateFollowerCount(GeoInfo geoInfo) {
        Logger.debug(TAG, "invalidateCount { followers: " + geoInfo.count.followerCount + " }");

        final int count = geoInfo.count.followerCount;
        // Zero and negative counts hide both the count and viewDivider. The positive branch shows
        // both again, so a recycled holder does not keep what an earlier bind left.
        // Example: 1 gets the singular label, 2 or more the plural.
        if (count == 0) {
            viewDivider.setVisibility(View.GONE);

            textFollowersCount.setVisibility(View.GONE);
        } else if (count > 0) {
            String text = "<font color=\"#000000\">" + TextDecorator.formatCompactNumber(count) + "</font>";

            text = String.format("%s %s", text, getContext().getString(geoInfo.count.followerCount <= 1 ? R.string.follower : R.string.followers));
            viewDivider.setVisibility(View.VISIBLE);
            textFollowersCount.setVisibility(View.VISIBLE);
            textFollowersCount.setText(Html.fromHtml(text));
        } else {
            viewDivider.setVisibility(View.GONE);
            textFollowersCount.setVisibility(View.GONE);
        }
    }

    /**
     * The two calls touch separate views, so their order does not change the result.
     */
    private void invalidateCounts(GeoInfo gi) {
        invalidateVideoCount(gi);
        invalidateFollowerCount(gi);
    }

    /**
     * Unlike the follower count, this label is shown on every bind, even for 0 posts.
     */
    private void invalidateVideoCount(GeoInfo gi) {
        Logger.debug(TAG, "invalidateVideoCount { videos: " + gi.count.postCount + " }");

        // Only the number sits inside the black font tag; the label is appended outside it and the
        // whole string is parsed by Html.fromHtml.
        String text = "<font color=\"#000000\">" + TextDecorator.formatCompactNumber(gi.count.postCount) + "</font>";

        text = String.format("%s %s", text, getContext().getString(R.string.videos));
        textVideosCount.setText(Html.fromHtml(text));
        textVideosCount.setVisibility(View.VISIBLE);
    }

    /**
     * Logs the ad event only for a post with campaign status 2, then calls listener.onSave if a
     * listener is set.
     */
    private void onBizClick(View _view) {
        Post post = adapter.geoinfoView.getPost();
        if (post != null && post.getCmpStatus() == 2) {
            Analytics.logEvent("AdGeoinfo_OwnerClick");
        }

        GeoinfoAdapter.ActionListener listener = adapter.listener;
        if(listener != null) {
            listener.onSave();
        }
    }

    /**
     * Reclaim and claim both end in listener.onEdit; without a listener the click does nothing.
     */
    private void onReclaimClick(View _view) {
        GeoinfoAdapter.ActionListener listener = adapter.listener;
        if(listener != null) {
            listener.onEdit();
        }
    }

    /**
     * Same status-2 logging as onBizClick, then listener.onBack.
     */
    private void onMessageClick(View _view) {
        Post post = adapter.geoinfoView.getPost();
        if (post != null && post.getCmpStatus() == 2) {
            Analytics.logEvent("AdGeoinfo_MessageClick");
        }

        GeoinfoAdapter.ActionListener listener = adapter.listener;
        if(listener != null) {
            listener.onBack();
        }
    }

    private void onClaimClick(View _view) {
        GeoinfoAdapter.ActionListener listener = adapter.listener;
        if(listener != null) {
            listener.onEdit();
        }
    }

    /**
     * Analytics and the server event are sent only when the place is not yet followed; the toggle
     * below runs in both cases.
     */
    private void onFollowClick(GeoinfoAdapter adapter, View view) {
        Post post = adapter.geoinfoView.getPost();
        if(!geoInfo.relation.isFollowing) {
            if (post != null && post.getCmpStatus() == 2) {
                Analytics.logEvent("AdGeoinfo_FollowLocationClick");
            } else {
                Analytics.logEvent("Geoinfo_FollowLocationClick");
            }

            // The report takes its ids from the post, so without a post only the analytics event
            // is logged.
            if(post != null) {
                EventApi2.report(((User) this.geoInfo.biz).id, "220", post.id, geoInfo.place.id, post.getCmpId(), 0, post.getAdId(), post.placement);
            }
        }

        final String postId = adapter.geoinfoView.getPost() == null
                ? null
                : adapter.geoinfoView.getPost().id;
        // Toggles the GeoInfo from the button's tag; view::setSelected receives the result as the
        // button's selected state.
        GeoInfoUtils.toggleCollect(getFragment(), (GeoInfo) view.getTag(), postId, view::setSelected);
    }

    /**
     * Every outcome calls callback.invoke once. A GeoInfo result or an error passes
     * an empty list. A list is passed on after pagination.updateBoundary has been given
     * the posts keyed by id.
     */
    private void loadPosts(final String placeId, final Pagination pagination, final Function1<? super List<Post>, kotlin.Unit> callback) {
        Geo.getPosts(null, placeId, pagination, false).then(new ApiCallback<Object>() {
            @Override
            public void onCompleted(Object result) {
                if (result instanceof GeoInfo) {
                    callback.invoke(com.google.common.collect.Lists.newArrayList());
                } else {
                    List<Post> posts = (List<Post>) result;

                    Logger.info(TAG, "getPosts:" + placeId + ":" + posts.size());

                    // The boundary is updated before the callback, so anything the callback
                    // triggers already sees the new boundary.
                    pagination.updateBoundary(posts, post -> ((Post) post).id);
                    callback.invoke(posts);
                }
            }

            @Override
            public void onError(ResponseException exception) {
                super.onError(exception);
                callback.invoke(com.google.common.collect.Lists.newArrayList());
            }
        });
    }
    /**
     * collageImageView is null once unbind has cleared it, which can happen during the 500 ms
     * delay; the check skips the update in that case.
     */
    private void setCollageImage(GeoinfoAdapter adapter) {
        if (collageImageView != null) {
            collageImageView.setImageBitmap(adapter.geoinfoView.screenshot);
            collageImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
    }
}
