/*
 * Renders one explore grid cell, small or large, for whatever model object it is given, and in the
 * large variant runs a muted inline video preview and reports how long it was watched. setData
 * clears the previously bound model, picks a branch by the item's runtime class, fills the title,
 * pin, avatar and badge views, loads a cover image and, for large cells, calls initVideo.
 * initVideo stores the video path and registers the player listeners. playVideo then either starts
 * a ready player or loads its source and lets the first-frame callback start it. pauseVideo and
 * the completion listener send at most one watch record per start, using recordPending and the
 * playbackState the player reports.
 */
package com.talrato.placey.ui.home.explore.vh;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.support.rastermill.FrameSequenceImageView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.talrato.app.log.Logger;
import com.talrato.bitblast.Action;
import com.talrato.placey.R;
import com.talrato.placey.base.LayerFragment;
import com.talrato.placey.base.prefs.AppConfig;
import com.talrato.placey.base.prefs.UserPrefs;
import com.talrato.placey.model.Explore;
import com.talrato.placey.model.PlacePost;
import com.talrato.placey.model.TagPost;
import com.talrato.placey.model.Trending;
import com.talrato.placey.model.ads.AdsPost;
import com.talrato.placey.model.ads.Campaign;
import com.talrato.placey.model.poi.GeoInfo;
import com.talrato.placey.model.poi.Place;
import com.talrato.placey.model.post.Post;
import com.talrato.placey.model.showroom.ShowroomInfo;
import com.talrato.placey.model.story.StreamlineUserStory;
import com.talrato.placey.model.user.User;
import com.talrato.placey.model.user.UserPost;
import com.talrato.placey.ui.home.explore.ExploreData;
import com.talrato.placey.util.AdsActionLauncher;
import com.talrato.placey.util.Analytics;
import com.talrato.placey.util.FeedUtils;
import com.talrato.placey.util.NetworkUtils;
import com.talrato.placey.util.UserUtils;
import com.talrato.placey.util.VideoCacheUtils;
import com.talrato.placey.widget.CircleImageView;
import com.talrato.placey.widget.ScaleTypeVideoView;
import com.talrato.placey.widget.styled.NewLikeButton;
import com.talrato.sdk.api.EventApi2;

public class DiscoverViewItem extends FrameLayout {

	private static final String TAG = DiscoverViewItem.class.getSimpleName();
	private Object data;
	/**
	 * Positions passed to setData and returned as they are by getIndex and getSubIndex; nothing
	 * else in this class reads them.
	 */
	private int index;
	private int subIndex;

	private GeoInfo geoInfo;
	private TagPost tagPost;
	private StreamlineUserStory userStory;
	private AdsPost adsPost;
	private ShowroomInfo collection;
	private Explore explore;
	private Trending trending;
	private PlacePost placePost;
	private Post post;

	/**
	 * Fixed at construction; it selects the layout and decides whether the video, like and
	 * call-to-action views exist at all.
	 */
	private boolean isLarge = false;
	/**
	 * Path handed to initVideo; playVideo loads it into the player when the player is not ready,
	 * and the log lines print it.
	 */
	private String videoUrl = "";
	
	/**
	 * Last state reported through onStateChanged. recordVideoPosition counts a preview at state 1
	 * at once, and at state 0 only after two seconds.
	 */
	private int playbackState = 0;
	/**
	 * Raised each time playVideo starts playback and cleared by the first record sent, so pause
	 * and completion together send one record per start.
	 */
	private boolean recordPending = false;
	/**
	 * Holds !FeedUtils.isVideoCached as computed at bind time, so true means the video was not
	 * cached then; it becomes the second argument of setDataSourceFromPath.
	 */
	private boolean playFromCache = false;

	/**
	 * These four are assigned only by the large constructor and stay null for small cells. Code
	 * that touches them must run only when isLarge is true; playVideo is the only method that
	 * checks videoView for null.
	 */
	public ScaleTypeVideoView videoView;
	public NewLikeButton likeButton;
	public FrameSequenceImageView likeAnimationView;
	public TextView actionButton;
	public ImageView imageView;
	public TextView badgeView;
	public ImageView pinIcon;
	public CircleImageView avatarView;
	public TextView titleView;

