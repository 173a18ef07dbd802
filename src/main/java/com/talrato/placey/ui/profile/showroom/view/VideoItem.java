/*
 * Shows one grid cell for a video post: a thumbnail that can be swapped for a muted preview of the
 * opening seconds, plus upload retry and progress controls and campaign or repost badges.
 * setVisitedPlace (or setPost, which keeps the current user) stores the post and user, reloads the
 * thumbnail only when the post id changes, and then calls updateControls. Upload state is never
 * cached; each query scans the Publisher task list for a task whose post equals the current one.
 * playVideo and releaseVideo switch visibility between the video view and the thumbnail, and
 * playVideo reports to the listener given to the constructor.
 */
package com.talrato.placey.ui.profile.showroom.view;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.talrato.placey.R;
import com.talrato.placey.model.post.Post;
import com.talrato.placey.model.user.User;
import com.talrato.placey.service.publish.PublishTask;
import com.talrato.placey.service.publish.Publisher;
import com.talrato.placey.ui.profile.vh.sub.VideosItemView;
import com.talrato.placey.util.AnimationUtils2;
import com.talrato.placey.util.DisplayUtils;
import com.talrato.placey.util.FeedUtils;
import com.talrato.placey.util.UserUtils;
import com.talrato.placey.widget.AppImageView;
import com.talrato.placey.widget.ProgressWheel;
import com.talrato.placey.widget.ScaleTypeVideoView;
import com.talrato.placey.widget.easyview.FreeLayout;
import com.talrato.placey.widget.shadow.AppShadowLayout;

public class VideoItem extends FreeLayout {

    @BindView(R.id.campaignView)
    public AppShadowLayout campaignView;
    @BindView(R.id.campaignIcon)
    AppImageView campaignIcon;
    @BindView(R.id.iconRepost)
    AppImageView iconRepost;
    @BindView(R.id.iconRepostLayout)
    AppShadowLayout iconRepostLayout;
    @BindView(R.id.thumbnail_image)
    public ImageView thumbnailImage;
    @BindView(R.id.poi_name_text)
    public TextView poiNameText;
    private User user;
    public Post post;
    @BindView(R.id.retry_image)
    public ImageView retryImage;
    @BindView(R.id.progress_wheel)
    public ProgressWheel progressWheel;
    private VideosItemView.VideoStatusListener listener;
    @BindView(R.id.videoView)
    ScaleTypeVideoView videoView;

