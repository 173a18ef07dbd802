package com.talrato.placey.ui.profile.showroom.edit.adapter;

import androidx.recyclerview.widget.RecyclerView;

import com.talrato.placey.model.post.Post;
import com.talrato.placey.ui.profile.showroom.edit.ShowroomPostsBasePage;

import java.util.List;

/**
 * The collection's posts on the sort page: long-press drags a post to reorder the collection.
 */
public class ShowroomPostsAdapter extends ShowroomPostsBaseAdapter {

  public ShowroomPostsAdapter(ShowroomPostsBasePage page, RecyclerView recyclerView, List<Post> posts) {
    super(page, recyclerView, posts);
  }

  @Override
  protected boolean isEditMode() {
    return true;
  }
}
