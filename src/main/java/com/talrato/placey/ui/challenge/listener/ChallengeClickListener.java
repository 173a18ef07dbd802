package com.talrato.placey.ui.challenge.listener;

import com.talrato.placey.model.feed.Feed;

/**
 * A tap on one of a challenge's posts in ChallengePostAdapter / ChallengeSinglePostAdapter.
 */
public interface ChallengeClickListener {
  void onFeedClick(Feed feed);
}
