/*
 * Shows the signed-in user's saved showroom collections in two views that share the `collections`
 * list: a two-column grid of CollectionItem views inside a scroll view, and a RecyclerView list
 * backed by SavedCollectionAdapter. An image button that the page adds to the toolbar switches
 * from the grid to the list, and finish switches back before it leaves the page. loadCollections
 * fills `collections` from ShowroomApi page by page, then refreshCollectionItems rebuilds the grid
 * and setupAdapter wires up the list. Save and unsave requests update the item, then broadcast
 * "ev.CollectionsChanged", which this page's own receiver merges back into both views.
 */
package com.talrato.placey.ui.profile.showroom;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.talrato.app.log.Logger;
import com.talrato.placey.R;
import com.talrato.placey.base.AppToolbar;
import com.talrato.placey.base.LayerFragment;
import com.talrato.placey.base.LocalBroadcast;
import com.talrato.placey.model.showroom.ShowroomInfo;
import com.talrato.placey.model.user.User;
import com.talrato.placey.ui.post.PostCubePresenter;
import com.talrato.placey.ui.profile.showroom.adapter.SavedCollectionAdapter;
import com.talrato.placey.ui.profile.showroom.view.CollectionItem;
import com.talrato.placey.ui.profile.showroom.view.ShowroomItem;
import com.talrato.placey.util.Analytics;
import com.talrato.placey.util.DisplayUtils;
import com.talrato.placey.widget.AppLinearLayoutManager;
import com.talrato.placey.widget.DialogBuilder;
import com.talrato.placey.widget.easyview.FreeLayout;
import com.talrato.sdk.ApiCallback;
import com.talrato.sdk.UserConfig;
import com.talrato.sdk.api.ShowroomApi;
import com.talrato.sdk.callback.BooleanCallback;
import com.google.common.collect.Lists;

import org.parceler.Parcels;

import java.util.List;

public class SavedCollectionsPage extends LayerFragment implements PostCubePresenter.OnPostActionListener {
    private static final String TAG = SavedCollectionsPage.class.getSimpleName();

    @BindView(R.id.collections_layout)
    LinearLayout collectionsLayout;
    @BindView(R.id.scroll_view)
    ScrollView scrollView;
    @BindView(R.id.item_layout)
    FreeLayout itemLayout;
    @BindView(R.id.collections_listview)
    RecyclerView collectionsList;

    /**
     * Each full page that comes back moves offset forward by pageSize; an offset of 0 marks a
     * fresh load, which clears everything first.
     */
    private int pageSize = 30;
    private int offset = 0;

    private User user;
    private ImageView listToggleView;

    private SavedCollectionAdapter collectionAdapter;

    /**
     * The same list object is passed to the SavedCollectionAdapter constructor, and the grid is
     * built from it by index, so every change here feeds both views.
     */
    private List<ShowroomInfo> collections = Lists.newArrayList();

    public SavedCollectionsPage() {}

    private boolean isCollectionsEmpty() {
        return collections.size() == 0;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.saved_collections_page;
    }



    @Override
    public void onFragmentCreated(View view, Bundle savedInstanceState) {
        super.onFragmentCreated(view, savedInstanceState);
        // The collections listed are the ones the signed-in user saved.
        user = UserConfig.getUser();

        // setupToggleButton also starts the first loadCollections, which reads user.id, so user
        // has to be assigned before this call.
        setupToggleButton();
        setupToggleClick();

        // The receiver checks isVisible itself: while the page is visible it merges the change in
        // place, and otherwise it reloads from offset 0.
        registerAlwaysReceiver(collectionsChangedReceiver, "ev.CollectionsChanged");
    }

    @Override
    public void onFragmentInvisible() {
        super.onFragmentInvisible();
        // The toggle sits in the toolbar's content layout, not in this page's view, so it has to
        // be hidden by hand when the page goes out of view.
        listToggleView.setVisibility(View.GONE);
    }

