/*
 * Drives each API family of the app through its static API objects against a BackendServer started
 * for each test on loopback: account, profile, posts, places, follows, chat and direct messages.
 * The key, cipher and URL properties are set around the server's start so the client and server
 * agree. Helpers cover the common steps. signUp and logIn leave the session in UserConfig and
 * return its user id, so each call switches the acting user. publish reserves a post id, publishes
 * a post at a place and reads it back. Backend.await and awaitError block for a call's value or
 * failure, and awaitYes does the same for yes/no calls.
 */
package com.talrato.sdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.talrato.placey.service.Backend.await;
import static com.talrato.placey.service.Backend.awaitError;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.google.common.collect.ListMultimap;
import com.talrato.backend.BackendServer;
import com.talrato.placey.model.chat.ChatRoom;
import com.talrato.placey.model.chat.ChatUser;
import com.talrato.placey.model.message.DomainMessage;
import com.talrato.placey.model.message.TextMessage;
import com.talrato.placey.model.payment.card.CreditCard2;
import com.talrato.placey.model.poi.GeoInfo;
import com.talrato.placey.model.post.Post;
import com.talrato.placey.model.post.Reply;
import com.talrato.placey.model.showroom.AddShowroom;
import com.talrato.placey.model.showroom.ShowroomInfo;
import com.talrato.placey.model.user.User;
import com.talrato.placey.model.user.UserProfile;
import com.talrato.sdk.ApiCallback;
import com.talrato.sdk.ApiError;
import com.talrato.sdk.ApiFactory;
import com.talrato.sdk.Pagination;
import com.talrato.sdk.ResponseException;
import com.talrato.sdk.UserConfig;
import com.talrato.sdk.callback.BooleanCallback;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kotlin.Pair;

/** Each API family through the app's API objects against the backend replacement on loopback. */
@RunWith(RobolectricTestRunner.class)
public class ApiFamiliesTest {

  private BackendServer server;
  private Context context;

  /** A yes/no call as the app's BooleanCallback sees it (a failure is a no). */
  static boolean awaitYes(ApiCallback<Boolean> call) throws InterruptedException {
    // A one-element array is used because the anonymous callback may only capture effectively
    // final locals. The latch makes the callback's write visible here once await returns.
    final boolean[] result = new boolean[1];
    final CountDownLatch done = new CountDownLatch(1);
    call.then(new BooleanCallback() {
      @Override public void onSuccess(boolean success) { result[0] = success; done.countDown(); }
    });
    // The 10-second wait turns a callback that never fires into a failed assertion instead of a
    // hung test.
    assertTrue("no answer", done.await(10, TimeUnit.SECONDS));
    return result[0];
  }

  @Before
  public void setUp() throws Exception {
    System.setProperty("talrato.api.key", "test-transmission-key");
    System.setProperty("talrato.api.tx_cipher", "Blowfish");
    System.setProperty("talrato.api.tx_transformation", "Blowfish/ECB/NoPadding");
    server = new BackendServer(0, "test-transmission-key", "Blowfish", "Blowfish/ECB/NoPadding");
    server.start();
    System.setProperty("talrato.api.url", server.baseUrl());
    context = RuntimeEnvironment.getApplication();
    // Clears any session that a previous test left in UserConfig.
    UserConfig.setAccessToken(null);
  }

  @After
  public void tearDown() {
    server.stop();
  }

  /** Signs up (which logs in) and answers the signed-in user's id. */
  private String signUp(String id) throws Exception {
    // Awaiting a sign-up yields an ApiError, so null means it succeeded.
    assertNull(await(AccountApi.signUp(context, "fm_id", id, "N " + id, id + ".uid", id + "@example.test", "pw-" + id)));
    // Read from UserConfig because signing up also makes this user the session user.
    return UserConfig.getUserId();
  }

  private String logIn(String id) throws Exception {
    assertNull(await(AccountApi.login(context, "fm_id", id, "pw-" + id, "", false)));
    return UserConfig.getUserId();
  }

