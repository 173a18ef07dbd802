/*
 * Wraps an AppCompat edit text so one optional TextEventListener hears three events: focus
 * changes, the text after each edit, and the IME search action. Every constructor runs
 * initListeners, which hooks the view's own focus, text and editor-action callbacks and forwards
 * them, and each forward skips a null listener. Submitting a search and pressing back both go
 * through the overridden clearFocus, which pushes focus to the parent view. SearchListener lets a
 * caller implement onQuerySubmit in place of onSearchSubmitted.
 */
package com.talrato.placey.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * Search field that reports focus changes, text changes and search submissions to a listener.
 */
public class SearchEditText extends AppCompatEditText
{
    /**
     * Set by setOnEditTextChangedListener and may stay null, in which case every event is dropped.
     */
    private TextEventListener listener;

    public interface TextEventListener {
        void onSearchSubmitted(String query);
        void afterTextChanged(Editable editable);
        void onFocusChanged(boolean hasFocus);
    }

    public SearchEditText(Context context) {
        super(context);
        initListeners();
    }

    public SearchEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initListeners();
    }

    public SearchEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initListeners();
    }

    private void initListeners() {
        // A view keeps only one focus listener, so a later setOnFocusChangeListener call from
        // outside replaces this forwarding.
        this.setOnFocusChangeListener((v, hasFocus) -> dispatchFocusChange(v, hasFocus));

        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable editable) {
                if (listener != null)
                    listener.afterTextChanged(editable);
            }
        });
        this.setOnEditorActionListener((v, actionId, event) -> onEditorAction(v, actionId, event));
    }

    private void dispatchFocusChange(View v, boolean hasFocus) {
        if (listener != null)
            listener.onFocusChanged(hasFocus);
    }

    /**
     * Only IME_ACTION_SEARCH is consumed by returning true; any other action returns false and
     * gets the default handling. The query is trimmed, so "  cafe " arrives as "cafe", and focus
     * is cleared before the listener runs.
     */
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            String searchStr = getEditableText().toString().trim();
            clearFocus();
            if (listener != null)
                listener.onSearchSubmitted(searchStr);
            return true;
        }
        return false;
    }

    public void setOnEditTextChangedListener(TextEventListener listener) {
        this.listener = listener;
    }

    @Override
    public void clearFocus() {
        // If the parent is null or not a View, the cast or call throws and the empty catch leaves
        // focus as super.clearFocus left it.
        super.clearFocus();
        // hand the focus over to the parent so the field really loses it
        try {
            ((View) getParent()).setFocusable(true);
            ((View) getParent()).setFocusableInTouchMode(true);
            ((View) getParent()).requestFocus();
        } catch (Exception e) {}
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Back is seen here before the keyboard handles it; the super result is still returned, so
        // this only adds the focus change.
        if (keyCode == KeyEvent.KEYCODE_BACK)
            clearFocus();
        return super.onKeyPreIme(keyCode, event);
    }


    /**
     * The search box's listener as the check-in place list (CheckInPlaceAdapter) uses it:
     * a TextEventListener whose submit is onQuerySubmit, plus onClear for the clear button.
     */
    public interface SearchListener extends TextEventListener {
        void onQuerySubmit(String query);
        void onClear();

        /**
         * Routes the inherited submit callback to onQuerySubmit, so implementers of SearchListener
         * supply that method instead.
         */
        @Override
        default void onSearchSubmitted(String query) {
            onQuerySubmit(query);
        }
    }
}
