/*
 * Stand-in for the app's backend: the endpoints BackendServer answers, one per path the API client
 * (com.talrato.sdk.api.*) names, each answered from the in-memory Store.
 */
package com.talrato.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.talrato.backend.BackendServer.Call;
import com.talrato.backend.BackendServer.Failure;

/**
 * Maps each API path to a handler that reads the call's arguments through c.str, c.body and
 * c.query, reads and changes the shared Store's maps, and answers a JsonObject, null, or a thrown
 * Failure carrying a numeric code. Paths registered with onOpen are the account and log calls,
 * while the rest go through on and use c.userId as the caller. The session map that account/login
 * fills links each access token to a user id, and sign_up or bind_account must first have put an
 * entry in the accounts map for login to find. The static helpers (page, addEvent, favorite,
 * owner, success and the tag and search builders) are shared by the handlers, and owner and
 * success are also used by CheckinEndpoints and BizEndpoints.
 */
final class Endpoints {

  private Endpoints() {}

  static void register(BackendServer s) {
    Store st = s.store;

    // ---- account ----
    s.onOpen("account/sign_up", c -> {
      String login = c.str("type") + ":" + c.str("id");
      if (st.accounts.containsKey(login) || (!c.str("uid").isEmpty() && st.userByUid(c.str("uid")) != null))
        throw new Failure(5, "account exists");
      String userId = Store.newId();
      JsonObject user = new JsonObject();
      user.addProperty("user_id", userId);
      user.addProperty("uid", c.str("uid").isEmpty() ? userId : c.str("uid"));
      user.addProperty("name", c.str("name"));
      user.addProperty("is_private", 0);
      st.users.put(userId, user);
      JsonObject profile = new JsonObject();
      JsonObject priv = new JsonObject();
      priv.addProperty("email", c.str("email"));
      if (c.str("type").equals("fb_id") || c.str("type").equals("gp_id"))
        priv.addProperty("password_status", 1);  // no password of its own until account/change_password sets one
      profile.add("private_info", priv);
      st.profiles.put(userId, profile);
      st.accounts.put(login, new Store.Account(userId, c.str("password")));
      JsonObject o = new JsonObject();
      o.add("user", user.deepCopy());
      return o;
    });
    s.onOpen("account/login", c -> {
      Store.Account a = st.accounts.get(c.str("type") + ":" + c.str("id"));
      if (a == null) throw new Failure(1, "no account exists");
      if (a.password == null) a.password = c.str("password");  // a registered account's first login
      if (!a.password.equals(c.str("password"))) throw new Failure(2, "incorrect account or password");
      String token = Store.newId() + Store.newId();
      st.sessions.put(token, a.userId);
      JsonObject o = new JsonObject();
      o.add("user", st.users.get(a.userId).deepCopy());
      o.addProperty("access_token", token);
      return o;
    });
    s.onOpen("account/is_user_id_available", c -> success(st.userByUid(c.str("uid")) == null));
    s.onOpen("account/forget_password", c -> {
      for (Map.Entry<String, JsonObject> e : st.profiles.entrySet()) {
        JsonObject priv = e.getValue().getAsJsonObject("private_info");
        if (priv != null && priv.has("email") && !c.str("email").isEmpty()
            && priv.get("email").getAsString().equalsIgnoreCase(c.str("email"))) {
          st.passwordResetMails.add(c.str("email"));
          return null;
        }
      }
      throw new Failure(1, "no account with that email");
    });
    s.on("account/update_device", c -> {
      st.devices.put(c.userId, c.body);
      return null;
    });
    s.on("account/update_password", c -> {
      MoreEndpoints.setFirstPassword(st, c.userId, c.str("password"));
      for (Map.Entry<String, Store.Account> e : st.accounts.entrySet())  // a Facebook or Google login keeps its own
        if (e.getValue().userId.equals(c.userId) && !e.getKey().startsWith("fb_id:") && !e.getKey().startsWith("gp_id:"))
          e.getValue().password = c.str("password");
      return null;
    });
    s.on("account/bind_account", c -> {
      String login = c.str("type") + ":" + c.str("id");
      Store.Account a = st.accounts.get(login);
      if (a != null && !a.userId.equals(c.userId)) return success(false);  // the id signs in to another account
      if (a == null && !c.str("unbind").equals("true"))  // true only checks
        st.accounts.put(login, new Store.Account(c.userId, null));  // password set by its first login
      return success(true);
    });
    s.on("account/get_location_by_ip", c -> {
      JsonObject o = new JsonObject();  // loopback has no location: the origin
      o.addProperty("y", 0.0);
      o.addProperty("x", 0.0);
      return o;
    });

    // ---- profile ----
    s.on("profile/query", c -> {
      String id = c.str("user_id");
      if (id.isEmpty() && !c.str("uid").isEmpty()) {
        JsonObject u = st.userByUid(c.str("uid"));
        id = u == null ? "" : u.get("user_id").getAsString();
      }
      if (!st.users.containsKey(id)) throw new Failure(50, "user not found");
      JsonObject o = new JsonObject();
      o.add("user", st.userFor(id, c.userId));
      if (id.equals(c.userId)) o.add("profile", st.profiles.get(id).deepCopy());
      else {
        JsonObject pub = new JsonObject();
        if (st.profiles.get(id).has("public_info")) pub.add("public_info", st.profiles.get(id).get("public_info"));
        o.add("profile", pub);
      }
      JsonObject count = new JsonObject();
      count.addProperty("follower", st.followers(id).size());
      count.addProperty("following", st.following(id).size());
      String queried = id;
      count.addProperty("post", st.postsWhere(null, p -> owner(p).equals(queried)).size());
      o.add("count", count);
      return o;
    });
    s.on("profile/update_profile", c -> {
      JsonObject profile = st.profiles.get(c.userId);
      for (Map.Entry<String, JsonElement> e : c.body.getAsJsonObject("profile").entrySet()) {
        if (e.getValue().isJsonObject() && profile.has(e.getKey()) && profile.get(e.getKey()).isJsonObject()) {
          for (Map.Entry<String, JsonElement> f : e.getValue().getAsJsonObject().entrySet())
            profile.getAsJsonObject(e.getKey()).add(f.getKey(), f.getValue());
        } else profile.add(e.getKey(), e.getValue());
      }
      if (!c.str("name").isEmpty()) st.users.get(c.userId).addProperty("name", c.str("name"));  // the user's name, when given
      return null;
    });
    s.on("profile/update_user", c -> {
      JsonObject user = st.users.get(c.userId);
      for (String k : new String[]{"name", "uid", "is_private"})
        if (c.body.has(k)) {
          if (k.equals("uid")) {
            JsonObject other = st.userByUid(c.str("uid"));
            if (other != null && other != user) throw new Failure(5, "user id taken");
          }
          user.add(k, c.body.get(k));
        }
      return null;
    });
    s.on("profile/update_setting", c -> {
      JsonObject profile = st.profiles.get(c.userId);
      JsonObject settings = profile.has("settings") ? profile.getAsJsonObject("settings") : new JsonObject();
      settings.add(c.str("user_id") + ":" + c.str("key"), c.body.get("value"));
      profile.add("settings", settings);
      return null;
    });
    s.on("profile/update_language", c -> storeProfileValue(st, c, "language"));
    s.on("profile/update_locale", c -> storeProfileValue(st, c, "locale"));

    // ---- follow ----
    s.on("follow/follow", c -> {
      String id = c.str("user_id");
      if (!st.users.containsKey(id)) throw new Failure(50, "user not found");
      if (Store.isPrivate(st.users.get(id)) && !st.following(c.userId).contains(id)) {
        // a private account is asked first: the follow waits for its answer
        if (st.followRequests(id).putIfAbsent(c.userId, st.now()) == null) addEvent(st, id, "21", c.userId, "");
        return st.userFor(id, c.userId);
      }
      st.following(c.userId).add(id);
      addEvent(st, id, "20", c.userId, "");
      return st.userFor(id, c.userId);
    });
    s.on("follow/unfollow", c -> {
      st.following(c.userId).remove(c.str("user_id"));
      st.followRequests(c.str("user_id")).remove(c.userId);
      return null;
    });
    s.on("follow/follow_hashtag", c -> {
      st.followedHashtags(c.userId).add(c.str("hashtag"));
      return null;
    });
    s.on("follow/unfollow_hashtag", c -> {
      st.followedHashtags(c.userId).remove(c.str("hashtag"));
      return null;
    });
    s.on("follow/get_followers", c -> {
      String keyword = c.str("keyword").toLowerCase();
      List<JsonElement> list = new ArrayList<>();
      for (String id : st.followers(c.str("user_id"))) {
        JsonObject u = st.userFor(id, c.userId);
        if (keyword.isEmpty() || u.get("name").getAsString().toLowerCase().contains(keyword)
            || u.get("uid").getAsString().toLowerCase().contains(keyword)) list.add(u);
      }
      JsonObject o = new JsonObject();
      o.add("user_list", Store.array(page(c, list)));
      o.addProperty("page_token", "");
      return o;
    });
    s.on("follow/fetch_follow_requests", c -> {
      JsonArray list = new JsonArray();  // the users asking to follow this private account
      long last = 0;
      for (Map.Entry<String, Long> r : st.followRequests(c.userId).entrySet()) {
        list.add(st.userFor(r.getKey(), c.userId));
        last = Math.max(last, r.getValue());
      }
      JsonObject o = new JsonObject();
      o.add("user_list", list);
      o.addProperty("count", list.size());
      o.addProperty("last_timestamp", last);
      return o;
    });

    // ---- post ----
    s.on("post/get_id", c -> {
      JsonObject o = new JsonObject();
      o.addProperty("post_id", Store.newId());
      return o;
    });
    Endpoint publish = c -> {
      JsonObject post = c.body.getAsJsonObject("post").deepCopy();
      String id = post.has("post_id") && !post.get("post_id").getAsString().isEmpty()
          ? post.get("post_id").getAsString() : Store.newId();
      post.addProperty("post_id", id);
      post.addProperty("created_at", st.now());
      post.add("owner", st.users.get(c.userId).deepCopy());
      if (c.body.has("hashtags")) post.add("hashtags", c.body.get("hashtags"));
      if (c.body.has("usertags")) post.add("usertags", c.body.get("usertags"));
      if (c.body.has("challenge_id") && !c.body.get("challenge_id").isJsonNull()) post.add("challenge_id", c.body.get("challenge_id"));
      JsonObject geo = post.getAsJsonObject("geo");
      JsonObject poi = geo == null ? null : geo.getAsJsonObject("poi");
      if (poi != null && poi.has("place_id") && !poi.get("place_id").getAsString().isEmpty())
        st.places.putIfAbsent(poi.get("place_id").getAsString(), poi.deepCopy());
      st.posts.put(id, post);
      JsonObject answer = st.postFor(id, c.userId);
      answer.addProperty("success", true);  // post/publish answers {"success": true}; post/upload reads the post
      return answer;
    };
    s.on("post/publish", publish);
    s.on("post/upload", publish);
    s.on("post/get_post", c -> {
      JsonObject p = st.postFor(c.str("post_id"), c.userId);
      if (p == null) throw new Failure(30, "post not found");
      return p;
    });
    s.on("post/delete", c -> {
      JsonObject p = st.posts.get(c.str("post_id"));
      if (p == null) throw new Failure(30, "post not found");
      if (!owner(p).equals(c.userId)) throw new Failure(32, "no action permission");
      st.posts.remove(c.str("post_id"));
      st.replies.remove(c.str("post_id"));
      st.likes.remove(c.str("post_id"));
      return null;
    });
    s.on("post/get_user_posts", c -> {
      String id = c.str("user_id");
      if (id.isEmpty() && !c.str("uid").isEmpty()) {
        JsonObject u = st.userByUid(c.str("uid"));
        id = u == null ? "" : u.get("user_id").getAsString();
      }
      String owner = id;
      List<JsonObject> list = st.postsWhere(c.userId, p -> owner(p).equals(owner)
          && (!"video".equals(c.str("kind")) || p.has("duration") && p.get("duration").getAsLong() > 0));
      String cursor = c.str("cursor");
      if (!cursor.isEmpty()) list.removeIf(p -> p.get("created_at").getAsLong() >= Long.parseLong(cursor));
      List<JsonObject> pageList = page(c, list);
      JsonObject o = new JsonObject();
      o.add("post_list", Store.array(pageList));
      o.addProperty("cursor", pageList.size() < list.size() ? pageList.get(pageList.size() - 1).get("created_at").getAsString() : "");
      return o;
    });
    s.on("post/add_reply", c -> {
      JsonObject p = st.posts.get(c.str("post_id"));
      if (p == null) throw new Failure(30, "post not found");
      JsonObject r = new JsonObject();
      r.add("user", st.users.get(c.userId).deepCopy());
      r.addProperty("text", c.str("text"));
      r.addProperty("created_at", st.now());
      st.replies.computeIfAbsent(c.str("post_id"), k -> new ArrayList<>()).add(r);
      addEvent(st, owner(p), "4", c.userId, c.str("post_id"));
      return r;
    });
    s.on("post/list_replies", c -> {
      JsonObject o = new JsonObject();
      o.add("reply_list", Store.array(page(c, st.replies.getOrDefault(c.str("post_id"), new ArrayList<>()))));
      return o;
    });
    s.on("post/remove_reply", c -> {
      List<JsonObject> rs = st.replies.getOrDefault(c.str("post_id"), new ArrayList<>());
      boolean removed = rs.removeIf(r -> r.get("created_at").getAsString().equals(c.str("created_at"))
          && r.getAsJsonObject("user").get("user_id").getAsString().equals(c.userId));
      if (!removed) throw new Failure(32, "no action permission");
      return null;
    });
    s.on("post/like_reply", c -> {
      for (JsonObject r : st.replies.getOrDefault(c.str("post_id"), new ArrayList<>()))
        if (r.get("created_at").getAsString().equals(c.str("created_at"))) {
          JsonObject like = new JsonObject();
          like.addProperty("status", c.body.get("like").getAsBoolean() ? 1 : 0);
          r.add("like", like);
          return null;
        }
      throw new Failure(30, "reply not found");
    });
    s.on("post/add_favorite", c -> {
      JsonObject p = st.posts.get(c.str("post_id"));
      if (p == null) throw new Failure(30, "post not found");
      st.likes.computeIfAbsent(c.str("post_id"), k -> new LinkedHashSet<>()).add(c.userId);
      addEvent(st, owner(p), "1", c.userId, c.str("post_id"));
      return favorite(st, c);
    });
    s.on("post/remove_favorite", c -> {
      st.likes.getOrDefault(c.str("post_id"), new LinkedHashSet<>()).remove(c.userId);
      return favorite(st, c);
    });
    s.on("post/like_users", c -> {
      List<JsonObject> list = new ArrayList<>();
      for (String id : st.likes.getOrDefault(c.str("post_id"), new LinkedHashSet<>())) list.add(st.userFor(id, c.userId));
      JsonObject o = new JsonObject();
      o.add("user_list", Store.array(page(c, list)));
      return o;
    });
    s.on("post/search_users", c -> {
      String prefix = c.str("keyword").toLowerCase();
      List<JsonObject> list = new ArrayList<>();
      for (String id : st.users.keySet()) {
        JsonObject u = st.userFor(id, c.userId);
        if (u.get("uid").getAsString().toLowerCase().startsWith(prefix) || u.get("name").getAsString().toLowerCase().startsWith(prefix))
          list.add(u);
      }
      JsonObject o = new JsonObject();
      o.add("user_list", Store.array(list));
      return o;
    });
    s.on("post/report", c -> {
      st.reports.add(c.body.toString());
      return null;
    });

    // ---- geo ----
    s.on("geo/get_nearby_places", c -> {
      List<JsonObject> list = new ArrayList<>();
      for (String id : st.places.keySet()) {
        JsonObject poi = st.places.get(id);
        if (inViewport(c.body.getAsJsonObject("viewport"), poi)) list.add(st.geoInfo(id, c.userId));
      }
      JsonObject o = new JsonObject();
      o.add("geo_list", Store.array(list));
      return o;
    });
    s.on("geo/get_place", c -> {
      JsonObject g = st.geoInfo(c.str("place_id"), c.userId);
      if (g == null) throw new Failure(33, "no post for poi");
      return g;
    });
    s.on("geo/get_infinite_posts_by_poi", c -> {
      String placeId = c.str("place_id");
      JsonObject entry = new JsonObject();
      entry.add("poi", st.places.get(placeId));
      entry.add("post_list", Store.array(st.postsWhere(c.userId, p -> placeId.equals(Store.placeIdOf(p)))));
      JsonArray list = new JsonArray();
      if (st.places.containsKey(placeId)) list.add(entry);
      JsonObject o = new JsonObject();
      o.add("place_post_list", list);
      o.addProperty("page_token", "");
      return o;
    });
    s.on("geo/add_poi", c -> {
      JsonObject poi = c.body.getAsJsonObject("poi").deepCopy();
      if (!poi.has("place_id") || poi.get("place_id").getAsString().isEmpty()) poi.addProperty("place_id", Store.newId());
      st.places.put(poi.get("place_id").getAsString(), poi);
      return st.geoInfo(poi.get("place_id").getAsString(), c.userId);
    });

    // ---- discover ----
    s.on("discover/get_explore", c -> {
      JsonArray list = new JsonArray();
      for (JsonObject p : st.postsWhere(c.userId, p -> !owner(p).equals(c.userId))) {
        JsonObject item = new JsonObject();
        item.addProperty("explore_type", 1);
        item.add("user", userPost(p));
        list.add(item);
      }
      for (String id : st.places.keySet()) {
        JsonObject item = new JsonObject();
        item.addProperty("explore_type", 2);
        item.add("poi", st.geoInfo(id, c.userId));
        list.add(item);
      }
      JsonObject o = new JsonObject();
      o.add("list", list);
      o.addProperty("page_token", "");
      return o;
    });
    s.on("discover/get_recommends", c -> {
      Map<String, JsonObject> byTag = new LinkedHashMap<>();
      JsonArray users = new JsonArray();
      for (JsonObject p : st.postsWhere(c.userId, p -> !owner(p).equals(c.userId))) {
        for (String tag : tags(p)) byTag.putIfAbsent(tag, p);
        users.add(userPost(p));
      }
      JsonArray tagList = new JsonArray();
      for (Map.Entry<String, JsonObject> e : byTag.entrySet()) {
        JsonObject t = new JsonObject();
        t.addProperty("tag", e.getKey());
        t.add("post", e.getValue());
        tagList.add(t);
      }
      JsonArray geo = new JsonArray();
      for (String id : st.places.keySet()) geo.add(st.geoInfo(id, c.userId));
      JsonObject o = new JsonObject();
      o.add("tag_list", tagList);
      o.add("geo_list", geo);
      o.add("user_post_list", users);
      o.add("cmp_list", new JsonArray());
      o.addProperty("page_token", "");
      return o;
    });
    s.on("discover/get_following_feed", c -> {
      JsonArray infos = new JsonArray();
      Set<String> followed = st.following(c.userId);
      for (String id : followed) {
        List<JsonObject> ps = st.postsWhere(c.userId, p -> owner(p).equals(id));
        if (ps.isEmpty()) continue;
        JsonObject info = new JsonObject();
        info.addProperty("type", "user");
        info.addProperty("count", ps.size());
        info.add("post_list", Store.array(ps));
        info.addProperty("follower_count", st.followers(id).size());
        infos.add(info);
      }
      JsonObject o = new JsonObject();
      o.add("feed_info_list", infos);
      o.addProperty("page_token", "");
      o.addProperty("is_suggest", followed.isEmpty());
      return o;
    });
    s.on("discover/get_recommend_user", c -> {
      JsonArray list = new JsonArray();
      int i = 0;
      for (String id : st.users.keySet()) {
        if (id.equals(c.userId) || st.following(c.userId).contains(id)) continue;
        JsonObject up = new JsonObject();
        up.add("user", st.userFor(id, c.userId));
        List<JsonObject> ps = st.postsWhere(c.userId, p -> owner(p).equals(id));
        up.add("post_list", Store.array(ps));
        JsonObject item = new JsonObject();
        item.addProperty("position", i++);
        item.addProperty("data_type", 1);
        item.add("user_post", up);
        list.add(item);
      }
      JsonObject o = new JsonObject();
      o.add("suggest_user", list);
      return o;
    });
    s.on("discover/get_trending", c -> {
      JsonArray list = new JsonArray();
      for (JsonObject p : st.postsWhere(c.userId, p -> true)) {
        JsonObject item = new JsonObject();
        item.addProperty("trending_type", 1);
        item.add("user", userPost(p));
        list.add(item);
      }
      JsonObject o = new JsonObject();
      o.add("list", list);
      return o;
    });
    s.on("discover/get_random_gingin_post_list", c -> {
      JsonObject o = new JsonObject();
      o.add("post_list", Store.array(st.postsWhere(c.userId, p -> !p.get("post_id").getAsString().equals(c.str("post_id")))));
      return o;
    });
    s.on("discover/search_user", c -> {
      String k = c.str("keyword").toLowerCase();
      JsonArray all = new JsonArray(), following = new JsonArray(), others = new JsonArray();
      for (String id : st.users.keySet()) {
        JsonObject u = st.userFor(id, c.userId);
        if (!u.get("uid").getAsString().toLowerCase().contains(k) && !u.get("name").getAsString().toLowerCase().contains(k)) continue;
        JsonObject row = new JsonObject();  // a row: the user and their latest post, if any
        row.add("user", u);
        JsonArray latest = new JsonArray();
        for (JsonObject p : st.postsWhere(c.userId, p -> owner(p).equals(id))) {
          latest.add(p);
          break;
        }
        row.add("posts", latest);
        all.add(row);
        (st.following(c.userId).contains(id) ? following : others).add(row);
      }
      JsonObject o = new JsonObject();
      o.add("user_list", all);
      o.add("following_user_list", following);
      o.add("unfollowing_user_list", others);
      return o;
    });
    s.on("discover/search_tag", c -> {
      String k = c.str("tag").toLowerCase();
      JsonObject o = new JsonObject();
      o.add("tag_list", tagCounts(st, c, k));
      o.add("hashtag_list", hashtagInfos(tagCounts(st, c, k)));
      return o;
    });
    Endpoint searchPlace = c -> {
      String k = c.str("keyword").toLowerCase();
      JsonArray geo = new JsonArray();
      for (String id : st.places.keySet())
        if (st.places.get(id).get("name").getAsString().toLowerCase().contains(k)) geo.add(st.geoInfo(id, c.userId));
      JsonObject o = new JsonObject();
      o.add("geo_list", geo);
      return o;
    };
    s.on("discover/search_place", searchPlace);
    s.on("discover/search_near", searchPlace);
    s.on("discover/search_all_type", c -> {
      JsonObject o = searchPlace.handle(c).getAsJsonObject();
      String k = c.str("keyword").toLowerCase();
      JsonArray users = new JsonArray();
      for (String id : st.users.keySet()) {
        JsonObject u = st.userFor(id, c.userId);
        if (u.get("uid").getAsString().toLowerCase().contains(k) || u.get("name").getAsString().toLowerCase().contains(k)) users.add(u);
      }
      o.add("user_list", users);
      o.add("hashtag_list", hashtagInfos(tagCounts(st, c, k)));
      o.add("tag_list", tagCounts(st, c, k));
      return o;
    });
    s.on("discover/sh_clt", c -> {
      String k = c.str("k").toLowerCase();
      JsonArray list = new JsonArray();
      for (List<JsonObject> rooms : st.showrooms.values())
        for (JsonObject r : rooms) if (r.get("name").getAsString().toLowerCase().contains(k)) list.add(r);
      JsonObject o = new JsonObject();
      o.add("collection_list", list);
      return o;
    });

    // ---- chat ----
    s.on("chat/request_pair", c -> {
      for (Map.Entry<String, Map<String, Integer>> room : st.roomStatus.entrySet())
        if (room.getValue().size() == 1 && !room.getValue().containsKey(c.userId)) {
          room.getValue().put(c.userId, 0);
          return null;
        }
      Map<String, Integer> members = new LinkedHashMap<>();
      members.put(c.userId, 0);
      st.roomStatus.put(Store.newId(), members);
      return null;
    });
    s.on("chat/request_paired_user", c -> {
      for (Map.Entry<String, Map<String, Integer>> room : st.roomStatus.entrySet())
        if (room.getValue().containsKey(c.userId) && room.getValue().size() == 2) {
          JsonObject o = new JsonObject();
          o.addProperty("room_id", room.getKey());
          JsonArray configs = new JsonArray();
          for (String id : room.getValue().keySet()) {
            if (!id.equals(c.userId)) o.addProperty("user_id", id);
            JsonObject cfg = new JsonObject();
            cfg.addProperty("user_id", id);
            cfg.addProperty("wave_interval", 0);
            configs.add(cfg);
          }
          o.add("user_config", configs);
          return o;
        }
      throw new Failure(40, "data preparing");
    });
    s.on("chat/send_message", c -> {
      JsonObject m = new JsonObject();
      m.addProperty("user_id", c.userId);
      m.addProperty("message_time", st.now());
      m.addProperty("message", c.str("text"));
      if (!c.str("reply_id").isEmpty()) m.addProperty("reply_id", c.str("reply_id"));
      if (!c.str("reply_type").isEmpty()) m.addProperty("reply_type", c.str("reply_type"));
      st.chats.computeIfAbsent(c.str("room_id"), k -> new ArrayList<>()).add(m);
      st.roomStatus.computeIfAbsent(c.str("room_id"), k -> new LinkedHashMap<>()).putIfAbsent(c.userId, 1);
      return null;
    });
    s.on("chat/get_messages", c -> {
      long after = c.str("last_time").isEmpty() ? 0 : Long.parseLong(c.str("last_time"));
      JsonArray messages = new JsonArray();
      for (JsonObject m : st.chats.getOrDefault(c.str("room_id"), new ArrayList<>()))
        if (m.get("message_time").getAsLong() > after) messages.add(m);
      JsonObject o = new JsonObject();
      o.addProperty("room_id", c.str("room_id"));
      o.add("message_list", messages);
      o.add("status_list", members(st, c.str("room_id")));
      return o;
    });
    s.on("chat/get_members", c -> {
      JsonObject o = new JsonObject();
      o.add("status_list", members(st, c.str("room_id")));
      return o;
    });
    s.on("chat/update_room_status", c -> {
      st.roomStatus.computeIfAbsent(c.str("room_id"), k -> new LinkedHashMap<>()).put(c.userId, c.body.get("status").getAsInt());
      return null;
    });
    s.on("chat/reset_chat", c -> {
      st.roomStatus.values().forEach(m -> m.remove(c.userId));
      st.roomStatus.values().removeIf(Map::isEmpty);
      return null;
    });

    // ---- events ----
    s.on("event/log", c -> {
      JsonObject e = c.body.deepCopy();
      e.addProperty("user_id", c.userId);
      e.addProperty("logged_at", st.now());
      st.actionLog.add(e);
      return null;
    });
    s.on("event/count", c -> {
      int n = 0;
      for (JsonObject e : st.actionLog) if (e.get("user_id").getAsString().equals(c.userId)) n++;
      JsonObject o = new JsonObject();
      o.addProperty("count", n);
      return o;
    });
    s.on("event/fetch_events", c -> {
      List<JsonObject> list = new ArrayList<>();
      for (int i = st.events.size() - 1; i >= 0; i--) {
        JsonObject e = st.events.get(i);
        if (e.get("owner_id").getAsString().equals(c.userId) && !e.has("dismissed")) list.add(e);
      }
      JsonObject o = new JsonObject();
      o.add("event_list", Store.array(page(c, list)));
      return o;
    });
    s.on("event/dismiss_events", c -> {
      Set<String> ids = new LinkedHashSet<>();
      for (JsonElement e : c.body.getAsJsonArray("event_ids")) ids.add(e.getAsString());
      for (JsonObject e : st.events)
        if (ids.contains(e.get("event_created_at").getAsString())) e.addProperty("dismissed", true);
      return null;
    });
    s.on("event/post_insights", c -> {
      int views = 0;
      for (JsonObject e : st.actionLog) if (c.str("post_id").equals(e.has("post_id") ? e.get("post_id").getAsString() : "")) views++;
      Set<String> reachedUsers = new LinkedHashSet<>();  // the users who logged an event on the post
      for (JsonObject e : st.actionLog)
        if (c.str("post_id").equals(e.has("post_id") ? e.get("post_id").getAsString() : "") && e.has("user_id")) reachedUsers.add(e.get("user_id").getAsString());
      JsonObject insightInfo = new JsonObject();
      for (String insightName : new String[] {"reach", "share", "profile_visit", "cmp_follower", "cmp_impression", "cmp_profile_promotion",
          "cmp_profile_visit", "cmp_promotion_impression", "cmp_reach", "cmp_reach_promotion", "cmp_unfollowing"}) {
        JsonObject insightCount = new JsonObject();
        insightCount.addProperty("count", insightName.equals("reach") ? reachedUsers.size() : 0);  // nothing is shared or promoted from loopback
        insightInfo.add(insightName, insightCount);
      }
      JsonObject o = new JsonObject();
      o.addProperty("post_id", c.str("post_id"));
      o.addProperty("view_count", views);
      o.addProperty("like_count", st.likes.getOrDefault(c.str("post_id"), new LinkedHashSet<>()).size());
      o.add("info", insightInfo);
      o.add("period", new JsonArray());
      return o;
    });

    // ---- showroom ----
    s.on("showroom/add_showroom", c -> {
      List<JsonObject> rooms = st.showrooms.computeIfAbsent(c.userId, k -> new ArrayList<>());
      for (JsonObject r : rooms) if (r.get("name").getAsString().equals(c.str("name"))) {
        JsonObject o = new JsonObject();
        o.addProperty("msg", -11);  // a showroom of that name exists
        return o;
      }
      JsonObject r = new JsonObject();
      String id = Store.newId();
      r.addProperty("collection_id", id);
      r.addProperty("name", c.str("name"));
      r.addProperty("type", c.str("type"));
      r.addProperty("order", rooms.size());
      r.addProperty("is_show", "1");
      rooms.add(r);
      st.showroomPosts.put(id, new ArrayList<>());
      JsonObject o = new JsonObject();
      o.addProperty("collection_id", id);
      return o;
    });
    s.on("showroom/get_showrooms", c -> {
      String owner = c.str("user_id").isEmpty() ? c.userId : c.str("user_id");
      List<JsonObject> rooms = new ArrayList<>();
      if (c.body.has("collection_ids") || c.body.has("saved_by")) {
        Set<String> ids = new LinkedHashSet<>();
        if (c.body.has("collection_ids")) for (JsonElement e : c.body.getAsJsonArray("collection_ids")) ids.add(e.getAsString());
        else ids.addAll(st.saved.getOrDefault(c.str("saved_by"), new LinkedHashSet<>()));
        for (List<JsonObject> rs : st.showrooms.values()) for (JsonObject r : rs) if (ids.contains(r.get("collection_id").getAsString())) rooms.add(r);
      } else rooms.addAll(st.showrooms.getOrDefault(owner, new ArrayList<>()));
      JsonArray list = new JsonArray();
      for (JsonObject r : rooms) {
        if (!c.str("collection_id").isEmpty() && !r.get("collection_id").getAsString().equals(c.str("collection_id"))) continue;
        if (!c.str("post_id").isEmpty() && !st.showroomPosts.get(r.get("collection_id").getAsString()).contains(c.str("post_id"))) continue;
        JsonObject x = r.deepCopy();
        List<String> ids = st.showroomPosts.get(r.get("collection_id").getAsString());
        x.addProperty("count", ids.size());
        if (!ids.isEmpty() && st.posts.containsKey(ids.get(0))) x.add("first_post", st.postFor(ids.get(0), c.userId));
        list.add(x);
      }
      JsonObject o = new JsonObject();
      o.add("collection_list", list);
      return o;
    });
    s.on("showroom/add_post_to_showroom", c -> {
      List<String> ids = st.showroomPosts.get(c.str("collection_id"));
      if (ids == null || !ownsShowroom(st, c.userId, c.str("collection_id"))) throw new Failure(32, "no action permission");
      if (!st.posts.containsKey(c.str("post_id"))) throw new Failure(30, "post not found");
      if (!ids.contains(c.str("post_id"))) ids.add(0, c.str("post_id"));
      return null;
    });
    s.on("showroom/get_showroom_posts", c -> {
      List<JsonObject> list = new ArrayList<>();
      for (String id : st.showroomPosts.getOrDefault(c.str("collection_id"), new ArrayList<>()))
        if (st.posts.containsKey(id)) list.add(st.postFor(id, c.userId));
      JsonObject o = new JsonObject();
      o.add("post_list", Store.array(page(c, list)));
      return o;
    });
    s.on("showroom/delete_showroom", c -> {
      if (!ownsShowroom(st, c.userId, c.str("collection_id"))) throw new Failure(32, "no action permission");
      st.showrooms.get(c.userId).removeIf(r -> r.get("collection_id").getAsString().equals(c.str("collection_id")));
      st.showroomPosts.remove(c.str("collection_id"));
      return null;
    });

    // ---- cards, points, subscriptions ----
    s.on("card/create_card", c -> {
      if (c.str("token").isEmpty()) throw new Failure(6, "invalid argument");
      List<JsonObject> cards = st.cards.computeIfAbsent(c.userId, k -> new ArrayList<>());
      JsonObject card = new JsonObject();
      card.addProperty("id", Store.newId());
      card.addProperty("token", c.str("token"));
      card.addProperty("is_default", cards.isEmpty());
      cards.add(card);
      return card;
    });
    s.on("card/list", c -> {
      JsonObject o = new JsonObject();
      o.add("card_list", Store.array(page(c, st.cards.getOrDefault(c.userId, new ArrayList<>()))));
      return o;
    });
    s.on("card/set_default", c -> {
      boolean found = false;
      for (JsonObject card : st.cards.getOrDefault(c.userId, new ArrayList<>())) {
        boolean match = card.get("id").getAsString().equals(c.str("card_id"));
        card.addProperty("is_default", match);
        found |= match;
      }
      return success(found);
    });
    s.on("card/delete", c -> success(st.cards.getOrDefault(c.userId, new ArrayList<>())
        .removeIf(card -> card.get("id").getAsString().equals(c.str("card_id")))));
    // No store can be reached from loopback, so no purchase is ever verified: unpaid.
    s.on("points/verify", c -> {
      JsonObject o = new JsonObject();
      o.addProperty("success", false);
      o.addProperty("points", st.points.getOrDefault(c.userId, 0));
      return o;
    });
    s.on("subscriptions/verify", c -> {
      JsonObject o = new JsonObject();
      o.add("subscription_list", new JsonArray());
      return o;
    });

    // ---- remote log ----
    s.onOpen("log/report", c -> {
      st.reports.add(c.body.has("source")  // an install report keeps where the install came from
          ? c.str("message") + " " + c.str("source") + " " + c.str("version") + " " + c.str("timestamp") : c.str("message"));
      return null;
    });
  }