	/**
	 * The Boolean is unboxed into isLarge, so passing null throws.
	 */
	public DiscoverViewItem(Context context, Boolean large) {
		super(context);
		setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		setBackgroundColor(Color.WHITE);
		isLarge = large;
		if (isLarge) {
			LayoutInflater.from(getContext()).inflate(R.layout.item_discover_view_large, this);
			videoView = findViewById(R.id.discoverVideoView);
			likeButton = findViewById(R.id.discoverLikeView);
			likeAnimationView = findViewById(R.id.discoverDoubleTapView);
			actionButton = findViewById(R.id.discoverActionButton);
		} else {
			LayoutInflater.from(getContext()).inflate(R.layout.item_discover_view_small, this);
		}
		// Both layouts are expected to supply these IDs, since findViewById returns null for any
		// ID that is absent; setData hides the cell when pinIcon is null.
		imageView = findViewById(R.id.discoverImageView);
		badgeView = findViewById(R.id.discoverBadgeView);
		pinIcon = findViewById(R.id.discoverPinIconView);
		avatarView = findViewById(R.id.discoverAvatarView);
		titleView = findViewById(R.id.discoverTitleView);
		AppConfig config = AppConfig.getInstance(getContext());
		// pool_tv is used without a null check, so both layouts must contain it. It shows only
		// when AppConfig reports the pool as visible, and setData writes the pool value into it
		// for Explore and Trending items.
		findViewById(R.id.pool_tv).setVisibility(config.isPoolVisible() ? VISIBLE : GONE);
	}

	/**
	 * Inflates nothing and leaves every view field null. For such an instance playVideo returns at
	 * once, and setData hides the cell for types other than 5 and 6 because pinIcon is null.
	 */
	public DiscoverViewItem(Context context) {
		super(context);
	}

	/**
	 * Reports how far the video of the current trending item or post was watched.
	 */
	private void recordVideoPosition(int adsPlacement, long videoPosition) {
		// Records go out only when a Trending or a Post is bound. Explore, GeoInfo, TagPost and
		// the other items leave both null, so their playback is never reported.
		if (trending != null || post != null) {
			// The analytics event fires when the player last reported state 1, or state 0 with at
			// least two seconds watched. For example, 2500 ms gives 2.5 and passes, while 1800 ms
			// gives 1.8 and does not.
			if ((playbackState == 0 && videoPosition / 1000.0f >= 2.0f) || playbackState == 1) {
				// Placements 0, 1 and 2 each select their own event name; any other value sends no
				// event, though the record below is still sent.
				if (adsPlacement == 0) {
					Analytics.track("Trending_BigVideoPreview");
				} else if (adsPlacement == 1) {
					Analytics.track("Discover_VideoPreview");
				} else if (adsPlacement == 2) {
					Analytics.track("Hashtag_BigVideoPreview");
				}
			}
			try {
				// Placement code for the record: "24" for placement 0, "27" for 2, and empty for 1
				// or any other value.
				String placement = "";
				if (adsPlacement == 0) {
					placement = "24";
				} else if (adsPlacement == 2) {
					placement = "27";
				}
				// Trending type 3 is an ad entry, so the record is built from trending.ads with
				// its ad id and campaign asset source. Otherwise it uses trending.userPost.post,
				// or the bound Post when no Trending is set.
				if (trending != null && trending.type == 3) {
					Post ads = trending.ads;
					Logger.log(TAG, "addRecord Trending.TYPE_ADS " + ads.placement + " videoPosition:" + videoPosition / 1000.0f);
					// Position and duration are sent in seconds as floats, so 12345 ms becomes
					// 12.345; the owner's following state is sent as 1 or 0.
					EventApi2.sendRecord(ads.owner.id, "403", ads.id, ads.geo.place.id, ads.getCmpId(), ads.owner.isFollowing() ? 1 : 0, ads.getAdId(), placement, null, videoPosition / 1000.0f,
							(float) videoView.getDuration() / 1000f, String.valueOf(ads.campaign.getAssetSource()), ads.pool);
				} else {
					// This local shadows the post field, so the lines that follow use whichever
					// post was chosen here.
					Post post = trending != null ? trending.userPost.post : this.post;
					Logger.log(TAG, "addRecord else " + post.placement + " videoPosition:" + videoPosition / 1000.0f);
					EventApi2.sendRecord(post.owner.id, "403", post.id, post.geo.place.id, post.getCmpId(), post.owner.isFollowing() ? 1 : 0, null,
							placement, null, videoPosition / 1000.0f, (float) videoView.getDuration() / 1000f, null, post.pool);
				}
			} catch (Exception e) {
				// Any exception while building or sending the record, such as from a null geo,
				// owner or campaign, is logged and dropped, so playback control goes on.
				Logger.log(TAG, "addRecord e:" + e.toString());
			}
		}
	}

