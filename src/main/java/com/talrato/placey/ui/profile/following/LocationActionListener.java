/*
 * Handles taps on location rows. A place without posts opens the map at that place; a place with
 * posts first fetches one post and leaves the outcome to LocationPostsCallback.
 */
package com.talrato.placey.ui.profile.following;

import com.talrato.placey.base.LayerFragment;
import com.talrato.placey.ui.search.SearchMultipleMapPage;
import com.talrato.placey.model.poi.GeoInfo;
import com.talrato.placey.widget.LoadingIndicator;
import com.talrato.sdk.Pagination;
import com.talrato.sdk.api.Geo;

class LocationActionListener implements FollowingLocationsPage.LocationAdapter.ActionListener {
    final FollowingLocationsPage page;


    LocationActionListener(FollowingLocationsPage followingLocationsPage) {
        page = followingLocationsPage;
    }

    @Override
    public void onShowOnMap(GeoInfo geoInfo) {
        // Opens the map at the tapped place.
        SearchMultipleMapPage.Companion.start((LayerFragment) page.getParentFragment(), geoInfo, geoInfo.getPosition(), 14.5f);

    }

    @Override
    public void onCollect(GeoInfo geoInfo) {
        // The indicator stays up until LocationPostsCallback dismisses it when the request
        // completes.
        LoadingIndicator.show(page.getContext());
        // The callback uses only the first returned post.
        Geo.getPosts(null, geoInfo.place.id, Pagination.create(1), false)
                .then(new LocationPostsCallback(this, geoInfo));
    }
}