    public VideoItem(Context context, VideosItemView.VideoStatusListener listener) {
        super(context);

        setId(View.generateViewId());
        this.listener = listener;
        // The view is inflated with a null root, so it has no layout params until addChildView
        // attaches it; that is why the height is set only after that call, and binding runs last
        // against this inflated view.
        View view = View.inflate(context, R.layout.profile_video_item, null);
        addChildView(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // The cell height follows half the screen width: with a 1080 px screen, 1080 / 2 - 1.5 =
        // 538.5, times 1.37 gives 737.745, truncated to 737.
        float v = DisplayUtils.getScreenWidth() / 2 - 1.5f;
        Float height = v * 1.37f;
        view.getLayoutParams().height = height.intValue();
        ButterKnife.bind(this, view);
    }

    /**
     * Returns the progress of the first task for this post that is still uploading, and 0 when
     * there is none, so a finished, failed or absent upload all read as 0.
     */
    public int getUploadingProgress() {
        for (PublishTask task : Publisher.getInstance(getContext()).listTasks()) {
            if (task.post.equals(this.post) && task.isUploading()) {
                return task.getProgress();
            }
        }
        return 0;
    }

    /**
     * True if any task for this post has failed, even while another task for the same post is
     * uploading; updateControls checks isUploading first so retry stays hidden in that case.
     */
    public boolean hasFailedUpload() {
        for (PublishTask task : Publisher.getInstance(getContext()).listTasks()) {
            if (task.post.equals(this.post) && task.isFailed()) {
                return true;
            }
        }

        return false;
    }

    public boolean isPlaying() {
        return videoView != null ? videoView.isPlaying() : false;
    }

    public boolean isUploading() {
        for (PublishTask task : Publisher.getInstance(getContext()).listTasks()) {
            if (task.post.equals(this.post) && task.isUploading()) {
                return true;
            }
        }

        return false;
    }

    public void setPost(Post post) {
        setVisitedPlace(this.user, post);
    }

    /**
     * Does nothing unless a post is set and the video view and context exist. The second argument
     * to setDataSourceFromPath is true only when no cache file exists for the post's video URL.
     */
    public void playVideo() {
        if (this.post != null) {
            if (this.videoView == null || getContext() == null) return;
            String path = FeedUtils.getVideoPath(this.getContext(), this.post.displayResources, false);
            this.videoView.setScaleType(ScaleTypeVideoView.ScaleType.CENTER_CROP);
            this.videoView.setDataSourceFromPath(path, !com.talrato.placey.base.FileSystem.getVideoUrlCacheFile(this.post.displayResources.video_url).exists());
            this.videoView.setListener(new ScaleTypeVideoView.VideoListener() {

                // Runs from the fade-out callback started in onFirstFrame: the video view is
                // hidden and the listener is asked for a preview.
                private void hideVideo(Animation animation) {
                    VideoItem.this.videoView.setVisibility(View.INVISIBLE);
                    VideoItem.this.listener.onPreviewRequested();
                }

                private void showVideo() {
                    VideoItem.this.videoView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onFirstFrame() {
                    AnimationUtils2.fadeOut(VideoItem.this.videoView, null, animation -> hideVideo(animation));
                }

                @Override
                public void onVideoStart() {
                    // The video becomes visible 300 ms after playback starts, posted through the
                    // thumbnail view's handler.
                    VideoItem.this.thumbnailImage.postDelayed(() -> showVideo(), 300L);
                }

                @Override
                public void onProgress(int progress) {
                }
            });

            this.videoView.setMute(true);
            this.videoView.setTag(path);
            // Preview at most the first 3.2 seconds
            long duration = this.post.duration > 3200L ? 3200L : this.post.duration;
            // A 5000 ms post plays from 0 to 3200; a 2000 ms post plays its whole length.
            this.videoView.playSegment(0L, duration);
        }
    }


    /**
     * The campaign badge needs an insight post with campaign status 2; for a repost the repost
     * icon is shown exactly when the badge is hidden, so the two never appear together, and a
     * non-repost never shows the repost icon.
     */
    public void updateRepostVisibility(Post post) {
        //repost
        if (post.repost.isRepost) {
            boolean isOwner = post.owner.isMe() && post.repost.isRepostedByMe;
            // for my own reposts the campaign badge also requires that I own the post
            if (post.repost.isRepostedByMe) {
                campaignView.setVisibility((post.isInsight() && post.getCmpStatus() == 2) && isOwner ? VISIBLE : GONE);
            } else {
                campaignView.setVisibility((post.isInsight() && post.getCmpStatus() == 2) ? VISIBLE : GONE);
            }
            iconRepostLayout.setVisibility(campaignView.getVisibility() == GONE ? VISIBLE : GONE);
        } else {
            campaignView.setVisibility((post.isInsight() && post.getCmpStatus() == 2) ? VISIBLE : GONE);
            iconRepostLayout.setVisibility(GONE);
        }
    }

    /**
     * Stops playback before releasing the player and brings the thumbnail back, so the cell shows
     * a still image afterwards.
     */
    public void releaseVideo() {
        if (this.videoView != null) {
            this.videoView.stopPlayback();
            this.videoView.setVisibility(View.INVISIBLE);
            this.thumbnailImage.setVisibility(View.VISIBLE);
            this.videoView.release();
        }

    }

    public void setVisitedPlace(User user, Post post) {
        // Counted as a change when either post is null or the ids differ ignoring case; rebinding
        // the same post keeps the loaded thumbnail instead of flashing the blank placeholder.
        boolean changed = this.post == null || post == null || !post.id.equalsIgnoreCase(this.post.id);
        this.user = user;
        this.post = post;
        if (changed) {
            // Cleared first so the previous post's image is not shown while the new one loads; a
            // null post leaves it blank.
            this.thumbnailImage.setImageResource(R.drawable.blank);
            if (post != null) {
                FeedUtils.loadThumbnail(this.getContext(), post.displayResources, post.id, this.thumbnailImage, null);
            }
        }

        this.updateControls();
    }

    /**
     * Upload controls appear only when UserUtils.isSelf accepts the stored user: retry needs a
     * failed upload with nothing currently uploading, and the wheel shows whenever an upload is
     * running.
     */
    public void updateControls() {
        if (UserUtils.isSelf(this.user)) {
            boolean uploading = this.isUploading();
            this.retryImage.setVisibility(!uploading && this.hasFailedUpload() ? View.VISIBLE : View.GONE);
            // Progress is scaled by 3.6, so 50 becomes 180 and 100 becomes 360.
            this.progressWheel.setProgress((int) (3.6F * (float) this.getUploadingProgress()));
            this.progressWheel.setVisibility(uploading ? View.VISIBLE : View.GONE);
        } else {
            this.retryImage.setVisibility(View.GONE);
            this.progressWheel.setVisibility(View.GONE);
        }

        // With a null post the place name and pool text keep whatever they showed before.
        if (post != null) {
            this.poiNameText.setText(post.geo.place.name);
            ((TextView)findViewById(R.id.postID)).setText("pool:\n" + post.pool);
        }
    }

}