	private void initVideo(String localVideoPath, boolean shouldCache, int adsPlacement) {
		// Both values are kept for playVideo, which loads them into the player only when it is not
		// yet ready.
		videoUrl = localVideoPath;
		playFromCache = shouldCache;
		// The cover image stays visible until playVideo starts a ready player.
		imageView.setVisibility(View.VISIBLE);
		// The != compares references, so the player is reset unless getPath returns this very
		// String object.
		if (localVideoPath != videoView.getPath()) {
			videoView.reset();
		}
		// The listener is replaced on every bind, so a reused view's callbacks use the latest
		// adsPlacement and read playWhenPrepared as it stands when the frame arrives.
		videoView.setListener(new ScaleTypeVideoView.VideoListener() {
			@Override
			public void onFirstFrame() {
				// Only playVideo sets playWhenPrepared, and only when it had to load the source. A
				// requested play therefore starts on the first frame; otherwise the player pauses
				// at position 0, which also flushes any pending record.
				if (playWhenPrepared) {
					playVideo();
				} else {
					pauseVideo(adsPlacement);
				}
			}

			@Override
			public void onVideoEnd() {
				Logger.log(TAG, "initVideo onVideoEnd");
				// Shows the cover again when the player reports the end of the video.
				imageView.setVisibility(VISIBLE);
			}

			@Override
			public void onVideoPrepared() {
				Logger.log(TAG, "initVideo onVideoPrepared videoUrl: " + localVideoPath + " mPlayVideoWhenPrepared: " + playWhenPrepared);
			}

			@Override
			public void onStateChanged(int stateCompat) {
				// Stored for recordVideoPosition's preview rule.
				playbackState = stateCompat;
			}
		});
		// On completion the full duration is reported as the watched position.
		videoView.setOnVideoCompletedListener(() -> {
			onVideoCompleted(adsPlacement);
		});
		videoView.setMute(true);
		videoView.setTag(localVideoPath);
		// Preparation starts at bind time, before any playVideo call.
		videoView.prepare();
	}

	private void onVideoCompleted(int adsPlacement) {
		// Sends only when a start is still unreported, then clears the flag so a later pause does
		// not send a second record for the same start.
		if(recordPending) {
			recordVideoPosition(adsPlacement, videoView.getDuration());
			recordPending = false;
		}
	}

	private void onTrendingVideoLikeClick(View view) {
		// The event is tracked only when likeButton.isLiked() returns true at click time;
		// otherwise the click sends nothing.
		if (likeButton.isLiked()) {
			Analytics.track("Trending_BigVideoLike");
		}
	}

	private void onTrendingAdCtaClick(Post ads, LayerFragment from, View view) {
		Analytics.track("Trending_BigAd_CTAClick");
		// Placement becomes "13" only while a Trending is bound. For an Explore ad this.trending
		// is null, so the "16" set by setData remains.
		if (trending != null) {
			ads.placement = "13";
		}
		AdsActionLauncher.launch(this.getContext(), from, ads);
	}

	private void onHashtagAdCtaClick(Post ads, LayerFragment from, View view) {
		Analytics.track("Hashtag_BigAd_CTAClick");
		// This is wired only from setData's Post branch, where this.trending is null, so there the
		// placement keeps its current value.
		if (trending != null) {
			ads.placement = "13";
		}
		AdsActionLauncher.launch(this.getContext(), from, ads);
	}

	private void onHashtagVideoLikeClick(View view) {
		// Same rule as the trending like handler, but with the hashtag event name.
		if (likeButton.isLiked()) {
			Analytics.track("Hashtag_BigVideoLike");
		}
	}
	
	public boolean isLarge() {
		return this.isLarge;
	}

	/**
	 * Set by playVideo when it has to load the source and cleared by pauseVideo; onFirstFrame
	 * reads it to decide between play and pause.
	 */
	private boolean playWhenPrepared = false;
	/**
	 * True from a started playback until pauseVideo; playVideo uses it to ignore repeat calls.
	 */
	private boolean isPlaying = false;

	public boolean isPlaying() {
		return isPlaying;
	}

	public AdsPost getAdsPost() {
		return this.adsPost;
	}

	public ShowroomInfo getCollection() {
		return this.collection;
	}

	public Explore getExplore() {
		return this.explore;
	}

	public GeoInfo getGeoInfo() {
		return this.geoInfo;
	}

	public int getIndex() {
		return index;
	}

	public PlacePost getPlacePost() {
		return placePost;
	}

