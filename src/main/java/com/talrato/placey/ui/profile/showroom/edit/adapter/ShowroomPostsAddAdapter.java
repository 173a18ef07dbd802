package com.talrato.placey.ui.profile.showroom.edit.adapter;

import androidx.recyclerview.widget.RecyclerView;

import com.talrato.placey.model.post.Post;
import com.talrato.placey.ui.profile.showroom.edit.ShowroomPostsBasePage;

import java.util.List;

/**
 * The collection's posts on the add page: tapping a post selects it to add to the collection.
 */
public class ShowroomPostsAddAdapter extends ShowroomPostsBaseAdapter {

  public ShowroomPostsAddAdapter(ShowroomPostsBasePage page, RecyclerView recyclerView, List<Post> posts) {
    super(page, recyclerView, posts);
  }

  @Override
  protected boolean isSelectionMode() {
    return true;
  }
}
