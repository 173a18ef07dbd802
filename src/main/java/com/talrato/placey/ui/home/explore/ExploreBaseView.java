package com.talrato.placey.ui.home.explore;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.talrato.placey.base.LayerFragment;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function3;

/**
 * A sheet laid over a page (the explore grid, the comment panel, the chat room): a top part and a
 * content part, shown over the page's view. State 0 is collapsed (only getCollapsedHeight() of it
 * shows), state 1 is open (its top at getTopOffset()). Subclasses give the content; a vertical drag
 * moves the sheet while swiping is enabled and it snaps to the nearer state on release.
 */
public abstract class ExploreBaseView extends FrameLayout {

    public static final String TAG = "ExploreBaseView";
    private static final long DEFAULT_DURATION = 250L;

    private LayerFragment fragment;
    private int state = 0;
    private boolean enableSwipe = true;
    private boolean created = false;
    private RecyclerView verticalRecyclerView;
    private RecyclerView horizontalRecyclerView;
    private Function3<? super ExploreBaseView, ? super Integer, ? super Integer, Unit> onViewStateChangeListener;
    private kotlin.jvm.functions.Function0<Unit> onTouchDismissCallback;
    private Function3<? super ExploreBaseView, ? super Integer, ? super Integer, Unit> onSwipeListener;

    private final int touchSlop;
    private float downY;
    private float downTranslation;
    private boolean dragging;

