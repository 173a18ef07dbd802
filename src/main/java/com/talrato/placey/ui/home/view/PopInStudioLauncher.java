/*
 * StudioLauncher variant that supplies its own layout, uses a ScaleTouchHandler for press
 * feedback, and starts with its beer and star animation views hidden.
 */
package com.talrato.placey.ui.home.view;

import android.content.Context;
import android.support.rastermill.FrameSequenceImageView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import butterknife.BindView;

import com.talrato.placey.R;
import com.talrato.placey.widget.StudioLauncher;

public class PopInStudioLauncher extends StudioLauncher {

    @BindView(R.id.iv_beer) PopInBeerImageView beerImageView;
    @BindView(R.id.iv_popin_star) FrameSequenceImageView starImageView;
    @BindView(R.id.iv_pin) ImageView pinImageView;

    public PopInStudioLauncher(Context context) {
        this(context, null);
    }

    public PopInStudioLauncher(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Both constructor arguments are this launcher, so ScaleTouchHandler grows and shrinks
        // this view's own layout size on press and release.
        setCustomTouchHandler(new ScaleTouchHandler(this, this));
    }

    @Override
    public int getLayoutResource() {
        return R.layout.popin_studio_launcher;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // These fields are used right after super.onFinishInflate, so they must already be bound
        // by the time it returns.
        beerImageView.setVisibility(View.GONE);
        starImageView.setVisibility(View.GONE);
    }

}
