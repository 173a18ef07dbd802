/*
 * Renders a story as a small icon view inflated from story_view: a circular icon with highlight,
 * badge, name and text, or an animated avatar in place of the bubble. setStory records the story,
 * resets shared state and picks one of three bind paths by type, which load images through
 * ImageLoader, UserUtils, FeedUtils or AvatarDownloader. The highlight and badge setters check
 * whether the avatar view is on screen, so the bind paths set avatar and bubble visibility before
 * calling them. The avatar download finishes asynchronously and is applied on the UI thread only
 * if the same story is still bound.
 */
package com.talrato.placey.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.rastermill.FrameSequence;
import android.support.rastermill.FrameSequenceDrawable;
import android.support.rastermill.FrameSequenceImageView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.talrato.bitblast.ImageLoader;
import com.talrato.bitblast.Action;
import com.talrato.bitblast.ImageRequestCreator;
import com.talrato.placey.R;
import com.talrato.placey.base.FileSystem;
import com.talrato.placey.model.story.PlaceStory;
import com.talrato.placey.model.story.Story;
import com.talrato.placey.model.story.UserStory;
import com.talrato.placey.model.user.User;
import com.talrato.placey.util.AvatarDownloader;
import com.talrato.placey.util.Analytics;
import com.talrato.placey.util.DisplayUtils;
import com.talrato.placey.util.FeedUtils;
import com.talrato.placey.util.UserUtils;

import java.io.File;
import java.io.FileInputStream;

/**
 * An "snapshot" icon that represents a {@link com.talrato.placey.model.story.Story}
 */
public class StoryIconView extends FrameLayout
{
	/**
	 * Taken from the siv_a_placeholder attribute and shown in the icon until a story is bound.
	 */
	private Drawable placeholder;
	/**
	 * Set first in setStory and compared by reference when an avatar download finishes.
	 */
	private Story story;
    @BindView(R.id.tv_name)
    TextView name;
    @BindView(R.id.tv_text)
    TextView text;
    @BindView(R.id.iv_icon)
    CircleImageView icon;
    @BindView(R.id.iv_highlight)
    ImageView highlight;
    @BindView(R.id.iv_loading)
    ImageView loading;
    @BindView(R.id.iv_avatar)
    FrameSequenceImageView avatar;
    @BindView(R.id.iv_badge)
    ImageView badge;
    @BindView(R.id.bubble_story_view)
    View bubbleStoryView;
    @BindView(R.id.avatar_view)
    ViewGroup avatarView;

    public StoryIconView(Context context) {
		this(context, null, 0);
	}

