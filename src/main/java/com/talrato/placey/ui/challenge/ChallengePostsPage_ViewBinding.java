/*
 * Binds ChallengePostsPage's two RecyclerViews and its upload view from the inflated root by id,
 * through Butter Knife's required-view lookups. unbind nulls those fields again.
 */
package com.talrato.placey.ui.challenge;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrato.placey.R;

public class ChallengePostsPage_ViewBinding implements Unbinder {
  private ChallengePostsPage target;

  public ChallengePostsPage_ViewBinding(ChallengePostsPage target, View source) {
    this.target = target;

    target.challengePostList = Utils.findRequiredViewAsType(source, R.id.challenge_post_listview, "field 'challengePostList'", RecyclerView.class);
    target.challengeSinglePostList = Utils.findRequiredViewAsType(source, R.id.challenge_single_post_listview, "field 'challengeSinglePostList'", RecyclerView.class);
    target.uploadView = Utils.findRequiredView(source, R.id.view_upload, "field 'uploadView'");
  }

  @Override
  public void unbind() {
    ChallengePostsPage target = this.target;
    // A second unbind call throws, because the first one clears target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.challengePostList = null;
    target.challengeSinglePostList = null;
    target.uploadView = null;
  }
}
