package com.talrato.placey.ui.profile.showroom.edit.adapter;

import androidx.recyclerview.widget.RecyclerView;

import com.talrato.placey.model.post.Post;
import com.talrato.placey.ui.profile.showroom.edit.ShowroomPostsBasePage;

import java.util.List;

/**
 * The collection's posts on the remove page: tapping a post selects it for removal.
 */
public class RemovePostsAdapter extends ShowroomPostsBaseAdapter {

  public RemovePostsAdapter(ShowroomPostsBasePage page, RecyclerView recyclerView, List<Post> posts) {
    super(page, recyclerView, posts);
  }

  @Override
  protected boolean isSelectionMode() {
    return true;
  }
}
