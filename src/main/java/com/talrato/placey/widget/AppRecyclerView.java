/*
 * Gathers a RecyclerView subclass with the adapters, view holders and item decorations that are
 * used with it. ExpandableAdapter flattens groups and their children into one list, each header
 * row followed by its children, and maps a row back to its group and child by walking running
 * counts. ObjectListAdapter keeps a plain list and weakly records which item, key and position
 * each holder shows. FooterAdapter wraps another adapter, forwards its change notices and adds a
 * footer row at the end; LoadingWaveAdapter adds placeholder rows before that footer while
 * loading, and AppRecyclerView.getAdapter hands back the wrapped adapter. AppRecyclerAdapter lets
 * rows be dragged through a touch listener on its RecyclerView, and the decorations add spacing
 * around list rows or grid cells.
 */
package com.talrato.placey.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import com.talrato.app.base.ClickLock;
import com.talrato.app.log.Logger;
import com.talrato.placey.R;
import com.talrato.placey.util.DisplayUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.WeakHashMap;

public class AppRecyclerView extends RecyclerView {

    public AppRecyclerView(Context context) {
        super(context);
    }

    public AppRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void swapAdapter(RecyclerView.Adapter adapter, boolean compatibleWithPrevious) {
        super.swapAdapter(adapter, compatibleWithPrevious);
    }

    /**
     * Callers that go through this method, including the item decorations below that call
     * parent.getAdapter(), see the wrapped adapter's item count and view types, so footer and
     * placeholder rows are not part of what they see.
     */
    @Override
    public RecyclerView.Adapter getAdapter() {
        // return the wrapped adapter if a FooterAdapter is used
        RecyclerView.Adapter adapter = super.getAdapter();
        if (adapter instanceof FooterAdapter) {
            adapter = ((FooterAdapter<?>) adapter).getWrappedAdapter();
        }
        return adapter;
    }

    /**
     * Receives the clicked row's view and its adapter position as read at click time.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(View view, int position);
    }

    /**
     * groupPosition and position are the group index and the child's index within that group, both
     * worked out by ExpandableAdapter from the row's adapter position.
     */
    public interface OnChildClickListener {
        void onChildClick(View view, int groupPosition, int position);
    }

    /**
     * Holds the context and the optional fragment only through weak references, so the adapter
     * does not keep them reachable; getContext and getFragment return null once they are
     * collected, and getResources, getString and getFormattedString need the context still
     * reachable.
     */
    private abstract static class ContextAwareAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
        private final WeakReference<Context> contextRef;
        private final WeakReference<Fragment> fragmentRef;

        public ContextAwareAdapter(Context context) {
            this(context, null);
        }

        ContextAwareAdapter(Context context, Fragment fragment) {
            contextRef = new WeakReference<>(context);
            fragmentRef = new WeakReference<>(fragment);
        }

        public Context getContext() {
            return contextRef.get();
        }

        /**
         * The cast is unchecked, so asking for the wrong fragment type fails with
         * ClassCastException at the caller's assignment, not here.
         */
        @SuppressWarnings("unchecked")
        public <S extends Fragment> S getFragment() {
            return (S) fragmentRef.get();
        }

        public Resources getResources() {
            return contextRef.get().getResources();
        }

        public String getString(int resId) {
            return getContext().getString(resId);
        }

        public String getFormattedString(int resId, Object... args) {
            return getContext().getString(resId, args);
        }

        /**
         * attachToRoot is false so the parent only supplies layout params; RecyclerView attaches
         * rows itself and would reject a view that already has a parent.
         */
        public View inflateLayout(Context context, ViewGroup parent, @LayoutRes int layoutRes) {
            return LayoutInflater.from(context).inflate(layoutRes, parent, false);
        }

