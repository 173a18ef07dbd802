/*
 * Checks RoundedAppDialog's title and buttons. The title view stays gone until setTitle is called.
 * The positive button shows its label, runs its action and closes the dialog. The negative button
 * closes the dialog even when no action is set. The views are read straight from the dialog's
 * fields.
 */
package com.talrato.placey.widget.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RoundedAppDialogTest {

    @After
    public void releaseLocks() {
        com.talrato.placey.service.Backend.releaseLocks();  // the click locks reopen for the next test
    }

    @Test
    public void buttonsCloseTheDialogAndRunTheirActions() {
        List<String> calls = new ArrayList<>();
        RoundedAppDialog dialog = new RoundedAppDialog(RuntimeEnvironment.getApplication());
        // The action is set before show, and the label is checked later on the shown button.
        dialog.setPositiveButton("Go", () -> calls.add("positive"));
        dialog.show();

        // The title stays hidden until one is set.
        assertEquals(View.GONE, dialog.titleTextView.getVisibility());
        dialog.setTitle("Title");
        assertEquals(View.VISIBLE, dialog.titleTextView.getVisibility());

        assertEquals("Go", dialog.positiveButton.getText().toString());
        dialog.positiveButton.performClick();
        assertFalse(dialog.isShowing());
        assertEquals(List.of("positive"), calls);

        // Cancel with no action still closes.
        dialog.show();
        dialog.negativeTextView.performClick();
        assertFalse(dialog.isShowing());
        // The negative click ran no action, so calls still holds only the single positive entry.
        assertEquals(1, calls.size());
        assertTrue(dialog.positiveButton2 != null);
    }
}
