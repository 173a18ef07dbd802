/*
 * Checks the search bar widget under Robolectric by driving it through its public setters and by
 * clicking its child views. Each test gets its bar from newBar, which completes inflation by hand
 * and installs a listener. The listener appends every query change the bar reports to changed and
 * every submit to submitted. The assertions then read visibilities, the mode and those two lists.
 * JUnit makes a new instance for each test, so both lists start empty every time.
 */
package com.talrato.placey.widget.searchbar;

import static org.junit.Assert.assertEquals;


import android.view.View;
import android.widget.EditText;

import com.talrato.placey.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchBarTest {

    private final List<String> changed = new ArrayList<>();
    private final List<String> submitted = new ArrayList<>();

    /** App* views block taps for 600 ms after one (ClickLock); let that pass between tests. */
    @After
    public void releaseClickLock() {
        com.talrato.placey.service.Backend.releaseLocks();
    }

    private SearchBar newBar() {
        SearchBar bar = new SearchBar(RuntimeEnvironment.getApplication());
        // Called directly because the bar is built in code rather than inflated from a layout, and
        // the tests' findViewById lookups come after it.
        bar.onFinishInflate();
        bar.setQueryTextListener(new SearchBar.QueryTextListener() {
            @Override public boolean onQueryChanged(String query) { changed.add(query); return false; }
            @Override public boolean onQuerySubmit(String query) { submitted.add(query); return true; }
        });
        return bar;
    }

    @Test
    public void typingShowsCleanButtonAndSubmitSendsTheQuery() {
        SearchBar bar = newBar();
        View clean = bar.findViewById(R.id.cleanImageView);
        assertEquals(View.GONE, clean.getVisibility());

        bar.setQuery("cafe", false);
        assertEquals(View.VISIBLE, clean.getVisibility());
        // Reading only the last entry keeps the check true however many changes the bar reported
        // on the way there.
        assertEquals("cafe", changed.get(changed.size() - 1));

        bar.submitQuery();
        assertEquals(List.of("cafe"), submitted);

        clean.performClick();
        assertEquals("", ((EditText) bar.findViewById(R.id.searchFieldEditText)).getText().toString());
        assertEquals(View.GONE, clean.getVisibility());
    }

    @Test
    public void blankQueryIsNotSubmitted() {
        SearchBar bar = newBar();
        // Whitespace alone counts as blank, so submitQuery is expected not to reach onQuerySubmit
        // and submitted stays empty.
        bar.setQuery("   ", false);
        bar.submitQuery();
        assertEquals(0, submitted.size());
    }

    @Test
    public void cancelClearsTheQueryAndCollapses() {
        SearchBar bar = newBar();
        bar.setMode(SearchBar.MODE_OPEN);
        View cancel = bar.findViewById(R.id.cancelTextView);
        assertEquals(View.VISIBLE, cancel.getVisibility());
        bar.setQuery("x", false);

        cancel.performClick();
        // Cancel is expected to report the cleared text as an empty query change before it
        // collapses the bar.
        assertEquals("", changed.get(changed.size() - 1));
        assertEquals(SearchBar.MODE_COLLAPSE, bar.getMode());
        assertEquals(View.VISIBLE, bar.findViewById(R.id.backImageView).getVisibility());
        assertEquals(View.GONE, cancel.getVisibility());
    }
}
