package com.talrato.placey.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

public class ProfileLinearLayoutManager extends AppLinearLayoutManager {


    public boolean scrollEnabled = true;

    public ProfileLinearLayoutManager(Context context) {
        super(context);
    }

    public ProfileLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Any exception thrown by super.Y0 is printed and swallowed, never rethrown.
     */
    @Override
    public void Y0(RecyclerView.v recycler, RecyclerView.a0 state) {
        try {
            super.Y0(recycler, state);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the public scrollEnabled flag, which callers can toggle.
     */
    @Override
    public boolean m() {
        return scrollEnabled;
    }
}