	public Post getPost() {
		return post;
	}

	public int getSubIndex() {
		return subIndex;
	}

	public TagPost getTagPost() {
		return this.tagPost;
	}

	public Trending getTrending() {
		return this.trending;
	}

	public StreamlineUserStory getUserStory() {
		return this.userStory;
	}

	public long getVideoCurrentPosition(){
		// Returns 0 until the player is prepared; like getVideoDuration, it needs a large cell
		// because videoView is used unchecked.
		if(videoView.isPrepared()){
			return videoView.getCurrentPosition();
		}
		return 0;
	}

	public long getVideoDuration() {
		if (videoView.isPrepared()) {
			return videoView.getDuration();
		}
		return 0;
	}

	public void pauseVideo(int adsPlacement) {
		Logger.log(TAG, "pauseVideo videoUrl:" + videoUrl  + " this:" + this);
		// The pending record is sent with the current position before the seek below resets it to
		// 0.
		if (recordPending) {
			recordVideoPosition(adsPlacement, videoView.getCurrentPosition());
			recordPending = false;
		}
		videoView.pause();
		// Rewinding means the next playVideo starts from the beginning.
		videoView.seekTo(0);
		// Clearing this stops a later first frame from auto-starting playback.
		playWhenPrepared = false;
		isPlaying = false;
		imageView.setVisibility(View.VISIBLE);
	}

	public void playVideo() {
		// Ignores calls while already playing and calls on instances that have no video view.
		if (videoView == null || isPlaying)
			return;
		Logger.log(TAG, "playVideo videoUrl: " + videoUrl + " this: " + this + " mIsPlaying " + isPlaying + " isVideoPreparing: " + videoView.isPreparing());
		// Playback proceeds when autoplay is off in UserPrefs or the device is on Wi-Fi; with
		// autoplay on and no Wi-Fi the call does nothing.
		if (!UserPrefs.getInstance(getContext()).isAutoPlayEnabled() || NetworkUtils.isWifiConnected(getContext())) {
			if (videoView.isReady()) {
				// For a ready player the cover is hidden and playback starts, and isPlaying and
				// recordPending are raised so the next pause or completion sends a record.
				imageView.setVisibility(GONE);
				videoView.prepare();
				videoView.setLooping(true, 3);
				videoView.start();
				isPlaying = true;
				recordPending = true;
			} else {
				// The checks run in the order post, adsPost, placePost, trending, so caching is
				// cancelled only for the first bound model; within a Trending, userPost is
				// preferred over ads.
				if (post != null) {
					VideoCacheUtils.cancelCachePost(getContext(), post);
				} else if (adsPost != null) {
					VideoCacheUtils.cancelCachePost(getContext(), adsPost);
				} else if (placePost != null){
					VideoCacheUtils.cancelCachePost(getContext(), placePost);
				} else if (trending != null){
					if(trending.userPost != null){
						VideoCacheUtils.cancelCachePost(this.getContext(), trending.userPost);
					} else if (trending.ads != null) {
						VideoCacheUtils.cancelCachePost(this.getContext(), trending.ads);
					}
				}
				// Loads the stored path and raises playWhenPrepared, so onFirstFrame calls
				// playVideo again instead of pausing; isPlaying stays false until then.
				videoView.setDataSourceFromPath(videoUrl, playFromCache);
				playWhenPrepared = true;
			}
		}
	}

