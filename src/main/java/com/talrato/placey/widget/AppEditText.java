/*
 * EditText that reports the Done action and a released back key to an optional listener.
 */
package com.talrato.placey.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.appcompat.widget.AppCompatEditText;

public class AppEditText extends AppCompatEditText {
    public AppEditText(Context context) {
        super(context);
    }

    public AppEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Done notifies the listener first, and the default handling still runs afterward. Other
     * action codes get only the default handling.
     */
    @Override
    public void onEditorAction(int actionCode) {
        if (actionCode == EditorInfo.IME_ACTION_DONE && editListener != null) {
            editListener.onSearchAction(this);
        }
        super.onEditorAction(actionCode);
    }

    /**
     * Runs before the input method sees the key. Only the release of back is offered to the
     * listener. A true result consumes it, while down events and a false result go to the default
     * handling.
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
            if (editListener != null && editListener.onBackKey(this)) {
                return true;
            }
        }
        return super.onKeyPreIme(keyCode, event);
    }

    private EditTextListener editListener;
    public void setOnEditListener(EditTextListener listener) {
        editListener = listener;
    }

    public interface EditTextListener {
        void onSearchAction(EditText view);
        boolean onBackKey(EditText view);
    }
}
