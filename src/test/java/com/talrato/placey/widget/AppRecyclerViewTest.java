/*
 * Exercises three adapters nested in AppRecyclerView: ObjectListAdapter through the minimal Names
 * subclass, FooterAdapter wrapped around it, and ExpandableAdapter through Groups. An Events
 * observer registered on an adapter turns each notification into a short string, so a test can
 * assert the exact sequence announced. The footer tests check that changes in the wrapped list
 * reach the wrapper's observers at the same positions and that the footer row stays last. The
 * group test checks that flat row positions map back to the right group after children are added.
 */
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

    /**
     * Its views are empty TextViews and binding does nothing, because only item counts and
     * notifications are under test.
     */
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

    /** Groups of names with a title row each, as the search pages' result lists hold them. */
    static class Groups extends AppRecyclerView.ExpandableAdapter<String, String, AppRecyclerView.ChildViewHolder, AppRecyclerView.ChildViewHolder> {
        Groups(Context context, List<String> groups, List<List<String>> names) {
            super(context, null, groups, names);
        }

        @Override
        public AppRecyclerView.ChildViewHolder createGroupViewHolder(ViewGroup parent, int viewType) {
            // Title rows and child rows both use ChildViewHolder with an empty TextView, since the
            // test only asks which group a row belongs to.
            return new AppRecyclerView.ChildViewHolder(this, new TextView(parent.getContext()));
        }

        @Override
        public AppRecyclerView.ChildViewHolder createChildViewHolder(ViewGroup parent, int viewType) {
            return new AppRecyclerView.ChildViewHolder(this, new TextView(parent.getContext()));
        }

        @Override public void bindGroupViewHolder(AppRecyclerView.ChildViewHolder holder, int groupPosition) {}
        @Override public void bindChildViewHolder(AppRecyclerView.ChildViewHolder holder, int groupPosition, int childPosition) {}
    }

    /** Records what an adapter announces. */
    static class Events extends RecyclerView.AdapterDataObserver {
        /**
         * Entries are kept in arrival order, and tests clear this list between steps instead of
         * registering a new observer.
         */
        final List<String> seen = new ArrayList<>();
        @Override public void onChanged() { seen.add("changed"); }
        @Override public void onItemRangeChanged(int start, int count) { seen.add("changed " + start + "+" + count); }
        /**
         * Routes the payload form into the two-argument form, so a change that carries a payload
         * is recorded the same way as one without.
         */
        @Override public void onItemRangeChanged(int start, int count, Object payload) { onItemRangeChanged(start, count); }
        @Override public void onItemRangeInserted(int start, int count) { seen.add("inserted " + start + "+" + count); }
        @Override public void onItemRangeRemoved(int start, int count) { seen.add("removed " + start + "+" + count); }
        /**
         * Only from and to are recorded, which is enough for the single-row moves used here.
         */
        @Override public void onItemRangeMoved(int from, int to, int count) { seen.add("moved " + from + ">" + to); }
    }

    @Test
    public void footerAdapterForwardsTheWrappedListChangesAndKeepsItsRowLast() {
        Context context = RuntimeEnvironment.getApplication();
        // A mutable ArrayList is needed because addItemAt grows the list in place.
        Names names = new Names(context, new ArrayList<>(List.of("a", "b", "c", "d", "e")));
        AppRecyclerView.FooterAdapter<?> footer = AppRecyclerView.FooterAdapter.wrap(context, names);
        Events events = new Events();
        footer.registerAdapterDataObserver(events);

        // 5 items plus the footer row gives 6, and the footer at index 5 reports Integer.MAX_VALUE
        // as its view type.
        assertEquals(6, footer.getItemCount());
        assertEquals(Integer.MAX_VALUE, footer.getItemViewType(5));

        // Inserting at 2 of 5: one insert, then the 3 rows it pushed down are flagged.
        names.addItemAt(2, "x");
        // After "x" goes in at 2, rows 3 to 5 hold c, d and e, so the change range is 3+3; the
        // footer at index 6 is not part of it.
        assertEquals(List.of("inserted 2+1", "changed 3+3"), events.seen);
        assertEquals(7, footer.getItemCount());
        // 6 items plus the footer gives 7, so the footer's type moves to index 6.
        assertEquals(Integer.MAX_VALUE, footer.getItemViewType(6));

        // Showing the footer changes only its own row; asking again changes nothing.
        events.seen.clear();
        // The footer row is index 6, so showing it is announced as 6+1; the second call sends
        // nothing because the footer is already visible.
        footer.setFooterVisible(true);
        footer.setFooterVisible(true);
        assertEquals(List.of("changed 6+1"), events.seen);
    }

    @Test
    public void footerAdapterForwardsAMoveInTheWrappedListAsTheSameMove() {
        Names names = new Names(RuntimeEnvironment.getApplication(), new ArrayList<>(List.of("a", "b", "c", "d", "e")));
        Events events = new Events();
        // Only the wrapper is observed, so the move must pass through FooterAdapter to reach
        // events.
        AppRecyclerView.FooterAdapter.wrap(RuntimeEnvironment.getApplication(), names).registerAdapterDataObserver(events);

        // a e b c d: rows 1 to 4 now show other names, and the footer (row 5) is untouched
        names.getItems().add(1, names.getItems().remove(4));
        // The list is changed first and the move announced afterwards, as RecyclerView expects.
        // The single "moved 4>1" entry shows the wrapper passes the move on as it is, not as
        // changed ranges.
        names.notifyItemMoved(4, 1);

        assertEquals(List.of("moved 4>1"), events.seen);
    }

    @Test
    public void namesAddedToAGroupMoveTheRowsOfTheGroupsAfterIt() {
        // The inner lists are mutable because addChildren and addChild grow a group's child list
        // in place.
        List<List<String>> names = new ArrayList<>(List.of(new ArrayList<>(List.of("a1")), new ArrayList<>(List.of("b1"))));
        Groups groups = new Groups(RuntimeEnvironment.getApplication(), new ArrayList<>(List.of("a", "b")), names);

        // a a1 a2 a3 b b1: b's title is row 4, and row 3 is still a's
        groups.addChildren(0, new ArrayList<>(List.of("a2", "a3")));
        // Row 3 is the last child of group 0, which makes it the boundary case for
        // findGroupByPosition.
        assertEquals(0, groups.findGroupByPosition(3));
        assertEquals(1, groups.findGroupByPosition(4));

        // a a1 a0 a2 a3 b b1: b's title is row 5
        groups.addChild(0, 1, "a0");
        // Child index 1 puts a0 between a1 and a2, so group 0 now covers rows 0 to 4.
        assertEquals(0, groups.findGroupByPosition(4));
        assertEquals(1, groups.findGroupByPosition(5));
    }
}
