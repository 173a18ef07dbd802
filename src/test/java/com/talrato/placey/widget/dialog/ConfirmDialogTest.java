package com.talrato.placey.widget.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.talrato.placey.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConfirmDialogTest {

    @After
    public void releaseLocks() {
        com.talrato.placey.service.Backend.releaseLocks();  // the click locks reopen for the next test
    }

    @Test
    public void confirmRunsItsListenerAndCancelWithoutOneJustCloses() {
        List<String> calls = new ArrayList<>();
        ConfirmDialog dialog = new ConfirmDialog.ConfirmDialogBuilder(RuntimeEnvironment.getApplication())
                .setTitle("Delete post?")
                .setPositiveText(R.string.widget_ok)
                .setPositiveListener(d -> { calls.add("confirm"); d.dismiss(); })
                .setNegativeText(R.string.widget_cancel)
                .setOnDismissListener(() -> calls.add("dismissed"))
                .setCancelable(false)
                .show();

        assertEquals("Delete post?", ((TextView) dialog.findViewById(R.id.confirm_title)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.confirm_message).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.confirm_option).getVisibility());

        dialog.findViewById(R.id.confirm_positive).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("confirm", "dismissed"), calls);

        calls.clear();
        dialog.show();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.confirm_negative).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(List.of("dismissed"), calls);
    }
}
