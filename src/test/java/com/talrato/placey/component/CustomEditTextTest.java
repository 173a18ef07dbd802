/*
 * Builds CustomEditText over an AppCompat Light theme, with attribute sets made by Robolectric. It
 * checks that the error line shows until it is reset or cleared, that the text is read trimmed,
 * that a field with no inputType still takes text, and that the password toggle switches its label
 * and the text's transformation on each call.
 */
package com.talrato.placey.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.talrato.placey.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's labelled input field: attributes read by styleable index, the error line, the password toggle. */
@RunWith(RobolectricTestRunner.class)
public class CustomEditTextTest {

    private static Context context() {
        return new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_AppCompat_Light);
    }

    private static CustomEditText field(AttributeSet attrs) {
        return new CustomEditText(context(), attrs);
    }

    @Test
    public void errorShowsUntilResetAndClearStateEmptiesTheField() {
        // An empty attribute set leaves every attribute at its default.
        CustomEditText field = field(Robolectric.buildAttributeSet().build());
        assertFalse(field.isErrorShown());

        field.setError("That name is taken");
        assertTrue(field.isErrorShown());
        assertEquals("That name is taken", field.getErrorTextView().getText().toString());

        field.resetError();
        assertFalse(field.isErrorShown());

        field.setText("  mia ");
        // getText trims: "  mia " comes back as "mia".
        assertEquals("mia", field.getText());
        field.setError("again");
        // A single call hides the error and empties the text.
        field.clearState();
        assertFalse(field.isErrorShown());
        assertEquals("", field.getText());
    }

    @Test
    public void aFieldWithoutInputTypeTakesTypedText() {
        EditText edit = field(Robolectric.buildAttributeSet().build()).findViewById(R.id.editTextView);

        // With no inputType attribute, the inner EditText still reports itself as a text editor.
        assertTrue(edit.onCheckIsTextEditor());
    }

    @Test
    public void passwordToggleAlternatesBetweenShownAndMaskedText() {
        CustomEditText field = field(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.cet_28_showToggle, "true")
                .build());
        EditText edit = field.findViewById(R.id.editTextView);
        TextView toggle = field.findViewById(R.id.textTogglePassword);

        // The first toggle shows the text and labels the toggle hide; the second masks it again
        // and labels it show.
        field.togglePasswordVisibility();
        assertEquals("hide", toggle.getText().toString());
        assertTrue(edit.getTransformationMethod() instanceof HideReturnsTransformationMethod);

        field.togglePasswordVisibility();
        assertEquals("show", toggle.getText().toString());
        assertTrue(edit.getTransformationMethod() instanceof PasswordTransformationMethod);
    }
}
