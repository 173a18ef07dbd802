/*
 * Shows a two-column grid of animated previews, one per animation item, each decoded from a .webp
 * file named after the item in a given directory. show copies the directory and items into a new
 * page and starts it. onFragmentCreated then builds the grid and hands both values to
 * PreviewAdapter. For each row, the adapter creates a square image cell with a caption under it
 * and decodes that item's file.
 */
package com.talrato.placey.ui.engineering;

import android.os.Bundle;
import android.support.rastermill.FrameSequence;
import android.support.rastermill.FrameSequenceDrawable;
import android.support.rastermill.FrameSequenceImageView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.talrato.placey.R;
import com.talrato.placey.base.AppToolbar;
import com.talrato.placey.base.LayerFragment;
import com.talrato.placey.unity.applinks.model.AnimationExportConfig;
import com.talrato.placey.widget.AppRecyclerView;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;

public class AvatarPreviewPage extends LayerFragment {
  @BindView(R.id.list_view) RecyclerView listView;

  /**
   * Set by show before the page starts, and read once when the adapter is built in
   * onFragmentCreated.
   */
  String imageDir;
  /**
   * Filled only through show, and passed to the adapter in onFragmentCreated as the grid's data.
   */
  final List<AnimationExportConfig.AnimationItem> items = Lists.newArrayList();

  /**
   * Both fields are filled before startFragment, because onFragmentCreated reads them to build the
   * adapter. addAll copies the caller's elements into this page's own list, so later adds or
   * removes on the caller's list do not reach this page.
   */
  public static void show(final LayerFragment parent, final String imageDir, final List<AnimationExportConfig.AnimationItem> items) {
    final AvatarPreviewPage fm = new AvatarPreviewPage();
    fm.imageDir = imageDir;
    fm.items.addAll(items);
    parent.startFragment(fm);
  }

  @Override
  public void onFragmentCreated(final View view, final Bundle savedInstanceState) {
    super.onFragmentCreated(view, savedInstanceState);
    // Two spans per row, matching the half-width cells built in onCreateViewHolder.
    listView.setLayoutManager(new GridLayoutManager(getContext(), 2));
    listView.setItemAnimator(new DefaultItemAnimator());
    // The adapter receives this fragment and later uses it in onCreateViewHolder to measure the
    // page's root view.
    listView.setAdapter(new PreviewAdapter(this, imageDir, items));
  }

  @Override
  public void onInvalidateToolbar(AppToolbar bar) {
    super.onInvalidateToolbar(bar);
    bar.setTitle("Avatar Preview");
  }

  @Override
  public int getLayoutResId() {
    return R.layout.avatar_preview_page;
  }

  static class PreviewAdapter extends AppRecyclerView.ObjectListAdapter<AnimationExportConfig.AnimationItem, PreviewHolder> {
    private final String directory;

    public PreviewAdapter(Fragment fragment, String directory, List<AnimationExportConfig.AnimationItem> items) {
      super(fragment, items);
      this.directory = directory;
    }

    @Override
    public void onBindViewHolder(PreviewHolder holder, int position) {
      // The item supplies the caption and the base of the file name.
      final AnimationExportConfig.AnimationItem item = getItem(position);
      // Each item's animation is stored as "<name>.webp" inside the directory
      final File file = new File(directory, item.getName() + ".webp");
      // The stream closes once decoding is done. Any failure, such as a missing file or bad data,
      // is printed and the image is cleared. The title is set before the decode, so it always
      // shows this item's name.
      holder.title.setText(item.getName());
      try (final FileInputStream file_in = new FileInputStream(file)) {
        final FrameSequence sequence = FrameSequence.decodeStream(file_in);
        holder.image.setImageDrawable(new FrameSequenceDrawable(sequence));
      } catch (Exception ex) {
        holder.image.setImageDrawable(null);
        ex.printStackTrace();
      }
    }

    @Override
    public PreviewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      // Two columns: each cell is half as wide as the list
      final int image_size = getFragment().getView().getWidth() / 2;
      // Example: a root width of 1080 px gives 540 px cells, each with a 540 by 540 image; the
      // cell's height wraps the image plus the caption below it.
      final LinearLayout view = new LinearLayout(getContext());
      view.setLayoutParams(new LinearLayout.LayoutParams(image_size, ViewGroup.LayoutParams.WRAP_CONTENT));
      view.setOrientation(LinearLayout.VERTICAL);
      final FrameSequenceImageView image = new FrameSequenceImageView(getContext());
      view.addView(image, new ViewGroup.LayoutParams(image_size, image_size));
      // The caption fills the cell's width and is centred under the image.
      final TextView text = new TextView(getContext());
      text.setGravity(Gravity.CENTER_HORIZONTAL);
      view.addView(text, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      return new PreviewHolder(view, image, text);
    }
  }

  /**
   * Keeps direct references to the image and caption, so binding a row sets them without searching
   * the cell's view tree.
   */
  static class PreviewHolder extends AppRecyclerView.ItemViewHolder {
    FrameSequenceImageView image;
    TextView title;

    PreviewHolder(View view, FrameSequenceImageView image, TextView title) {
      super(view);
      this.image = image;
      this.title = title;
    }
  }
}
