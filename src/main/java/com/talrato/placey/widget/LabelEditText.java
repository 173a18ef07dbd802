/*
 * Builds a labelled text field in code. It has a grey label on top, a single-line bold input under
 * it, and a red error line under the input. It also has an alternative multi-line text view with a
 * verified badge beside it. setup creates the five children in order and ties them together with
 * RelativeLayout BELOW and END_OF rules, which is why each child gets an id. setErrorMessage turns
 * the label red, swaps the input background and shows the message; clearError puts back the values
 * setup used; hasError reads the state from the error line's visibility. Nothing here changes the
 * visibility of contentView or verifiedIcon; both are public fields.
 */
package com.talrato.placey.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.talrato.placey.R;
import com.talrato.placey.util.DisplayUtils;

public class LabelEditText extends RelativeLayout {

    public TextView labelView;
    public EditText inputField;
    public ImageView verifiedIcon;
    public TextView errorView;
    public TextView contentView;

    public LabelEditText(Context context) {
        super(context);
        setup(context);
    }

    public LabelEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    public LabelEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup(context);
    }

    public void setErrorMessage(String message) {
        // The same red as errorView's text colour set in setup.
        labelView.setTextColor(0xFFEF3E35);
        inputField.setBackgroundResource(R.drawable.edit_error_bg);
        errorView.setVisibility(VISIBLE);
        errorView.setText(message);
    }

    /** Whether the error line is showing (setErrorMessage was called and not cleared). */
    public boolean hasError() {
        // Visibility is the only error state kept; the error text is not checked.
        return errorView.getVisibility() == VISIBLE;
    }

    /** Undoes setErrorMessage: the error line is hidden, the label colour and the input background are back to normal. */
    public void clearError() {
        labelView.setTextColor(ContextCompat.getColor(getContext(), R.color.text_a40));
        inputField.setBackgroundResource(R.drawable.edit_bg);
        errorView.setVisibility(GONE);
        errorView.setText("");
    }

    public void setup(Context context) {
        // Leaves 19dp below the last visible row.
        setPadding(0, 0, 0, DisplayUtils.dpToPx(19));
        requestFocus();
        setFocusable(true);
        setFocusableInTouchMode(true);

        labelView = new TextView(context);
        // The ids exist so sibling rules such as BELOW can point at these views, and they must
        // differ from each other within this layout.
        labelView.setId(0x1000);
        labelView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        labelView.setTextSize(14);
        labelView.setTextColor(ContextCompat.getColor(context, R.color.text_a40));
        labelView.setMinHeight(DisplayUtils.dpToPx(20));
        labelView.setGravity(Gravity.CENTER_VERTICAL);
        addView(labelView);

        inputField = new EditText(context);
        inputField.setId(0x1003);
        inputField.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        inputField.setTextSize(16);
        inputField.setTextColor(0xFF000000);
        inputField.setBackgroundColor(0x0000);
        inputField.setMinHeight(DisplayUtils.dpToPx(22));
        inputField.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        inputField.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        inputField.setTextDirection(View.TEXT_DIRECTION_LOCALE);
        // edit_bg replaces the transparent colour set above, and it is the background clearError
        // restores.
        inputField.setBackgroundResource(R.drawable.edit_bg);
        inputField.setSingleLine();
        inputField.setTypeface(null, Typeface.BOLD);
        ((LayoutParams) inputField.getLayoutParams()).addRule(RelativeLayout.BELOW, labelView.getId());
        ((LayoutParams) inputField.getLayoutParams()).setMargins(0, DisplayUtils.dpToPx(6), 0, DisplayUtils.dpToPx(4));
        addView(inputField);

        errorView = new TextView(context);
        errorView.setId(0x1004);
        errorView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        errorView.setTextSize(12);
        errorView.setTextColor(0xFFEF3E35);
        errorView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        errorView.setVisibility(GONE);
        ((LayoutParams) errorView.getLayoutParams()).addRule(RelativeLayout.BELOW, inputField.getId());
        ((LayoutParams) errorView.getLayoutParams()).setMargins(0, DisplayUtils.dpToPx(4), 0, DisplayUtils.dpToPx(4));
        addView(errorView);

        contentView = new TextView(context);
        contentView.setId(0x1005);
        contentView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        contentView.setTextSize(16);
        contentView.setTextColor(0xFF000000);
        contentView.setBackgroundColor(0x0000);
        contentView.setMinHeight(DisplayUtils.dpToPx(22));
        contentView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        contentView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        contentView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
        // contentView sits in the same spot as inputField: it is also below the label, with the
        // same 6dp top and 4dp bottom margins, and it starts GONE.
        contentView.setVisibility(GONE);
        contentView.setSingleLine(false);
        contentView.setTypeface(null, Typeface.BOLD);
        // With single-line off and a scrolling movement method, text taller than the view can be
        // scrolled inside it.
        contentView.setMovementMethod(new ScrollingMovementMethod());
        ((LayoutParams) contentView.getLayoutParams()).addRule(RelativeLayout.BELOW, labelView.getId());
        ((LayoutParams) contentView.getLayoutParams()).setMargins(0, DisplayUtils.dpToPx(6), DisplayUtils.dpToPx(0), DisplayUtils.dpToPx(4));
        addView(contentView);

        verifiedIcon = new ImageView(context);
        verifiedIcon.setId(0x1006);
        verifiedIcon.setLayoutParams(new LayoutParams(DisplayUtils.dpToPx(16), DisplayUtils.dpToPx(16)));
        verifiedIcon.setImageResource(R.drawable.ic_verified_f);
        verifiedIcon.setVisibility(GONE);
        ((LayoutParams) verifiedIcon.getLayoutParams()).addRule(BELOW, labelView.getId());
        ((LayoutParams) verifiedIcon.getLayoutParams()).addRule(END_OF, contentView.getId());
        ((LayoutParams) verifiedIcon.getLayoutParams()).setMargins(DisplayUtils.dpToPx(4), DisplayUtils.dpToPx(10), DisplayUtils.dpToPx(4), 0);
        // With contentView's 6dp top margin and the icon's 10dp, the 16dp icon spans 4dp to 20dp
        // of contentView's 22dp minimum height. Its 4dp start margin separates it from the text it
        // follows.
        addView(verifiedIcon);
    }
}