	/**
	 * data only selects the branch by its type. item is the item actually shown. The per-item
	 * fields from geoInfo to post are cleared first, so their getters report only what this
	 * call binds.
	 */
	public void setData(ExploreData data, Object item, int index, int subIndex, int adsPlacement, LayerFragment from){
		this.data = item;
		this.index = index;
		this.subIndex = subIndex;
		geoInfo = null;
		tagPost = null;
		userStory = null;
		adsPost = null;
		collection = null;
		explore = null;
		trending = null;
		placePost = null;
		post = null;
		// Like and call-to-action buttons are hidden on every large bind; only the user-post and
		// ad paths below show them again.
		if (isLarge) {
			likeButton.setVisibility(GONE);
			actionButton.setVisibility(GONE);
		}

		// Restores visibility, since an earlier bind may have left the cell INVISIBLE.
		setVisibility(VISIBLE);
		// Types 5 and 6 skip all item binding and reach the else branch at the end.
		if (data.getType() != 5 && data.getType() != 6) {
			// A null item, or a cell without pinIcon, stays invisible but still takes up its
			// space.
			if (item == null || pinIcon == null) {
				setVisibility(View.INVISIBLE);
				return;
			}
			// The branches are tested in order, so an item matching more than one class takes the
			// first matching branch.
			if (item instanceof GeoInfo) {
				geoInfo = (GeoInfo) item;
				pinIcon.setVisibility(View.GONE);
				avatarView.setVisibility(GONE);
				badgeView.setVisibility(GONE);
				pinIcon.setImageResource(R.drawable.ic_pin_f);
				pinIcon.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.label_dark_l1)));
				titleView.setText(geoInfo.place.name);
				imageView.setImageResource(R.drawable.blank);
				Action.Callback loadCallback = new Action.Callback() {
					@Override
					public void onError() {

					}

					@Override
					public void onSuccess() {
						// The screen event is tracked on every successful cover load for a GeoInfo
						// cell, so each bind of one counts again.
						Analytics.trackScreen("Feed_Trending");
						imageView.setVisibility(View.VISIBLE);
					}
				};
				if (isLarge) {
					// Large cells get a snapshot and a prepared video from postMin; small cells
					// only load a small cover.
					FeedUtils.loadVideoSnapshot(this.getContext(), geoInfo.postMin.displayResources, geoInfo.postMin.id, imageView,loadCallback);
					initVideo(FeedUtils.getVideoPath(getContext(), geoInfo.postMin.displayResources, false), !FeedUtils.isVideoCached(getContext(), geoInfo.postMin.displayResources), adsPlacement);
				} else {
					FeedUtils.loadVideoSmallCover(this.getContext(), geoInfo.postMin.displayResources, geoInfo.postMin.id, imageView,loadCallback);
				}
			} else if (item instanceof Explore || item instanceof Trending){
				// These locals shadow the fields. Only this.explore or this.trending is assigned,
				// so recordVideoPosition reports a Trending entry but never an Explore one.
				Explore explore = null;
				Trending trending = null;
				int type = 0;
				GeoInfo geo = null;
				UserPost userPost = null;
				Post ads = null;
				if(item instanceof Explore){
					explore = (Explore)item;
					this.explore = explore;
					type = explore.getType();
					geo = explore.getPoi();
					userPost = explore.getUserPost();
					ads = explore.getAds();
					// Explore items must carry both a user post and an ad, since both get
					// placement "16" without null checks.
					userPost.post.placement = "16";
					ads.placement = "16";
					TextView pool_round = findViewById(R.id.pool_tv);
					pool_round.setText("pool:\n" + explore.getUserPost().post.pool);
				} else {
					trending = (Trending)item;
					this.trending = trending;
					type = trending.type;
					geo = trending.poi;
					userPost = trending.userPost;
					ads = trending.ads;
					// A Trending may lack either part. The pool text then falls back from the user
					// post's pool to the ad's.
					if (userPost != null) {
						userPost.post.placement = "13";
					}
					if (ads != null) {
						ads.placement = "13";
					}
					TextView pool_round = findViewById(R.id.pool_tv);
					pool_round.setText("pool:\n" + (userPost != null ? userPost.post.pool : ads.pool));
				}
				// Only types 1 and 3 bind views. Any other type leaves every view other than the
				// like and CTA buttons showing what the previous item set.
				switch(type) {
					case 1:
						User owner = userPost.user;
						Post post = userPost.post;
						// INVISIBLE, unlike GONE, keeps the pin's space in the layout;
						// requestLayout asks for a new measure after the change.
						pinIcon.setVisibility(View.INVISIBLE);
						avatarView.setVisibility(View.VISIBLE);
						badgeView.setVisibility(GONE);
						pinIcon.requestLayout();
						UserUtils.loadHeadshot(this.getContext(), owner, avatarView);
						titleView.setText(owner.uid);
						imageView.setImageResource(R.drawable.blank);
						// The cover is made visible here directly, because this case's load
						// callback does nothing.
						imageView.setVisibility(View.VISIBLE);
						Action.Callback loadCallback = new Action.Callback() {
							@Override
							public void onError() {

							}

							@Override
							public void onSuccess() {

							}
						};
						if (isLarge) {
							FeedUtils.loadVideoSnapshot(this.getContext(), post.displayResources, post.id, imageView,loadCallback);
							likeButton.setVisibility(View.VISIBLE);
							likeAnimationView.setVisibility(View.GONE);
							actionButton.setVisibility(View.GONE);
							// The like state comes from the post, with isFavorite deciding whether
							// the button starts selected.
							likeButton.setPost(post, false);
							likeButton.setSelected(post.isFavorite);
							likeButton.setOnClickListener(v -> {onTrendingVideoLikeClick(v);});
							likeButton.setLikeAnimationView(likeAnimationView);
							initVideo(FeedUtils.getVideoPath(getContext(), post.displayResources, false), !FeedUtils.isVideoCached(getContext(), post.displayResources), adsPlacement);
						} else {
							FeedUtils.loadVideoSmallCover(this.getContext(), post.displayResources, post.id, imageView,loadCallback);
						}
						break;
					case 3:
						Campaign campaign = ads.campaign;
						// Setting VISIBLE and then GONE leaves the pin hidden; the icon and tint
						// are still applied.
						pinIcon.setVisibility(View.VISIBLE);
						pinIcon.setVisibility(GONE);
						pinIcon.setImageResource(R.drawable.ic_pin_f);
						pinIcon.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.label_dark_l1)));
						avatarView.setVisibility(GONE);
						titleView.setText(ads.geo.getName());
						badgeView.setVisibility(VISIBLE);
						imageView.setImageResource(R.drawable.blank);
						Action.Callback loadCallback3 = new Action.Callback() {
							@Override
							public void onError() {

							}

							@Override
							public void onSuccess() {
								imageView.setVisibility(View.VISIBLE);
							}
						};
						if (isLarge) {
							FeedUtils.loadVideoSnapshot(this.getContext(), ads.displayResources, ads.id, imageView,loadCallback3);
							likeButton.setVisibility(View.GONE);
							likeAnimationView.setVisibility(View.GONE);
							// The call-to-action shows only for a non-empty action type;
							// getActionType is dereferenced, so it must not return null.
							if (!ads.getActionType().isEmpty()) {
								actionButton.setVisibility(View.VISIBLE);
								actionButton.setText(AdsActionLauncher.getActionText(this.getContext(), ads.getActionType()));
								// ads is reassigned earlier in the method, so the lambda cannot
								// capture it; this effectively final copy is captured instead.
								Post finalAds = ads;
								actionButton.setOnClickListener(v -> {
									onTrendingAdCtaClick(finalAds, from, v);
								});
							} else {
								actionButton.setVisibility(View.GONE);
							}
							initVideo(FeedUtils.getVideoPath(getContext(), ads.displayResources, false), !FeedUtils.isVideoCached(getContext(), ads.displayResources), adsPlacement);
						} else {
							FeedUtils.loadVideoSmallCover(this.getContext(), ads.displayResources, ads.id, imageView,loadCallback3);
						}
						break;
				}
			} else if (item instanceof PlacePost) {
				placePost = (PlacePost) item;
				Place placeInfo = placePost.placeInfo;
				// posts must hold at least one entry, and its campaign must be set, since both are
				// used without checks.
				Post firstPost = placePost.posts.get(0);
				boolean inCampaign = firstPost.campaign.inCampaign();
				pinIcon.setVisibility(View.VISIBLE);
				// A post in a campaign is shown ad-style, with the geo name and the badge;
				// otherwise the cell shows the place name without a badge. Both paths load only
				// the small cover, even in large cells, and neither calls initVideo.
				if (inCampaign) {
					pinIcon.setVisibility(GONE);
					pinIcon.setImageResource(R.drawable.ic_pin_f);
					pinIcon.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.label_dark_l1)));
					avatarView.setVisibility(View.GONE);
					titleView.setText(firstPost.geo.getName());
					badgeView.setVisibility(View.VISIBLE);
					imageView.setImageResource(R.drawable.blank);
					FeedUtils.loadVideoSmallCover(this.getContext(), firstPost.displayResources, firstPost.id, imageView, new Action.Callback() {
						@Override
						public void onSuccess() {
							imageView.setVisibility(View.VISIBLE);
						}

						@Override
						public void onError() {

						}
					});
				} else {
					pinIcon.setVisibility(GONE);
					pinIcon.setImageResource(R.drawable.ic_pin_f);
					pinIcon.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.label_dark_l1)));
					badgeView.setVisibility(View.GONE);
					avatarView.setVisibility(View.GONE);
					titleView.setText(placeInfo.name);
					imageView.setImageResource(R.drawable.blank);
					FeedUtils.loadVideoSmallCover(this.getContext(), firstPost.displayResources, firstPost.id, imageView, new Action.Callback() {
						@Override
						public void onSuccess() {
							imageView.setVisibility(View.VISIBLE);
						}

						@Override
						public void onError() {

						}
					});
				}
			} else if (item instanceof TagPost) {
				tagPost = (TagPost) item;
				pinIcon.setVisibility(View.VISIBLE);
				avatarView.setVisibility(GONE);
				badgeView.setVisibility(GONE);
				// The hashtag icon is shown with the tag as the title; this branch sets no tint.
				pinIcon.setImageResource(R.drawable.hashtag_icon_20_w);
				titleView.setText(tagPost.tag);
				imageView.setImageResource(R.drawable.blank);
				Action.Callback loadCallback2 = new Action.Callback() {
					@Override
					public void onError() {

					}

					@Override
					public void onSuccess() {
						imageView.setVisibility(View.VISIBLE);
					}
				};
				if(isLarge) {
					FeedUtils.loadVideoSnapshot(this.getContext(), tagPost.post.displayResources, tagPost.post.id, imageView,loadCallback2);
					initVideo(FeedUtils.getVideoPath(getContext(), tagPost.post.displayResources, false), !FeedUtils.isVideoCached(getContext(), tagPost.post.displayResources), adsPlacement);
				} else {
					FeedUtils.loadVideoSmallCover(this.getContext(), tagPost.post.displayResources, tagPost.post.id, imageView,loadCallback2);
				}
			} else if (item instanceof StreamlineUserStory) {
				userStory = (StreamlineUserStory) item;
				pinIcon.setVisibility(View.INVISIBLE);
				avatarView.setVisibility(View.VISIBLE);
				badgeView.setVisibility(View.GONE);
				pinIcon.requestLayout();
				// The story's user supplies the avatar and title, while getLatestPost supplies the
				// cover and the video.
				UserUtils.loadHeadshot(this.getContext(),userStory.getUser(), avatarView);
				titleView.setText(userStory.getUser().uid);
				imageView.setImageResource(R.drawable.blank);
				Action.Callback loadCallback1 = new Action.Callback() {
					@Override
					public void onError() {

					}

					@Override
					public void onSuccess() {
						imageView.setVisibility(View.VISIBLE);
					}
				};
				if(isLarge) {
					FeedUtils.loadVideoSnapshot(this.getContext(), userStory.getLatestPost().displayResources, userStory.getLatestPost().id, imageView,loadCallback1);
					initVideo(FeedUtils.getVideoPath(getContext(), userStory.getLatestPost().displayResources, false), !FeedUtils.isVideoCached(getContext(), userStory.getLatestPost().displayResources), adsPlacement);
				} else {
					FeedUtils.loadVideoSmallCover(this.getContext(), userStory.getLatestPost().displayResources, userStory.getLatestPost().id, imageView,loadCallback1);
				}
			} else if (item instanceof AdsPost) {
				// The title comes from the wrapped post's place name; no like or call-to-action is
				// shown even in large cells.
				adsPost = (AdsPost) item;
				pinIcon.setVisibility(View.GONE);
				avatarView.setVisibility(GONE);
				badgeView.setVisibility(VISIBLE);
				pinIcon.setImageResource(R.drawable.ic_pin_f);
				pinIcon.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.label_dark_l1)));
				titleView.setText(adsPost.getPost().geo.place.name);
				imageView.setImageResource(R.drawable.blank);
				Action.Callback loadCallback1 = new Action.Callback() {
					@Override
					public void onError() {

					}

					@Override
					public void onSuccess() {
						imageView.setVisibility(View.VISIBLE);
					}
				};
				if(isLarge) {
					FeedUtils.loadVideoSnapshot(this.getContext(), adsPost.getPost().displayResources, adsPost.getPost().id, imageView,loadCallback1);
					initVideo(FeedUtils.getVideoPath(getContext(), adsPost.getPost().displayResources, false), !FeedUtils.isVideoCached(getContext(), adsPost.getPost().displayResources), adsPlacement);
				} else {
					FeedUtils.loadVideoSmallCover(this.getContext(), adsPost.getPost().displayResources, adsPost.getPost().id, imageView,loadCallback1);
				}
			} else if (item instanceof ShowroomInfo){
				// The collection's title comes from getSrmN, and its media from the fPst post.
				this.collection = (ShowroomInfo) item;
				pinIcon.setVisibility(View.VISIBLE);
				avatarView.setVisibility(View.GONE);
				badgeView.setVisibility(View.GONE);
				pinIcon.requestLayout();
				pinIcon.setImageResource(R.drawable.add_talrato_to_album_dia_icon);
				titleView.setText(collection.getSrmN());
				imageView.setImageResource(R.drawable.blank);
				Action.Callback loadCallback1 = new Action.Callback() {
					@Override
					public void onError() {

					}

					@Override
					public void onSuccess() {
						imageView.setVisibility(View.VISIBLE);
					}
				};
				if(isLarge) {
					FeedUtils.loadVideoSnapshot(this.getContext(), collection.fPst.displayResources, collection.fPst.id, imageView,loadCallback1);
					initVideo(FeedUtils.getVideoPath(getContext(), collection.fPst.displayResources, false), !FeedUtils.isVideoCached(getContext(), collection.fPst.displayResources), adsPlacement);
				} else {
					FeedUtils.loadVideoSmallCover(this.getContext(), collection.fPst.displayResources, collection.fPst.id, imageView,loadCallback1);
				}
			} else if (item instanceof Post) {
				Post post = (Post) item;
				this.post = post;
				User owner = post.owner;
				// A post in a campaign is shown as an ad whose call-to-action goes through
				// onHashtagAdCtaClick; any other post is shown as a user post with a like button.
				if (post.campaign.inCampaign()) {
					pinIcon.setVisibility(View.VISIBLE);
					pinIcon.setVisibility(GONE);
					pinIcon.setImageResource(R.drawable.ic_pin_f);
					pinIcon.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.label_dark_l1)));
					avatarView.setVisibility(View.GONE);
					titleView.setText(this.post.geo.getName());
					badgeView.setVisibility(View.VISIBLE);
					imageView.setImageResource(R.drawable.blank);
					Action.Callback loadCallback3 = new Action.Callback() {
						@Override
						public void onError() {

						}

						@Override
						public void onSuccess() {
							imageView.setVisibility(View.VISIBLE);
						}
					};
					if (isLarge) {
						FeedUtils.loadVideoSnapshot(this.getContext(), this.post.displayResources, this.post.id, imageView,loadCallback3);
						likeButton.setVisibility(View.GONE);
						likeAnimationView.setVisibility(View.GONE);
						// The copy gives the lambda a fixed reference to the post bound now, even
						// if this.post changes on a later bind.
						Post finalPost = this.post;
						if (!finalPost.getActionType().isEmpty()) {
							actionButton.setVisibility(View.VISIBLE);
							actionButton.setText(AdsActionLauncher.getActionText(this.getContext(), this.post.getActionType()));
							actionButton.setOnClickListener(v -> {
								onHashtagAdCtaClick(finalPost, from, v);
							});
						} else {
							actionButton.setVisibility(View.GONE);
						}
						initVideo(FeedUtils.getVideoPath(getContext(), this.post.displayResources, false), !FeedUtils.isVideoCached(getContext(), this.post.displayResources), adsPlacement);
					} else {
						FeedUtils.loadVideoSmallCover(this.getContext(), this.post.displayResources, this.post.id, imageView, loadCallback3);
					}
				} else {
					pinIcon.setVisibility(View.INVISIBLE);
					avatarView.setVisibility(View.VISIBLE);
					badgeView.setVisibility(View.GONE);
					pinIcon.requestLayout();
					UserUtils.loadHeadshot(this.getContext(), owner, avatarView);
					titleView.setText(owner.uid);
					imageView.setImageResource(R.drawable.blank);
					Action.Callback loadCallback2 = new Action.Callback() {
						@Override
						public void onError() {

						}

						@Override
						public void onSuccess() {
							imageView.setVisibility(View.VISIBLE);
						}
					};
					if (isLarge) {
						FeedUtils.loadVideoSnapshot(this.getContext(), this.post.displayResources, this.post.id, imageView,loadCallback2);
						likeButton.setVisibility(View.VISIBLE);
						likeAnimationView.setVisibility(View.GONE);
						actionButton.setVisibility(View.GONE);
						likeButton.setPost(this.post, false);
						likeButton.setSelected(this.post.isFavorite);
						likeButton.setOnClickListener(v -> {
							onHashtagVideoLikeClick(v);
						});
						likeButton.setLikeAnimationView(likeAnimationView);
						initVideo(FeedUtils.getVideoPath(getContext(), this.post.displayResources, false), !FeedUtils.isVideoCached(getContext(), this.post.displayResources), adsPlacement);
					} else {
						FeedUtils.loadVideoSmallCover(this.getContext(), this.post.displayResources, this.post.id, imageView,loadCallback2);
					}
				}
			}
		} else {
			// For types 5 and 6 only the cover is blanked; the title, avatar, pin and video keep
			// what the previous bind set.
			imageView.setImageResource(R.drawable.blank);
			return;
		}
	}
}
