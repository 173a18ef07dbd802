/*
 * Finishes a row tap that needed posts. onCompleted dismisses the loading indicator and then, on
 * the main thread, opens either the map or a post viewer. A GeoInfo result or an empty list falls
 * back to the map. Otherwise the first post is shown as a one-item page, in a presenter scoped to
 * the one tapped place.
 */
package com.talrato.placey.ui.profile.following;

import com.talrato.placey.base.LayerFragment;
import com.talrato.placey.model.poi.GeoInfo;
import com.talrato.placey.model.post.Post;
import com.talrato.placey.ui.post.PostCubePresenter;
import com.talrato.placey.ui.post.PostCubePresenters;
import com.talrato.placey.util.FeedUtils;
import com.talrato.placey.widget.LoadingIndicator;
import com.talrato.sdk.ApiCallback;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class LocationPostsCallback extends ApiCallback<Object> {
    final LocationActionListener listener;
    final GeoInfo geoInfo;

    LocationPostsCallback(LocationActionListener listener, GeoInfo geoInfo) {
        super();
        this.listener = listener;
        this.geoInfo = geoInfo;
    }

    private void handleResult(Object obj, GeoInfo geoInfo) {
        // A GeoInfo response opens the map at the returned place, not at the tapped one.
        if (obj instanceof GeoInfo) {
            listener.onShowOnMap((GeoInfo) obj);
            return;
        }
        List list = (List) obj;
        if (list.isEmpty()) {
            listener.onShowOnMap(geoInfo);
            return;
        }

        List feedsByPage = Lists.newArrayList();
        feedsByPage.add(Lists.newArrayList(new Post[]{(Post) list.get(0)}));
        // The tapped place's id is both the only place in scope and the current place; the
        // presenter opens within the parent fragment.
        PostCubePresenter<Object, String> presenter = PostCubePresenters.openWithPlaces((LayerFragment) listener.page.getParentFragment(), null, Collections.singletonList(geoInfo.getId()), geoInfo.getId(), new ArrayList<>(), "");
        presenter.getArguments().putString("view_source", "profile_following");
        FeedUtils.openPresenter((LayerFragment) listener.page.getParentFragment(), presenter, feedsByPage, null);

    }

    @Override
    public void onCompleted(Object obj) {
        // Dismissed before the hand-off to the main thread.
        LoadingIndicator.dismiss();
        listener.page.runOnMainThread(() -> handleResult(obj, geoInfo));
    }
}