  interface Endpoint extends BackendServer.Endpoint {}

  static String owner(JsonObject post) {
    return post.getAsJsonObject("owner").get("user_id").getAsString();
  }

  /** A like's answer: the post's like state after it, [post id, like count, 1 if the caller likes it]. */
  static JsonObject favorite(Store st, Call c) {
    Set<String> likes = st.likes.getOrDefault(c.str("post_id"), new LinkedHashSet<>());
    JsonArray state = new JsonArray();
    state.add(c.str("post_id"));
    state.add(likes.size());
    state.add(likes.contains(c.userId) ? 1 : 0);
    JsonObject o = new JsonObject();
    o.add("favorite", state);
    return o;
  }

  static JsonObject success(boolean v) {
    JsonObject o = new JsonObject();
    o.addProperty("success", v);
    return o;
  }

  private static JsonElement storeProfileValue(Store st, Call c, String key) {
    st.profiles.get(c.userId).add(key, new JsonPrimitive(c.str(key)));
    return null;
  }

  static JsonObject userPost(JsonObject post) {
    JsonObject up = new JsonObject();
    up.add("user", post.get("owner"));
    up.add("post", post);
    return up;
  }

  static List<String> tags(JsonObject post) {
    List<String> out = new ArrayList<>();
    JsonElement h = post.get("hashtags");
    if (h != null && h.isJsonArray()) for (JsonElement e : h.getAsJsonArray()) out.add(e.getAsString());
    return out;
  }