  private Post publish(String desc, String placeId, double y, double x) throws Exception {
    // A post id is fetched from the server first, because the post is built around it before
    // publishing.
    String id = await(PostApi.getId());
    JSONObject poi = new JSONObject().put("place_id", placeId).put("name", "Place " + placeId).put("y", y).put("x", x);
    Post post = Post.parse(new JSONObject().put("post_id", id).put("desc", desc).put("geo", new JSONObject().put("poi", poi)));
    assertTrue(await(PostApi.publishPost(post, Collections.singletonList("sunset"), Collections.emptyList())));
    // Returns the server's copy, so the tests check what was stored, not the local object.
    return await(PostApi.getPost(id, ""));
  }

  @Test
  public void signUpStoresTheSessionAndLoginChecksThePassword() throws Exception {
    String ann = signUp("ann");
    assertEquals("ann.uid", UserConfig.getUser().uid);
    assertTrue(UserConfig.hasAccessToken());
    // A wrong password and an unknown account give different codes.
    ApiError wrong = await(AccountApi.login(context, "fm_id", "ann", "nope", "", false));
    assertEquals(ApiError.INCORRECT_ACCOUNT_OR_PASSWORD, wrong.code);
    ApiError none = await(AccountApi.login(context, "fm_id", "nobody", "x", "", false));
    assertEquals(ApiError.NO_ACCOUNT_EXISTS, none.code);
    // Logging in again yields the same user id that sign-up gave.
    assertEquals(ann, logIn("ann"));
    // A second sign-up with an existing id fails even with a new uid and password.
    ApiError again = await(AccountApi.signUp(context, "fm_id", "ann", "Ann", "other.uid", "a@b.c", "pw"));
    assertEquals(ApiError.ACCOUNT_EXISTS, again.code);
  }

  @Test
  public void profileIsQueriedAndUpdated() throws Exception {
    String ann = signUp("ann");
    signUp("bob");
    // ann.uid was taken by the first sign-up, while free.uid is unused.
    assertFalse(awaitYes(AccountApi.isUserIdAvailable("ann.uid")));
    assertTrue(awaitYes(AccountApi.isUserIdAvailable("free.uid")));
    // bob signed up last, so the rename applies to bob's account.
    assertTrue(await(ProfileApi.updateUserId("bob.new")));
    UserProfile bob = await(ProfileApi.query("bob.new"));
    assertEquals("bob.new", bob.getUser().uid);
    // another user's uid can't be taken
    awaitError(ProfileApi.updateUserId("ann.uid"));
    assertEquals("ann.uid", await(ProfileApi.getUserProfile(ann)).getUser().uid);
  }

  @Test
  public void postIsPublishedReadRepliedLikedAndDeleted() throws Exception {
    signUp("ann");
    Post post = publish("first light", "p1", 25.03, 121.56);
    assertEquals("first light", post.description);
    Reply reply = await(PostApi.addReply(post.id, "", Reply.parse(new JSONObject().put("text", "nice")), null, null));
    assertEquals("nice", reply.comment);
    // The one reply just added is expected to be the only one listed.
    List<Reply> replies = await(PostApi.listReplies(post.id, 0, 0, Pagination.create(20)));
    assertEquals(1, replies.size());
    assertTrue(await(LikeUsersApi.addFavorite(post.id, "", null)).isFavorite());
    assertTrue(await(PostApi.getPost(post.id, "")).isFavorite);
    assertEquals(1, await(LikeUsersApi.query(post.id, Pagination.create(20))).size());
    assertTrue(await(PostApi.deletePost(post, true)));
    // After deletion, reading the post is expected to fail with POST_NOT_FOUND.
    assertEquals(ApiError.POST_NOT_FOUND, ((ApiError) awaitError(PostApi.getPost(post.id, "")).getEvent()).code);
  }

  @Test
  public void onlyTheOwnerDeletesAPost() throws Exception {
    signUp("ann");
    Post post = publish("mine", "p1", 1, 1);
    signUp("bob");
    // bob is now the session user. A delete by someone other than the owner answers no and leaves
    // the post intact.
    assertFalse(awaitYes(PostApi.deletePost(post, "bob")));
    assertEquals("mine", await(PostApi.getPost(post.id, "")).description);
  }

