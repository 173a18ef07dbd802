/*
 * Builds a UserInputView from attributes that name its input layout and set a maximum length of 5.
 * It checks that the send button is enabled only for text that is not blank, and that a click
 * sends the typed text to the listener. It also checks that longer input is cut to the limit.
 */
package com.talrato.placey.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.AttributeSet;

import com.talrato.placey.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UserInputViewTest {

    /**
     * Clears Backend's locks after each test, so the send click in one test cannot block clicks in
     * the next.
     */
    @After
    public void releaseClickLock() {
        com.talrato.placey.service.Backend.releaseLocks();
    }

    /**
     * The view is constructed directly, so onFinishInflate is called by hand because no layout
     * inflater runs.
     */
    private UserInputView inflate() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.uiv_a_inputLayout, "@layout/user_input_layout")
                .addAttribute(R.attr.uiv_b_maxLength, "5")
                .build();
        UserInputView view = new UserInputView(RuntimeEnvironment.getApplication(), attrs);
        view.onFinishInflate();
        return view;
    }

    @Test
    public void sendSubmitsTheTypedTextAndBlankTextCannotBeSent() {
        UserInputView view = inflate();
        List<String> sent = new ArrayList<>();
        view.setOnInputListener((v, text) -> sent.add(text.toString()));

        // The field starts empty; the next step shows that text made only of spaces counts as
        // blank too.
        assertFalse(view.mSendButton.isEnabled());
        view.getEditText().setText("   ");
        assertFalse(view.mSendButton.isEnabled());

        view.getEditText().setText("Anna");
        assertTrue(view.mSendButton.isEnabled());
        view.mSendButton.performClick();
        assertEquals(List.of("Anna"), sent);
    }

    @Test
    public void maxLengthFromTheAttributeCutsLongInput() {
        UserInputView view = inflate();
        view.getEditText().setText("abcdefgh");
        // "abcdefgh" has 8 characters, and the limit of 5 keeps "abcde"; the view's getText
        // returns what the edit field holds.
        assertEquals("abcde", view.getText().toString());
    }
}