    @Override
    public void onFragmentShown() {
        super.onFragmentShown();
        invalidateToolbar();
        // The toggle shows only while the grid is up (the list is not shown) and there is at least
        // one collection.
        listToggleView.setVisibility(!collectionsList.isShown() && !isCollectionsEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onFragmentVisible() {
        super.onFragmentVisible();
        listToggleView.setVisibility(!collectionsList.isShown() && !isCollectionsEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onInvalidateToolbar(AppToolbar toolbar) {
        super.onInvalidateToolbar(toolbar);
        toolbar.setTitle(R.string.saved_collections);
        // listToggleView exists only after setupToggleButton, so a toolbar invalidation that comes
        // earlier skips it.
        if(listToggleView != null) {
            listToggleView.setVisibility(!collectionsList.isShown() && !isCollectionsEmpty() ? View.VISIBLE : View.GONE);
        }
    }


    private final BroadcastReceiver collectionsChangedReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch(action) {
                case "ev.CollectionsChanged":
                    if(isVisible()) {
                        ShowroomInfo showroomInfo = Parcels.unwrap(intent.getParcelableExtra("BUNDLE_KEY_COLLECTION"));
                        String collectionAction = intent.getStringExtra("BUNDLE_KEY_COLLECTION_ACTION");

                        // Despite its name, inserted records whether the changed collection was
                        // already present; the loop does not stop early, so every equal entry gets
                        // the new save flag and count.
                        boolean inserted = false;
                        for(int i = 0; i < collections.size(); i++) {
                            ShowroomInfo item = collections.get(i);
                            if(item.equals(showroomInfo)) {
                                item.isSave = showroomInfo.isSave;
                                item.saveCnt = showroomInfo.saveCnt;
                                inserted = true;
                            }
                        }

                        // A collection not yet listed is put at the top, except on an unsave. For
                        // example, saving a new collection elsewhere adds it at index 0, and the
                        // grid is rebuilt because its size no longer matches.
                        if(!inserted && !collectionAction.equals("unsave")) {
                            collections.add(0, showroomInfo);
                        }
                        refreshCollectionItems();

                        // Equal entries in the list adapter get the same fields and are passed to
                        // notifyShowroomRemoved.
                        for(int i = 0; i < collectionAdapter.getItemCount(); i++) {
                            ShowroomInfo item = collectionAdapter.getShowroom(i);
                            if(item.equals(showroomInfo)) {
                                item.isSave = showroomInfo.isSave;
                                item.saveCnt = showroomInfo.saveCnt;

                                collectionAdapter.notifyShowroomRemoved(item);
                            }
                        }
                    } else {
                        // While the page is hidden, the whole list is fetched again from the first
                        // page.
                        offset = 0;
                        loadCollections();
                    }
                    break;
            }
        }
    };

    @Override
    public void onPostAction(PostCubePresenter<?, ?> presenter, String name, Bundle args) {
        try {
            // The presenter passes the post it is closing on under "current_item"; it is compared
            // with each grid item's ShowroomInfo.
            final Object item = Parcels.unwrap(args.getParcelable("current_item"));
            Logger.debug(TAG, "onClosePresenter [" + this + "] " + name + ": " + item);
            switch (name) {
                case "profile_showroom_info": {
                    View child = null;
                    int childIndex = 0;
                    // The loop does not break, so if several children match, the last one wins.
                    for(int i = 0; i < itemLayout.getChildCount(); i++) {
                        if (((CollectionItem)itemLayout.getChildAt(i)).getShowroomInfo().equals(item)) {
                            child = itemLayout.getChildAt(i);
                            childIndex = i;
                        }
                    }
                    Rect rect = new Rect();
                    if (child != null) {
                        // Items are laid out two per row
                        int scrollY = (childIndex/2) * DisplayUtils.dpToPx(288) - DisplayUtils.dpToPx(48);
                        Logger.info("[SOURCE_PROFILE_SHOWROOM_INFO] scroll -> " + scrollY);
                        scrollView.setScrollY(scrollY);
                        final View childView = child;
                        // The child's on-screen rect is read 300 ms later, after the new scroll
                        // position has been applied, so the presenter closes onto where the item
                        // now is.
                        postDelayed2(() -> reportViewRect(childView, rect, presenter), 300);
                    } else {
                        // With no matching grid item, the presenter closes onto the visible bounds
                        // of the whole page.
                        final View view = getView();
                        view.getGlobalVisibleRect(rect);
                        presenter.closeWithRect(this, rect);
                    }

                    // Every grid item is refreshed 500 ms later, whichever branch ran.
                    postDelayed2(() -> refreshItems(), 500);
                    break;
                }
                default: {
                    presenter.closeWithView(this, getView());
                    Logger.warn(TAG, "onClosePresenter: cannot find any matched item: " + item);
                }
            }
        } catch (Exception e) {
            presenter.closeWithView(this, getView());
        }
    }

    /**
     * Fills rect with the view's visible bounds in screen coordinates and hands it to the
     * presenter as the close target.
     */
    private void reportViewRect(View view, Rect rect, PostCubePresenter<?, ?> presenter) {
        view.getGlobalVisibleRect(rect);
        presenter.closeWithRect(this, rect);
    }

    private void refreshItems() {
        for(int i = 0; i < itemLayout.getChildCount(); i++) {
            ((CollectionItem)itemLayout.getChildAt(i)).refresh();
        }
    }

    protected void showEmptyView() {
        // The view is inflated without a parent, then added to itemLayout centred; callers clear
        // itemLayout first.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.profile_no_collection, null);
        itemLayout.addFreeViewWithRules(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, new int[]{RelativeLayout.CENTER_IN_PARENT});
    }

    /**
     * Switches from the grid to the list and hides the toggle. The grid is rebuilt too, so it is
     * current when finish brings it back.
     */
    private void showCollectionList(View v) {
        listToggleView.setVisibility(View.GONE);
        collectionsLayout.setVisibility(View.GONE);
        collectionsList.setVisibility(View.VISIBLE);

        refreshCollectionItems();
    }

    /**
     * The dialog is dismissed at once, without waiting for the request. On success, and only while
     * the fragment is still attached, the item is marked unsaved and its count drops by one; then,
     * on the main thread, it leaves the adapter and is broadcast with action "unsave" so the
     * receiver does not add it back.
     */
    private void unsaveCollection(ShowroomInfo showroomInfo, DialogInterface dialogInterface, int w) {
        ShowroomApi.unsave(showroomInfo).then(new BooleanCallback() {
            @Override public void onSuccess(boolean success) {
                if(success && isAdded()) {
                    ShowroomInfo showroomInfo1 = showroomInfo;
                    showroomInfo1.isSave = false;
                    showroomInfo1.saveCnt --;

                    runOnMainThread(() -> {
                        collectionAdapter.removeShowroom(showroomInfo1);
                        LocalBroadcast.send(getContext(), new Intent("ev.CollectionsChanged").putExtra("BUNDLE_KEY_COLLECTION_ACTION", "unsave").putExtra("BUNDLE_KEY_COLLECTION", Parcels.wrap(showroomInfo1)));
                    });
                }
            }
        });

        dialogInterface.dismiss();
    }

    /**
     * A result of 0 marks the collection saved, adds one to its count, puts it at the top of the
     * list and broadcasts it with action "save". A result of -10 shows the maximum-reached dialog,
     * and any other nonzero result does nothing.
     */
    private void saveCollection(ShowroomInfo showroom) {
        ShowroomApi.save(showroom).then(new ApiCallback<Integer>() {
            @Override public void onCompleted(Integer result) {
                runOnMainThread(() -> {
                    if(result == 0) {
                        showroom.isSave = true;
                        showroom.saveCnt ++;

                        collectionAdapter.insertItem(0, showroom);
                        LocalBroadcast.send(getContext(), new Intent("ev.CollectionsChanged")
                                .putExtra("BUNDLE_KEY_COLLECTION_ACTION", "save")
                                .putExtra("BUNDLE_KEY_COLLECTION", Parcels.wrap(showroom)));
                    } else {
                        if(result == -10/*collection max limit*/) {
                            DialogBuilder dialogBuilder = DialogBuilder.create(getContext());
                            dialogBuilder.setMessage(R.string.saved_collection_reach_maximum);
                            dialogBuilder.build();
                            dialogBuilder.show();
                        }
                    }
                });
            }
        });
    }

    private void setupToggleClick() {
        listToggleView.setOnClickListener(v -> showCollectionList(v));
    }


    /**
     * An empty list clears the grid and shows the empty view. Otherwise, if the child count
     * matches and the first child is a CollectionItem (that is, not the empty view), the existing
     * items are rebound in order; any other case rebuilds the grid from scratch.
     */
    private void refreshCollectionItems() {
        Context context = getContext();

        if(collections.size() == 0) {
            itemLayout.removeAllViews();
            showEmptyView();
        } else {
            boolean sameItems = collections.size() == itemLayout.getChildCount() && itemLayout.getChildAt(0) instanceof CollectionItem;
            if(sameItems) {
                for(int i = 0; i < itemLayout.getChildCount(); i++) {
                    ((CollectionItem)itemLayout.getChildAt(i)).setShowroomInfo(user, collections.get(i));
                }
            } else {
                itemLayout.removeAllViews();

                // Two-column grid: the second item sits beside the first, later ones below the item two places back
                for(int i = 0; i < collections.size(); i++) {
                    CollectionItem collectionItem;
                    if(i == 0) {
                        collectionItem = new CollectionItem(context);
                        itemLayout.addFreeView(collectionItem, 168, 230);
                        itemLayout.setHeightInDp(collectionItem, 230.0f);
                        itemLayout.setMargin(collectionItem, 8, 0, 0, 0);
                    } else if(i == 1) {
                        collectionItem = new CollectionItem(context);
                        itemLayout.addFreeViewRelative(collectionItem, 168, 230, itemLayout.getChildAt(i - 1), new int[]{RelativeLayout.END_OF});
                        itemLayout.setHeightInDp(collectionItem, 230.0f);
                        itemLayout.setMargin(collectionItem, 8, 0, 0, 0);
                    } else {
                        collectionItem = new CollectionItem(context);
                        itemLayout.addFreeViewRelative(collectionItem, 168, 230, itemLayout.getChildAt(i - 2), new int[]{RelativeLayout.BELOW, RelativeLayout.ALIGN_START});
                        itemLayout.setHeightInDp(collectionItem, 230.0f);
                        itemLayout.setMarginInDp(collectionItem, 0, 8, 0, 0);
                    }
                    collectionItem.setShowroomInfo(user, collections.get(i));

                    collectionItem.setOnShowroomClickListener(new ShowroomItem.OnShowroomClickListener() {
                        @Override
                        public void onItemClick(ShowroomInfo collection) {
                            // Only collections with a nonzero count whose isShow() is true open
                            // the map page; other taps are ignored.
                            if (collection.count != 0 && collection.isShow()) {
                                Analytics.trackEvent("Save_Collections_Grid");
                                ShowroomMapPage.open(SavedCollectionsPage.this, collection.owner, collection);
                            }
                        }

                        @Override
                        public void onSaveClick(ShowroomInfo collection) {
                            // Saving happens straight away, while unsaving asks for confirmation
                            // first.
                            if(!collection.isSave) {
                                saveCollection(collection);
                            } else {
                                confirmUnsave(collection);
                            }
                        }
                    });
                }
            }
        }
    }

    private void setupAdapter() {
        // The adapter is created only once; later calls just tell it that the shared list changed.
        if(collectionAdapter == null) {
            collectionAdapter = new SavedCollectionAdapter(SavedCollectionsPage.this, collectionsList, collections, user);
            collectionsList.setLayoutManager(new AppLinearLayoutManager(getContext()));
            collectionsList.setItemAnimator(new DefaultItemAnimator());
            collectionsList.setAdapter(collectionAdapter);
            collectionsList.setPadding(DisplayUtils.dpToPx(3), 0, DisplayUtils.dpToPx(3), 0);
        } else {
            collectionAdapter.notifyDataSetChanged();
        }

        // The listener is set again on each call. After any adapter data change, save states are
        // fetched again and the grid is rebuilt.
        collectionAdapter.setListener(new SavedCollectionAdapter.OnDataChangedListener() {
            @Override
            public void onDataChanged() {
                refreshSaveStates();
            }
        });
    }

    private void setupToggleButton() {
        // The 48dp button with 12dp padding is added to the end of the toolbar once, but
        // loadCollections runs on every call.
        if(listToggleView == null) {
            FreeLayout freeLayout = getToolbar().getContentLayout();
            listToggleView = new ImageView(getContext());

            freeLayout.addFreeViewWithRules(listToggleView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, new int[]{RelativeLayout.CENTER_VERTICAL, RelativeLayout.ALIGN_PARENT_END});
            listToggleView.setImageResource(R.drawable.navi_btn_collection_list);

            getToolbar().getContentLayout().setWidthInDp(listToggleView, 48);
            getToolbar().getContentLayout().setHeightInDp(listToggleView, 48);
            getToolbar().getContentLayout().setPaddingInDp(listToggleView, 12, 12, 12, 12);
        }

        loadCollections();
    }

    private void confirmUnsave(ShowroomInfo showroom) {
        DialogBuilder dialog = DialogBuilder.create(getContext());
        dialog.setTitle(getString(R.string.collections_unsave_collection));
        // OK goes through unsaveCollection, which dismisses the dialog; Cancel only dismisses it.
        dialog.setPositiveButton(R.string.ok, (dialogInterface, w) -> unsaveCollection(showroom, dialogInterface, w));
        dialog.setNegativeButton(R.string.cancel, (dialogInterface, w) -> dialogInterface.dismiss());
        dialog.build();
        showPopup(dialog);
    }

    private void refreshSaveStates() {
        // Asks for the save state of every showroom in the adapter. On success, while still
        // attached, the grid is rebuilt on the main thread.
        ShowroomApi.fetchSaveStates(collectionAdapter.getShowrooms()).then(new BooleanCallback() {
            @Override public void onSuccess(boolean success) {
                if(success && isAdded()) {
                    runOnMainThread(() -> reloadItems());
                }
            }

            private void reloadItems() {
                refreshCollectionItems();
            }
        });
    }

    private void loadCollections() {
        Logger.info("[getSavedCollections] before offset -> " + offset + ", size -> " + pageSize + ", collections.size() -> " + collections.size());
        // A load from offset 0 first empties the list, the grid and the adapter, so stale items
        // never mix with the new ones.
        if(offset == 0) {
            collections.clear();
            itemLayout.removeAllViews();

            if (collectionAdapter != null) {
                collectionAdapter.notifyDataSetChanged();
            }
        }
        ShowroomApi.fetchSavedCollections(user.id, "")
                .then(new ApiCallback<List<ShowroomInfo>>() {
                              @Override
                              public void onCompleted(List<ShowroomInfo> showrooms) {
                                  runOnMainThread(() -> handleLoaded(showrooms));
                              }

                              private void handleLoaded(List<ShowroomInfo> showrooms) {
                                  for(int i = 0; i < showrooms.size(); i++) {
                                      showrooms.get(i).local_type = 4098;
                                      // local_id is the item's index within the page just
                                      // returned, so it starts again at 0 on each page.
                                      showrooms.get(i).local_id = i;
                                  }

                                  // The returned items are copied into a new list, then appended
                                  // to the shared collections.
                                  collections.addAll(Lists.newArrayList(showrooms));

                                  Logger.info("[getSavedCollections] after offset -> " + offset + ", size -> " + pageSize + ", showrooms.size() -> " + showrooms.size() + ", collections.size() -> " + collections.size());

                                  refreshCollectionItems();
                                  setupAdapter();

                                  listToggleView.setVisibility(collectionsList.isShown() || isCollectionsEmpty() ? View.GONE : View.VISIBLE);

                                  // A full page may mean more items remain; stop at 500
                                  if (pageSize == showrooms.size() && collections.size() < 500) {
                                      offset += pageSize;
                                      loadCollections();
                                  }
                              }
                });
    }

    @Override
    public void finish() {
        // Back from the list returns to the grid, shows the toggle again if there are collections,
        // and fetches save states again instead of leaving the page.
        if(collectionsList.isShown()) {
            listToggleView.setVisibility(isCollectionsEmpty() ? View.GONE : View.VISIBLE);
            collectionsList.setVisibility(View.GONE);
            collectionsLayout.setVisibility(View.VISIBLE);

            refreshSaveStates();
        } else {
            if(getToolbar() != null) {
                // The toggle belongs to the shared toolbar, so it is taken out before the page
                // finishes.
                getToolbar().getContentLayout().removeView(listToggleView);
            }
            super.finish();
        }
    }
}
