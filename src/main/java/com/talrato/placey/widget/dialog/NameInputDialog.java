package com.talrato.placey.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.talrato.placey.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for a name. OK closes with the trimmed name unless it is empty (when empty names are not
 * allowed) or already taken (one of the suggestions, other than the name it started with): a
 * taken name goes to the duplicate listener and the dialog stays. Cancel closes with
 * BUTTON_NEGATIVE.
 */
public class NameInputDialog extends Dialog {

    public interface OnDuplicateListener {
        void onDuplicate(String name);
    }

    public interface OnConfirmListener {
        void onConfirm(int action, String text);
    }

    private final TextView titleView;
    private final EditText editText;
    private final List<String> existingNames = new ArrayList<>();
    private String initialText = "";
    private boolean emptyAllowed = false;
    private OnDuplicateListener duplicateListener;
    private OnConfirmListener confirmListener;

    public NameInputDialog(Context context) {
        super(context);
        setContentView(R.layout.name_input_dialog);
        titleView = findViewById(R.id.name_input_title);
        editText = findViewById(R.id.name_input_edit);
        Button ok = findViewById(R.id.name_input_ok);
        Button cancel = findViewById(R.id.name_input_cancel);
        ok.setOnClickListener(v -> confirm());
        cancel.setOnClickListener(v -> {
            dismiss();
            if (confirmListener != null)
                confirmListener.onConfirm(DialogInterface.BUTTON_NEGATIVE, editText.getText().toString().trim());
        });
    }

    private void confirm() {
        String name = editText.getText().toString().trim();
        if (name.isEmpty() && !emptyAllowed) return;
        if (!name.equals(initialText) && existingNames.contains(name)) {
            if (duplicateListener != null) duplicateListener.onDuplicate(name);
            return;
        }
        dismiss();
        if (confirmListener != null) confirmListener.onConfirm(DialogInterface.BUTTON_POSITIVE, name);
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    public void setMaxLength(int maxLength) {
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
    }

    /** The name the dialog starts with; keeping it is not a duplicate. */
    public void setText(String text) {
        initialText = text == null ? "" : text.trim();
        editText.setText(text);
        editText.setSelection(editText.getText().length());
    }

    /** Names already taken. */
    public void setSuggestions(List<String> names) {
        existingNames.clear();
        if (names != null) existingNames.addAll(names);
    }

    public void setEmptyAllowed(boolean allowed) {
        emptyAllowed = allowed;
    }

    public void setOnDuplicateListener(OnDuplicateListener listener) {
        duplicateListener = listener;
    }

    public void setOnConfirmListener(OnConfirmListener listener) {
        confirmListener = listener;
    }

    public EditText getEditText() {
        return editText;
    }
}