  @Test
  public void nearbyPlacesAndAPlacesPosts() throws Exception {
    signUp("ann");
    publish("here", "near", 25.03, 121.56);
    publish("there", "far", -33.86, 151.2);
    // The query point lies 0.001 degrees north and east of "near", about a hundred metres away,
    // while "far" lies in the other hemisphere. Only "near" is expected.
    List<GeoInfo> nearby = await(Geo.getNearbyPlaces(new LatLng(25.031, 121.561), false));
    assertEquals(1, nearby.size());
    assertEquals("near", nearby.get(0).place.id);
    // With Pagination.create(1), the first call returns one post and reports more, and the second
    // returns none and reports no more. The same object therefore carries the paging position from
    // one call to the next.
    Pagination<Long> pages = Pagination.create(1);
    List<Post> posts = await(Geo.getPlacePosts(null, "far", pages));
    assertEquals("there", posts.get(0).description);
    assertTrue(pages.hasMore());
    assertEquals(0, await(Geo.getPlacePosts(null, "far", pages)).size());
    assertFalse(pages.hasMore());
  }

  @Test
  public void followThenListFollowersAndTheFollowingFeed() throws Exception {
    String ann = signUp("ann");
    publish("by ann", "p1", 1, 1);
    String bob = signUp("bob");
    // bob, the session user, follows ann, and the answer's followStatus is expected to be 1.
    assertEquals(1, await(FollowApi.follow(ann)).followStatus);
    Pair<List<User>, String> followers = await(UserListApi.getFollowers(ann, ""));
    assertEquals(bob, followers.getFirst().get(0).id);
    // bob's following feed then holds ann's one post.
    assertEquals(1, await(Discover.getFollowingFeed(false, "")).getFeedInfo().size());
    assertTrue(await(FollowApi.unfollow(ann)));
    // After the unfollow, ann has no followers left.
    assertEquals(0, await(UserListApi.getFollowers(ann, "")).getFirst().size());
  }

  @Test
  public void chatMessageIsSentAndRead() throws Exception {
    String ann = signUp("ann");
    // ann asks to be paired and then bob does, so bob's pairing is expected to be with ann.
    assertTrue(await(ChatApi.requestPair()));
    String bob = signUp("bob");
    assertTrue(await(ChatApi.requestPair()));
    ChatUser paired = await(ChatApi.requestPairedUser());
    assertEquals(ann, paired.getUser_id());
    assertTrue(await(ChatApi.sendMessage(paired.getRoom_id(), "hi ann", null, null)));
    // Switches the session to ann, who reads the room that bob wrote to.
    logIn("ann");
    ChatRoom room = await(ChatApi.getMessages(paired.getRoom_id(), ""));
    assertEquals("hi ann", room.getMessage_list().get(0).getMessage());
    assertEquals(bob, room.getMessage_list().get(0).getUser_id());
  }

  @Test
  public void directMessageIsARequestUntilAccepted() throws Exception {
    String ann = signUp("ann");
    String bob = signUp("bob");
    // bob, the session user, messages ann, and the message arrives for her as a request.
    DomainMessage sent = await(MessageApi.sendMessage(ann, new TextMessage("hello")));
    assertEquals("hello", sent.getText().toString());
    logIn("ann");
    assertEquals(1, await(MessageApi.getMessageRequestStatus()).getTotal());
    // Until ann accepts, the request is counted but no conversation is listed.
    assertEquals(0, await(MessageApi.getConversations()).size());
    // Accepting bob's request turns it into a conversation and clears the request count.
    assertTrue(await(MessageApi.updateConversations(Collections.singletonList(bob), "accept")));
    assertEquals(bob, await(MessageApi.getConversations()).get(0).getId());
    assertEquals(0, await(MessageApi.getMessageRequestStatus()).getTotal());
    List<DomainMessage> messages = await(MessageApi.getMessages(bob, 0));
    assertEquals("hello", messages.get(0).getText().toString());
    // From ann's side the message was received, not sent.
    assertFalse(messages.get(0).isSent());
  }

  @Test
  public void aBadSessionIsRefused() throws Exception {
    // The server never issued this token, so the authenticated call is expected to fail with
    // INVALID_TOKEN.
    UserConfig.setAccessToken("not-a-session");
    ResponseException e = awaitError(ProfileApi.getUserStatus());
    assertEquals(ApiError.INVALID_TOKEN, ((ApiError) e.getEvent()).code);
  }
}