  static JsonArray tagCounts(Store st, Call c, String k) {
    Map<String, Integer> counts = new LinkedHashMap<>();
    for (JsonObject p : st.postsWhere(c.userId, p -> true))
      for (String t : tags(p)) if (t.toLowerCase().contains(k)) counts.merge(t, 1, Integer::sum);
    JsonArray a = new JsonArray();
    for (Map.Entry<String, Integer> e : counts.entrySet()) {
      JsonObject o = new JsonObject();
      o.addProperty("tag", e.getKey());
      o.addProperty("count", e.getValue());
      a.add(o);
    }
    return a;
  }

  /** {tag, count} rows as the app's hashtag model reads them: {"text", "count": {"post_count"}}. */
  static JsonArray hashtagInfos(JsonArray tagCounts) {
    JsonArray a = new JsonArray();
    for (JsonElement e : tagCounts) {
      JsonObject h = new JsonObject();
      h.addProperty("text", e.getAsJsonObject().get("tag").getAsString());
      JsonObject count = new JsonObject();
      count.addProperty("post_count", e.getAsJsonObject().get("count").getAsInt());
      h.add("count", count);
      a.add(h);
    }
    return a;
  }

  static boolean inViewport(JsonObject vp, JsonObject poi) {
    if (vp == null) return true;
    double y = Double.parseDouble(poi.get("y").getAsString()), x = Double.parseDouble(poi.get("x").getAsString());
    return y <= vp.get("NEy").getAsDouble() && y >= vp.get("SWy").getAsDouble()
        && x <= vp.get("NEx").getAsDouble() && x >= vp.get("SWx").getAsDouble();
  }

