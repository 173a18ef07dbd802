/*
 * Runs a full-screen page that lists a user's showrooms and the posts in one of them, and lets the
 * owner create, rename, hide, reorder, delete and pick showrooms or save a post into them. The
 * static show4 and showWithPost entry points go through newInstance, which sets the mode, user,
 * initial list, optional post and first selected showroom before the fragment's views exist.
 * onFragmentCreated then calls setupViews, which builds both adapters and posts refreshAll, and
 * then bindAdapterListeners, which connects the row callbacks. Server calls go through
 * ShowroomApi, and their results are applied inside runOnMainThread. Changes are announced as ev.*
 * intents, which changeReceiver also handles to reload both lists. The mode field decides the
 * title, which endpoint loads the showrooms, which placeholder rows are added and what finish
 * does.
 */
package com.talrato.placey.ui.profile.showroom;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.talrato.app.log.Logger;
import com.talrato.app.stream.Stream;
import com.talrato.placey.R;
import com.talrato.placey.base.AppToolbar;
import com.talrato.placey.base.FragmentLookup;
import com.talrato.placey.base.LayerFragment;
import com.talrato.placey.base.LocalBroadcast;
import com.talrato.placey.base.prefs.UserPrefs;
import com.talrato.placey.model.post.Post;
import com.talrato.placey.model.showroom.AddShowroom;
import com.talrato.placey.model.showroom.SelectedShowroom;
import com.talrato.placey.model.showroom.ShowroomInfo;
import com.talrato.placey.model.user.User;
import com.talrato.placey.service.core.ChatManager;
import com.talrato.placey.service.publish.PublishTask;
import com.talrato.placey.service.publish.Publisher;
import com.talrato.placey.ui.post.PostCubePresenter;
import com.talrato.placey.ui.post.PostListPage;
import com.talrato.placey.ui.post.utils.PostUtils;
import com.talrato.placey.ui.profile.showroom.adapter.ShowroomInfoAdapter;
import com.talrato.placey.ui.profile.showroom.adapter.ShowroomPostAdapter;
import com.talrato.placey.util.Analytics;
import com.talrato.placey.util.DisplayUtils;
import com.talrato.placey.util.ToastUtils;
import com.talrato.placey.util.NetworkUtils;
import com.talrato.placey.util.UserUtils;
import com.talrato.placey.util.ViewAnimations;
import com.talrato.placey.widget.AppGridLayoutManager;
import com.talrato.placey.widget.AppLinearLayoutManager;
import com.talrato.placey.widget.AppRecyclerView;
import com.talrato.placey.widget.AppSwipeRefreshLayout;
import com.talrato.placey.widget.AppToast;
import com.talrato.placey.widget.DialogBuilder;
import com.talrato.placey.widget.LoadingIndicator;
import com.talrato.placey.widget.dialog.NameInputDialog;
import com.talrato.placey.widget.haptic.HapticActionBar;
import com.talrato.sdk.ApiCallback;
import com.talrato.sdk.Pagination;
import com.talrato.sdk.ResponseException;
import com.talrato.sdk.api.ShowroomApi;
import com.talrato.sdk.callback.BooleanCallback;
import com.google.common.collect.Lists;

import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the listener PostCubePresenter calls when a post action happens in the opened post
 * viewer, so the matching grid cell can anchor the closing animation.
 */
public class ShowroomPage extends LayerFragment implements PostCubePresenter.OnPostActionListener {

    /**
     * Result key set true when the save selected every row the showroom adapter holds.
     */
    private static final String RESULT_CLEAR_ALL = "RESULT_CLEAR_ALL";

    /**
     * Result key that carries the picked or newly created showroom, wrapped with Parcels.
     */
    private static final String RESULT_PICKED_SHOWROOM = "RESULT_PICKED_SHOWROOM";
    /**
     * The four mode constants must stay distinct, because each is compared against mode and is
     * also used as the request code in showWithPost.
     */
    private static final int SHOWROOM_MODE = 0x1001;
    private static final String TAG = ShowroomPage.class.getSimpleName();
    private static final int SHOWROOM_COLLECT_MODE = 0x1002;
    private static final int SHOWROOM_UNCOLLECT_MODE = 0x1003;
    private static final int SHOWROOM_SELECT_MODE = 0x1004;

    @BindView(com.hbb20.R.id.action_bar) HapticActionBar actionBar;
    @BindView(R.id.delete_toast_layout) RelativeLayout deleteToastLayout;

    @BindView(R.id.showroom_swipe_container) AppSwipeRefreshLayout showroomLayout;
    @BindView(R.id.showroom_listview) RecyclerView showroomList;
    @BindView(R.id.showroom_post_swipe_container) AppSwipeRefreshLayout showroomPostLayout;
    @BindView(R.id.showroom_post_listview) RecyclerView showroomPostList;

    private List<ShowroomInfo> showrooms;

    /**
     * Defaults to SHOWROOM_MODE. Only newInstance changes it, so the mode is fixed before
     * setupViews reads it.
     */
    private int mode = SHOWROOM_MODE;

    private User user;

    public int getMode() {
        return mode;
    }

    private ShowroomPostAdapter postAdapter;
    private ShowroomInfoAdapter showroomAdapter;

    private ShowroomInfo selectedShowroom;
    private Post post;
    /**
     * Pager for the post grid with a page size of 60. loadShowroomPosts resets it and sets the
     * size back to 60 before each fresh fetch.
     */
    private Pagination<String> postPager = Pagination.create(60);

    /**
     * These two flags keep a second load of the same list from starting while one is running. Each
     * is cleared in its own completion callback.
     */
    private boolean loadingShowrooms = false;
    private boolean loadingPosts = false;
    private List<PublishTask> failedTasks = Lists.newArrayList();
    /**
     * Passed to fetchShowrooms in the select and collect modes. showWithPost overrides the default
     * of true.
     */
    private boolean includeHidden = true;

