/*
 * Builds a white tile in code: a center-cropped image filling the tile, a 44dp gradient along its
 * bottom, and a label row with an icon or a round avatar beside single-line bold white text.
 * setData refills the tile for one entry and records which of four data kinds it holds, so the
 * getters afterwards return that entry with its index and subIndex. Since a tile can be bound many
 * times, setData first clears the stored entries and restores the visibility and icon size that an
 * earlier binding may have changed. Thumbnails are requested through FeedUtils with a callback,
 * after rect_trending_bg is set as the image.
 */
package com.talrato.placey.ui.home.discover.vh;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.talrato.bitblast.Action;
import com.talrato.placey.R;
import com.talrato.placey.model.TagPost;
import com.talrato.placey.model.showroom.ShowroomInfo;
import com.talrato.placey.model.poi.GeoInfo;
import com.talrato.placey.model.story.StreamlineUserStory;
import com.talrato.placey.ui.home.explore.ExploreData;
import com.talrato.placey.util.Analytics;
import com.talrato.placey.util.DisplayUtils;
import com.talrato.placey.util.FeedUtils;
import com.talrato.placey.util.UserUtils;
import com.talrato.placey.widget.CircleImageView;

public class DiscoverViewItem extends RelativeLayout {
    public ImageView image;
    public RelativeLayout labelContainer;
    public ImageView icon;
    public CircleImageView avatar;
    public TextView label;

    /**
     * index holds the row position passed by the holder, and subIndex holds the tile's slot, 0 to
     * 2.
     */
    private int index;
    private int subIndex;
    /**
     * At most one of these four is non-null after setData. All four stay null for placeholder row
     * types, for null data and for data of any other type.
     */
    private GeoInfo geoInfo;
    private TagPost tagPost;
    private StreamlineUserStory userStory;
    private ShowroomInfo collection;

