package com.talrato.placey.widget.ball;

import android.content.Context;
import android.view.ViewGroup;

/**
 * The nearby users' balls in the capture screen's strip (the container): each ball shown counts
 * as one bonus of the bonus rush.
 */
public class UserBallController {
    private final ViewGroup container;

    public UserBallController(Context context, ViewGroup container) {
        this.container = container;
    }

    public int getBonusCount() {
        int count = 0;
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof UserBallView) count++;
        }
        return count;
    }
}