    /**
     * True only when this page turned chat display off, so onDestroyFragment turns it back on only
     * in that case.
     */
    private boolean chatPausedByPage = false;

    /**
     * Keeps both lists in sync with the events the page raises itself and with feed upload events.
     * It is registered for the four ev.* actions in onFragmentCreated.
     */
    private final BroadcastReceiver changeReceiver = new BroadcastReceiver() {
        @Override public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "ev.ShowroomPostChanged":
                    // Only an add action shows the toast. Every ShowroomPostChanged event still
                    // reloads the showroom list and the selected showroom's posts.
                    if ("ACTION_ADD".equals(intent.getStringExtra("action"))) {
                        runOnMainThread(() -> showCollectedToast(intent));
                    }
                    loadShowrooms(user, post);
                    loadShowroomPosts(selectedShowroom);
                    break;
                case "ev.ShowroomChanged":
                    // updateShowroom sends refresh=false because it has already patched the row in
                    // place. A missing extra defaults to true and reloads.
                    if (intent.getBooleanExtra("refresh", true)) {
                        loadShowrooms(user, post);
                        loadShowroomPosts(selectedShowroom);
                    }
                    break;
                case "ev.FeedUploading":
                    final PublishTask task = Parcels.unwrap(intent.getParcelableExtra("data"));
                    Publisher.UploadStatus status = (Publisher.UploadStatus) intent.getSerializableExtra("status");
                    switch (status) {
                        case PREPARE:
                            // An empty grid has nothing to patch, since a loaded grid holds at
                            // least the null header item. The three checks below repeat the
                            // matching rules of collectFailedTasks: the same showroom id, a type
                            // "2" showroom, or a type "1" showroom whose name equals the post's
                            // place name.
                            if (postAdapter.getItems().size() == 0) {
                               break;
                            }
                            int value = 0;
                            if (TextUtils.equals(selectedShowroom.srmId, task.post.showroomId)) {
                                postAdapter.updateUploadProgress(task.post, (int)(value));
                            }
                            if (TextUtils.equals(selectedShowroom.type, "2")) {
                                postAdapter.updateUploadProgress(task.post, (int)(value));
                            }
                            if (TextUtils.equals(selectedShowroom.type, "1") && TextUtils.equals(selectedShowroom.getSrmN(), task.post.geo.place.name)) {
                                postAdapter.updateUploadProgress(task.post, (int)(value));
                            }
                            break;
                        case UPLOADING:
                            if (postAdapter.getItems().size() == 0) {
                                break;
                            }
                            // The progress extra is scaled by 3.6 before it reaches the adapter.
                            // For example, a progress of 50 becomes 180, and 100 becomes 360.
                            int progress = intent.getIntExtra("progress", 0);
                            if (TextUtils.equals(selectedShowroom.srmId, task.post.showroomId)) {
                                postAdapter.updateUploadProgress(task.post, (int)(progress * 3.6f));
                            }
                            if (TextUtils.equals(selectedShowroom.type, "2")) {
                                postAdapter.updateUploadProgress(task.post, (int)(progress * 3.6f));
                            }
                            if (TextUtils.equals(selectedShowroom.type, "1") && TextUtils.equals(selectedShowroom.getSrmN(), task.post.geo.place.name)) {
                                postAdapter.updateUploadProgress(task.post, (int)(progress * 3.6f));
                            }
                            break;
                        // A finished upload, whether it succeeded or failed, can change the counts
                        // and the failed-post rows, so both lists are reloaded.
                        case SUCCESS:
                        case FAIL:
                            loadShowrooms(user, post);
                            loadShowroomPosts(selectedShowroom);
                            break;
                    }
                    break;
                case "ev.FeedUpdated":
                    final Post post = Parcels.unwrap(intent.getParcelableExtra("data"));
                    if (post != null) {
                        String postAction = intent.getStringExtra("action");
                        // On delete, the selected showroom's count drops by one only if the
                        // deleted post is in the grid. The loop stops at the first match, so the
                        // count falls by one at most.
                        if ("delete".equals(postAction)) {
                            int count = postAdapter.getItemCount();
                            for (int i = 0; i < count; ++i) {
                                if (post.equals(postAdapter.getItem(i))) {
                                    --selectedShowroom.count;
                                    break;
                                }
                            }
                        }
                    }
                    // Runs for every FeedUpdated event, including edits and events with no post,
                    // so the grid is always refetched.
                    loadShowroomPosts(selectedShowroom);
                    break;
            }
        }

        // Wraps the showroom name from the srmName extra in a bold tag before Html.fromHtml
        // renders it into the toast text.
        private void showCollectedToast(Intent intent) {
            // show the toast
            AppToast toast = AppToast.make(getActivity(),
                    Html.fromHtml(getString(R.string.post_collected_to_toast,
                            new StringBuilder().append("<b>").append(intent.getStringExtra("srmName")).append("</b>").toString())));
            toast.setIcon(R.drawable.add_talrato_to_album_dia_icon);
            toast.show();
        }
    };

    /**
     * Builds one SelectedShowroom for each row the user ticked (local_selected), each tied to the
     * given post and its place id.
     */
    private void saveSelection(final Post post) {
        final List<SelectedShowroom> selections = Stream.of(showroomAdapter.getItems()).filter(item -> item.local_selected)
                .map(s -> new SelectedShowroom( s.getSrmN(), s.srmId, post.id, post.geo.place.id)).collect(java.util.stream.Collectors.toList());

        // With nothing ticked, the page stays open and no request or event is sent.
        if (selections.isEmpty()) {
            return;
        }
        // Each addPostToShowroom request is sent without a callback attached, and the page
        // finishes right after sending them.
        for (SelectedShowroom s : selections) ShowroomApi.addPostToShowroom(s.getSrmId(), s.getPstId(), s.getPlcId());
        Bundle resultBundle = new Bundle();
        // For example, if 3 of the 3 rows in the adapter are ticked, RESULT_CLEAR_ALL is true. The
        // adapter count includes any placeholder rows.
        resultBundle.putBoolean(RESULT_CLEAR_ALL, selections.size() == showroomAdapter.getItemCount());
        finishFragment(Activity.RESULT_OK, resultBundle);
        startActivitySafely(new Intent("ev.ShowroomPostChanged").putExtra("BUNDLE_KEY_POST_ID", post.id));
    }

    /**
     * Must run after every new ShowroomInfoAdapter is created, because a new adapter starts
     * without these listeners. It is called from onFragmentCreated and again after each showroom
     * load.
     */
    private void bindAdapterListeners() {
        postAdapter.setItemListener((view, position) -> {
            onPostClick(view, position);
        });

        showroomAdapter.setListener(new ShowroomInfoAdapter.Listener() {

            // Tapping a row returns that showroom to the caller as RESULT_PICKED_SHOWROOM and
            // closes the page through the overridden finish.
            @Override public void onPostClick(int position) {
                selectedShowroom = showroomAdapter.getItem(position);
                Bundle resultBundle = new Bundle();
                resultBundle.putParcelable(RESULT_PICKED_SHOWROOM, Parcels.wrap(selectedShowroom));
                setResult(Activity.RESULT_OK, resultBundle);
                finish();
            }

            @Override public void onPickClick(int position) {
                int postCount = showroomAdapter.getItem(position).count;
            }

            // Makes the tapped row the selection and saves the page's post into it at once.
            @Override public void onPoiClick(int position) {
                selectedShowroom = showroomAdapter.getItem(position);
                collectPost(selectedShowroom, post);
            }

            @Override public void onToggleVisibility(int position) {
                selectedShowroom = showroomAdapter.getItem(position);
                // Sends the opposite of the current visibility: a shown row gets "0" and a hidden
                // one gets "1". The null name leaves the name unchanged.
                String isShow = selectedShowroom.isShow() ? "0" : "1";
                updateShowroom(selectedShowroom, null, isShow);
            }

            // Opens the name dialog for a new showroom. The current names are passed as
            // suggestions, and the dialog reports a duplicate to showDuplicateError instead of
            // confirming.
            @Override public void onAddClick(int position) {
                Analytics.logEvent("Profile_EditCollections_AddNewCollections");
                NameInputDialog dialog = new NameInputDialog(getContext());
                dialog.setTitle(getString(R.string.publish_new_showroom));
                dialog.setCancelable(false);
                dialog.setMaxLength(40);
                dialog.setSuggestions(getShowroomNames());
                dialog.setOnDuplicateListener(name -> showDuplicateError(name));
                dialog.setOnConfirmListener((action, text) -> onCreateConfirmed(action, text));
                dialog.show();
            }

            // Rescans every row after each tick change and enables the Done text button only when
            // at least one row is selected. When none is, the button is greyed out with label_l3.
            @Override public void onSelectClick(int position) {
                List<SelectedShowroom> selected =  Lists.newArrayList();
                for (int i = 0; i < showroomAdapter.getItemCount(); i++) {
                    ShowroomInfo item = showroomAdapter.getItem(i);
                    if (item.local_selected) {
                        selected.add(new SelectedShowroom(item.getSrmN(), item.srmId, post.id, post.geo.place.id));
                    }
                }
                actionBar.setTextButtonColor(selected.isEmpty() ? R.color.label_l3 : R.color.primary_p1);
                actionBar.setTextButtonClickable(!selected.isEmpty());
            }

            @Override public void onDeleteClick(int position) {
                confirmDelete(showroomAdapter.getItem(position));
            }

            // Stores the row in selectedShowroom first, because onRenameConfirmed reads that field
            // rather than the position once the dialog is confirmed.
            @Override public void onRenameClick(int position) {
                selectedShowroom = showroomAdapter.getItem(position);
                NameInputDialog dialog = new NameInputDialog(getContext());
                dialog.setTitle(getString(R.string.rename));
                dialog.setCancelable(false);
                dialog.setMaxLength(40);
                dialog.setText(selectedShowroom.getSrmN());
                dialog.setSuggestions(getShowroomNames());
                dialog.setOnDuplicateListener(name -> showDuplicateRenameError(name));
                dialog.setOnConfirmListener((action, text) -> {
                    onRenameConfirmed(action, text);
                });
                dialog.show();
            }

            // The message wording depends on whether the user is a business account.
            private void showDuplicateError(String name) {
                new AlertDialog.Builder(ShowroomPage.this.getActivity()).setMessage(getString(user.isBiz() ? R.string.showroom_you_already_have_a_showroom_like_this : R.string.album_you_already_have_a_album_like_this))
                        .setPositiveButton(R.string.ok, (dialog, action) -> dialog.dismiss()).setCancelable(false).create().show();
            }

            // Only the positive button creates the showroom. Any other button closes the dialog
            // without a request.
            private void onCreateConfirmed(int action, String text) {
                if (action == DialogInterface.BUTTON_POSITIVE) {
                    Analytics.logEvent("Showroom", "AddNewShowroom");
                    createShowroom(text);
                }
            }

            private void showDuplicateRenameError(String name) {
                new AlertDialog.Builder(ShowroomPage.this.getActivity()).setMessage(getString(user.isBiz() ? R.string.showroom_you_already_have_a_showroom_like_this : R.string.album_you_already_have_a_album_like_this))
                        .setPositiveButton(R.string.ok, (dialog, action) -> dialog.dismiss()).setCancelable(false).create().show();
            }

            // Passes only the new name, so the visibility flag stays as it is.
            private void onRenameConfirmed(int action, String text) {
                if (action == DialogInterface.BUTTON_POSITIVE) {
                    updateShowroom(selectedShowroom, text, null);
                }
            }

            // A reset of the list order is sent to the server through reorderShowrooms, with no
            // follow-up callback.
            @Override public void onReset() {
                reorderShowrooms(null);
            }
        });
    }

    /**
     * Builds both adapters and lists, then sets the title and buttons by mode. The first load is
     * posted to the handler, so it runs after the current creation pass has finished.
     */
    private void setupViews() {
        postAdapter = new ShowroomPostAdapter(this, Lists.newArrayList());
        showroomAdapter = new ShowroomInfoAdapter(this, showroomList, showrooms, user);

        // Pull-to-refresh is off for the post grid and on for the showroom list. Load-more is off
        // for both.
        showroomPostLayout.setEnabled(false);
        showroomPostLayout.setLoadEnabled(false);
        showroomPostLayout.setOnRefreshListener(this::refreshPosts);

        showroomLayout.setEnabled(true);
        showroomLayout.setLoadEnabled(false);
        showroomLayout.setOnRefreshListener(this::refreshShowrooms);

        // post list setup
        GridLayoutManager layoutManager = new AppGridLayoutManager(getContext(), 3);
        // The first grid position takes all three columns and every other cell takes one. This
        // fits the null header item that loadShowroomPosts puts at index 0.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return position == 0 ? 3 : 1;
            }
        });
        showroomPostList.setLayoutManager(layoutManager);
        showroomPostList.setItemAnimator(new DefaultItemAnimator());
        // The 1.5 dp gap is converted to pixels once and reused for the three-column spacing
        // decoration.
        int space = DisplayUtils.dpToPx(1.5f);
        showroomPostList.addItemDecoration(new AppRecyclerView.GridSpacingItemDecoration(3, space, false, 1));
        showroomPostList.setAdapter(postAdapter);

        // showroom list setup
        showroomList.setLayoutManager(new AppLinearLayoutManager(getContext()));
        showroomList.setItemAnimator(new DefaultItemAnimator());
        showroomList.setAdapter(showroomAdapter);

        // Button 0 is the back action and button 5 is the text button wired to saving the
        // selection.
        actionBar.setButtonClickListener(0, this::onBackClick);

        // No title is set when mode matches none of the four constants.
        if (SHOWROOM_MODE == mode) {
            actionBar.setTitle(R.string.edit_collections);
        } else if (SHOWROOM_COLLECT_MODE == mode || SHOWROOM_SELECT_MODE == mode) {
            actionBar.setTitle(R.string.save_to_collections);
        } else if (SHOWROOM_UNCOLLECT_MODE == mode) {
            actionBar.setTitle(R.string.showroom_uncollect_from);
        }
        // The text button starts with the "done" label in the greyed-out colour.
        actionBar.setTextButton(SHOWROOM_UNCOLLECT_MODE == mode, getString(R.string.done), R.color.label_l3);
        actionBar.setButtonClickListener(5, this::onSaveClick);
        // It stays unclickable until onSelectClick finds a ticked row.
        actionBar.setTextButtonClickable(false);

        // start with loading data.
        postToHandler(this::refreshAll);
    }

    /**
     * Move the ADD button to the right place. if there is no showroom, a hint text will be added.
     */
    private void rebuildShowroomList() {
        // Every row is tagged 4098 and gets its current index as local_id, so the ids always match
        // list order after a reload.
        for (int i=0; i<showrooms.size(); i++) {
            showrooms.get(i).local_type = 4098;
            showrooms.get(i).local_id = i;
        }

        // Placeholder rows are added only for the owner in the edit, collect and select modes. The
        // uncollect mode and other users' pages show only real showrooms.
        if (user.isMe() && (SHOWROOM_MODE == mode || SHOWROOM_COLLECT_MODE == mode || SHOWROOM_SELECT_MODE == mode)) {
            // The add-button row is inserted at index 0 unless that index already carries 4097.
            if (showrooms.size() == 0 || showrooms.get(0).local_type != 4097) {
                showrooms.add(0, new ShowroomInfo().createAsAddButton());
            }
            // In select mode a no-collection row is put at index 1, right after the add button,
            // unless index 1 already carries 4099.
            if (SHOWROOM_SELECT_MODE == mode) {
                if (showrooms.size() == 1 || showrooms.get(1).local_type != 4099) {
                    showrooms.add(1, new ShowroomInfo().createAsNoCollection());
                }
            } else {
                // A size of 1 means only the add button is present, so the empty hint row is added
                // after it.
                if (showrooms.size() == 1) {
                    showrooms.add(new ShowroomInfo().createAsEmptyHint());
                }
            }
        }

        // The adapter shares this list, so one full notify redraws all inserted placeholders.
        showroomAdapter.notifyDataSetChanged();
    }

    /**
     * Adds one post to one showroom. A null showroom or post cancels the page without any request.
     */
    private void collectPost(ShowroomInfo srm, final Post post) {
        if (srm == null || post == null) {
            finishFragment(Activity.RESULT_CANCELED);
            return;
        }

        // The loading indicator is dismissed in onSuccess.
        LoadingIndicator.show(getContext());

        ShowroomApi.addPostToShowroom(srm.srmId, post.id, post.geo.place.id).then(new BooleanCallback() {
            @Override public void onSuccess(boolean success) {
                LoadingIndicator.dismiss();

                // A false result leaves the page open. A true result announces the add, with its
                // ids and name for the toast, and returns the showroom name under srmN.
                if (success) {
                    startActivitySafely(new Intent("ev.ShowroomPostChanged").putExtra("BUNDLE_KEY_POST_ID", post.id)
                            .putExtra("action", "ACTION_ADD").putExtra("srmId", srm.srmId).putExtra("srmName", srm.getSrmN()));
                    Bundle resultBundle = new Bundle();
                    resultBundle.putString("srmN", srm.getSrmN());
                    finishFragment(Activity.RESULT_OK, resultBundle);
                }
            }

            @Override
            public void onError(ResponseException e) {
                super.onError(e);
                // Only a post-not-found error closes the page, with RESULT_CANCELED, and raises
                // ev.PostNotFound with the post id. Other errors go only to the base handler.
                if (PostUtils.isPostNotFound(e)) {
                    finishFragment(Activity.RESULT_CANCELED);
                    startActivitySafely(new Intent("ev.PostNotFound").putExtra("data", post.id));
                }
            }
        });
    }

    /**
     * Creates a showroom with the typed name. What happens after a successful create depends on
     * the mode.
     */
    private void createShowroom(final String text) {
        ShowroomApi.addShowroom(text).then(new ApiCallback<AddShowroom>() {
            @Override
            public void onCompleted(AddShowroom result) {
                runOnMainThread(() -> {
                    if (result.isSuccess()) {
                        // In the select and collect modes, a local ShowroomInfo is built from the
                        // returned srmId and the typed name, so the caller need not wait for a
                        // reload.
                        if (SHOWROOM_SELECT_MODE == mode || SHOWROOM_COLLECT_MODE == mode) {
                            ShowroomInfo info = new ShowroomInfo();
                            info.local_type = 4098;
                            info.srmId = result.srmId;
                            info.setSrmN(text);

                            // Select mode returns the new showroom to the caller. Collect mode
                            // goes straight on to save the page's post into it.
                            if (SHOWROOM_SELECT_MODE == mode) {
                                Bundle resultBundle = new Bundle();
                                resultBundle.putParcelable(RESULT_PICKED_SHOWROOM, Parcels.wrap(info));
                                setResult(Activity.RESULT_OK, resultBundle);
                                finish();
                            } else if (SHOWROOM_COLLECT_MODE == mode) {
                                collectPost(info, post);
                            }
                        } else {
                            // In the other modes the change event makes changeReceiver reload both
                            // lists, which brings in the new row.
                            startActivitySafely(new Intent("ev.ShowroomChanged"));
                        }
                    } else {
                        // A failed create keeps the dialog's result off the list and shows the
                        // server's error message.
                        ToastUtils.show(getContext(), result.getErrorMsg());
                    }
                });
            }
        });
    }

    /**
     * The caller's list is copied into a new ArrayList, so the inserts and adds that
     * rebuildShowroomList makes do not touch the caller's list. A null list gives an empty page.
     */
    private static ShowroomPage newInstance(int mode, User user, List<ShowroomInfo> items, Post post) {
        final ShowroomPage page = new ShowroomPage();
        page.mode = mode;
        page.user = user;
        page.showrooms = new ArrayList<>();

        if (items != null) {
            page.showrooms.addAll(items);
        }
        page.post = post;

        // The selection defaults to the first showroom and then moves to the first one with a
        // positive count. For example, counts [0, 0, 5, 2] select index 2, and counts that are all
        // 0 keep index 0.
        if (page.showrooms.size() > 0) {
            page.selectedShowroom = page.showrooms.get(0);
            for (int i = 0; i < page.showrooms.size(); i++) {
                if (page.showrooms.get(i).count > 0) {
                    page.selectedShowroom = page.showrooms.get(i);
                    break;
                }
            }
        } else {
            page.selectedShowroom = null;
        }

        return page;
    }

    /**
     * Asks for confirmation before deleting. Only the yes button reaches deleteShowroom, which
     * gets the dialog so it can dismiss it.
     */
    private void confirmDelete(final ShowroomInfo showroom) {
        DialogBuilder builder = DialogBuilder.create(getContext());
        builder.setTitle(R.string.showroom_delete_this_showroom);
        builder.setMessage(getString(R.string.showroom_deleting_a_showroom));
        builder.setPositiveButton(R.string.yes, (dialog, which) -> deleteShowroom(showroom, dialog, which));
        builder.setNegativeButton(R.string.no, (dialog, which) -> dialog.dismiss());
        builder.build();
        showPopup(builder);
    }

    /**
     * A null name or null isShow leaves that field as it is. Both the row and the request get only
     * the changed fields.
     */
    private void updateShowroom(ShowroomInfo info, String srmN, String isShow) {
        if (srmN != null) {
            info.setSrmN(srmN);
        }
        if (isShow != null) {
            info.isShow = isShow;
        }

        // The row is redrawn before the request, so the change shows at once. It is redrawn again
        // only on success, and a failure just shows a toast.
        showroomAdapter.refreshItem(info);
        ShowroomApi.updateShowroom(info.srmId, srmN, isShow).then(new ApiCallback<AddShowroom>() {
            @Override
            public void onCompleted(AddShowroom result) {
                runOnMainThread(() -> {
                    if (result.isSuccess()) {
                        showroomAdapter.refreshItem(info);
                        Intent intent = new Intent("ev.ShowroomChanged");
                        // refresh=false keeps changeReceiver from reloading. Action code 1 and the
                        // wrapped showroom travel with the event for other listeners.
                        intent.putExtra("refresh", false);
                        intent.putExtra("BUNDLE_KEY_SHOWROOM_ACTION", 1);
                        intent.putExtra("BUNDLE_KEY_SHOWROOM", Parcels.wrap(info));
                        startActivitySafely(intent);
                    } else {
                        ToastUtils.show(getContext(), result.getErrorMsg());
                    }
                });
            }
        });
    }

    /**
     * Sends the showroom order as it currently appears in the adapter, then raises
     * ev.ShowroomChanged and runs the optional callback on the main thread.
     */
    private void reorderShowrooms(final Runnable callback) {
        // Rows whose srmId is null or empty are left out, so only rows with an id are sent in the
        // order list.
        List<String> ids = Stream.of(showroomAdapter.getItems()).map(s -> s.srmId)
                .filter(s -> !TextUtils.isEmpty(s)).collect(java.util.stream.Collectors.toList());

        ShowroomApi.reorderShowrooms(ids).then(new BooleanCallback() {
            @Override public void onSuccess(boolean succeed) {
                runOnMainThread(() -> {
                    Intent intent = new Intent("ev.ShowroomChanged");
                    startActivitySafely(intent);
                    // The callback is queued on the main thread only after the change event has
                    // been raised. finish uses this to close the page after the order is saved.
                    if (callback != null) {
                        runOnMainThread(callback);
                    }
                });
            }
        });
    }

    /**
     * Reloads the showroom list. While a load is running, a new call only stops the refresh
     * spinner and returns.
     */
    private void loadShowrooms(final User user, final Post post) {
        if (loadingShowrooms) {
            showroomLayout.setRefreshing(false);
            return;
        }

        loadingShowrooms = true;

        // The adapter is null only before setupViews has run.
        if (showroomAdapter != null) {
            showroomAdapter.clearItems();
        }
        showroomLayout.setRefreshing(true);

        (SHOWROOM_SELECT_MODE == mode || SHOWROOM_COLLECT_MODE == mode
                ? ShowroomApi.fetchShowrooms(includeHidden)
                : SHOWROOM_UNCOLLECT_MODE == mode
                        ? ShowroomApi.fetchShowroomsByPost(post.id)
                        : ShowroomApi.fetchUserShowrooms(user.id, ""))
                .then(new ApiCallback<List<ShowroomInfo>>() {
            @Override
            public void onCompleted(final List<ShowroomInfo> posts) {
                // The flag is cleared on the main thread together with the list update.
                runOnMainThread(() -> {
                    loadingShowrooms = false;
                    // On another user's page in SHOWROOM_MODE, only showrooms that have posts and
                    // are visible are kept. For example, a hidden showroom with 4 posts is
                    // dropped. The owner and the other modes keep every result.
                    if (SHOWROOM_MODE == getMode() && !user.isMe()) {
                        for (int i = 0; i < posts.size(); i++) {
                            if (posts.get(i).count != 0 && posts.get(i).isShow()) {
                                showrooms.add(posts.get(i));
                            }
                        }
                    } else {
                        showrooms.addAll(posts);
                    }

                    // A new adapter is created over the shared showrooms list and attached before
                    // rebuildShowroomList adds the placeholder rows.
                    showroomAdapter = new ShowroomInfoAdapter(ShowroomPage.this, showroomList, showrooms, user);
                    showroomList.setAdapter(showroomAdapter);
                    rebuildShowroomList();
                    showroomLayout.setRefreshing(false);

                    // The new adapter has no listeners until this runs.
                    bindAdapterListeners();
                });
            }
        });
    }

    /**
     * Used as the feed loader's follow-up, so the grid redraws when the post viewer reaches the
     * end of its list.
     */
    private void refreshPostAdapter() {
        postAdapter.notifyDataSetChanged();
    }

    /**
     * Collects every row's name for the name dialog's suggestions.
     */
    private List<String> getShowroomNames() {
        return Stream.of(showrooms).map(ShowroomInfo::getSrmN).collect(java.util.stream.Collectors.toList());
    }

    /**
     * Reloads the grid for one showroom. A null showroom empties the grid and clears the loading
     * flag.
     */
    private void loadShowroomPosts(ShowroomInfo srm) {
        Logger.debug(TAG, "getShowroomPostList: " + srm);
        if (srm == null) {
            loadingPosts = false;
            postAdapter.clearItems();
            return;
        }

        // A second call while a fetch is running is dropped. Unlike loadShowrooms, it does not
        // touch the spinner.
        if (loadingPosts) {
            return;
        }
        loadingPosts = true;
        showroomPostLayout.setRefreshing(true);
        // The adapter learns the showroom first, then is cleared and gets a null item at index 0,
        // which the first grid row spans as a full-width header.
        postAdapter.onShowroomInfoChanged(srm);
        postAdapter.clearItems();
        postAdapter.appendItem(null);
        failedTasks.clear();
        // Failed uploads are shown only on the user's own page.
        if (UserUtils.isSelf(user)) {
            failedTasks.addAll(collectFailedTasks(srm));
            for (int i = 0; i < failedTasks.size(); ++i) {
                Post fPost = failedTasks.get(i).post;
                fPost.failedTask = failedTasks.get(i);
                // Each failed post is inserted at index 1, right under the header, so they end up
                // in reverse order. For tasks A then B, the grid becomes header, B, A.
                postAdapter.addItemAt(1, fPost);
            }
        }
        // The count is read through a supplier, so later changes to srm.count, such as the
        // decrement on delete, are picked up.
        postAdapter.setCountSupplier(() -> srm.count);
        // Restarts paging from the beginning with the 60-item page size before the first request.
        postPager.reset();
        postPager.setSize(60);

        fetchPosts(srm);
    }

    /**
     * Picks the failed publish tasks that belong to the given showroom and records each one on it
     * through putFailedPost as a side effect.
     */
    List<PublishTask> collectFailedTasks(ShowroomInfo srm) {
        return Stream.of(Publisher.getInstance(getContext()).listTasks()).filter(PublishTask::isFailed).filter(task -> {
            // A task matches when its post targets this showroom's id.
            if (TextUtils.equals(srm.srmId, task.post.showroomId)) {
                srm.putFailedPost(task);
                return true;
            }
            // A type "2" showroom takes every failed task.
            if (TextUtils.equals(srm.type, "2")) {
                srm.putFailedPost(task);
                return true;
            }
            // A type "1" showroom takes tasks whose post place name equals the showroom name.
            if (TextUtils.equals(srm.type, "1") && TextUtils.equals(srm.getSrmN(), task.post.geo.place.name)) {
                srm.putFailedPost(task);
                return true;
            }
            return false;
        }).collect(java.util.stream.Collectors.toList());
    }

    /**
     * Returns without a request once the fragment is no longer added. In that case loadingPosts
     * stays as it is.
     */
    private void fetchPosts(ShowroomInfo srm) {
        if (!isAdded()) {
            return;
        }

        // The request passes the user id, the showroom id and type, and the shared pager.
        ShowroomApi.fetchShowroomPosts(user.id, srm.srmId, srm.type, postPager).then(new ApiCallback<List<Post>>() {
            @Override public void onCompleted(List<Post> posts) {
                runOnMainThread(() -> {
                    showroomPostLayout.setRefreshing(false);
                    // The flag is cleared and the results are appended after the header and any
                    // failed posts already in the grid.
                    loadingPosts = false;
                    postAdapter.appendItems(posts);
                });
            }
        });
    }

    /**
     * Deletes a showroom on the server. The confirmation dialog is dismissed right after the
     * request is sent, without waiting for the reply.
     */
    private void deleteShowroom(ShowroomInfo showroom, DialogInterface dialog, final int which) {
        ShowroomApi.deleteShowroom(showroom.srmId).then(new BooleanCallback() {
            @Override public void onSuccess(boolean succeed) {
                // Only a success callback shows the delete banner and raises the change event.
                runOnMainThread(() -> showDeletedToast(showroom));
            }

            // The event carries action code 0 with the deleted showroom. Its refresh extra is left
            // out, so changeReceiver reloads both lists.
            private void showDeletedToast(ShowroomInfo showroom) {
                Intent intent = new Intent("ev.ShowroomChanged");
                intent.putExtra("BUNDLE_KEY_SHOWROOM_ACTION", 0);
                intent.putExtra("BUNDLE_KEY_SHOWROOM", Parcels.wrap(showroom));
                startActivitySafely(intent);

                deleteToastLayout.setVisibility(View.VISIBLE);
                deleteToastLayout.startAnimation(AnimationUtils.loadAnimation(deleteToastLayout.getContext(), R.anim.slide_in_bottom));

                // The banner slides in and is hidden 3000 ms later.
                postDelayed2(this::hideDeleteToast, 3000);
            }

            private void hideDeleteToast() {
                // Guards against deleteToastLayout being null by the time the delayed hide runs.
                if (deleteToastLayout == null) {
                    return;
                }
                deleteToastLayout.setVisibility(View.GONE);
                deleteToastLayout.startAnimation(AnimationUtils.loadAnimation(deleteToastLayout.getContext(), R.anim.slide_out_bottom));
            }
        });

        dialog.dismiss();
    }

    /**
     * Drops the navigation click listener, so the toolbar no longer calls into this page once it
     * has been torn down.
     */
    private void clearToolbar() {
        AppToolbar appToolbar = getToolbar();
        appToolbar.setNavigationClickListener(null);
    }

    /**
     * Sets RESULT_OK and calls the base finish directly, which skips this class's finish override
     * and its reorder step.
     */
    private void closePage() {
        setResult(Activity.RESULT_OK);
        super.finish();
    }

    /**
     * Retries the closing animation after a scroll. It uses the cell's on-screen bounds if the
     * view holder now exists, and the screen centre if it does not.
     */
    private void animateToPost(int position, Rect zoomedImageBounds, PostListPage videoPage) {
        AppRecyclerView.ItemViewHolder h = (AppRecyclerView.ItemViewHolder) showroomPostList.findViewHolderForAdapterPosition(position);
        if (h != null) {
            h.itemView.getGlobalVisibleRect(zoomedImageBounds);
            ViewAnimations.closeVideoPageFromRect(this, videoPage, zoomedImageBounds, null);
        } else {
            ViewAnimations.closeVideoPageFromCenter(this, videoPage, null);
        }
    }

    ///////////////////////////
    // event handler for views
    ///////////////////////////
    private void onPostClick(View view, int position) {
        // Passes the whole adapter list, including the null header at index 0, because
        // openPostPage shifts the position to allow for it.
        openPostPage(position, postAdapter.getItems());
    }

    /**
     * The refresh listener for the post grid reloads the current selection.
     */
    private void refreshPosts() {
        loadShowroomPosts(selectedShowroom);
    }

    /**
     * The refresh listener for the showroom list.
     */
    private void refreshShowrooms() {
        loadShowrooms(user, post);
    }

    private void onBackClick(View v) {
        onBackPressed();
    }

    private void onSaveClick(View v) {
        saveSelection(post);
    }

    /**
     * Used for the first load. It starts both loads, and each one guards itself with its own flag.
     */
    private void refreshAll() {
        loadShowrooms(user, post);
        loadShowroomPosts(selectedShowroom);
    }

    ///////////////////////
    // public APIs
    ///////////////////////

    public static void show4(LayerFragment parent, String screenName, int mode, User user, List<ShowroomInfo> showroomInfoList) {
        // When offline this does nothing: no page is created or shown.
        if (NetworkUtils.isConnected(parent.getContext())) {
            // Opened without a post and without a result. Any post-dependent path, such as the
            // uncollect fetch, needs showWithPost instead.
            LayerFragment page = newInstance(mode, user, showroomInfoList, null);
            page.setScreenName(screenName);
            parent.startFragment(page, null);
        }
    }

    /**
     * Also does nothing when offline. includeHidden is set before the page starts, so the first
     * showroom fetch sees it.
     */
    public static void showWithPost(LayerFragment parent, String screenName, int mode, User user, List<ShowroomInfo> showroomInfoList, final Post post, boolean includeHidden) {
        if (NetworkUtils.isConnected(parent.getContext())) {
            final ShowroomPage page = newInstance(mode, user, showroomInfoList, post);
            page.setScreenName(screenName);
            page.includeHidden = includeHidden;
            // The mode doubles as the request code, so the caller can tell which kind of pick the
            // result is for.
            parent.startFragmentForResult(page, mode, null);
        }
    }

    /**
     * Removes the refresh and load listeners from both swipe layouts. Chat display is turned back
     * on only if this page turned it off.
     */
    @Override public void onDestroyFragment(View contentView) {
        super.onDestroyFragment(contentView);
        showroomLayout.setOnRefreshListener(null);
        showroomLayout.setOnLoadListener(null);

        showroomPostLayout.setOnRefreshListener(null);
        showroomPostLayout.setOnLoadListener(null);
        if (chatPausedByPage) {
            ChatManager.getInstance().setCanShow(true);
        }
    }

    @Override public void onFragmentCreated(View contentView, Bundle savedInstanceState) {
        super.onFragmentCreated(contentView, savedInstanceState);

        // Hides chat only when it was showable, and remembers that, so a state set elsewhere is
        // not overridden on exit.
        if (ChatManager.getInstance().canShow()) {
            chatPausedByPage = true;
            ChatManager.getInstance().setCanShow(false);
        }

        // The analytics event name depends on whether the user is a business account.
        if (user.isBiz()) {
            Analytics.logEvent("BP_CollectionEdit_Main");
        } else {
            Analytics.logEvent("Profile_CollectionEdit_Main");
        }
        // setupViews must run before bindAdapterListeners, because it creates the adapters those
        // listeners are set on.
        setupViews();
        bindAdapterListeners();

        // register broadcast listeners
        registerAlwaysReceiver(changeReceiver, "ev.ShowroomChanged", "ev.ShowroomPostChanged", "ev.FeedUpdated", "ev.FeedUploading");
    }

    /**
     * Inflated layout containing both swipe lists, the action bar and the delete banner.
     */
    @Override public int getLayoutResId() {
        return R.layout.showroom_page;
    }

    /**
     * The page uses its own action bar, so the shared toolbar's menu and actions are cleared.
     */
    @Override public void onInvalidateToolbar(AppToolbar toolbar) {
        toolbar.clearMenu();
        toolbar.clearActions();
    }

    /**
     * Finds the viewer's current post in the grid to choose where the closing animation starts.
     */
    @Override public void onPostAction(final PostCubePresenter<?, ?> sender, String name, Bundle data) {
        final Post post = Parcels.unwrap(data.getParcelable("current_item"));
        int position = postAdapter.indexOfItem(post);
        // The open post viewer is found by its tag in the host fragment manager.
        PostListPage videoPage = (PostListPage) FragmentLookup.findFragment(getHostFragmentManager(), PostListPage.TAG);
        if (position >= 0) {
            // if viewholder is not visible, try to scroll into view.
            AppRecyclerView.ItemViewHolder h = (AppRecyclerView.ItemViewHolder) showroomPostList.findViewHolderForAdapterPosition(position);
            final Rect zoomedImageBounds = new Rect();
            // A visible cell gives its on-screen bounds directly to the closing animation.
            if (h != null) {
                h.itemView.getGlobalVisibleRect(zoomedImageBounds);
                ViewAnimations.closeVideoPageFromRect(this, videoPage, zoomedImageBounds, null);
            } else {
                // An off-screen cell is scrolled into view first, and the animation is retried 100
                // ms later, once the view holder may exist.
                showroomPostList.scrollToPosition(position);
                postDelayed2(() -> {
                    animateToPost(position, zoomedImageBounds, videoPage);
                }, 100);
            }
        } else {
            // A post not in the grid, with an index below 0, closes from the screen centre.
            ViewAnimations.closeVideoPageFromCenter(this, videoPage, null);
        }
    }

    @Override public void finish() {
        // In SHOWROOM_MODE with the post grid on screen, back returns to the showroom list instead
        // of closing the page.
        if (SHOWROOM_MODE == mode && showroomPostLayout.isShown()) {
            getToolbar().setTitle(R.string.profile_showrooms);
            showroomPostLayout.setVisibility(View.GONE);
            showroomLayout.setVisibility(View.VISIBLE);
        } else {
            // The toolbar is cleared on the main thread only if a toolbar is present.
            if (getToolbar() != null) {
                runOnMainThread(this::clearToolbar);
            }
            // For the owner in SHOWROOM_MODE, the current order is saved first, and closePage runs
            // from the reorder callback after the server replies.
            if (user.isMe() && SHOWROOM_MODE == mode) {
                reorderShowrooms(ShowroomPage.this::closePage);
            } else {
                // Every other mode and user closes at once.
                super.finish();
            }
        }
    }

    /**
     * @param position the selected index to start in display order (from left to right, top to down)
     * @param posts the post data across the whole pagination window
     */
    public void openPostPage(int position, List<Post> posts) {
        // Before opening the viewer, the selected showroom is saved to user prefs, and
        // changeReceiver is registered for ev.ShowroomChanged through LocalBroadcast.
        if (selectedShowroom != null) {
            UserPrefs.getInstance(getContext()).saveSelectedShowroom(selectedShowroom);
            LocalBroadcast.register(getContext(), changeReceiver, "ev.ShowroomChanged");
        }
        Post post = posts.get(position);
        // Tapping a failed post that is not already uploading republishes its stored task instead
        // of opening the viewer.
        if (post.isUploadFailed() && !post.isUploading()) {
            Publisher.getInstance(getContext()).publish(post.failedTask);
        } else {
            Bundle data = new Bundle();
            // The start index is shifted down by one for the null header at grid index 0. For
            // example, tapping grid position 4 starts the viewer at index 3 of the filtered list,
            // when the header is the only null.
            data.putInt("position", position - 1);

            // Missing posts are dropped, and the pager is sized to exactly the remaining count.
            List<Post> filtered = Stream.of(posts).filter(java.util.Objects::nonNull).collect(java.util.stream.Collectors.toList());
            // The viewer gets its own copy of the filtered posts and a pager sized to their count.
            Pagination<String> proxy = Pagination.create(filtered.size());
            PostListPage<String> videoPage = new PostListPage<>();
            videoPage.posts = new ArrayList<>(filtered);
            videoPage.feedSource = proxy;
            // The loader never fetches: each load request is logged, marks the query complete and
            // redraws the grid.
            videoPage.setFeedLoader((pagination, callback) -> {
                Logger.info("[openShowroomPostVideoPage] pagination: " + String.valueOf(pagination));
                // The grid holds every post already: paging ends here, and the grid is refreshed.
                videoPage.setQueryComplete();
                refreshPostAdapter();
                return;
            });

            startFragmentForResult(videoPage, PostListPage.REQUEST_CODE, data);
        }
    }
}
