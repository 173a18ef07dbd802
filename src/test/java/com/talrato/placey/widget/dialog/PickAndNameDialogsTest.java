/*
 * Checks two dialogs. ListDialog takes items that mix string resource ids with plain strings,
 * reports the index of a tapped row and closes. NameInputDialog refuses blank input and stays
 * open. It reports names found in its suggestions to the duplicate listener and stays open. It
 * accepts a new name after the length limit and trimming, lets its own starting name through, and
 * reports cancel as BUTTON_NEGATIVE with the text still in the field.
 */
package com.talrato.placey.widget.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.ListView;

import com.talrato.placey.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PickAndNameDialogsTest {

    @After
    public void releaseLocks() {
        com.talrato.placey.service.Backend.releaseLocks();  // the click locks reopen for the next test
    }

    @Test
    public void listPickClosesAndReportsTheRow() {
        ListDialog dialog = new ListDialog(RuntimeEnvironment.getApplication());
        // The Integer item is shown as that resource's text, as row 0 reading "OK" confirms, while
        // the strings are shown as given.
        dialog.setItems(List.of(R.string.widget_ok, "EUR", "USD"));
        List<Integer> picked = new ArrayList<>();
        dialog.setOnItemClickListener((d, which) -> picked.add(which));
        dialog.show();

        ListView list = dialog.getListView();
        assertEquals("OK", list.getAdapter().getItem(0).toString());
        // Position 2 is "USD", and the listener receives that position.
        list.performItemClick(list, 2, 2);
        assertEquals(List.of(2), picked);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void nameInputRefusesEmptyAndTakenNamesButKeepsTheOwnName() {
        NameInputDialog dialog = new NameInputDialog(RuntimeEnvironment.getApplication());
        List<String> duplicates = new ArrayList<>();
        List<String> results = new ArrayList<>();
        dialog.setMaxLength(10);
        dialog.setSuggestions(List.of("Home", "Cafes"));
        // "Home" is both the starting text and one of the suggestions; confirming it later still
        // succeeds, so the starting name is not counted as taken.
        dialog.setText("Home");
        dialog.setOnDuplicateListener(duplicates::add);
        dialog.setOnConfirmListener((action, text) -> results.add(action + ":" + text));
        dialog.show();

        dialog.getEditText().setText("   ");
        dialog.findViewById(R.id.name_input_ok).performClick();
        // A blank name calls no listener and leaves the dialog open.
        assertTrue(dialog.isShowing());

        dialog.getEditText().setText("Cafes");
        dialog.findViewById(R.id.name_input_ok).performClick();
        // "Cafes" is a suggestion and not the starting name, so it goes to the duplicate listener
        // rather than to the confirm listener.
        assertEquals(List.of("Cafes"), duplicates);
        assertTrue(dialog.isShowing());

        // Longer than 10: cut by the length filter (" Bookshops"), then trimmed.
        dialog.getEditText().setText(" Bookshops of town");
        dialog.findViewById(R.id.name_input_ok).performClick();
        assertEquals(List.of(DialogInterface.BUTTON_POSITIVE + ":Bookshops"), results);
        assertFalse(dialog.isShowing());

        // Keeping its own name is fine; cancel reports BUTTON_NEGATIVE.
        results.clear();
        dialog.show();
        dialog.getEditText().setText("Home");
        dialog.findViewById(R.id.name_input_ok).performClick();
        // The dialog is reopened after the confirm closed it; cancel then reports the text still
        // in the field, "Home".
        dialog.show();
        dialog.findViewById(R.id.name_input_cancel).performClick();
        assertEquals(List.of(DialogInterface.BUTTON_POSITIVE + ":Home", DialogInterface.BUTTON_NEGATIVE + ":Home"), results);
    }
}