    public ExploreBaseView(LayerFragment fragment) {
        super(fragment.requireContext());
        this.fragment = fragment;
        this.touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    // ---- content, given by subclasses

    /** A layout inflated into the sheet before the top and content views; 0 for none. */
    protected int getLayoutResource() {
        return 0;
    }

    protected View createTopContentView(Context context) {
        return null;
    }

    protected View createContentView(Context context) {
        return null;
    }

    /** The content, for sheets that give it here instead of createContentView. */
    protected View onCreateView(Context context) {
        return null;
    }

    /** Called once the content is in place. */
    protected void onViewCreated(View view) {
    }

    /** Called when the sheet is hidden and removed. */
    protected void onDestroy() {
    }

    public int getCollapsedHeight() {
        return 0;
    }

    public int getTopOffset() {
        return 0;
    }

    public int getPanelHeight() {
        return getHeight();
    }

    /** Whether the content list is scrolled to its top, so a downward drag moves the sheet. */
    public boolean isVerticalAtTop() {
        return verticalRecyclerView == null || !verticalRecyclerView.canScrollVertically(-1);
    }

    // ---- host

    public LayerFragment getParentFragment() {
        return fragment;
    }

    public LayerFragment getFragment() {
        return fragment;
    }

    public void setParentFragment(LayerFragment fragment) {
        this.fragment = fragment;
    }

    public Activity getActivity() {
        return fragment == null ? null : fragment.getActivity();
    }

    public boolean isAdded() {
        return fragment != null && fragment.isAdded() && getParent() != null;
    }

    public void postAction(Function0<Unit> action) {
        post(action::invoke);
    }

    public void runOnUiThread(Function0<Unit> action) {
        post(action::invoke);
    }

    public void setVerticalRecyclerView(RecyclerView recyclerView) {
        this.verticalRecyclerView = recyclerView;
    }

    public void setHorizontalRecyclerView(RecyclerView recyclerView) {
        this.horizontalRecyclerView = recyclerView;
    }

    public RecyclerView getHorizontalRecyclerView() {
        return horizontalRecyclerView;
    }

    // ---- state

    public int getState() {
        return state;
    }

    public boolean getEnableSwipe() {
        return enableSwipe;
    }

    public void setEnableSwipe(boolean enableSwipe) {
        this.enableSwipe = enableSwipe;
    }

    public Function3<? super ExploreBaseView, ? super Integer, ? super Integer, Unit> getOnViewStateChangeListener() {
        return onViewStateChangeListener;
    }

    /** Told (sheet, previous state, new state) on each state change. */
    public void setOnViewStateChangeListener(Function3<? super ExploreBaseView, ? super Integer, ? super Integer, Unit> listener) {
        this.onViewStateChangeListener = listener;
    }

    public void setState(int newState) {
        notifyViewStateChanged(newState, DEFAULT_DURATION);
    }

    public void scrollToState(int newState) {
        notifyViewStateChanged(newState, DEFAULT_DURATION);
    }

    public void notifyViewStateChanged(int newState) {
        notifyViewStateChanged(newState, DEFAULT_DURATION);
    }

    /** Moves the sheet to the state's position over duration ms and tells the listener. */
    public void notifyViewStateChanged(int newState, long duration) {
        int previous = state;
        state = newState;
        animate().translationY(positionOf(newState)).setDuration(Math.max(0L, duration)).start();
        if (onViewStateChangeListener != null) {
            onViewStateChangeListener.invoke(this, previous, newState);
        }
    }

    private float positionOf(int s) {
        if (s == 1) return getTopOffset();
        int height = getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;
        return Math.max(getTopOffset(), height - getCollapsedHeight());
    }

    // ---- showing

    /** Builds the content on first use, lays the sheet over the page's view and opens it. */
    public void show() {
        if (!created) {
            created = true;
            LinearLayout column = new LinearLayout(getContext());
            column.setOrientation(LinearLayout.VERTICAL);
            if (getLayoutResource() != 0) {
                LayoutInflater.from(getContext()).inflate(getLayoutResource(), this, true);
            }
            View top = createTopContentView(getContext());
            if (top != null) column.addView(top);
            View content = createContentView(getContext());
            if (content == null) content = onCreateView(getContext());
            if (content != null) {
                column.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
            }
            addView(column, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            onViewCreated(content != null ? content : column);
        }
        if (getParent() == null && fragment != null && fragment.getView() instanceof ViewGroup) {
            ((ViewGroup) fragment.getView()).addView(this,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        setVisibility(VISIBLE);
        bringToFront();
        notifyViewStateChanged(1, DEFAULT_DURATION);
    }

    /** Collapses the sheet and takes it off the page. */
    public void hide() {
        notifyViewStateChanged(0, 0L);
        setVisibility(GONE);
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        onDestroy();
    }

    /** Called while the user drags the sheet: (sheet, its top in px, its state before the drag). */
    public void setOnSwipeListener(Function3<? super ExploreBaseView, ? super Integer, ? super Integer, Unit> listener) {
        onSwipeListener = listener;
    }

    /** How visible what lies under the sheet's top should be: 0 with the sheet open, 1 collapsed. */
    public float alphaForTopMargin(int topMargin) {
        float open = positionOf(1), collapsed = positionOf(0);
        if (collapsed <= open) return 1f;
        return Math.max(0f, Math.min(1f, (topMargin - open) / (collapsed - open)));
    }

    /** Runs when the user swipes the sheet down to its collapsed state. */
    public void setOnTouchDismissCallback(kotlin.jvm.functions.Function0<Unit> callback) {
        onTouchDismissCallback = callback;
    }

    // ---- dragging

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!enableSwipe) return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getRawY();
                downTranslation = getTranslationY();
                dragging = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getRawY() - downY;
                // Downward drags move the sheet only while its list is at the top.
                dragging = Math.abs(dy) > touchSlop && (dy < 0 ? state == 0 : isVerticalAtTop());
                return dragging;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!enableSwipe) return super.onTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getRawY();
                downTranslation = getTranslationY();
                return true;
            case MotionEvent.ACTION_MOVE:
                float y = downTranslation + ev.getRawY() - downY;
                setTranslationY(Math.max(positionOf(1), Math.min(positionOf(0), y)));
                if (onSwipeListener != null) onSwipeListener.invoke(this, (int) getTranslationY(), state);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                float middle = (positionOf(0) + positionOf(1)) / 2f;
                int newState = getTranslationY() < middle ? 1 : 0;
                notifyViewStateChanged(newState, DEFAULT_DURATION);
                if (newState == 0 && ev.getActionMasked() == MotionEvent.ACTION_UP && onTouchDismissCallback != null) {
                    onTouchDismissCallback.invoke();
                }
                return true;
            default:
                return super.onTouchEvent(ev);
        }
    }
}
