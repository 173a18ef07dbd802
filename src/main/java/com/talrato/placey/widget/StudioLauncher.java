/*
 * Launch button whose content is inflated from studio_launcher when the view itself finishes XML
 * inflation. Tapping it shows the login dialog to a user without an access token and otherwise
 * sends the local broadcast ev.launchStudio. On attach it forces its width and height to the
 * studio_launcher_shadow_size dimension.
 */
package com.talrato.placey.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import butterknife.ButterKnife;

import com.talrato.placey.R;
import com.talrato.placey.base.LocalBroadcast;
import com.talrato.sdk.UserConfig;
import com.talrato.placey.service.location.LocationService;
import com.talrato.placey.ui.common.LoginDialogs;
import com.talrato.placey.util.DisplayUtils;
import com.talrato.placey.widget.haptic.HapticFrameLayout;

/**
 * A button that launches the studio.
 */
public class StudioLauncher extends HapticFrameLayout {

    public StudioLauncher(Context context) {
        super(context);
    }

    public StudioLauncher(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StudioLauncher(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Public and non-final, so a subclass can supply another layout for onFinishInflate to use.
     */
    public int getLayoutResource() {
        return R.layout.studio_launcher;
    }

    private void onLaunchClick(View v) {
        // The cast requires the view's context to be an Activity.
        launchStudio(LocationService.getService((Activity) getContext()));
    }

    private void launchStudio(LocationService loc) {
            if (!UserConfig.hasAccessToken())
                LoginDialogs.create(getContext()).show();
            else
                LocalBroadcast.send(getContext(), new Intent("ev.launchStudio"));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // onFinishInflate runs only when the view comes from XML, so an instance built with a
        // constructor gets no content, background or click handling.
        ButterKnife.bind(this, FrameLayout.inflate(getContext(), getLayoutResource(), this));
        setBackgroundResource(R.drawable.tab_mainpage_shadow);
        setOnClickListener(v -> onLaunchClick(v));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        ViewGroup.LayoutParams lp = getLayoutParams();
        // Both sides take the same size, so the launcher is square whatever the XML set.
        lp.width = lp.height = DisplayUtils.getDimensionPixelSize(R.dimen.studio_launcher_shadow_size);
        setLayoutParams(lp);
    }
}
