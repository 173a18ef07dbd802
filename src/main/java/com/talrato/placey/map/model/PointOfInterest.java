package com.talrato.placey.map.model;

import android.text.TextUtils;

import java.util.stream.Collectors;
import com.talrato.app.stream.Stream;
import com.talrato.placey.map.clustering.MapItem;
import com.talrato.placey.model.poi.GeoInfo;
import com.talrato.placey.model.poi.Place;
import com.talrato.placey.model.post.Post;
import com.talrato.placey.model.post.PostMin;
import com.talrato.placey.model.user.User;
import com.talrato.placey.model.user.UserGeo;
import com.talrato.placey.util.FeedUtils;
import com.talrato.placey.util.TimeFormatter;
import com.google.android.gms.maps.model.LatLng;
import com.google.common.base.MoreObjects;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/**
 * A map marker built around a place, with optional post, user, counts and detail. equals matches
 * on place and user, while hashCode uses place alone, so equal points always share a hash. Weight
 * is stored on the place itself, and WEIGHT_COMPARATOR with sort orders points by weight. When
 * both weights are zero, the comparator falls back to post time and then id. copyFrom and the
 * GeoInfo factories share the source objects' references rather than copying them.
 */
public class PointOfInterest implements MapItem {
    public Place place = new Place();
    public GeoInfo.GeoCount count = new GeoInfo.GeoCount();
    public GeoInfo.Detail detail = new GeoInfo.Detail();
    public PostMin post = new PostMin();
    public User user = new User();
    public boolean isAvatar = false;
    public boolean isGoGlobal = false;

    /**
     * The Boolean is unboxed into the primitive field, so passing null throws
     * NullPointerException. user and isAvatar keep their defaults.
     */
    public static PointOfInterest from(GeoInfo poi, Boolean isGoGlobal) {
        PointOfInterest point = new PointOfInterest();
        point.place = poi.place;
        point.count = poi.count;
        point.detail = poi.detail;
        point.post = poi.postMin;
        point.isGoGlobal = isGoGlobal;
        return point;
    }

    public static PointOfInterest from(GeoInfo poi) {
        PointOfInterest point = new PointOfInterest();
        point.place = poi.place;
        point.count = poi.count;
        point.detail = poi.detail;
        point.post = poi.postMin;
        return point;
    }

    public static PointOfInterest from(Post post) {
        return FeedUtils.toPointOfInterest(post);
    }

    public UserGeo toAvatarGeo() {
        return new UserGeo(user, place, post);
    }

    public String getId() {
        return place.id;
    }

    @Override
    public boolean equals(Object o) {
        // Object.equals here is an identity check, so the same instance is equal without comparing
        // fields.
        if (super.equals(o)) {
            return true;
        }
        if (o instanceof PointOfInterest) {
            PointOfInterest anotherPoi = (PointOfInterest) o;
            return anotherPoi.place.equals(place) && anotherPoi.user.equals(user);
        }

        return false;
    }

    @Override
    public int hashCode() {
        return place.hashCode();
    }

    @Override
    public float getWeight() {
        return place.weighting;
    }

    public void setWeight(float weight) {
        // This writes to the shared Place instance, so any other point holding the same place sees
        // the new weight.
        place.weighting = weight;
    }

    public String getCaptionOrPlace() {
        // An empty caption falls back to the place name.
        return !post.description.isEmpty() ? post.description : place.name;
    }

    public boolean isCampaign() {
        return post != null && post.campaign.getStatus() == 2;
    }

    public boolean hasCaption() {
        return !post.description.isEmpty();
    }

    public boolean hasPost() {
        // A post counts as present only if it is non-null and has a non-empty id. The default
        // PostMin passes only when its id is non-empty.
        return post != null && !TextUtils.isEmpty(post.id);
    }

    public boolean isIn24Hr() {
        if (!hasPost()) return false;
        return TimeFormatter.getDaysAgo(post.createdAt) < 1;
    }

    /**
     * If poi has no post, this returns true, even when this point has none either. Equal createdAt
     * values also count as newer.
     */
    public boolean isNewerThan(PointOfInterest poi) {
        if (!poi.hasPost()) return true;
        if (!hasPost()) return false;
        return post.createdAt >= poi.post.createdAt;
    }

    @Override
    public LatLng getPosition() {
        return place.getPosition();
    }

    @Override
    public String getTitle() {
        return place.name;
    }

    @Override
    public String getSnippet() {
        return null;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("id", place.id)
                .add("name", place.name)
                .add("position", place.getPosition())
                .add("weight", getWeight())
                .add("post", post)
                .add("isAvatar", isAvatar)
                .toString();
    }

    /**
     * Sorts in descending order of weight, so 0.8 comes before 0.5. Only when both weights are
     * exactly 0 does it fall back to post time, newest first. If both times are 0 too, it falls
     * back to id in descending order. Equal non-zero weights compare as 0.
     */
    public static final Comparator<PointOfInterest> WEIGHT_COMPARATOR = (lhs, rhs) -> {
        if (lhs.getWeight() == 0 && rhs.getWeight() == 0) {
            long l = lhs.post.createdAt;
            long r = rhs.post.createdAt;
            if (l == 0 && r == 0) return rhs.getId().compareTo(lhs.getId());
            // If only one createdAt is 0, the point with the non-zero time comes first, because it
            // compares as newer.
            return Long.compare(rhs.post.createdAt, l);
        } else {
            return Float.compare(rhs.getWeight(), lhs.getWeight());
        }
    };
    public static List<PointOfInterest> sort(Collection<PointOfInterest> poiList) {
        return Stream.<PointOfInterest>of(poiList).sorted(WEIGHT_COMPARATOR).collect(Collectors.toList());
    }

    /**
     * Every field is shared by reference rather than copied. isGoGlobal keeps this object's own
     * value.
     */
    public void copyFrom(PointOfInterest poi) {
        place = poi.place;
        count = poi.count;
        detail = poi.detail;
        post = poi.post;
        user = poi.user;
        isAvatar = poi.isAvatar;
    }
}