        public View inflateView(ViewGroup parent, @LayoutRes int layoutRes) {
            return inflateLayout(parent.getContext(), parent, layoutRes);
        }
    }

    /**
     * Binding in this constructor means a subclass's annotated view fields are already set when
     * its own constructor body runs after super(itemView).
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {

        public ItemViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        /**
         * getAdapterPosition is read when the listener runs, not when the row was bound, so it
         * reflects later inserts and removals; it can be RecyclerView.NO_POSITION, which listeners
         * need to check for.
         */
        private void notifyItemClick(OnItemClickListener clickListener, View itemView) {
            clickListener.onItemClick(itemView, getAdapterPosition());
        }

        private void postItemClick(OnItemClickListener clickListener, View itemView) {
            // The click is handed to ClickLock.tryLock with 300L and a callback, and the listener
            // only runs when that callback is run.
            ClickLock.tryLock(300L, () -> notifyItemClick(clickListener, itemView));
        }

        private boolean notifyItemLongClick(OnItemLongClickListener clickListener, View itemView) {
            return clickListener.onItemLongClick(itemView, getAdapterPosition());
        }

        public Context getContext() {
            return itemView.getContext();
        }

        /**
         * A null listener clears the row's click listener; each call replaces the previous one,
         * and the lambda keeps the given listener.
         */
        public void setOnItemClickListener(OnItemClickListener listener) {
            itemView.setOnClickListener(listener == null ? null : (view -> postItemClick(listener, view)));
        }

        /**
         * The listener's boolean becomes the view's long-click result, so returning true consumes
         * the gesture and no ordinary click follows it.
         */
        public void setOnItemLongClickListener(OnItemLongClickListener listener) {
            itemView.setOnLongClickListener(listener == null ? null : (view -> notifyItemLongClick(listener, view)));
        }

    }

    /**
     * The adapter is held weakly so a recycled holder does not keep an adapter reachable; the raw
     * type lets any ExpandableAdapter be stored.
     */
    public static class ChildViewHolder extends ItemViewHolder {

        WeakReference<ExpandableAdapter> adapterRef;

        public ChildViewHolder(ExpandableAdapter adapter, View itemView) {
            super(itemView);
            adapterRef = new WeakReference<>(adapter);
        }

        /**
         * If the adapter has been collected the click is dropped. With child counts [2, 3], a
         * click on row 5 reports group 1 and child index 1.
         */
        private void notifyChildClick(OnChildClickListener clickListener, View itemView) {
            ExpandableAdapter<?, ?, ?, ?> adapter = adapterRef.get();
            if (adapter != null) {
                int pos = getAdapterPosition();
                clickListener.onChildClick(itemView, adapter.findGroupByPosition(pos), adapter.getChildIndex(pos));
            }
        }

        private void postChildClick(OnChildClickListener clickListener, View itemView) {
            // Unlike item clicks, this goes through ClickLock.tryLock with no 300L argument.
            ClickLock.tryLock(() -> notifyChildClick(clickListener, itemView));
        }

        public void setOnChildClickListener(OnChildClickListener listener) {
            itemView.setOnClickListener(listener == null ? null : (view -> postChildClick(listener, view)));
        }
    }

    /**
     * Shows groups and their children as one flat list, each group's header row followed by its
     * children: with child counts [2, 3] the rows are header 0, children 1 and 2, header 3 and
     * children 4 to 6, seven in all. groups and children are parallel lists that must keep the
     * same length, because counting uses one and indexing the other; both view holder types are
     * ChildViewHolder so a single holder type serves every row.
     */
    public abstract static class ExpandableAdapter<S, T, GVH extends ChildViewHolder, VH extends ChildViewHolder> extends ContextAwareAdapter<ChildViewHolder> {
        private final static String TAG = AppRecyclerView.class.getSimpleName() + "$ExpandableAdapter";
        private List<S> groups;
        private List<List<T>> children;
        /**
         * Row index of each group's header, ascending; [0, 3] for child counts [2, 3]. It is a
         * cache that every structural change must refresh.
         */
        private List<Integer> headerPositions = com.google.common.collect.Lists.newArrayList();

        /**
         * The fragment's activity becomes the context, so the fragment must be attached or the
         * context is null.
         */
        public ExpandableAdapter(Fragment fragment, List<S> groups, List<List<T>> objects) {
            this(fragment.getActivity(), fragment, groups, objects);
        }

        /**
         * The given lists are stored, not copied, so every change this adapter makes is written
         * into the caller's lists.
         */
        ExpandableAdapter(Context context, Fragment fragment, List<S> groups, List<List<T>> objects) {
            super(context, fragment);
            this.groups = groups;
            this.children = objects;

            Logger.debug(TAG, "---------- ExpandableAdapter ----------");
            Logger.debug(TAG, "groups: " + groups);
            int size = objects.size();
            for (int i = 0; i < size; i++) {
                Logger.debug(TAG, " objects#" + i + ": " + objects.get(i));
            }
            Logger.debug(TAG, "----------------------------------------");

            // Built here so that positions can be resolved before the first notification.
            updateHeaderPositions();

            // notifyDataSetChanged, as called by addGroup and clearGroups, reaches this observer
            // and rebuilds the header cache; the item-range notifications do not call onChanged,
            // which is why the item-level methods call updateHeaderPositions themselves.
            registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                    super.onChanged();
                    Logger.debug(TAG, "onChanged");
                    updateHeaderPositions();
                }
            });
        }

        /**
         * Expects a child row: it finds the last header strictly before layoutPos and counts from
         * the row after it. Counts [2, 3], layoutPos 5: header 3 is below 5, so 5 - 3 - 1 = 1. Row
         * 0 has no header before it and gives -1.
         */
        private int getChildIndex(int layoutPos) {
            for (int idx = headerPositions.size() - 1; idx >= 0; idx--) {
                if (layoutPos > headerPositions.get(idx)) {
                    return layoutPos - headerPositions.get(idx) - 1;
                }
            }
            return -1;
        }

        /**
         * cursor advances by each group's child count plus one for its header. Counts [2, 3]:
         * header 0, cursor 3, header 3, cursor 7, giving [0, 3].
         */
        private void updateHeaderPositions() {
            headerPositions.clear();
            int size = children.size();
            for (int i = 0, cursor = 0; i < size; i++) {
                headerPositions.add(cursor);
                cursor += children.get(i).size() + 1;
            }
            Logger.debug(TAG, "---------- indexGroupPosition ----------");
            Logger.debug(TAG, "header_position: " + headerPositions);
            Logger.debug(TAG, "----------------------------------------");
        }

        /**
         * Group view types must stay below 1024, because onCreateViewHolder treats any type of
         * 1024 or more as a child type.
         */
        public int getGroupViewType(int groupPosition) {
            return 0;
        }

        /**
         * The value returned here has 1024 added before RecyclerView sees it, and it is taken off
         * again in onCreateViewHolder.
         */
        public int getChildViewType(int groupPosition, int childPosition) {
            return 0;
        }

        /**
         * A holder made by createGroupViewHolder is only handed to bindGroupViewHolder, and a
         * child holder to bindChildViewHolder, because view type and binding are both worked out
         * from the same row layout.
         */
        public abstract GVH createGroupViewHolder(ViewGroup parent, int viewType);

        public abstract VH createChildViewHolder(ViewGroup parent, int viewType);

        public abstract void bindGroupViewHolder(GVH viewHolder, int groupPosition);

        public abstract void bindChildViewHolder(VH viewHolder, int groupPosition, int childPosition);

        /**
         * cursor ends one past the last old child of groupPos, and childCount is read before the
         * insert, so the new row is header + 1 + childPos. Counts [2, 3], groupPos 1, childPos 0:
         * cursor 7, and 7 + 0 - 3 = 4. A groupPos outside the range changes nothing.
         */
        public void addChild(int groupPos, int childPos, T object) {
            int size = groups.size();
            for (int i = 0, cursor = 0; i < size; i++) {
                int childCount = children.get(i).size();
                cursor += childCount + 1;
                if (i == groupPos) {
                    children.get(groupPos).add(childPos, object);
                    notifyItemInserted(cursor + childPos - childCount);
                    updateHeaderPositions();
                    break;
                }
            }
        }

        /**
         * The objects are appended after the group's last child, so the first new row is the old
         * cursor value. Counts [2, 3], groupPos 0, two objects: cursor 3, rows 3 and 4 are
         * inserted and the second header moves from 3 to 5. An empty list gives a zero-length
         * insert notice; a groupPos out of range changes nothing.
         */
        public void addChildren(int groupPos, List<T> objects) {
            int size = groups.size();
            for (int i = 0, cursor = 0; i < size; i++) {
                cursor += children.get(i).size() + 1;
                if (i == groupPos) {
                    children.get(groupPos).addAll(objects);
                    notifyItemRangeInserted(cursor, objects.size());
                    updateHeaderPositions();
                    break;
                }
            }
        }

        /**
         * A group that equals one already present is ignored with no notification, and its objects
         * are not added; a new group goes at the end. The header cache is rebuilt by the observer
         * that notifyDataSetChanged reaches. The log lines run in both cases.
         */
        public void addGroup(S group, List<T> objects) {
            if (!groups.contains(group)) {
                groups.add(group);
                children.add(objects);
                notifyDataSetChanged();
            }
            Logger.debug(TAG, "---------- addGroup ----------");
            Logger.debug(TAG, "group: " + group + ", size: " + groups.size());
            Logger.debug(TAG, "objects: " + objects.size());
            Logger.debug(TAG, "----------------------------------------");
        }

        /**
         * Empties the caller's lists too, since the adapter holds them directly.
         */
        public void clearGroups() {
            groups.clear();
            children.clear();
            headerPositions.clear();
            notifyDataSetChanged();
        }

        /**
         * Returns the index of the last header at or before layoutPos, so a header row belongs to
         * its own group. Counts [2, 3]: rows 0 to 2 give 0, rows 3 to 6 give 1; with no groups the
         * result is -1.
         */
        public int findGroupByPosition(int layoutPos) {
            Logger.debug(TAG, "findGroupByLayoutPosition: " + layoutPos + ":" + headerPositions);
            for (int idx = headerPositions.size() - 1; idx >= 0; idx--) {
                if (layoutPos >= headerPositions.get(idx)) {
                    return idx;
                }
            }
            return -1;
        }

        /**
         * Indexes the nested lists directly, so out-of-range positions throw
         * IndexOutOfBoundsException.
         */
        public T getChild(int groupPos, int childPos) {
            return children.get(groupPos).get(childPos);
        }

        /**
         * Returns the live list; changing it does not notify the adapter or refresh the header
         * cache.
         */
        public List<T> getChildren(int groupPos) {
            return children.get(groupPos);
        }

        public int getChildCount(int groupPos) {
            return children.get(groupPos).size();
        }

        public S getGroup(int groupPos) {
            return groups.get(groupPos);
        }

        public int getGroupCount() {
            return groups.size();
        }

        public int indexOfGroup(S group) {
            return groups.indexOf(group);
        }

        /**
         * Finds the first match by equals, searching groups in order. position starts at 1, the
         * first child row, and jumps each group's children plus the next header. Counts [2, 3],
         * child at index 1 of group 1: position becomes 4 after group 0, so the row is 5. Not
         * found gives -1.
         */
        public int findChildPosition(T child) {
            int size = groups.size();
            for (int i = 0, position = 1; i < size; i++) {
                List<T> objects = children.get(i);
                int idx = objects.indexOf(child);
                if (idx != -1) {
                    return position + idx;
                }
                position += objects.size() + 1;
            }
            return -1;
        }

        /**
         * One row per group plus every child; counts [2, 3] give 2 + 5 = 7.
         */
        @Override
        public int getItemCount() {
            int size = groups.size();
            for (List<T> c : children) {
                size += c.size();
            }
            return size;
        }

        public void removeChild(T child) {
            int position = findChildPosition(child);
            if (position != -1) {
                notifyItemChanged(position);
            }
        }

        @Override
        public int getItemViewType(int pos) {
            int size = groups.size();
            int viewType = 0;
            for (int i = 0, cursor = 0; i < size; i++) {
                int childCount = children.get(i).size();
                cursor += childCount + 1;
                // cursor - childCount - 1 is the header row of group i; for counts [2, 3] and
                // group 1 that is 7 - 3 - 1 = 3. A position beyond the last row matches no group
                // and keeps type 0.
                if (pos == cursor - childCount - 1) {
                    viewType = getGroupViewType(i);
                    break;
                } else if (pos > cursor - childCount - 1 && pos < cursor) {
                    // pos - cursor + childCount is the child index. Counts [2, 3] with pos 5 give
                    // cursor 7, and 5 - 7 + 3 = 1.
                    viewType = getChildViewType(i, pos - cursor + childCount) + 1024;  // avoid conflict
                    break;
                }
            }
            return viewType;
        }

        @Override
        public void onBindViewHolder(ChildViewHolder holder, int pos) {
            int size = groups.size();
            for (int i = 0, cursor = 0; i < size; i++) {
                int childCount = children.get(i).size();
                cursor += childCount + 1;
                if (pos == cursor - childCount - 1) {
                    bindGroupViewHolder((GVH)holder, i);
                    break;
                } else if (pos > cursor - childCount - 1 && pos < cursor) {
                    bindChildViewHolder((VH)holder, i, pos - cursor + childCount);
                    break;
                }
            }
        }

        @Override
        public ChildViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
            // Splits the types again: 1024 or more is a child with 1024 taken off, anything lower
            // a group. Child type 2 travels as 1026 and comes back as 2.
            return viewType >= 1024 ? createChildViewHolder(parent, viewType - 1024) : createGroupViewHolder(parent, viewType);
        }

        /**
         * Only removes the child if it is found in groupPos; pos tracks the first child row of
         * each group. Counts [2, 3], groupPos 1, child at index 0: pos is 1, then 4 after group 0,
         * so row 4 is removed. A child only present in another group is left alone.
         */
        public void removeChildFromGroup(int groupPos, T child) {
            int size = groups.size();
            for (int i = 0, pos = 1; i < size; i++) {
                List<T> objects = children.get(i);
                int idx = objects.indexOf(child);
                if (idx != -1 && i == groupPos) {
                    objects.remove(child);
                    notifyItemRemoved(pos + idx);
                    updateHeaderPositions();
                    break;
                }
                pos += objects.size() + 1;
            }
        }

    }

    /**
     * Keeps one list of items and, in three weak-keyed maps, the last item, key and position
     * recorded for each holder; weak keys let holders that RecyclerView has dropped fall out of
     * the maps after collection.
     */
    public abstract static class ObjectListAdapter<T, VH extends ItemViewHolder> extends ContextAwareAdapter<VH> {
        protected final WeakHashMap<VH, T> holderItems = new WeakHashMap<>();
        protected final WeakHashMap<VH, String> holderKeys = new WeakHashMap<>();
        protected final WeakHashMap<VH, Integer> holderPositions = new WeakHashMap<>();
        private List<T> items;

        public ObjectListAdapter(Fragment fragment, List<T> items) {
            this(fragment.getActivity(), fragment, items);
        }

        public ObjectListAdapter(Context context, List<T> items) {
            this(context, null, items);
        }

        ObjectListAdapter(Context context, Fragment fragment, List<T> items) {
            super(context, fragment);
            this.items = items;
        }

        /**
         * Besides the insert, every row after pos is rebound so rows that show their index update.
         * Size 5 after inserting at 1: rows 2 to 4 are rebound, a count of 5 - 1 - 1 = 3.
         */
        public void addItemAt(int pos, T obj) {
            items.add(pos, obj);
            notifyItemInserted(pos);
            notifyItemRangeChanged(pos + 1, items.size() - pos - 1);
        }

        /**
         * size is read before the add, so it is the index of the new last row.
         */
        public void appendItem(T obj) {
            int size = items.size();
            items.add(obj);
            notifyItemInserted(size);
        }

        /**
         * Unlike addItemAt, rows after pos are moved but not rebound.
         */
        public void insertItem(int pos, T obj) {
            items.add(pos, obj);
            notifyItemInserted(pos);
        }

        /**
         * addAll returns false for an empty collection, and then nothing is notified.
         */
        public void insertItems(int pos, Collection<? extends T> collection) {
            if (items.addAll(pos, collection)) {
                notifyItemRangeInserted(pos, collection.size());
            }
        }

        /**
         * The old size is the start of the inserted range; an empty collection notifies nothing.
         */
        public void appendItems(Collection<? extends T> collection) {
            int size = items.size();
            if (items.addAll(collection)) {
                notifyItemRangeInserted(size, collection.size());
            }
        }

        /**
         * The holder maps are cleared as well, so the find methods return null until rows are
         * bound again.
         */
        public void clearItems() {
            items.clear();
            holderItems.clear();
            holderKeys.clear();
            holderPositions.clear();
            notifyDataSetChanged();
        }

        public boolean containsItem(T obj) {
            return items.contains(obj);
        }

        /**
         * obj must not be null. The scan follows WeakHashMap iteration order, which is
         * unspecified, so with equal items bound to several holders any one of them may be
         * returned.
         */
        public VH findHolderByItem(T obj) {
            for (VH holder : holderItems.keySet()) {
                T item = holderItems.get(holder);
                if (obj.equals(item)) {
                    return holder;
                }
            }
            return null;
        }

        /**
         * Keys are only present where a subclass called setHolderKey; key must not be null.
         */
        public VH findHolderByKey(String key) {
            for (VH holder : holderKeys.keySet()) {
                String hkey = holderKeys.get(holder);
                if (key.equals(hkey)) {
                    return holder;
                }
            }
            return null;
        }

        /**
         * Out-of-range positions, including -1, give null rather than throwing.
         */
        public T getItem(int pos) {
            return pos < 0 || pos >= items.size() ? null : items.get(pos);
        }

        /**
         * Returns the live list; changes made through it are not notified.
         */
        public List<T> getItems() {
            return items;
        }

        public int indexOfItem(T item) {
            return items.indexOf(item);
        }

        /**
         * setHolderPosition must have been called for this holder, or unboxing the missing value
         * throws NullPointerException.
         */
        public int getHolderPosition(VH holder) {
            return holderPositions.get(holder);
        }

        public int lastIndexOfItem(T item) {
            return items.lastIndexOf(item);
        }

        public boolean isItemListEmpty() {
            return items.isEmpty();
        }

        /**
         * The diff runs on the calling thread. items is replaced before dispatch so that, when
         * RecyclerView acts on the notifications, getItemCount and binding read the new list; the
         * callback's oldItems are expected to be the list shown until now.
         */
        public void applyDiffResult(DiffCallback diffCallback) {
            DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(diffCallback);
            items = diffCallback.newItems;
            diffResult.dispatchUpdatesTo(this);
        }

        public void removeItemAndNotify(T item) {
            int position = indexOfItem(item);
            if (position != -1) {
                notifyItemChanged(position);
            }
        }

        /**
         * Subclasses that override this need to call super so holderItems keeps recording which
         * item each holder shows.
         */
        @Override
        public void onBindViewHolder(VH holder, int pos) {
            setHolderItem(holder, getItem(pos));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public void setHolderItem(VH holder, T obj) {
            holderItems.put(holder, obj);
        }

        public void setHolderKey(VH holder, String key) {
            holderKeys.put(holder, key);
        }

        public void setHolderPosition(VH holder, int pos) {
            holderPositions.put(holder, pos);
        }

        /**
         * An out-of-range pos throws from List.remove before anything is notified.
         */
        public boolean removeItemAt(int pos) {
            if (items.remove(pos) != null) {
                notifyItemRemoved(pos);
                return true;
            }
            return false;
        }

        /**
         * Removes only the first element equal to obj; false when none is.
         */
        public boolean removeItem(T obj) {
            int idx = items.indexOf(obj);
            if (idx < 0) {
                return false;
            }
            return removeItemAt(idx);
        }

        /**
         * Every element equal to any in the collection is removed, and the positions can be
         * scattered, so the whole list is refreshed.
         */
        public boolean removeItems(Collection<? extends T> collection) {
            if (items.removeAll(collection)) {
                notifyDataSetChanged();
                return true;
            }
            return false;
        }

        /**
         * Removes indices fromIndex inclusive to toIndex exclusive through a subList view;
         * fromIndex greater than toIndex throws.
         */
        public void removeRange(int fromIndex, int toIndex) {
            items.subList(fromIndex, toIndex).clear();
            notifyDataSetChanged();
        }

        public void setItem(int pos, T obj) {
            items.set(pos, obj);
            notifyItemChanged(pos);
        }

        /**
         * The given list is used as it stands; later changes to it show up on the next bind but
         * are not notified.
         */
        public void replaceItems(List<T> data) {
            items = data;
            notifyDataSetChanged();
        }

        /**
         * Sorts in place the list the adapter holds, which may be the caller's own.
         */
        public void sortItems(Comparator<? super T> comparator) {
            Collections.sort(items, comparator);
            notifyDataSetChanged();
        }

        /**
         * Subclasses compare oldItems with newItems; applyDiffResult makes newItems the adapter's
         * list.
         */
        public static abstract class DiffCallback<T> extends DiffUtil.Callback {
            public final List<T> oldItems;
            public final List<T> newItems;

            public DiffCallback(List<T> oldItems, List<T> newItems) {
                this.oldItems = oldItems;
                this.newItems = newItems;
            }
        }
    }

    /**
     * Offers only the fragment constructor of ObjectListAdapter.
     */
    public abstract static class SimpleListAdapter<T, VH extends ItemViewHolder> extends ObjectListAdapter<T, VH> {
        public SimpleListAdapter(Fragment fragment, List<T> items) {
            super(fragment, items);
        }
    }

    /**
     * An adapter whose rows the user drags to a new place. A holder's
     * startDrag() lifts its row: while the drag lasts getDraggingItemId() is that row's id (its slot
     * is drawn empty) and a snapshot of the row follows the finger; each time the finger is over
     * another row onItemMove(from, to) is asked to move the item there, and onItemMoveFinished()
     * runs when the finger is lifted. Item ids are stable (subclasses give each item its own id).
     */
    public abstract static class AppRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
        /**
         * The list this adapter drags rows in: its overlay draws the shadow and its touch listener
         * receives the drag events.
         */
        private final RecyclerView recyclerView;
        /**
         * RecyclerView.NO_ID whenever no row is lifted; the touch listener only takes over while
         * this holds another id.
         */
        private long draggingItemId = RecyclerView.NO_ID;
        /**
         * Null when no row is lifted or the lifted row had no size.
         */
        private BitmapDrawable dragShadow;
        /**
         * NaN until the first move of a drag, so that move only records the finger's position.
         */
        private float lastX = Float.NaN, lastY = Float.NaN;

        public AppRecyclerAdapter(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
            // Drags follow the item by id while it changes position; this must run before any
            // observer is registered, which is why it is done in the constructor before the
            // adapter is set on a list.
            setHasStableIds(true);
            recyclerView.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
                @Override
                public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                    // Once this returns true RecyclerView sends the rest of the gesture to
                    // onTouchEvent and not to scrolling or the rows; the adapter check keeps a
                    // listener left on the list after an adapter swap from taking over.
                    return draggingItemId != RecyclerView.NO_ID && rv.getAdapter() == AppRecyclerAdapter.this;
                }

                @Override
                public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                    onDragTouch(e);
                }
            });
        }

        public long getDraggingItemId() {
            return draggingItemId;
        }

        /** Asked to move the item at from to to; true when it moved. */
        public boolean onItemMove(int from, int to) {
            return false;
        }

        public void onItemMoveFinished() {
        }

        /**
         * A linear scan over every row, run on each move event.
         */
        public int findPositionById(long id) {
            for (int i = 0; i < getItemCount(); i++) {
                if (getItemId(i) == id) return i;
            }
            return RecyclerView.NO_POSITION;
        }

        /** The rows are drawn again for the new selection mode. */
        public void onSelectionModeChanged() {
            notifyDataSetChanged();
        }

        /** Called when the lifted row is let go (its snapshot detached), after onItemMoveFinished(). */
        public void onDetach() {
        }

        /**
         * A second lift during a drag is ignored. A row that has not been laid out yet gets no
         * snapshot, but the drag still runs without a shadow.
         */
        void startDrag(BaseViewHolder holder) {
            if (draggingItemId != RecyclerView.NO_ID) return;
            View v = holder.itemView;
            if (v.getWidth() > 0 && v.getHeight() > 0) {
                Bitmap snapshot = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
                v.draw(new Canvas(snapshot));
                dragShadow = new BitmapDrawable(v.getResources(), snapshot);
                // The shadow starts exactly over the row, in RecyclerView coordinates.
                dragShadow.setBounds(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                recyclerView.getOverlay().add(dragShadow);
            }
            draggingItemId = holder.getStableId();
            lastX = lastY = Float.NaN;
            // Stops the parent, such as a scrolling container, from taking the gesture while the
            // row is dragged.
            recyclerView.getParent().requestDisallowInterceptTouchEvent(true);
            // Rebinding lets the row draw itself empty now that getDraggingItemId matches its id.
            notifyItemChanged(holder.getAdapterPosition());
        }

        /**
         * Movement pushes the shadow by the finger's change since the last event and asks to move
         * the item under the finger; lifting or cancelling ends the drag.
         */
        private void onDragTouch(MotionEvent e) {
            int action = e.getActionMasked();
            if (action == MotionEvent.ACTION_MOVE) {
                if (dragShadow != null && !Float.isNaN(lastX)) {
                    Rect bounds = dragShadow.copyBounds();
                    // The change is truncated to whole pixels: lastY 100 and a new y of 112.7 move
                    // the shadow 12 down.
                    bounds.offset((int) (e.getX() - lastX), (int) (e.getY() - lastY));
                    dragShadow.setBounds(bounds);
                    recyclerView.invalidate();
                }
                lastX = e.getX();
                lastY = e.getY();
                View over = recyclerView.findChildViewUnder(e.getX(), e.getY());
                int to = over == null ? RecyclerView.NO_POSITION : recyclerView.getChildAdapterPosition(over);
                // from is looked up by id on every event because each successful onItemMove
                // changes the lifted item's position.
                int from = findPositionById(draggingItemId);
                // No move is asked for when the finger is over empty space, the item is gone, or
                // the finger is still over the lifted row itself.
                if (to != RecyclerView.NO_POSITION && from != RecyclerView.NO_POSITION && from != to) {
                    onItemMove(from, to);
                }
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                if (dragShadow != null) recyclerView.getOverlay().remove(dragShadow);
                dragShadow = null;
                int position = findPositionById(draggingItemId);
                // The id is cleared before the rebind so the row draws normally again.
                draggingItemId = RecyclerView.NO_ID;
                if (position != RecyclerView.NO_POSITION) notifyItemChanged(position);
                onItemMoveFinished();
                onDetach();
            }
        }

        /** A row of an AppRecyclerAdapter, which it can lift with startDrag(). */
        public static class BaseViewHolder extends RecyclerView.ViewHolder {
            private final WeakReference<AppRecyclerAdapter> adapterRef;

            public BaseViewHolder(AppRecyclerAdapter adapter, View itemView) {
                super(itemView);
                adapterRef = new WeakReference<>(adapter);
            }

            /** The id getDraggingItemId() gives while this row is lifted. */
            public long getStableId() {
                // The adapter's stable id for this row, which startDrag records.
                return getItemId();
            }

            /**
             * Nothing happens once the adapter has been collected.
             */
            public void startDrag() {
                AppRecyclerAdapter adapter = adapterRef.get();
                if (adapter != null) adapter.startDrag(this);
            }
        }
    }

    /**
     * Shows another adapter's rows followed by one footer row, always counted: the footer is
     * hidden by collapsing its view, not by removing the row.
     */
    public static class FooterAdapter<VH extends RecyclerView.ViewHolder> extends ContextAwareAdapter<VH> {
        /**
         * Builds a wrapper around adapter and registers for its changes in one step.
         */
        static <VH extends RecyclerView.ViewHolder> FooterAdapter wrap(Context context, RecyclerView.Adapter<VH> adapter) {
            FooterAdapter<VH> footerAdapter = new FooterAdapter<>(context);
            footerAdapter.setWrappedAdapter(adapter);
            return footerAdapter;
        }

        private boolean footerVisible = false;
        protected RecyclerView.Adapter<VH> wrappedAdapter;
        /**
         * Passes the wrapped adapter's change notices on with the same positions, which holds
         * because every wrapped row comes before the footer.
         */
        protected final RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                notifyItemRangeChanged(positionStart, itemCount);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                notifyItemRangeInserted(positionStart, itemCount);
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                notifyItemMoved(fromPosition, toPosition);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                notifyItemRangeRemoved(positionStart, itemCount);
            }
        };

        /**
         * Instances come from wrap or from subclasses.
         */
        protected FooterAdapter(Context context) {
            super(context);
        }

        RecyclerView.Adapter<VH> getWrappedAdapter() {
            return wrappedAdapter;
        }

        /**
         * With no wrapped adapter the count is 0, leaving only the footer row.
         */
        protected int getWrappedItemCount() {
            return wrappedAdapter == null ? 0 : wrappedAdapter.getItemCount();
        }

        /**
         * Rebinds only the last row, the footer, and only when the value really changes.
         */
        public void setFooterVisible(boolean visible) {
            if (footerVisible != visible) {
                footerVisible = visible;
                notifyItemChanged(getItemCount() - 1);
            }
        }

        /**
         * The previous adapter stops reporting here before the new one starts; adapter must not be
         * null.
         */
        protected void setWrappedAdapter(RecyclerView.Adapter<VH> adapter) {
            if (wrappedAdapter != null) {
                wrappedAdapter.unregisterAdapterDataObserver(dataObserver);
            }
            wrappedAdapter = adapter;
            wrappedAdapter.registerAdapterDataObserver(dataObserver);
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return 1 + getWrappedItemCount();
        }

        /**
         * Integer.MAX_VALUE marks the footer, so the wrapped adapter must not use that type.
         * Wrapped count 4 gives a count of 5 and a footer at position 4.
         */
        @Override
        public int getItemViewType(int position) {
            return position == getItemCount() - 1 ? Integer.MAX_VALUE : wrappedAdapter.getItemViewType(position);
        }

        /**
         * Dispatches by holder class rather than by position. The footer is hidden by shrinking it
         * to 0 x 0 and setting GONE instead of dropping the row, so the item count never changes.
         * A shown footer is MATCH_PARENT wide and WRAP_CONTENT tall. The view is only touched when
         * its state differs from footerVisible.
         */
        @Override
        public void onBindViewHolder(VH holder, int position) {
            if (holder instanceof ProgressViewHolder) {
                ProgressViewHolder pvh = (ProgressViewHolder) holder;
                boolean visible = pvh.itemView.getVisibility() == View.VISIBLE;
                if (visible != footerVisible) {
                    if (footerVisible) {
                        pvh.itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        pvh.itemView.setVisibility(View.VISIBLE);
                    } else {
                        pvh.itemView.setLayoutParams(new RecyclerView.LayoutParams(0, 0));
                        pvh.itemView.setVisibility(View.GONE);
                    }
                }
            } else {
                // bound through the wrapped adapter, as RecyclerView 1.2 expects of a wrapper: the row's
                // getAdapterPosition asks getAdapter(), which answers with the wrapped adapter, not this one
                wrappedAdapter.bindViewHolder(holder, position);
            }
        }

        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            // The footer starts collapsed and GONE, matching footerVisible's false default, so the
            // state check in onBindViewHolder shows it only after setFooterVisible(true).
            if (viewType == Integer.MAX_VALUE) {
                ProgressViewHolder vh = new ProgressViewHolder(inflateView(parent, R.layout.recyclerview_loading));
                vh.itemView.setLayoutParams(new RecyclerView.LayoutParams(0, 0));
                vh.itemView.setVisibility(View.GONE);
                return (VH) vh;
            }
            return wrappedAdapter.onCreateViewHolder(parent, viewType);
        }

        static class ProgressViewHolder extends RecyclerView.ViewHolder {
            ProgressViewHolder(View v) {
                super(v);
                ProgressBar progressBar = (ProgressBar)v.findViewById(R.id.progress_bar);
            }
        }
    }

    /**
     * Adds getFooterCount() placeholder rows between the wrapped rows and the footer; they are
     * shown full size while loading is under way (wrapped count at or below getLoadMoreThreshold()
     * and stopLoading not called) and collapsed to 0 x 0 otherwise. A separate loadingView,
     * attached to the root view, animates in step with them.
     */
    public abstract static class LoadingWaveAdapter<VH extends RecyclerView.ViewHolder> extends FooterAdapter<VH> {
        /**
         * Inflated the first time a placeholder binds while loading; getItemCount and stopLoading
         * show, animate or hide it.
         */
        private View loadingView = null;
        private boolean loadingStopped = false;
        /**
         * Placeholder holders bound while loading, held weakly and collapsed in place once loading
         * is over.
         */
        private ArrayList<WeakReference<WaveViewHolder>> recycledHolders = new ArrayList<>();
        /**
         * Registered on the wrapped adapter in place of dataObserver; it forwards every notice
         * through dataObserver after checking, on inserts, whether loading has ended.
         */
        private final RecyclerView.AdapterDataObserver dataObserver2 = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                dataObserver.onChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                dataObserver.onItemRangeChanged(positionStart, itemCount);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                // collapse the loading holders once loading is over
                if (getWrappedItemCount() > getLoadMoreThreshold() || loadingStopped) {
                    // Changing the existing layout params in place, without setLayoutParams, lets
                    // them apply on the layout that the forwarded insert notice brings about.
                    for (Iterator<WeakReference<WaveViewHolder>> it = recycledHolders.iterator(); it.hasNext();) {
                        WeakReference<WaveViewHolder> weakReference = it.next();
                        WaveViewHolder holder = weakReference.get();
                        if (holder != null) {
                            ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
                            lp.width = 0;
                            lp.height = 0;
                        }
                    }
                    recycledHolders.clear();
                }
                dataObserver.onItemRangeInserted(positionStart, itemCount);
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                dataObserver.onItemRangeMoved(fromPosition, toPosition, itemCount);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                dataObserver.onItemRangeRemoved(positionStart, itemCount);
            }
        };

        /**
         * super(context) does not wrap anything; this setWrappedAdapter registers dataObserver2,
         * which the field initializers have already set when this body runs.
         */
        public LoadingWaveAdapter(Context context, RecyclerView.Adapter<VH> adapter) {
            super(context);
            setWrappedAdapter(adapter);
        }

        @Override
        protected void setWrappedAdapter(RecyclerView.Adapter<VH> adapter) {
            if (wrappedAdapter != null) {
                wrappedAdapter.unregisterAdapterDataObserver(dataObserver2);
            }
            wrappedAdapter = adapter;
            wrappedAdapter.registerAdapterDataObserver(dataObserver2);
            notifyDataSetChanged();
        }

        /**
         * Only clears the flag; nothing is rebound, so it shows on the next count or bind.
         */
        public void resumeLoading() {
            loadingStopped = false;
        }

        /**
         * The full refresh rebinds the placeholder rows, which now collapse to 0 x 0.
         */
        public void stopLoading() {
            loadingStopped = true;
            if (loadingView != null) {
                loadingView.clearAnimation();
                loadingView.setVisibility(View.GONE);
            }
            notifyDataSetChanged();
        }

        /**
         * Also shows and restarts, or hides, the loading view on each call, and RecyclerView and
         * getItemViewType call it often. The count is the footer row, the wrapped rows and the
         * placeholders: wrapped 5 with 3 placeholders gives 9.
         */
        @Override
        public int getItemCount() {
            if (loadingView != null) {
                if (getWrappedItemCount() <= getLoadMoreThreshold() && !loadingStopped) {
                    loadingView.setVisibility(View.VISIBLE);
                    loadingView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.aim_loading_wave));
                } else {
                    loadingView.clearAnimation();
                    loadingView.setVisibility(View.GONE);
                }
            }
            return super.getItemCount() + getFooterCount();
        }

        @Override
        public int getItemViewType(int position) {
            // Placeholders take the getFooterCount() positions just before the last row and use
            // Integer.MAX_VALUE - 1. Count 9 with 3 placeholders: positions 5 to 7 are
            // placeholders and 8 is the footer.
            return position >= getItemCount() - getFooterCount() - 1 && position < getItemCount() - 1 ? Integer.MAX_VALUE - 1 : super.getItemViewType(position);
        }

        @Override
        public void onBindViewHolder(VH holder, int position) {
            if (holder instanceof WaveViewHolder) {
                if (getWrappedItemCount() <= getLoadMoreThreshold() && !loadingStopped) {
                    // The loading view is added once to the root of the row's view tree, which
                    // must be a ViewGroup; it is not a row of the list.
                    if (loadingView == null) {
                        ViewGroup parentView = (ViewGroup) holder.itemView.getRootView();
                        loadingView = inflateView(parentView, R.layout.loading_wave);
                        parentView.addView(loadingView);
                        loadingView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.aim_loading_wave));
                    }

                    // While loading each placeholder is full width and as tall as its content.
                    holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    if (!recycledHolders.contains(holder)) {
                        recycledHolders.add(new WeakReference(holder));
                    }
                } else {
                    // Once loading is over the placeholder stays in the count but takes no space.
                    holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(0, 0));
                }
            } else {
                // The footer and the wrapped rows are bound by FooterAdapter.
                super.onBindViewHolder(holder, position);
            }
        }

        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == Integer.MAX_VALUE - 1) {
                return (VH) new WaveViewHolder(inflateView(parent, getLoadingLayoutId()));
            }
            return super.onCreateViewHolder(parent, viewType);
        }

        public static class WaveViewHolder extends RecyclerView.ViewHolder {
            WaveViewHolder(View v) {
                super(v);
            }
        }

        /**
         * How many placeholder rows sit before the footer; it must not be negative.
         */
        public abstract int getFooterCount();

        @LayoutRes
        public abstract int getLoadingLayoutId();

        /**
         * With the default 0, loading counts as over as soon as the wrapped adapter has any row.
         */
        public int getLoadMoreThreshold() {
            return 0;
        }
    }

    /**
     * Base for the decorations that skip rows by view type; excludeViewType returns this so
     * exclusions can be chained.
     */
    public static class ExcludeTypeItemDecoration extends RecyclerView.ItemDecoration {
        private final List<Integer> excludedViewTypes = com.google.common.collect.Lists.newArrayList();

        public ExcludeTypeItemDecoration excludeViewType(int viewType) {
            excludedViewTypes.add(viewType);
            return this;
        }

        /**
         * The view type comes from parent.getAdapter(), so exclusions match the types that adapter
         * reports.
         */
        public boolean isExcludedPosition(RecyclerView parent, int position) {
            return excludedViewTypes.contains(parent.getAdapter().getItemViewType(position));
        }
    }

    public static class VerticalSpacingItemDecoration extends ExcludeTypeItemDecoration {
        private final int spacing;
        private final boolean includeTop;
        private final boolean includeBottom;

        public VerticalSpacingItemDecoration(int spacing) {
            this(spacing, false, false);
        }

        public VerticalSpacingItemDecoration(int spacing, boolean includeTop, boolean includeBottom) {
            this.spacing = spacing;
            this.includeTop = includeTop;
            this.includeBottom = includeBottom;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            final int position = parent.getChildAdapterPosition(view);
            // A negative position, such as RecyclerView.NO_POSITION for a view being removed, or
            // an excluded type gets no offset.
            if (position < 0 || isExcludedPosition(parent, position)) {
                return;
            }
            if (includeTop && position == 0) {
                outRect.top = spacing;
            }
            // Every row gets spacing below it except the last, unless includeBottom. Spacing 8
            // with 3 rows and no flags: rows 0 and 1 get 8 below, row 2 gets nothing.
            if (position == parent.getAdapter().getItemCount() - 1 && !includeBottom) {
                return;
            }
            outRect.bottom = spacing;
        }
    }

    /**
     * For a horizontal list: the first and last items get sideSpacing on their outer edge and
     * topSpacing and bottomSpacing above and below, and the items between get the trailing gap
     * from SpacingItemDecoration.
     */
    public static class EdgeSpacingItemDecoration extends SpacingItemDecoration {
        private final int sideSpacing;
        private final int topSpacing;
        private final int bottomSpacing;

        public EdgeSpacingItemDecoration(int horizontalSideSpacing, int topSpacing, int bottomSpacing, int horizontalSpacing) {
            super(horizontalSpacing);
            this.sideSpacing = horizontalSideSpacing;
            this.topSpacing = topSpacing;
            this.bottomSpacing = bottomSpacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // The first item's leading edge, left unless right-to-left, gets sideSpacing and its
            // trailing edge the normal gap; a list with one item takes this branch.
            if (parent.getChildAdapterPosition(view) == 0) {
                if (!DisplayUtils.isRtl()) {
                    outRect.left = sideSpacing;
                    outRect.right = super.spacing;
                } else {
                    outRect.left = super.spacing;
                    outRect.right = sideSpacing;
                }
                outRect.top = topSpacing;
                outRect.bottom = bottomSpacing;
            } else if (parent.getChildAdapterPosition(view) == parent.getAdapter().getItemCount() - 1) {
                if (DisplayUtils.isRtl()) {
                    outRect.left = sideSpacing;
                } else {
                    outRect.right = sideSpacing;
                }
                outRect.top = topSpacing;
                outRect.bottom = bottomSpacing;
            } else {
                super.getItemOffsets(outRect, view, parent, state);
            }
        }
    }

    /**
     * For a horizontal list: every item but the last gets spacing on its trailing edge, the right
     * edge left to right and the left edge right to left; exclusions are not consulted.
     */
    public static class SpacingItemDecoration extends ExcludeTypeItemDecoration {
        private final int spacing;

        public SpacingItemDecoration(int horizontalSpacing) {
            this.spacing = horizontalSpacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            if (parent.getChildAdapterPosition(view) != parent.getAdapter().getItemCount() - 1) {
                if (DisplayUtils.isRtl()) {
                    outRect.left = spacing;
                } else {
                    outRect.right = spacing;
                }
            }
        }
    }

    /**
     * Spaces the cells of a GridLayoutManager, counting columns from the first item after
     * headerOffset; the layout manager must be a GridLayoutManager or the cast throws.
     */
    public static class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
        private int spanCount;
        private int spacing;
        private boolean includeEdge;
        private int headerOffset;

        /**
         * Puts the spacing into the view's own padding, replacing what it had, instead of into
         * decoration offsets. Spacing 12, spanCount 3, position 4 with includeEdge: column 1 and
         * row 1, so left 6, right 6, top 6 and bottom 12, since position is not below spanCount.
         */
        public static void applyGridPadding(@NonNull View view, int spacing, int spanCount, int position,
                                            boolean includeEdge) {
            int column = position % spanCount; // item column

            int row = position / spanCount;

            Rect padding = new Rect();
            if (includeEdge) {
                padding.left = column == 0 ? spacing : spacing / 2;
                padding.right = column == spanCount - 1 ? spacing : spacing / 2;
                padding.top = row == 0 ? spacing : spacing / 2;
                padding.bottom = position < spanCount ? spacing / 2 : spacing;
            } else {
                padding.left = column == 0 ? 0 : spacing / 2;
                padding.right = column == spanCount - 1 ? 0 : spacing / 2;
                padding.top = row != 0 ? spacing / 2 : 0;
                padding.bottom = spacing / 2;
            }
            view.setPadding(padding.left, padding.top, padding.right, padding.bottom);
        }

        public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge) {
            this(spanCount, spacing, includeEdge, 0);
        }

        public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge, int headerOffset) {
            this.spanCount = spanCount;
            this.spacing = spacing;
            this.includeEdge = includeEdge;
            this.headerOffset = headerOffset; // for header view!!!
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view); // item position
            // Items spanning the whole row, such as headers, get no offsets and are not part of
            // the column count.
            int spanSize = ((GridLayoutManager) parent.getLayoutManager()).getSpanSizeLookup().getSpanSize(position);
            if (spanSize == spanCount) {
                return;
            }

            // Headers before the grid are taken off so the first grid item lands in column 0.
            position -= headerOffset;
            int column = position % spanCount; // item column

            int row = position / spanCount;
            if (includeEdge) {
                // Each cell's two sides share the spacing so every gap and both outer edges equal
                // spacing. Spacing 12, spanCount 3: column 0 gets left 12 and right 4, column 1
                // gets 8 and 8, column 2 gets 4 and 12; each inner gap is 4 + 8 = 12.
                outRect.left = spacing - column * spacing / spanCount;
                outRect.right = (column + 1) * spacing / spanCount;

                if (row == 0) {
                    outRect.top = spacing;
                }
                outRect.bottom = spacing;
            } else {
                // Without edges the outer sides and the first row's top get nothing, and
                // neighbours each give spacing / 2, so the gap between cells is spacing when it is
                // even.
                outRect.left = column == 0 ? 0 : spacing / 2;
                outRect.right = column == spanCount - 1 ? 0 : spacing / 2;
                outRect.top = row != 0 ? spacing / 2 : 0;
                outRect.bottom = spacing / 2;
            }
        }
    }
}
