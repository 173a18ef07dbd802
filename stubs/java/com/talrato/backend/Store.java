/*
 * Stand-in for the app's backend: the in-memory state of BackendServer (users, sessions, posts,
 * replies, likes, follows, places, showrooms, chats, events, cards, points).
 */
package com.talrato.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class Store {
  /** A login: "type:id" -> user id and password. */
  static final class Account {
    final String userId;
    String password;

    Account(String userId, String password) {
      this.userId = userId;
      this.password = password;
    }
  }

  /** A file of a bucket, as uploaded. */
  static final class StoredFile {
    final byte[] bytes;
    final long modified;

    StoredFile(byte[] bytes, long modified) {
      this.bytes = bytes;
      this.modified = modified;
    }
  }

  final Map<String, StoredFile> files = new HashMap<>();           // "<bucket>/<path>" -> file
  final Map<String, Account> accounts = new HashMap<>();
  final Map<String, String> sessions = new HashMap<>();
  final Map<String, JsonObject> users = new LinkedHashMap<>();
  final Map<String, JsonObject> profiles = new HashMap<>();
  final Map<String, JsonObject> devices = new HashMap<>();
  final Map<String, JsonObject> posts = new LinkedHashMap<>();
  final Map<String, List<JsonObject>> replies = new HashMap<>();
  final Map<String, Set<String>> likes = new HashMap<>();
  final Map<String, Set<String>> reposts = new HashMap<>();            // post -> users who reposted it
  final Map<String, Set<String>> follows = new HashMap<>();
  final Map<String, JsonObject> places = new LinkedHashMap<>();
  final Map<String, List<JsonObject>> showrooms = new HashMap<>();
  final Map<String, List<String>> showroomPosts = new HashMap<>();
  final Map<String, List<JsonObject>> chats = new HashMap<>();
  final Map<String, Map<String, Integer>> roomStatus = new HashMap<>();
  final List<JsonObject> events = new ArrayList<>();
  final List<JsonObject> actionLog = new ArrayList<>();
  final List<String> passwordResetMails = new ArrayList<>();       // addresses a reset link was mailed to
  final List<String> reports = new ArrayList<>();
  final Map<String, List<JsonObject>> cards = new HashMap<>();
  final Map<String, Integer> points = new HashMap<>();
  final Map<String, List<JsonObject>> rewards = new HashMap<>();
  final Map<String, List<JsonObject>> badges = new HashMap<>();        // user -> awarded badges       // user -> point gains/spends, oldest first
  final Map<String, List<JsonObject>> subReplies = new HashMap<>();     // "post:reply created_at" -> sub replies
  final Map<String, Set<String>> saved = new HashMap<>();              // user -> saved showroom ids
  final Map<String, Set<String>> placeCollects = new HashMap<>();      // user -> collected place ids
  final Map<String, JsonObject> placeStatus = new HashMap<>();         // "user:place" -> statuses
  final Map<String, String> claims = new HashMap<>();                  // place -> claiming user
  final Map<String, List<JsonObject>> campaigns = new HashMap<>();
  final Map<String, JsonObject> avatars = new HashMap<>();
  final List<JsonObject> edits = new ArrayList<>();
  final Map<String, JsonObject> claimAttempts = new HashMap<>();       // "user:place" -> claim call state
  final List<JsonObject> directMessages = new ArrayList<>();           // {from, to, type, text, created_at}, oldest first
  final Map<String, String> conversationState = new HashMap<>();       // "viewer:other" -> accepted | deleted
  final Map<String, Map<String, JsonObject>> subscriptions = new HashMap<>();  // user -> type -> {status, expiry}
  /** What can be subscribed, and its cost in points. */
  final Map<String, Integer> subscriptionOffers = new LinkedHashMap<>();

  {
    subscriptionOffers.put("avatarFit", 300);
    subscriptionOffers.put("cover", 200);
    subscriptionOffers.put("album", 200);
    subscriptionOffers.put("contact", 100);
    subscriptionOffers.put("promote", 500);
  }
  long clock = System.currentTimeMillis();

  /** Strictly increasing timestamps, so created_at values identify items. */
  long now() {
    clock = Math.max(clock + 1, System.currentTimeMillis());
    return clock;
  }

  static String newId() {
    return UUID.randomUUID().toString().replace("-", "").substring(0, 16);
  }

  JsonObject userByUid(String uid) {
    for (JsonObject u : users.values()) if (uid.equals(u.get("uid").getAsString())) return u;
    return null;
  }

  /** The user as the viewer sees it (is_following filled in). */
  JsonObject userFor(String id, String viewer) {
    JsonObject u = users.get(id);
    if (u == null) return null;
    u = u.deepCopy();
    u.addProperty("is_following", viewer != null && following(viewer).contains(id) ? 1
        : viewer != null && followRequests(id).containsKey(viewer) ? 2 : 0);  // 2: the follow waits for the private account's answer
    JsonObject stats = new JsonObject();
    stats.addProperty("followers", followers(id).size());
    u.add("stats", stats);
    return u;
  }

  final Map<String, Set<String>> hashtagFollows = new java.util.HashMap<>();

  /** The hashtags the user follows. */
  Set<String> followedHashtags(String userId) {
    return hashtagFollows.computeIfAbsent(userId, k -> new LinkedHashSet<>());
  }

  final Map<String, Map<String, Long>> followRequests = new HashMap<>();  // private user -> users asking to follow them -> when

  Map<String, Long> followRequests(String userId) {
    return followRequests.computeIfAbsent(userId, k -> new LinkedHashMap<>());
  }

  /** is_private may arrive as 1/0, "1"/"0" or true/false. */
  static boolean isPrivate(JsonObject user) {
    JsonElement e = user.get("is_private");
    return e != null && !e.isJsonNull() && (e.getAsString().equals("1") || e.getAsString().equals("true"));
  }

  Set<String> following(String userId) {
    return follows.computeIfAbsent(userId, k -> new LinkedHashSet<>());
  }

  Set<String> followers(String userId) {
    Set<String> out = new LinkedHashSet<>();
    for (Map.Entry<String, Set<String>> e : follows.entrySet()) if (e.getValue().contains(userId)) out.add(e.getKey());
    return out;
  }

  /** The post as the viewer sees it: owner, counts and the viewer's like filled in. */
  JsonObject postFor(String id, String viewer) {
    JsonObject p = posts.get(id);
    if (p == null) return null;
    p = p.deepCopy();
    String owner = p.getAsJsonObject("owner").get("user_id").getAsString();
    if (users.containsKey(owner)) p.add("owner", userFor(owner, viewer));
    Set<String> l = likes.getOrDefault(id, new LinkedHashSet<>());
    JsonObject count = p.has("count") ? p.getAsJsonObject("count") : new JsonObject();
    count.addProperty("favorites", l.size());
    count.addProperty("replies", replies.getOrDefault(id, new ArrayList<>()).size());
    p.add("count", count);
    p.addProperty("is_favorite", viewer != null && l.contains(viewer));
    return p;
  }

  List<JsonObject> postsWhere(String viewer, java.util.function.Predicate<JsonObject> test) {
    List<JsonObject> out = new ArrayList<>();
    List<String> ids = new ArrayList<>(posts.keySet());
    for (int i = ids.size() - 1; i >= 0; i--) {  // newest first
      JsonObject p = posts.get(ids.get(i));
      if (test.test(p)) out.add(postFor(ids.get(i), viewer));
    }
    return out;
  }

  static String placeIdOf(JsonObject post) {
    JsonObject geo = post.getAsJsonObject("geo");
    JsonObject poi = geo == null ? null : geo.getAsJsonObject("poi");
    JsonElement id = poi == null ? null : poi.get("place_id");
    return id == null ? "" : id.getAsString();
  }

  /** A place as GeoInfo JSON: poi, counts and its latest post. */
  JsonObject geoInfo(String placeId, String viewer) {
    JsonObject poi = places.get(placeId);
    if (poi == null) return null;
    JsonObject g = new JsonObject();
    g.add("poi", poi.deepCopy());
    List<JsonObject> ps = postsWhere(viewer, p -> placeId.equals(placeIdOf(p)));
    JsonObject count = new JsonObject();
    count.addProperty("post_count", ps.size());
    g.add("count", count);
    JsonObject popIn = CheckinEndpoints.popIn(this, placeId, viewer);
    if (popIn != null) g.add("pop_in", popIn);
    if (!ps.isEmpty()) {
      JsonObject latest = new JsonObject();
      latest.add("post_id", ps.get(0).get("post_id"));
      latest.add("created_at", ps.get(0).get("created_at"));
      g.add("post", latest);
    }
    return g;
  }

  static JsonArray array(Iterable<? extends JsonElement> items) {
    JsonArray a = new JsonArray();
    for (JsonElement e : items) a.add(e);
    return a;
  }
}
