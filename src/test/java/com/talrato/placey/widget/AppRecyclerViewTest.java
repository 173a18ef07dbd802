package com.talrato.placey.widget;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppRecyclerViewTest {

    static class Names extends AppRecyclerView.ObjectListAdapter<String, AppRecyclerView.ItemViewHolder> {
        Names(Context context, List<String> items) {
            super(context, items);
        }

        @Override
        public AppRecyclerView.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new AppRecyclerView.ItemViewHolder(new TextView(parent.getContext()));
        }

        @Override
        public void onBindViewHolder(AppRecyclerView.ItemViewHolder holder, int position) {
        }
    }

    /** Records what an adapter announces. */
    static class Events extends RecyclerView.AdapterDataObserver {
        final List<String> seen = new ArrayList<>();
        @Override public void onChanged() { seen.add("changed"); }
        @Override public void onItemRangeChanged(int start, int count) { seen.add("changed " + start + "+" + count); }
        @Override public void onItemRangeChanged(int start, int count, Object payload) { onItemRangeChanged(start, count); }
        @Override public void onItemRangeInserted(int start, int count) { seen.add("inserted " + start + "+" + count); }
        @Override public void onItemRangeRemoved(int start, int count) { seen.add("removed " + start + "+" + count); }
    }

    @Test
    public void footerAdapterForwardsTheWrappedListChangesAndKeepsItsRowLast() {
        Context context = RuntimeEnvironment.getApplication();
        Names names = new Names(context, new ArrayList<>(List.of("a", "b", "c", "d", "e")));
        AppRecyclerView.FooterAdapter<?> footer = AppRecyclerView.FooterAdapter.wrap(context, names);
        Events events = new Events();
        footer.registerAdapterDataObserver(events);

        assertEquals(6, footer.getItemCount());
        assertEquals(Integer.MAX_VALUE, footer.getItemViewType(5));

        // Inserting at 2 of 5: one insert, then the 3 rows it pushed down are flagged.
        names.addItemAt(2, "x");
        assertEquals(List.of("inserted 2+1", "changed 3+3"), events.seen);
        assertEquals(7, footer.getItemCount());
        assertEquals(Integer.MAX_VALUE, footer.getItemViewType(6));

        // Showing the footer changes only its own row; asking again changes nothing.
        events.seen.clear();
        footer.setFooterVisible(true);
        footer.setFooterVisible(true);
        assertEquals(List.of("changed 6+1"), events.seen);
    }
}
