/*
 * Draws a user's avatar inside a purple disc. The view starts hidden and is placed horizontally
 * through its left margin, taken from currentX, which setup starts just off the right side of the
 * screen. setup nests a ballSize-dp box holding a 40dp disc and a 38dp circular avatar, all
 * centred; setUser loads the user's headshot into the avatar.
 */
package com.talrato.placey.widget.ball;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.talrato.app.log.Logger;
import com.talrato.placey.R;
import com.talrato.placey.model.user.User;
import com.talrato.placey.util.DisplayUtils;
import com.talrato.placey.util.UserUtils;
import com.talrato.placey.widget.CircleImageView;
import com.talrato.placey.widget.easyview.FreeLayout;

public class UserBallView extends FreeLayout {

	/**
	 * Read only in setup, so a change affects only views created afterwards. It sizes the outer
	 * box and the off-screen start offset.
	 */
	public static int ballSize = 45;

	private static final int STATUS_IDLE = 0x1001;

	public interface OnMoveListener {
	}

	private User user;
	private CircleImageView avatarView;

	/**
	 * Assigned only here, so getStatus returns STATUS_IDLE.
	 */
	private int status = STATUS_IDLE;
	private float currentX = 0.0f;

	private int target;
	private float acceleration = 0.0f;

	public UserBallView(Context context) {
		super(context);
		setup(context);
	}

	public UserBallView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup(context);
	}

	public UserBallView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setup(context);
	}

	private void setup(Context context) {
		setVisibility(INVISIBLE);
		FreeLayout container = new FreeLayout(context);
		addChildWithRules(container, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, new int[]{RelativeLayout.CENTER_IN_PARENT});
		setWidthInDp(container, ballSize);
		setHeightInDp(container, ballSize);

		ImageView background = new ImageView(context);
		container.addChildWithRules(background, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, new int[]{RelativeLayout.CENTER_IN_PARENT});
		background.setBackgroundResource(R.drawable.purple_circle);
		setWidthInDp(background, 40);
		setHeightInDp(background, 40);

		avatarView = new CircleImageView(context);
		container.addChildWithRules(avatarView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, new int[]{RelativeLayout.CENTER_IN_PARENT});
		avatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);

		avatarView.setImageResource(R.drawable.pic_no_photo);
		setWidthInDp(avatarView, 38);
		setHeightInDp(avatarView, 38);

		// start just beyond the right edge of the screen
		currentX = DisplayUtils.getScreenWidth() + DisplayUtils.dpToPx(ballSize);
		DisplayUtils.getScreenWidth();
		// Scales with screen width. On a 1080px screen this is 0.27, so setTarget's time for a
		// 540px distance is sqrt(2*540/0.27) = sqrt(4000), truncated to 63.
		acceleration = (DisplayUtils.getScreenWidth() / 4000.0f);
	}

	public void setOnMoveListener(OnMoveListener listener) {
	}

	public Rect getRect() {
		// Horizontal bounds come from currentX and vertical bounds from the view's own height. For
		// example, a 1080px screen at 3x density gives currentX = 1080 + 135 = 1215, so a
		// 135px-wide view yields 1215..1350.
		return new Rect((int) currentX, 0, (int) currentX + getWidth(), getHeight());
	}

	public int getStatus() {
		return status;
	}

	public int getTarget() {
		return target;
	}

	public User getUser() {
		return user;
	}

	public void setDetectCollision(boolean yes) {
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Pushes currentX into the left margin whenever the size changes, using the setMarginInAbs
		// override below.
		setMarginInAbs(this, (int) currentX, 0, 0, 0);
	}

	/**
	 * Casts straight to RelativeLayout.LayoutParams, so the view passed in must carry those params
	 * or a ClassCastException follows.
	 */
	@Override
	public void setMarginInAbs(View v, int left, int top, int right, int bottom) {
		((RelativeLayout.LayoutParams) v.getLayoutParams()).setMargins(left, top, right, bottom);
	}

	public void setTarget(int x) {
		this.target = x;
		int time = (int) Math.sqrt((Math.abs(x - currentX) * 2) / acceleration);
	}

	public void setUser(User user) {
		// user must be non-null, because its id is read for the log before anything is stored.
		Logger.debug("[UserBallView setUser] " + user.id);
		this.user = user;
		UserUtils.loadHeadshot(getContext(), user, avatarView);
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
	}
}
