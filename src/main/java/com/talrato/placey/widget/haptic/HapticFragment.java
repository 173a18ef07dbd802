package com.talrato.placey.widget.haptic;

import com.talrato.placey.base.LayerFragment;

/**
 * A page shown as a tab of a HapticTabFragment: while it is the current
 * tab it may set up the host's action bar.
 */
public abstract class HapticFragment extends LayerFragment {
    public HapticFragment() {
        super(0, true);
    }

    public HapticFragment(int layoutId) {
        super(layoutId, true);
    }

    /** Called by the host after it reset its toolbar; keeps the bar as the host left it by default. */
    public void configureActionBar(HapticActionBar actionBar) {
    }

    /** How the page is shown (1: opened as a page of its own, from the settings form); the page looks the same either way. */
    public void setHapticType(int type) {
    }
}