  static boolean ownsShowroom(Store st, String userId, String collectionId) {
    for (JsonObject r : st.showrooms.getOrDefault(userId, new ArrayList<>()))
      if (r.get("collection_id").getAsString().equals(collectionId)) return true;
    return false;
  }

  static JsonArray members(Store st, String roomId) {
    JsonArray a = new JsonArray();
    for (Map.Entry<String, Integer> e : st.roomStatus.getOrDefault(roomId, new LinkedHashMap<>()).entrySet()) {
      JsonObject m = new JsonObject();
      m.addProperty("user_id", e.getKey());
      m.addProperty("status", e.getValue());
      a.add(m);
    }
    return a;
  }

  /** type: the app's event category id (1 like, 4 comment, 6 comment reply, 20 follow, 21 follow request, 22 request accepted, 41 repost). */
  static void addEvent(Store st, String ownerId, String type, String actorId, String postId) {
    if (ownerId.equals(actorId)) return;
    JsonObject e = new JsonObject();
    e.addProperty("owner_id", ownerId);
    e.addProperty("type", type);
    e.addProperty("event_created_at", st.now());
    e.add("user", st.users.get(actorId).deepCopy());
    e.addProperty("post_id", postId);
    st.events.add(e);
  }

  /**
   * Paging as the client's Pagination asks: "size" items; with "start" (the last item loaded, when
   * paging on to older ones) only items created before it; with "end" (the first item loaded, when
   * asking for newer ones) only items created after it.
   */
  static <T extends JsonElement> List<T> page(Call c, List<T> list) {
    List<T> out = new ArrayList<>();
    String end = c.query.get("end"), start = c.query.get("start");
    // Post lists that the app pages on from the last post's id ("start") go on after that post.
    for (int i = 0; i < list.size(); i++) {
      JsonElement id = list.get(i).isJsonObject() ? list.get(i).getAsJsonObject().get("post_id") : null;
      if (id != null && id.getAsString().equals(start)) {
        list = list.subList(i + 1, list.size());
        start = null;
        break;
      }
    }
    for (T item : list) {
      JsonElement at = item.isJsonObject() ? item.getAsJsonObject().get("created_at") : null;
      if (at == null && item.isJsonObject()) at = item.getAsJsonObject().get("event_created_at");
      if (at != null && start != null && !start.equals("null") && at.getAsLong() >= Long.parseLong(start)) continue;
      if (at != null && end != null && !end.equals("null") && at.getAsLong() <= Long.parseLong(end)) continue;
      out.add(item);
    }
    int size = c.query.containsKey("size") ? Integer.parseInt(c.query.get("size")) : out.size();
    return new ArrayList<>(out.subList(0, Math.min(size, out.size())));
  }
}
