/*
 * Shows a full-screen profile picture or video for the id in the "data" intent extra, picking the
 * view sizes and sources from the int "type" extra. onCreate sets the content view and binds views
 * before loadHeadshot sizes and fills them, then installs the drag handler. Dragging down on
 * freeLayout pushes viewLayout down and fades it, and closes the screen once the drag passes a
 * third of the layout height. finish stops the video and plays a slide-out, and onDestroy releases
 * the player.
 */
package com.talrato.placey.ui.profile;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.talrato.bitblast.ImageLoader;
import com.talrato.bitblast.ImageRequestCreator;
import com.talrato.placey.R;
import com.talrato.placey.util.DisplayUtils;
import com.talrato.placey.util.UserUtils;
import com.talrato.placey.widget.ScaleTypeVideoView;
import com.talrato.placey.widget.easyview.FreeLayout;

public class HeadshotActivity extends AppCompatActivity {

    @BindView(R.id.button_close)
    ImageButton mCloseButton;
    @BindView(R.id.image_view)
    ImageView mImageView;
    @BindView(R.id.videoview)
    ScaleTypeVideoView mVideoView;
    @BindView(R.id.free_layout)
    FreeLayout freeLayout;
    @BindView(R.id.view_layout)
    FrameLayout viewLayout;

    /**
     * Raw screen Y recorded at ACTION_DOWN; each later event measures the drag from it.
     */
    private float _yDelta;

    private void initView() {
        DisplayUtils.setFullScreen(this, true);
        DisplayUtils.setKeepScreenOn(this, true);
        setContentView(R.layout.activity_headshot);
        ButterKnife.bind(this);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void bindTouchListener() {
        freeLayout.setOnTouchListener((view, event) ->onFreeLayoutTouch(view, event));
    }

    private void loadHeadshot() {
        mCloseButton.setOnClickListener(v -> onCloseClick(v));
        mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mImageView.setVisibility(View.VISIBLE);
        mVideoView.setVisibility(View.INVISIBLE);

        // Types 4097 and 4098 use a square one screen width wide, while 4099 and 4100 use a
        // half-height strip; 4098 and 4100 also load a video into the video view at the same size.
        // Any other type loads nothing and leaves the image view empty.
        if (getRequestType() == 4097) {
            mImageView.getLayoutParams().width = DisplayUtils.getScreenWidth();
            mImageView.getLayoutParams().height = DisplayUtils.getScreenWidth();
            mImageView.requestLayout();
            loadHeadshotImage(getIntent().getStringExtra("data"), true, mImageView);
        } else if (getRequestType() == 4099) {
            mImageView.getLayoutParams().width = DisplayUtils.getScreenWidth();
            mImageView.getLayoutParams().height = DisplayUtils.getScreenWidth()/2;
            mImageView.requestLayout();
            loadImage(mImageView, getIntent().getStringExtra("data"));
        } else if (getRequestType() == 4098) {
            mImageView.getLayoutParams().width = DisplayUtils.getScreenWidth();
            mImageView.getLayoutParams().height = DisplayUtils.getScreenWidth();
            mImageView.requestLayout();
            loadHeadshotImage(getIntent().getStringExtra("data"), false, mImageView);

            mVideoView.getLayoutParams().width = DisplayUtils.getScreenWidth();
            mVideoView.getLayoutParams().height = DisplayUtils.getScreenWidth();
            mVideoView.requestLayout();
            loadVideo(mVideoView, getIntent().getStringExtra("data"));

        } else if (getRequestType() == 4100) {
            mImageView.getLayoutParams().width = DisplayUtils.getScreenWidth();
            mImageView.getLayoutParams().height = DisplayUtils.getScreenWidth()/2;
            mImageView.requestLayout();
            loadImage(mImageView, getIntent().getStringExtra("data"));

            mVideoView.getLayoutParams().width = DisplayUtils.getScreenWidth();
            mVideoView.getLayoutParams().height = DisplayUtils.getScreenWidth()/2;
            mVideoView.requestLayout();
            loadVideoPreview(mVideoView, getIntent().getStringExtra("data"));
        }
    }

    private int getRequestType() {
        // A missing "type" extra is treated as 4097.
        return getIntent().getIntExtra("type", 4097);
    }

    private boolean onFreeLayoutTouch(View view, MotionEvent event) {
        // X receives the raw screen Y of the event.
        final float X = event.getRawY();
        float y = 0;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            _yDelta = X;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            y = X - _yDelta;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            y = X - _yDelta;
            if (y > freeLayout.getHeight() / 3) {
                finish();
            } else {
                y = 0;
            }
        }
        // Top padding shifts the content down by the drag distance, and upward drags are ignored.
        if (y > 0) {
            viewLayout.setPadding(0, (int) y, 0, 0);
        } else {
            viewLayout.setPadding(0, 0, 0, 0);
        }
        if (y <= 0) {
            viewLayout.setAlpha( 1);
        } else if (y >= freeLayout.getHeight() / 3) {
            viewLayout.setAlpha( 0);
        } else {
            // Alpha falls linearly to 0 at a third of the height, using integer division. With a
            // 900 px layout the threshold is 300, so a 150 px drag gives 1 - 150/300 = 0.5.
            viewLayout.setAlpha( 1 - y / (freeLayout.getHeight() / 3));
        }

        // Returning true consumes the gesture from ACTION_DOWN, so the move and up events keep
        // arriving here.
        return true;
    }

    private void onCloseClick(View view) {
        finish();
    }

    private void loadVideoPreview(ScaleTypeVideoView videoView, String id) {
        videoView.setDataSourceFromPath(UserUtils.getCoverVideoUrl(this, id), true);
    }

    private void loadVideo(ScaleTypeVideoView videoView, String id) {
        videoView.setDataSourceFromPath(UserUtils.getHeadshotVideoUrl(this, id), true);
    }

    private void loadImage(ImageView imageView, String id) {
        ImageRequestCreator requester = ImageLoader.with(this);
        requester.from(UserUtils.getCoverImageUrl(this, id));
        // The image is fetched from the cover URL, stored at the cover file path and cross-faded
        // into the view.
        requester.to(UserUtils.getCoverImageFile(this, id).getPath());
        requester.crossFade();
        requester.into(imageView);
    }

    /** The user's headshot picture (the large one when large) from its stored file or URL. */
    private void loadHeadshotImage(String id, boolean large, ImageView imageView) {
        ImageLoader.with(this)
                .from(large ? UserUtils.getHeadshotLargeImageUrl(this, id) : UserUtils.getHeadshotImageUrl(this, id))
                .to((large ? UserUtils.getHeadshotLargeImageFile(this, id) : UserUtils.getHeadshotImageFile(this, id)).getPath())
                .into(imageView);
    }

    @Override
    public void finish() {
        super.finish();
        // The video view is null if finish runs before ButterKnife has bound the views.
        if (mVideoView != null) {
            mVideoView.stopVideo();
        }
        // overridePendingTransition right after finish makes the exit use these animations instead
        // of the default transition.
        overridePendingTransition(R.anim.fade_in, R.anim.slide_out_bottom);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        loadHeadshot();
        bindTouchListener();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the player for good, while finish only stopped playback.
        if (mVideoView != null) {
            mVideoView.releasePlayer();
        }
    }
}