	public StoryIconView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * A custom placeholder is read only when attrs are given; with the one-argument constructor
	 * none is set.
	 */
	public StoryIconView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StoryIconView);
			if (a.hasValue(R.styleable.StoryIconView_siv_a_placeholder))
				placeholder = a.getDrawable(R.styleable.StoryIconView_siv_a_placeholder);
			a.recycle();
		}
		ensureInflated();
	}

	/**
	 * Guarded by the child count, so calls from both the constructor and onFinishInflate inflate
	 * and bind only once; the bound fields are null until it has run.
	 */
	public void ensureInflated() {
		if (getChildCount() == 0) {
			inflate(getContext(), R.layout.story_view, this);
			ButterKnife.bind(this);
			if (placeholder != null)
				icon.setImageDrawable(placeholder);
			highlight.setVisibility(View.GONE);
			hideLoading();
		}
	}

	public Story getStory() {
		return story;
	}

    public void showLoading() {
        if (avatarView.isShown()) return; // Don't show loading spinner
        Animation rotate = loading.getAnimation();
        // A spin already running is left alone, so repeated calls do not restart it; a new one
        // turns 360 degrees about the centre every 500 ms, linearly and without end.
        if (rotate == null || rotate.hasEnded()) {
            rotate = new RotateAnimation(0, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotate.setInterpolator(new LinearInterpolator());
            rotate.setRepeatCount(Animation.INFINITE);
            rotate.setDuration(500);
            loading.setVisibility(View.VISIBLE);
            loading.startAnimation(rotate);
        }
    }

	public void hideLoading() {
        // Clearing the animation lets the next showLoading find none and start a fresh spin.
        loading.clearAnimation();
        loading.setVisibility(View.GONE);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		ensureInflated();
	}

	public void setBadge(int drawableRes) {
		badge.setImageResource(drawableRes);
	}

	public void setBadgeVisible(boolean visible) {
        // While the avatar view is on screen the badge stays hidden unless the story's user is the
        // current user; this branch casts the bound story to UserStory.
        if (avatarView.isShown() && !((UserStory)story).getUser().isMe()) {
            badge.setVisibility(View.GONE);
            return;
        }
		badge.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void setBorderWidth(int width) {
		icon.setBorderWidth(width);
	}

	public void setHighlightEnabled(boolean enabled) {
        // isShown also needs every ancestor visible; with the avatar view showing, the highlight
        // is forced off whatever the argument.
        if (avatarView.isShown()) {
            highlight.setSelected(false);
            return;
        }
		highlight.setSelected(enabled);
    }

	public void setHighlightVisible(boolean visible) {
        if (avatarView.isShown()) {
            highlight.setVisibility(View.GONE);
            return;
        }
		highlight.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * type 1 binds the story thumbnail, 2 the animated avatar, and any other value the fixed-size
	 * placeholder layout.
	 */
	public void setStory(Story story, int type) {
		this.story = story;
        // Highlight, loading, badge and icon alpha are reset so nothing from an earlier story
        // carries over into this reused view; the bind methods set them again.
        highlight.setVisibility(View.GONE);
        hideLoading();
        badge.setVisibility(View.GONE);
        icon.setImageAlpha(0xFF);

        // Users are labelled by uid and places by name; other story types keep whatever name text
        // was there.
        if (story instanceof UserStory) {
            name.setText(((UserStory) story).getUser().uid);
        } else if (story instanceof PlaceStory) {
            name.setText(((PlaceStory) story).getPlace().name);
        }

        text.setVisibility(View.GONE);

        if (1 == type) {
            bindStoryIcon(story);
        } else if (2 == type) {
            bindAvatarIcon(story);
        } else {
            bindPlaceholderIcon(story);
        }
	}

    private void bindStoryIcon(Story story) {
        // A latest post with cmp status 2 gets the thumbnail load with an analytics event on
        // success; the text line shows only for story type "2", and the bubble drops to half
        // opacity when nothing is unread.
        if (story.getLastPost().getCmpStatus() == 2) {
            bubbleStoryView.setVisibility(View.VISIBLE);
            avatarView.setVisibility(View.GONE);
            text.setVisibility(story.getType().equals("2") ? View.VISIBLE : View.GONE);
            String postId = story.getLatestPost().id;
            ImageRequestCreator request = ImageLoader.with(getContext());
            request.from(FeedUtils.getVideoThumbnailPath(story.getLatestPost().displayResources));
            request.to(FileSystem.getSnapshotCacheFile(story.getLatestPost().displayResources).getPath());
            request.placeholder(R.drawable.no_photo_poi);
            request.error(R.drawable.no_photo_poi);
            request.into(icon, new Action.Callback() {
                @Override
                public void onSuccess() {
                    Analytics.logEvent("Feed_24hr");
                }

                @Override
                public void onError() {}
            });
            badge.setVisibility(View.GONE);
            setHighlightVisible(true);
            setHighlightEnabled(story.hasUnread(getContext()));
            bubbleStoryView.setAlpha(story.hasUnread(getContext()) ? 1.f : 0.5f);
        }

        // This branch runs whatever the cmp status, so user stories then load the headshot into
        // the same icon and other stories issue the thumbnail request again.
        if (story instanceof UserStory) {
            avatarView.setVisibility(View.GONE);
            bubbleStoryView.setVisibility(View.VISIBLE);

            User user = ((UserStory) story).getUser();
            UserUtils.loadHeadshot(getContext(), user, icon);
            // Placed after the avatar view is hidden, so the isShown checks in the highlight
            // setters let these values through.
            setHighlightVisible(true);
            setHighlightEnabled(story.hasUnread(getContext()));
            bubbleStoryView.setAlpha(story.hasUnread(getContext()) ? 1.f : 0.5f);
        } else {
            avatarView.setVisibility(View.GONE);
            bubbleStoryView.setVisibility(View.VISIBLE);
            String postId = story.getLatestPost().id;
            // The request reads from the latest post's video thumbnail path, targets its snapshot
            // cache file and uses no_photo_poi as both placeholder and error image.
            ImageRequestCreator request = ImageLoader.with(getContext());
            request.from(FeedUtils.getVideoThumbnailPath(story.getLatestPost().displayResources));
            request.to(FileSystem.getSnapshotCacheFile(story.getLatestPost().displayResources).getPath());
            request.placeholder(R.drawable.no_photo_poi);
            request.error(R.drawable.no_photo_poi);
            request.into(icon);
            badge.setVisibility(View.GONE);
            setHighlightVisible(true);
            setHighlightEnabled(story.hasUnread(getContext()));
            bubbleStoryView.setAlpha(story.hasUnread(getContext()) ? 1.f : 0.5f);
        }
    }

    private void bindAvatarIcon(Story story) {
        if (story instanceof UserStory) {
            User user = ((UserStory) story).getUser();
            avatarView.setVisibility(View.VISIBLE);
            bubbleStoryView.setVisibility(View.GONE);
            // These loading frames stay until onAvatarFileReady swaps in the downloaded sequence,
            // and remain if no usable file arrives.
            avatar.setImageResource(R.drawable.loading_tom_24h);
            // The callback captures this story so a result arriving after a rebind can be told
            // apart.
            AvatarDownloader.download(getContext(), user.id, story.getLatestPost().id, file -> onAvatarFileReady(story, file));
        } else {
            avatarView.setVisibility(View.GONE);
            bubbleStoryView.setVisibility(View.VISIBLE);
            FeedUtils.loadThumbnail(getContext(), story.getLatestPost().displayResources, story.getLatestPost().id, icon);
        }
    }

    private void bindPlaceholderIcon(Story story) {
        bubbleStoryView.setVisibility(View.VISIBLE);
        avatarView.setVisibility(View.GONE);
        name.setVisibility(View.GONE);
        // The placeholder layout fixes the bubble at 64 dp square with no margins and hides the
        // name.
        DisplayUtils.setSize(bubbleStoryView, DisplayUtils.dpToPx(64f), DisplayUtils.dpToPx(64f));
        DisplayUtils.setMargins(bubbleStoryView, 0, 0, 0, 0);

        if (story instanceof UserStory) {
            User user = ((UserStory) story).getUser();
            // Stories with nothing unread are drawn at alpha 0x80, about half of the opaque 0xFF.
            icon.setImageAlpha(story.hasUnread(getContext()) ? 0xFF : 0x80);
            UserUtils.loadHeadshot(getContext(), user, icon);
        } else if (story instanceof PlaceStory) {
            String postId = story.getId();
            ImageRequestCreator request = ImageLoader.with(getContext());
            request.from(FeedUtils.getVideoThumbnailPath(((PlaceStory) story).getPost().displayResources));
            request.to(FileSystem.getSnapshotCacheFile(((PlaceStory) story).getPost().displayResources).getPath());
            request.placeholder(R.drawable.no_photo_poi);
            request.error(R.drawable.no_photo_poi);
            request.into(icon);
        } else {
            // Stories that are neither user nor place stories load a sticker thumbnail keyed by
            // the story id.
            String poiId = story.getId();
            ImageRequestCreator request = ImageLoader.with(getContext());
            request.from(FeedUtils.getStickerThumbnailPath(getContext(), poiId));
            request.to(FileSystem.getVideoThumbnailById(poiId).getPath());
            request.placeholder(R.drawable.no_photo_poi);
            request.error(R.drawable.no_photo_poi);
            request.into(icon);
        }
    }

    /**
     * The result is moved to the UI thread through the Activity; if the context is no Activity,
     * or the view has been bound to another story by then, the file is ignored.
     */
    private void onAvatarFileReady(Story story, File file) {
        if (!(getContext() instanceof Activity))
            return;
        ((Activity) getContext()).runOnUiThread(() -> {
            // Reference comparison: binding a different but equal story object also discards the
            // file.
            if (story == this.story)
                showAvatarFrames(file);
        });
    }

    private void showAvatarFrames(File file) {
        // A null or missing file leaves the loading frames in place.
        if (file == null || !file.exists())
            return;
        // Try-with-resources closes the stream after decoding; any decode or I/O failure is
        // printed and the avatar keeps its previous image.
        try (FileInputStream is = new FileInputStream(file)) {
            avatar.setImageDrawable(new FrameSequenceDrawable(FrameSequence.decodeStream(is)));
            avatarView.setVisibility(View.VISIBLE);
            avatar.startAnimation();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