    public DiscoverViewItem(Context context) {
        super(context);
        // A holder replaces these params with a fixed dp size when it adds the tile.
        setLayoutParams(new LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        setBackgroundColor(Color.WHITE);

        image = new ImageView(context);
        image.setId(ViewCompat.generateViewId());
        image.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setBackgroundColor(Color.WHITE);
        addView(image);

        ImageView gradient = new ImageView(context);
        gradient.setId(ViewCompat.generateViewId());
        // Views are drawn in the order they are added, so the gradient lies over the image and the
        // label row lies over both.
        gradient.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(44)));
        gradient.setImageResource(R.drawable.gradient_bottom_up_bg);
        ((RelativeLayout.LayoutParams) gradient.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        addView(gradient);

        labelContainer = new RelativeLayout(context);
        labelContainer.setId(ViewCompat.generateViewId());
        labelContainer.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ((RelativeLayout.LayoutParams) labelContainer.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        ((RelativeLayout.LayoutParams) labelContainer.getLayoutParams()).bottomMargin = DisplayUtils.dpToPx(8);
        ((RelativeLayout.LayoutParams) labelContainer.getLayoutParams()).setMarginStart(DisplayUtils.dpToPx(6));
        addView(labelContainer);

        RelativeLayout iconContainer = new RelativeLayout(context);
        iconContainer.setId(ViewCompat.generateViewId());
        iconContainer.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ((RelativeLayout.LayoutParams) iconContainer.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL);
        // The icon and the avatar share this container, and the label is placed END_OF it, so
        // whichever of the two is visible sits just before the text.
        labelContainer.addView(iconContainer);

        icon = new ImageView(context);
        icon.setId(ViewCompat.generateViewId());
        icon.setLayoutParams(new LayoutParams(DisplayUtils.dpToPx(12), DisplayUtils.dpToPx(12)));
        ((RelativeLayout.LayoutParams) icon.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL);
        // Both the icon and the avatar start GONE; each data branch of setData shows one of them.
        icon.setVisibility(View.GONE);
        iconContainer.addView(icon);

        avatar = new CircleImageView(context);
        avatar.setId(ViewCompat.generateViewId());
        avatar.setBorderWidth(DisplayUtils.dpToPx(1));
        avatar.setLayoutParams(new LayoutParams(DisplayUtils.dpToPx(16), DisplayUtils.dpToPx(16)));
        ((RelativeLayout.LayoutParams) avatar.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL);
        avatar.setVisibility(View.GONE);
        iconContainer.addView(avatar);

        label = new TextView(context);
        label.setId(ViewCompat.generateViewId());
        label.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        label.setPadding(DisplayUtils.dpToPx(6), 0, DisplayUtils.dpToPx(6), 0);
        label.setTypeface(Typeface.DEFAULT_BOLD);
        label.setTextColor(Color.WHITE);
        // setTextSize uses sp units, so this is 12sp.
        label.setTextSize(12);
        label.setSingleLine(true);
        label.setEllipsize(TextUtils.TruncateAt.END);
        ((RelativeLayout.LayoutParams) label.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL);
        ((RelativeLayout.LayoutParams) label.getLayoutParams()).addRule(RelativeLayout.END_OF, iconContainer.getId());
        labelContainer.addView(label);
    }

    public ShowroomInfo getCollection() {
        return collection;
    }

    public GeoInfo getGeoInfo() {
        return geoInfo;
    }

    public int getIndex() {
        return index;
    }

    public int getSubIndex() {
        return subIndex;
    }

    public TagPost getTagPost() {
        return tagPost;
    }

    public StreamlineUserStory getUserStory() {
        return userStory;
    }

    public void setData(ExploreData row, Object data, int index, int subIndex) {
        this.index = index;
        this.subIndex = subIndex;
        this.geoInfo = null;
        this.tagPost = null;
        this.userStory = null;
        this.collection = null;

        // Undoes an INVISIBLE left by an earlier binding with null data.
        setVisibility(View.VISIBLE);
        // row types 4 and 5 only show a gray placeholder
        if (row.getType() == 4 || row.getType() == 5) {
            image.setImageResource(R.drawable.rect_gray_bg);
            return;
        }

        if (data == null) {
            // INVISIBLE keeps the tile's space, so the grid keeps its shape and sibling tiles stay
            // where their rules place them.
            setVisibility(INVISIBLE);
            return;
        }

        // A 24dp size left by an earlier collection binding goes back to the 12dp default.
        if (icon.getLayoutParams().width == DisplayUtils.dpToPx(24)) {
            icon.getLayoutParams().width = DisplayUtils.dpToPx(12);
            icon.getLayoutParams().height = DisplayUtils.dpToPx(12);
            icon.requestLayout();
        }

        // The branches are tested in order. Data of any other type matches none of them, so the
        // tile stays visible with its earlier content and no field is set.
        if (data instanceof GeoInfo) {
            geoInfo = (GeoInfo) data;
            icon.setVisibility(VISIBLE);
            avatar.setVisibility(GONE);
            icon.setImageResource(R.drawable.location_icon_postpage_w);
            label.setText(geoInfo.place.name);
            image.setImageResource(R.drawable.rect_trending_bg);
            // Only this branch logs an event when its thumbnail loads; in every branch the error
            // callback does nothing.
            FeedUtils.loadThumbnail(getContext(), geoInfo.postMin.displayResources, geoInfo.postMin.id, image, new Action.Callback() {
                @Override
                public void onSuccess() {
                    Analytics.logEvent("Following");
                    image.setVisibility(VISIBLE);
                }

                @Override
                public void onError() { }
            });
        } else if (data instanceof TagPost) {
            tagPost = (TagPost) data;
            icon.setVisibility(VISIBLE);
            avatar.setVisibility(GONE);
            icon.setImageResource(R.drawable.hashtag_icon_20_w);
            label.setText(tagPost.tag);
            image.setImageResource(R.drawable.rect_trending_bg);
            FeedUtils.loadThumbnail(getContext(), tagPost.post.displayResources, tagPost.post.id, image, new Action.Callback() {
                @Override
                public void onSuccess() {
                    image.setVisibility(VISIBLE);
                }

                @Override
                public void onError() { }
            });
        } else if (data instanceof StreamlineUserStory) {
            userStory = (StreamlineUserStory) data;
            // The avatar replaces the icon for stories. The icon is reset to 12dp here whatever
            // size it had before, not only from 24dp.
            icon.setVisibility(GONE);
            avatar.setVisibility(VISIBLE);
            icon.getLayoutParams().width = DisplayUtils.dpToPx(12);
            icon.getLayoutParams().height = DisplayUtils.dpToPx(12);
            icon.requestLayout();
            UserUtils.loadHeadshot(getContext(), userStory.getUser(), avatar);
            // The label shows the user's uid.
            label.setText(userStory.getUser().uid);
            image.setImageResource(R.drawable.rect_trending_bg);
            FeedUtils.loadThumbnail(getContext(), userStory.getLatestPost().displayResources, userStory.getLatestPost().id, image, new Action.Callback() {
                @Override
                public void onSuccess() {
                    image.setVisibility(VISIBLE);
                }

                @Override
                public void onError() { }
            });
        } else if (data instanceof ShowroomInfo) {
            collection = (ShowroomInfo) data;
            icon.setVisibility(VISIBLE);
            avatar.setVisibility(GONE);
            // A later binding of another type puts this 24dp back to the 12dp default.
            icon.getLayoutParams().width = DisplayUtils.dpToPx(24);
            icon.getLayoutParams().height = DisplayUtils.dpToPx(24);
            icon.requestLayout();
            // The collection branch is the only one that enlarges the icon, to 24dp, and it uses
            // an album icon in place of a location or hashtag icon.
            icon.setImageResource(R.drawable.add_talrato_to_album_dia_icon);
            label.setText(collection.getSrmN());
            image.setImageResource(R.drawable.rect_trending_bg);
            FeedUtils.loadThumbnail(getContext(), collection.fPst.displayResources, collection.fPst.id, image, new Action.Callback() {
                @Override
                public void onSuccess() {
                    image.setVisibility(VISIBLE);
                }

                @Override
                public void onError() { }
            });
        }
    }
}
