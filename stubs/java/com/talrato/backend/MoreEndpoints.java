/*
 * Stand-in for the app's backend: the rest of the endpoints BackendServer answers (replies' sub
 * replies, place statuses and claims, showroom saving, biz campaigns, terms, avatars...), each
 * answered from the in-memory Store.
 */
package com.talrato.backend;

import static com.talrato.backend.Endpoints.owner;
import static com.talrato.backend.Endpoints.page;
import static com.talrato.backend.Endpoints.success;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import com.talrato.backend.BackendServer.Call;
import com.talrato.backend.BackendServer.Failure;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class MoreEndpoints {

  private MoreEndpoints() {}

  static void register(BackendServer s) {
    Store st = s.store;

    // ---- account ----
    s.on("account/change_password", c -> {
      JsonObject o = new JsonObject();
      int status = c.str("old_password").isEmpty() && setFirstPassword(st, c.userId, c.str("password")) ? 0 : 2;
      for (Store.Account a : st.accounts.values())
        if (a.userId.equals(c.userId) && c.str("old_password").equals(a.password)) {
          a.password = c.str("password");
          status = 0;
        }
      o.addProperty("status", status);
      return o;
    });
    s.onOpen("account/suggest_user_id", c -> {
      String base = c.str("uid").replaceAll("[^A-Za-z0-9_.]", "");
      String uid = base;
      for (int n = 1; st.userByUid(uid) != null; n++) uid = base + n;
      JsonObject o = new JsonObject();
      o.addProperty("uid", uid);
      return o;
    });
    s.on("account/send_verification_email", c -> {
      JsonObject priv = st.profiles.get(c.userId).getAsJsonObject("private_info");
      if (priv == null || !priv.has("email") || priv.get("email").getAsString().isEmpty()) throw new Failure(6, "no email");
      priv.addProperty("verification_sent_at", st.now());
      return null;
    });
    s.onOpen("account/register", c -> {
      String userId = Store.newId();
      JsonObject user = new JsonObject();
      user.addProperty("user_id", userId);
      user.addProperty("uid", "user" + userId.substring(0, 8));
      user.addProperty("name", "");
      user.addProperty("is_private", 0);
      st.users.put(userId, user);
      JsonObject profile = new JsonObject();
      profile.add("private_info", new JsonObject());
      st.profiles.put(userId, profile);
      st.accounts.put("fm_id:" + user.get("uid").getAsString(), new Store.Account(userId, null));  // password set by its first login
      JsonObject o = new JsonObject();
      o.add("user", user.deepCopy());
      return o;
    });
    s.on("profile/get_users", c -> {
      JsonArray list = new JsonArray();
      for (JsonElement e : c.body.getAsJsonArray("user_ids")) {
        String id = e.getAsString();
        if (!st.users.containsKey(id)) continue;
        JsonObject up = new JsonObject();
        up.add("user", st.userFor(id, c.userId));
        up.add("post_list", Store.array(st.postsWhere(c.userId, p -> owner(p).equals(id))));
        list.add(up);
      }
      JsonObject o = new JsonObject();
      o.add("user_post_list", list);
      return o;
    });
    s.on("account/get_auth_code", c -> {
      String code = Store.newId();
      st.sessions.put(code, c.userId);
      JsonObject o = new JsonObject();
      o.addProperty("code", code);
      return o;
    });
    s.on("account/get_updated_terms", c -> {
      JsonObject o = new JsonObject();
      JsonArray list = new JsonArray();
      JsonObject profile = st.profiles.get(c.userId);
      if (!profile.has("terms_accepted_at")) {
        JsonObject t = new JsonObject();
        t.addProperty("type", "terms");
        list.add(t);
      }
      o.add("terms_list", list);
      return o;
    });
    s.on("account/update_position", c -> {
      JsonObject pos = new JsonObject();
      pos.add("y", c.body.get("y"));
      pos.add("x", c.body.get("x"));
      st.profiles.get(c.userId).add("position", pos);
      return null;
    });

    // ---- profile ----
    s.on("profile/get_relation", c -> {
      String other = c.str("user_id");
      JsonObject settings = st.profiles.get(c.userId).has("settings") ? st.profiles.get(c.userId).getAsJsonObject("settings") : new JsonObject();
      JsonObject o = new JsonObject();
      o.addProperty("is_following", st.following(c.userId).contains(other) ? 1 : 0);
      o.addProperty("is_followed", st.following(other).contains(c.userId) ? 1 : 0);
      for (String k : new String[]{"user_block", "post_attention", "msg_off_notice"}) {
        JsonElement v = settings.get(other + ":" + k);
        o.addProperty(k, v != null && v.getAsBoolean() ? 1 : 0);
      }
      return o;
    });
    s.on("profile/accept_terms", c -> {
      st.profiles.get(c.userId).addProperty("terms_accepted_at", st.now());
      return null;
    });
    s.on("profile/get_user_status", c -> {
      JsonObject o = new JsonObject();
      o.addProperty("record_button_lock", 0);
      o.addProperty("is_login_terms_ok", st.profiles.get(c.userId).has("terms_accepted_at") ? 1 : 0);
      return o;
    });
    s.on("profile/get_account_detail", c -> {
      if (!c.str("user_id").equals(c.userId)) throw new Failure(18, "access denied");
      JsonObject p = st.profiles.get(c.userId);
      JsonObject d = p.has("account_detail") ? p.getAsJsonObject("account_detail").deepCopy() : new JsonObject();
      d.add("email", p.getAsJsonObject("private_info").get("email"));  // the account's own email
      return d;
    });
    s.on("profile/update_account_detail", c -> {
      JsonObject p = st.profiles.get(c.userId);
      if (!c.str("email").isEmpty()) {  // an address another account holds is refused (902)
        for (Map.Entry<String, JsonObject> e : st.profiles.entrySet()) {
          JsonObject other = e.getValue().getAsJsonObject("private_info");
          if (!e.getKey().equals(c.userId) && other != null && other.has("email")
              && other.get("email").getAsString().equalsIgnoreCase(c.str("email"))) {
            throw new Failure(902, "email already registered");
          }
        }
        p.getAsJsonObject("private_info").addProperty("email", c.str("email"));
      }
      JsonObject d = p.has("account_detail") ? p.getAsJsonObject("account_detail") : new JsonObject();
      for (Map.Entry<String, JsonElement> e : c.body.entrySet()) d.add(e.getKey(), e.getValue());
      p.add("account_detail", d);
      return null;
    });
    s.on("profile/get_verification_info", c -> {
      JsonObject priv = st.profiles.containsKey(c.str("user_id")) ? st.profiles.get(c.str("user_id")).getAsJsonObject("private_info") : null;
      if (priv == null) throw new Failure(50, "user not found");
      JsonObject o = new JsonObject();
      o.addProperty("email_verified", false);
      o.addProperty("verification_sent", priv.has("verification_sent_at"));
      return o;
    });
    s.on("profile/get_notification_preference", c -> {
      JsonObject p = st.profiles.get(c.userId);
      return p.has("notification_preference") ? p.getAsJsonObject("notification_preference").deepCopy() : new JsonObject();
    });
    s.on("profile/update_notification_preference", c -> {
      st.profiles.get(c.userId).add("notification_preference", c.body.get("preference"));
      return null;
    });
    s.on("profile/set_announcement_status", c -> {
      JsonObject a = new JsonObject();
      a.add("card_id", c.body.get("status"));  // the prompt card's state, under the key the app reads
      a.addProperty("updated_at", st.now());
      st.profiles.get(c.userId).add("announcement", a);
      JsonObject o = new JsonObject();
      o.add("announcement", a.deepCopy());
      return o;
    });
    s.on("profile/get_official_prompt_status", c -> {
      JsonObject o = new JsonObject();  // prompts shown are those the user answered: none kept yet
      JsonArray list = new JsonArray();
      JsonObject a = st.profiles.getOrDefault(c.str("user_id"), new JsonObject()).getAsJsonObject("announcement");
      if (a != null) list.add(a.deepCopy());
      o.add("prompt_list", list);
      return o;
    });
    s.on("profile/get_suggestions", c -> {
      JsonArray list = new JsonArray();
      Set<String> removed = names(st.profiles.get(c.userId), "removed_suggestions");
      for (String id : st.users.keySet()) {
        if (id.equals(c.userId) || st.following(c.userId).contains(id) || removed.contains(id)) continue;
        JsonObject up = new JsonObject();
        up.add("user", st.userFor(id, c.userId));
        up.add("post_list", Store.array(st.postsWhere(c.userId, p -> owner(p).equals(id))));
        list.add(up);
      }
      JsonObject o = new JsonObject();
      o.add("user_post_list", list);
      return o;
    });
    s.on("profile/remove_suggestion", c -> {
      JsonObject p = st.profiles.get(c.userId);
      JsonArray a = p.has("removed_suggestions") ? p.getAsJsonArray("removed_suggestions") : new JsonArray();
      a.add(c.str("user_id"));
      p.add("removed_suggestions", a);
      return null;
    });
    s.on("profile/get_following_locations", c -> {
      String user = c.str("user_id").isEmpty() ? c.userId : c.str("user_id");
      String k = c.str("keyword").toLowerCase();
      List<JsonObject> list = new ArrayList<>();
      for (String id : st.placeCollects.getOrDefault(user, new LinkedHashSet<>())) {
        JsonObject g = st.geoInfo(id, c.userId);
        if (g != null && g.getAsJsonObject("poi").get("name").getAsString().toLowerCase().contains(k)) list.add(g);
      }
      JsonObject o = new JsonObject();
      o.add("geo_list", Store.array(page(c, list)));
      return o;
    });

    // ---- follow ----
    s.on("follow/get_following", c -> {
      JsonArray list = new JsonArray();
      for (String id : st.following(c.str("user_id"))) list.add(st.userFor(id, c.userId));
      JsonObject o = new JsonObject();
      o.add("user_list", list);
      return o;
    });
    s.on("follow/request_action", c -> {  // action "c" accepts the request of user_id, "d" drops it
      String requester = c.str("user_id");
      if (!st.users.containsKey(requester)) throw new Failure(50, "user not found");
      if (st.followRequests(c.userId).remove(requester) != null) {
        if (c.str("action").equals("c")) {
          st.following(requester).add(c.userId);
          Endpoints.addEvent(st, requester, "22", c.userId, "");
        }
      } else if (!st.following(requester).contains(c.userId)) throw new Failure(6, "no follow request");
      return st.userFor(requester, c.userId);
    });

    // ---- posts ----
    s.on("post/update", c -> {
      JsonObject p = st.posts.get(c.str("post_id"));
      if (p == null) throw new Failure(30, "post not found");
      if (!owner(p).equals(c.userId)) throw new Failure(32, "no action permission");
      p.add("desc", c.body.get("desc"));
      return null;
    });
    s.on("post/repost", c -> {
      if (!st.posts.containsKey(c.str("post_id"))) throw new Failure(30, "post not found");
      if (st.reposts.computeIfAbsent(c.str("post_id"), k -> new LinkedHashSet<>()).add(c.userId))
        Endpoints.addEvent(st, owner(st.posts.get(c.str("post_id"))), "41", c.userId, c.str("post_id"));
      return null;
    });
    s.on("post/unrepost", c -> success(st.reposts.getOrDefault(c.str("post_id"), new LinkedHashSet<>()).remove(c.userId)));
    s.on("post/repost_users", c -> {
      List<String> ids = new ArrayList<>(st.reposts.getOrDefault(c.str("post_id"), new LinkedHashSet<>()));
      int from = c.str("page_token").isEmpty() ? 0 : Integer.parseInt(c.str("page_token"));
      int size = c.str("size").isEmpty() ? ids.size() : Integer.parseInt(c.str("size"));
      JsonArray list = new JsonArray();
      for (int i = from; i < Math.min(ids.size(), from + size); i++) list.add(st.userFor(ids.get(i), c.userId));
      JsonObject o = new JsonObject();
      o.add("user_list", list);
      o.addProperty("page_token", from + size < ids.size() ? String.valueOf(from + size) : "");
      return o;
    });
    s.on("post/list_replies_around", c -> {
      List<JsonObject> rs = st.replies.getOrDefault(c.str("post_id"), new ArrayList<>());
      long at = Long.parseLong(c.str("created_at").isEmpty() ? "0" : c.str("created_at"));
      List<JsonObject> out = new ArrayList<>();
      int older = 0;
      for (JsonObject r : rs) {
        long t = r.get("created_at").getAsLong();
        if (Math.abs(rs.indexOf(r) - indexAt(rs, at)) <= 10) out.add(r);
        else if (t < at) older++;
      }
      JsonObject o = new JsonObject();
      o.add("reply_list", Store.array(out));
      o.addProperty("has_more", older > 0);
      return o;
    });
    s.on("post/add_sub_reply", c -> {
      JsonObject reply = reply(st, c.str("post_id"), c.str("reply_created_at"));
      JsonObject r = new JsonObject();
      r.add("user", st.users.get(c.userId).deepCopy());
      r.addProperty("text", c.str("text"));
      r.addProperty("created_at", st.now());
      List<JsonObject> subs = st.subReplies.computeIfAbsent(c.str("post_id") + ":" + c.str("reply_created_at"), k -> new ArrayList<>());
      subs.add(r);
      JsonObject info = new JsonObject();
      info.addProperty("count", subs.size());
      reply.add("sub_reply", info);
      Endpoints.addEvent(st, reply.getAsJsonObject("user").get("user_id").getAsString(), "6", c.userId, c.str("post_id"));
      return r;
    });
    s.on("post/list_sub_replies", c -> {
      JsonObject o = new JsonObject();
      o.add("sub_reply_list", Store.array(page(c, st.subReplies.getOrDefault(c.str("post_id") + ":" + c.str("reply_created_at"), new ArrayList<>()))));
      return o;
    });
    s.on("post/remove_sub_reply", c -> {
      List<JsonObject> subs = st.subReplies.getOrDefault(c.str("post_id") + ":" + c.str("reply_created_at"), new ArrayList<>());
      if (!subs.removeIf(r -> r.get("created_at").getAsString().equals(c.str("created_at"))
          && r.getAsJsonObject("user").get("user_id").getAsString().equals(c.userId))) throw new Failure(32, "no action permission");
      return null;
    });
    s.on("post/like_sub_reply", c -> {
      for (JsonObject r : st.subReplies.getOrDefault(c.str("post_id") + ":" + c.str("reply_created_at"), new ArrayList<>()))
        if (r.get("created_at").getAsString().equals(c.str("created_at"))) {
          JsonObject like = new JsonObject();
          like.addProperty("status", c.body.get("like").getAsBoolean() ? 1 : 0);
          r.add("like", like);
          return null;
        }
      throw new Failure(30, "reply not found");
    });
    s.on("post/search_hashtags", c -> {
      String prefix = c.str("keyword").toLowerCase();
      Map<String, Integer> counts = new LinkedHashMap<>();
      for (JsonObject p : st.postsWhere(c.userId, p -> true))
        if (c.str("place_id").isEmpty() || c.str("place_id").equals(Store.placeIdOf(p)))
          for (String t : Endpoints.tags(p)) if (t.toLowerCase().startsWith(prefix)) counts.merge(t, 1, Integer::sum);
      JsonArray list = new JsonArray();
      for (Map.Entry<String, Integer> e : counts.entrySet()) {
        JsonObject h = new JsonObject();
        h.addProperty("tag", e.getKey());
        h.addProperty("count", e.getValue());
        list.add(h);
      }
      JsonObject o = new JsonObject();
      o.add("hashtag_list", Endpoints.hashtagInfos(list));
      return o;
    });
    s.on("post/record_view", c -> {
      if (!st.posts.containsKey(c.str("post_id"))) throw new Failure(30, "post not found");
      JsonObject e = c.body.deepCopy();
      e.addProperty("user_id", c.userId);
      e.addProperty("logged_at", st.now());
      st.actionLog.add(e);
      return null;
    });
    s.on("post/translate", c -> {  // no translator can be reached from loopback
      throw new Failure(19, "translation temporarily unavailable");
    });
    s.on("post/get_collectors", c -> {
      JsonArray list = new JsonArray();
      for (Map.Entry<String, List<String>> e : st.showroomPosts.entrySet())
        if (e.getValue().contains(c.str("post_id")))
          for (Map.Entry<String, List<JsonObject>> u : st.showrooms.entrySet())
            for (JsonObject r : u.getValue()) if (r.get("collection_id").getAsString().equals(e.getKey())) list.add(st.userFor(u.getKey(), c.userId));
      JsonObject o = new JsonObject();
      o.add("user_list", list);
      o.addProperty("cursor", "");
      return o;
    });
    s.on("post/get_challenge_posts", c -> {
      Set<String> exclude = new LinkedHashSet<>();
      JsonElement ex = c.body.get("exclude_ids");
      if (ex != null && ex.isJsonArray()) for (JsonElement e : ex.getAsJsonArray()) exclude.add(e.getAsString());
      JsonObject o = new JsonObject();
      o.add("post_list", Store.array(st.postsWhere(c.userId, p -> c.str("challenge_id").equals(p.has("challenge_id") ? p.get("challenge_id").getAsString() : "")
          && !exclude.contains(p.get("post_id").getAsString()))));
      // the challenge page reads these posts in the older feed form: id and time as "id" and "at"
      for (JsonElement e : o.getAsJsonArray("post_list")) {
        e.getAsJsonObject().add("id", e.getAsJsonObject().get("post_id"));
        e.getAsJsonObject().add("at", e.getAsJsonObject().get("created_at"));
      }
      return o;
    });

    // ---- places ----
    s.on("geo/get_place_posts", c -> {
      String placeId = c.str("place_id");
      List<String> inShowroom = c.str("collection_id").isEmpty() ? null : st.showroomPosts.getOrDefault(c.str("collection_id"), new ArrayList<>());
      List<JsonObject> list = st.postsWhere(c.userId, p -> placeId.equals(Store.placeIdOf(p))
          && (inShowroom == null || inShowroom.contains(p.get("post_id").getAsString())));
      JsonObject o = new JsonObject();
      o.add("post_list", Store.array(page(c, list)));
      JsonObject geo = st.geoInfo(placeId, c.userId);
      if (geo != null) o.add("geo", geo);
      return o;
    });
    s.on("geo/get_user_posts", c -> {
      String user = c.str("user_id"), placeId = c.str("place_id");
      List<JsonObject> list = st.postsWhere(c.userId, p -> owner(p).equals(user) && (placeId.isEmpty() || placeId.equals(Store.placeIdOf(p)))
          && (!c.body.has("viewport") || c.body.get("viewport").isJsonNull() || inViewport(c.body.getAsJsonObject("viewport"), p)));
      JsonObject o = new JsonObject();
      o.add("post_list", Store.array(page(c, list)));
      return o;
    });
    s.on("geo/get_hashtag_posts", c -> {
      List<JsonObject> list = st.postsWhere(c.userId, p -> Endpoints.tags(p).contains(c.str("tag"))
          && (!c.body.has("viewport") || inViewport(c.body.getAsJsonObject("viewport"), p)));
      JsonObject o = new JsonObject();
      o.add("post_list", Store.array(page(c, list)));
      return o;
    });
    s.on("geo/get_hashtags_by_viewport", c -> {  // the hashtags of the posts inside the map area, most used first
      JsonObject vp = c.body.has("viewport") && c.body.get("viewport").isJsonObject() ? c.body.getAsJsonObject("viewport") : null;
      Map<String, Integer> counts = new LinkedHashMap<>();
      Map<String, JsonObject> latest = new LinkedHashMap<>();
      for (JsonObject p : st.postsWhere(c.userId, p -> vp == null || inViewport(vp, p)))
        for (String t : Endpoints.tags(p)) {
          counts.merge(t, 1, Integer::sum);
          latest.putIfAbsent(t, p);
        }
      List<String> tags = new ArrayList<>(counts.keySet());
      tags.sort((x, y) -> counts.get(y) - counts.get(x));
      int limit = c.str("limit").isEmpty() ? tags.size() : Integer.parseInt(c.str("limit"));
      JsonArray list = new JsonArray();
      for (String t : tags.subList(0, Math.min(limit, tags.size()))) {
        JsonObject h = new JsonObject();
        h.addProperty("text", t);
        JsonObject count = new JsonObject();
        count.addProperty("post_count", counts.get(t));
        h.add("count", count);
        h.add("post", latest.get(t));
        list.add(h);
      }
      JsonObject o = new JsonObject();
      o.add("hashtag_list", list);
      return o;
    });
    s.on("geo/get_friend_check_ins", c -> {
      JsonArray list = new JsonArray();
      for (String id : st.following(c.userId)) {
        List<JsonObject> ps = st.postsWhere(c.userId, p -> owner(p).equals(id) && c.str("place_id").equals(Store.placeIdOf(p)));
        if (ps.isEmpty()) continue;
        JsonObject up = new JsonObject();
        up.add("user", st.userFor(id, c.userId));
        up.add("post_list", Store.array(ps));
        list.add(up);
      }
      JsonObject o = new JsonObject();
      o.add("user_post_list", list);
      return o;
    });
    s.on("geo/infos", c -> {
      JsonArray list = new JsonArray();
      for (JsonElement e : c.body.getAsJsonArray("place_ids")) {
        JsonObject g = st.geoInfo(e.getAsString(), c.userId);
        if (g != null) list.add(g);
      }
      JsonObject o = new JsonObject();
      o.add("geo_list", list);
      return o;
    });
    s.on("geo/get_viewport", c -> {
      double y = c.body.get("y").getAsDouble(), x = c.body.get("x").getAsDouble();
      double ney = y + 0.01, nex = x + 0.01, swy = y - 0.01, swx = x - 0.01;
      for (JsonObject poi : st.places.values()) {  // widened to the places within 0.05 degrees
        double py = Double.parseDouble(poi.get("y").getAsString()), px = Double.parseDouble(poi.get("x").getAsString());
        if (Math.abs(py - y) > 0.05 || Math.abs(px - x) > 0.05) continue;
        ney = Math.max(ney, py); nex = Math.max(nex, px); swy = Math.min(swy, py); swx = Math.min(swx, px);
      }
      JsonObject v = new JsonObject();
      v.addProperty("NEy", ney);
      v.addProperty("NEx", nex);
      v.addProperty("SWy", swy);
      v.addProperty("SWx", swx);
      return v;
    });
    s.on("geo/get_infinite_places", c -> {
      JsonArray list = new JsonArray();
      for (String id : st.places.keySet()) {
        if (c.body.has("viewport") && !inViewport(c.body.getAsJsonObject("viewport"), st.places.get(id))) continue;
        JsonObject entry = new JsonObject();
        entry.add("poi", st.places.get(id));
        entry.add("post_list", Store.array(st.postsWhere(c.userId, p -> id.equals(Store.placeIdOf(p)))));
        list.add(entry);
      }
      JsonObject o = new JsonObject();
      o.add("place_post_list", list);
      o.addProperty("page_token", "");
      return o;
    });
    s.on("geo/get_categories", c -> {
      Map<String, JsonArray> groups = new LinkedHashMap<>();
      for (JsonObject poi : st.places.values()) {
        JsonObject t = poi.has("lorvilio_type") ? poi.getAsJsonObject("lorvilio_type") : new JsonObject();  // the place's type, {key, value}
        String cat = t.has("value") ? t.get("value").getAsString() : "";
        if (cat.isEmpty() || !cat.toLowerCase().contains(c.str("keyword").toLowerCase())) continue;
        JsonArray group = groups.computeIfAbsent(cat.substring(0, 1).toUpperCase(), k -> new JsonArray());
        if (!group.contains(t)) group.add(t.deepCopy());
      }
      JsonArray list = new JsonArray();
      for (Map.Entry<String, JsonArray> e : groups.entrySet()) {
        JsonObject g = new JsonObject();
        g.addProperty("categoryKey", e.getKey());
        g.add("categoryList", e.getValue());
        list.add(g);
      }
      JsonObject o = new JsonObject();
      o.add("category_list", list);
      return o;
    });
    s.on("geo/suggest_edit", c -> {
      if (!st.places.containsKey(c.str("place_id"))) throw new Failure(33, "no such place");
      JsonObject e = c.body.deepCopy();
      e.addProperty("user_id", c.userId);
      st.edits.add(e);
      return null;
    });
    s.on("geo/submit_geo_info", c -> {
      JsonObject poi = st.places.get(c.str("place_id"));
      if (poi == null) throw new Failure(33, "no such place");
      if (c.body.has("info") && c.body.get("info").isJsonObject() && c.userId.equals(st.claims.get(c.str("place_id"))))
        poi.add("detail", c.body.get("info"));  // a claimed place's owner edits its detail at once
      JsonObject e = c.body.deepCopy();
      e.addProperty("user_id", c.userId);
      st.edits.add(e);
      return null;
    });
    s.on("geo/collect", c -> {
      if (!st.places.containsKey(c.str("place_id"))) throw new Failure(33, "no such place");
      st.placeCollects.computeIfAbsent(c.userId, k -> new LinkedHashSet<>()).add(c.str("place_id"));
      return null;
    });
    s.on("geo/uncollect", c -> {
      st.placeCollects.computeIfAbsent(c.userId, k -> new LinkedHashSet<>()).remove(c.str("place_id"));
      return null;
    });
    s.on("geo/update_geo_status", c -> {
      JsonObject status = st.placeStatus.computeIfAbsent(c.userId + ":" + c.str("place_id"), k -> new JsonObject());
      for (Map.Entry<String, JsonElement> e : c.body.getAsJsonObject("status").entrySet()) status.add(e.getKey(), e.getValue());
      return null;
    });
    s.on("geo/check_claim", c -> {
      String by = st.claims.get(c.str("place_id"));
      JsonObject attempt = st.claimAttempts.get(c.userId + ":" + c.str("place_id"));
      JsonObject o = new JsonObject();
      o.addProperty("status", by == null ? 0 : by.equals(c.userId) ? 1 : 2);
      o.addProperty("claim_try", attempt == null ? 0 : attempt.get("clmTry").getAsInt());
      o.addProperty("validation_try", attempt == null ? 0 : attempt.get("valTry").getAsInt());
      return o;
    });
    // A claim: a call to the place's phone says a code (no call can be placed from loopback, so
    // the code stays with the server), which the claimant then types in.
    s.on("geo/request_claim_call", c -> {
      if (!st.places.containsKey(c.str("place_id"))) throw new Failure(33, "no such place");
      if (st.claims.containsKey(c.str("place_id"))) throw new Failure(18, "already claimed");
      JsonObject attempt = st.claimAttempts.computeIfAbsent(c.userId + ":" + c.str("place_id"), k -> new JsonObject());
      String clmId = Store.newId();
      attempt.addProperty("clmId", clmId);
      attempt.addProperty("code", String.format("%04d", new java.util.Random().nextInt(10000)));
      attempt.addProperty("requested_at", st.now());
      attempt.addProperty("clmTry", (attempt.has("clmTry") ? attempt.get("clmTry").getAsInt() : 0) + 1);
      attempt.addProperty("valTry", 0);
      JsonObject o = new JsonObject();
      o.addProperty("clmId", clmId);
      o.add("clmTry", attempt.get("clmTry"));
      o.addProperty("valTry", 0);
      o.addProperty("status", 0);
      return o;
    });
    s.on("geo/validate_claim", c -> {
      JsonObject attempt = st.claimAttempts.get(c.userId + ":" + c.str("place_id"));
      if (attempt == null || !attempt.get("clmId").getAsString().equals(c.str("request_id"))) throw new Failure(12, "invalid request");
      int valTry = attempt.get("valTry").getAsInt();
      boolean expired = st.now() - attempt.get("requested_at").getAsLong() > 10 * 60 * 1000;
      int status;
      if (expired) status = 4;
      else if (valTry >= 5) status = 2;
      else if (attempt.get("code").getAsString().equals(c.str("code"))) {
        status = 0;
        st.claims.put(c.str("place_id"), c.userId);
      } else {
        status = 1;
        attempt.addProperty("valTry", ++valTry);
      }
      JsonObject o = new JsonObject();
      o.addProperty("status", status);
      o.addProperty("expired", expired);
      o.add("clmTry", attempt.get("clmTry"));
      o.addProperty("valTry", valTry);
      return o;
    });
    s.on("geo/get_claimed_places", c -> {
      JsonArray list = new JsonArray();
      for (Map.Entry<String, String> e : st.claims.entrySet())
        if (e.getValue().equals(c.str("user_id"))) list.add(st.geoInfo(e.getKey(), c.userId));
      JsonObject o = new JsonObject();
      o.add("geo_list", list);
      return o;
    });
    s.on("geo/unclaim", c -> {
      boolean any = false;
      for (JsonElement e : c.body.getAsJsonArray("place_ids")) any |= st.claims.remove(e.getAsString(), c.userId);
      return success(any);
    });
    s.on("geo/check_unclaim", c -> {
      JsonObject o = new JsonObject();
      o.addProperty("claimed", c.userId.equals(st.claims.get(c.str("place_id"))));
      int owed = 0;
      boolean ongoing = false;  // a campaign waiting to start (0) or running (1)
      for (JsonObject cmp : st.campaigns.getOrDefault(c.userId, new ArrayList<>())) {
        if (cmp.has("owed")) owed += cmp.get("owed").getAsInt();
        ongoing |= cmp.has("status") && cmp.get("status").getAsInt() <= 1;
      }
      o.addProperty("outstanding", owed);
      // what the unclaim must settle first: 0 nothing, 1 campaigns and payment, 2 payment only, 3 campaigns only
      o.addProperty("status", owed > 0 ? (ongoing ? 1 : 2) : ongoing ? 3 : 0);
      return o;
    });
    s.on("geo/pay_outstanding", c -> {  // no payment service can be reached from loopback: unpaid
      JsonObject o = new JsonObject();
      o.addProperty("success", false);
      return o;
    });
    s.on("geo/unclaim_reason", c -> {
      JsonObject e = c.body.deepCopy();
      e.addProperty("user_id", c.userId);
      st.edits.add(e);
      return null;
    });

    // ---- showrooms ----
    s.on("showroom/edit_showroom", c -> {
      JsonObject r = room(st, c.userId, c.str("collection_id"));
      JsonObject o = new JsonObject();
      if (r == null) {
        o.addProperty("msg", -12);
        return o;
      }
      if (c.body.has("name")) r.add("name", c.body.get("name"));
      if (c.body.has("is_show")) r.add("is_show", c.body.get("is_show"));
      o.addProperty("collection_id", c.str("collection_id"));
      return o;
    });
    s.on("showroom/reorder_showrooms", c -> {
      List<JsonObject> rooms = st.showrooms.getOrDefault(c.userId, new ArrayList<>());
      int i = 0;
      for (JsonElement id : c.body.getAsJsonArray("collection_ids")) {
        JsonObject r = room(st, c.userId, id.getAsString());
        if (r == null) throw new Failure(32, "no action permission");
        r.addProperty("order", i++);
      }
      rooms.sort((a, b) -> a.get("order").getAsInt() - b.get("order").getAsInt());
      return null;
    });
    s.on("showroom/edit_post_order", c -> {
      if (room(st, c.userId, c.str("collection_id")) == null) throw new Failure(32, "no action permission");
      List<String> ids = st.showroomPosts.get(c.str("collection_id"));
      List<String> order = new ArrayList<>();
      for (JsonElement e : c.body.getAsJsonArray("post_ids")) if (ids.contains(e.getAsString())) order.add(e.getAsString());
      for (String id : ids) if (!order.contains(id)) order.add(id);
      ids.clear();
      ids.addAll(order);
      return null;
    });
    s.on("showroom/uncollect", c -> {
      JsonArray list = new JsonArray();
      for (JsonObject r : st.showrooms.getOrDefault(c.userId, new ArrayList<>()))
        if (st.showroomPosts.get(r.get("collection_id").getAsString()).remove(c.str("post_id"))) list.add(r);
      JsonObject o = new JsonObject();
      o.add("collection_list", list);
      return o;
    });
    s.on("showroom/save", c -> {
      if (!st.showroomPosts.containsKey(c.str("collection_id"))) throw new Failure(6, "no such showroom");
      Set<String> mine = st.saved.computeIfAbsent(c.userId, k -> new LinkedHashSet<>());
      mine.add(c.str("collection_id"));
      JsonObject o = new JsonObject();
      o.addProperty("count", mine.size());
      return o;
    });
    s.on("showroom/unsave", c -> success(st.saved.computeIfAbsent(c.userId, k -> new LinkedHashSet<>()).remove(c.str("collection_id"))));
    s.on("showroom/save_selections", c -> {
      Set<String> mine = st.saved.computeIfAbsent(c.userId, k -> new LinkedHashSet<>());
      for (JsonElement e : c.body.getAsJsonArray("collection_ids")) if (st.showroomPosts.containsKey(e.getAsString())) mine.add(e.getAsString());
      return null;
    });
    s.on("showroom/get_save_states", c -> {
      JsonArray savedIds = new JsonArray();
      Set<String> mine = st.saved.getOrDefault(c.userId, new LinkedHashSet<>());
      for (JsonElement e : c.body.getAsJsonArray("collection_ids")) if (mine.contains(e.getAsString())) savedIds.add(e);
      JsonObject o = new JsonObject();
      o.add("saved_ids", savedIds);
      return o;
    });
    s.on("showroom/remove_posts", c -> {
      for (JsonElement e : c.body.getAsJsonArray("actions")) {
        JsonObject a = e.getAsJsonObject();
        String room = a.has("collection_id") ? a.get("collection_id").getAsString() : a.has("srmId") ? a.get("srmId").getAsString() : "";
        if (room(st, c.userId, room) == null) throw new Failure(32, "no action permission");
        String post = a.has("post_id") ? a.get("post_id").getAsString() : a.has("postId") ? a.get("postId").getAsString() : "";
        st.showroomPosts.get(room).remove(post);
      }
      return null;
    });
    s.on("showroom/add_posts", c -> {
      for (JsonElement e : c.body.getAsJsonArray("requests")) {
        JsonObject a = e.getAsJsonObject();
        String room = a.has("collection_id") ? a.get("collection_id").getAsString() : a.has("srmId") ? a.get("srmId").getAsString() : "";
        String post = a.has("post_id") ? a.get("post_id").getAsString() : a.has("postId") ? a.get("postId").getAsString() : "";
        if (room(st, c.userId, room) == null) throw new Failure(32, "no action permission");
        if (!st.posts.containsKey(post)) throw new Failure(30, "post not found");
        List<String> ids = st.showroomPosts.get(room);
        if (!ids.contains(post)) ids.add(0, post);
      }
      return null;
    });
    s.on("showroom/get_collects", c -> {
      JsonArray list = new JsonArray();
      for (JsonObject p : st.postsWhere(c.userId, p -> owner(p).equals(c.str("user_id"))))
        for (Map.Entry<String, List<JsonObject>> u : st.showrooms.entrySet())
          for (JsonObject r : u.getValue())
            if (st.showroomPosts.get(r.get("collection_id").getAsString()).contains(p.get("post_id").getAsString())) {
              JsonObject item = new JsonObject();
              item.add("user", st.userFor(u.getKey(), c.userId));
              item.add("post_id", p.get("post_id"));
              list.add(item);
            }
      JsonArray out = new JsonArray();
      int from = c.body.has("offset") ? c.body.get("offset").getAsInt() : 0, size = c.body.has("size") ? c.body.get("size").getAsInt() : list.size();
      for (int i = from; i < Math.min(list.size(), from + size); i++) out.add(list.get(i));
      JsonObject o = new JsonObject();
      o.add("list", out);
      return o;
    });
    s.on("showroom/get_following_hashtags", c -> {
      Map<String, Integer> counts = new LinkedHashMap<>();
      for (String id : st.showroomPosts.keySet()) {
        if (room(st, c.str("user_id"), id) == null) continue;
        for (String post : st.showroomPosts.get(id))
          if (st.posts.containsKey(post))
            for (String t : Endpoints.tags(st.posts.get(post))) if (t.toLowerCase().contains(c.str("keyword").toLowerCase())) counts.merge(t, 1, Integer::sum);
      }
      JsonArray list = new JsonArray();
      for (Map.Entry<String, Integer> e : counts.entrySet()) {
        JsonObject h = new JsonObject();
        h.addProperty("tag", e.getKey());
        h.addProperty("count", e.getValue());
        list.add(h);
      }
      JsonObject o = new JsonObject();
      o.add("hashtag_list", list);
      return o;
    });
    s.on("showroom/get_geo_infos", c -> {
      JsonArray list = new JsonArray();
      Set<String> seen = new LinkedHashSet<>();
      for (String post : st.showroomPosts.getOrDefault(c.str("collection_id"), new ArrayList<>())) {
        JsonObject p = st.posts.get(post);
        String place = p == null ? "" : Store.placeIdOf(p);
        if (place.isEmpty() || !seen.add(place)) continue;
        if (c.body.has("viewport") && !inViewport(c.body.getAsJsonObject("viewport"), p)) continue;
        list.add(st.geoInfo(place, c.userId));
      }
      JsonObject o = new JsonObject();
      o.add("geo_list", list);
      return o;
    });
    s.on("showroom/get_insights", c -> {  // counts per interval (in hours) from the begin day to the end of the end day, in the given time zone
      java.text.SimpleDateFormat day = new java.text.SimpleDateFormat("yyyy/MM/dd", java.util.Locale.ENGLISH);
      day.setTimeZone(java.util.TimeZone.getTimeZone(c.str("timezone")));
      long from, to;
      try {
        from = day.parse(c.str("begin")).getTime();
        to = day.parse(c.str("end")).getTime() + 86_400_000L;
      } catch (java.text.ParseException e) {
        throw new Failure(6, "invalid argument");
      }
      long step = (c.str("interval").isEmpty() ? 24 : Long.parseLong(c.str("interval"))) * 3_600_000L;
      int n = (int) Math.max(1, (to - from + step - 1) / step);
      boolean profile = c.str("place_type").isEmpty() || c.str("place_type").equals("0");
      Set<String> posts = new LinkedHashSet<>();  // the user's posts, or those at the place
      for (Map.Entry<String, JsonObject> p : st.posts.entrySet())
        if (profile ? owner(p.getValue()).equals(c.userId) : c.str("place_id").equals(Store.placeIdOf(p.getValue()))) posts.add(p.getKey());
      Map<String, int[]> counts = new LinkedHashMap<>();  // clicks on phone, email and web, and visits, are not recorded here
      for (String k : new String[] {"fo", "v", "r", "e", "s", "gv", "gr", "gf", "p", "f", "c", "ph", "w", "pe"}) counts.put(k, new int[n]);
      Map<Integer, Set<String>> reached = new java.util.HashMap<>();
      for (JsonObject e : st.actionLog) {  // views of those posts, and the users they reached
        int b = bucket(e.get("logged_at").getAsLong(), from, to, step);
        if (b < 0 || !e.has("post_id") || !posts.contains(e.get("post_id").getAsString())) continue;
        counts.get(profile ? "v" : "gv")[b]++;
        if (reached.computeIfAbsent(b, k -> new LinkedHashSet<>()).add(e.get("user_id").getAsString())) counts.get(profile ? "r" : "gr")[b]++;
      }
      for (JsonObject e : st.events) {  // new followers; likes, comments, replies and reposts of those posts
        int b = bucket(e.get("event_created_at").getAsLong(), from, to, step);
        String type = e.get("type").getAsString();
        if (b >= 0 && profile && type.equals("20") && e.get("owner_id").getAsString().equals(c.userId)) counts.get("fo")[b]++;
        if (b >= 0 && Set.of("1", "4", "6", "41").contains(type) && posts.contains(e.get("post_id").getAsString())) counts.get("pe")[b]++;
      }
      for (String id : posts) {  // the place's new videos
        int b = bucket(st.posts.get(id).get("created_at").getAsLong(), from, to, step);
        if (!profile && b >= 0) counts.get("f")[b]++;
      }
      JsonObject o = new JsonObject();
      for (Map.Entry<String, int[]> k : counts.entrySet()) {
        JsonArray a = new JsonArray();
        for (int v : k.getValue()) a.add(v);
        JsonObject counter = new JsonObject();
        counter.add("count", a);
        o.add(k.getKey(), counter);
      }
      return o;
    });

    // ---- events ----
    s.on("event/count_unread", c -> {
      int n = 0;
      for (JsonObject e : st.events) if (e.get("owner_id").getAsString().equals(c.userId) && !e.has("dismissed")) n++;
      JsonObject o = new JsonObject();
      o.addProperty("count", n);
      return o;
    });

    s.on("subscriptions/list", c -> {  // the catalog with the user's status in each (nothing is ever bought from loopback)
      JsonArray list = new JsonArray();
      for (Map.Entry<String, Integer> offer : st.subscriptionOffers.entrySet()) {
        JsonObject sub = new JsonObject();
        sub.addProperty("type", offer.getKey());
        sub.addProperty("cost", offer.getValue());
        JsonObject mine = st.subscriptions.getOrDefault(c.userId, new LinkedHashMap<>()).get(offer.getKey());
        sub.addProperty("status", mine == null ? 0 : mine.get("status").getAsInt());
        if (mine != null) {
          sub.add("cAt", mine.get("cAt"));
          sub.add("expAt", mine.get("expAt"));
        }
        list.add(sub);
      }
      JsonObject o = new JsonObject();
      o.add("subscription_list", list);
      return o;
    });

    s.on("subscriptions/subscribe", c -> {  // a feature paid with points for 30 days: code 0 done, 1 not enough points
      Integer cost = st.subscriptionOffers.get(c.str("type"));
      if (cost == null) throw new Failure(6, "invalid argument");
      JsonObject o = new JsonObject();
      int points = st.points.getOrDefault(c.userId, 0);
      if (points < cost) {
        o.addProperty("code", 1);
        return o;
      }
      st.points.put(c.userId, points - cost);
      long now = st.now();
      JsonObject sub = new JsonObject();
      sub.addProperty("status", 1);
      sub.addProperty("cAt", now);
      sub.addProperty("expAt", now + 30L * 24 * 3600 * 1000);
      st.subscriptions.computeIfAbsent(c.userId, k -> new LinkedHashMap<>()).put(c.str("type"), sub);
      o.addProperty("code", 0);
      return o;
    });
    s.on("subscriptions/unsubscribe", c -> {  // the subscription is cancelled (status 2): code 1 when there is none on
      JsonObject sub = st.subscriptions.getOrDefault(c.userId, new LinkedHashMap<>()).get(c.str("type"));
      JsonObject o = new JsonObject();
      boolean on = sub != null && sub.get("status").getAsInt() == 1;
      if (on) sub.addProperty("status", 2);
      o.addProperty("code", on ? 0 : 1);
      return o;
    });

    // ---- direct messages ----
    s.on("message/send_message", c -> {
      String to = c.str("user_id");
      if (!st.users.containsKey(to)) throw new Failure(50, "user not found");
      JsonObject m = new JsonObject();
      m.addProperty("from", c.userId);
      m.addProperty("to", to);
      m.addProperty("type", c.body.has("type") ? c.body.get("type").getAsInt() : 0);
      m.addProperty("text", c.str("text"));
      m.addProperty("created_at", st.now());
      st.directMessages.add(m);
      if ("deleted".equals(st.conversationState.get(to + ":" + c.userId)))
        st.conversationState.remove(to + ":" + c.userId);  // a deleted conversation comes back for the receiver (an accepted one stays accepted)
      st.conversationState.put(c.userId + ":" + to, "accepted");  // whoever writes accepts the conversation
      JsonObject o = new JsonObject();
      o.add("user", st.userFor(to, c.userId));
      JsonArray info = new JsonArray();
      info.add(messageInfo(m, c.userId));
      o.add("msg_info", info);
      return o;
    });
    s.on("message/get_messages", c -> {
      String other = c.str("user_id");
      long since = c.str("since").isEmpty() ? 0 : Long.parseLong(c.str("since"));
      JsonArray info = new JsonArray();
      for (JsonObject m : conversation(st, c.userId, other))
        if (m.get("created_at").getAsLong() > since) info.add(messageInfo(m, c.userId));
      JsonObject o = new JsonObject();
      o.add("user", st.userFor(other, c.userId));
      o.add("msg_info", info);
      return o;
    });
    s.on("message/get_conversations", c -> {
      JsonObject o = new JsonObject();
      o.add("conversation_list", conversations(st, c.userId, "accepted"));
      return o;
    });
    s.on("message/get_message_requests", c -> {
      JsonObject o = new JsonObject();
      o.add("conversation_list", conversations(st, c.userId, null));
      return o;
    });
    s.on("message/get_request_status", c -> {
      JsonArray requests = conversations(st, c.userId, null);
      long seen = st.profiles.get(c.userId).has("requests_seen_at") ? st.profiles.get(c.userId).get("requests_seen_at").getAsLong() : 0;
      boolean fresh = false;
      for (JsonElement e : requests) fresh |= e.getAsJsonObject().get("update_at").getAsLong() > seen;
      st.profiles.get(c.userId).addProperty("requests_seen_at", st.now());
      JsonObject o = new JsonObject();
      o.addProperty("total", requests.size());
      o.addProperty("has_new", fresh);
      return o;
    });
    s.on("message/delete_message", c -> {
      String other = c.str("user_id");
      long id = Long.parseLong(c.str("message_id"));
      for (JsonObject m : conversation(st, c.userId, other))
        if (m.get("created_at").getAsLong() == id && m.get("from").getAsString().equals(c.userId)) {
          st.directMessages.remove(m);
          return null;
        }
      throw new Failure(32, "no action permission");
    });
    s.on("message/update_conversations", c -> {
      String action = c.str("action");
      if (!action.equals("accept") && !action.equals("delete")) throw new Failure(6, "invalid argument");
      for (JsonElement e : c.body.getAsJsonArray("user_ids"))
        st.conversationState.put(c.userId + ":" + e.getAsString(), action.equals("accept") ? "accepted" : "deleted");
      return null;
    });

    s.on("chat/report", c -> {
      Map<String, Integer> members = st.roomStatus.get(c.str("room_id"));
      if (members == null || !members.containsKey(c.userId)) throw new Failure(32, "no action permission");
      st.reports.add(c.body.toString());
      return null;
    });

    s.on("geo/feedback", c -> {
      if (!st.places.containsKey(c.str("place_id"))) throw new Failure(33, "no such place");
      st.reports.add(c.body.toString());
      return null;
    });
    s.on("account/feedback", c -> {
      st.reports.add(c.body.toString());
      return null;
    });

    s.on("badge/get_user_badges", c -> {  // badges the server has awarded the user (kept in the store)
      JsonObject o = new JsonObject();
      o.add("badge_list", Store.array(st.badges.getOrDefault(c.str("user_id"), new ArrayList<>())));
      return o;
    });
    s.on("points/get_user_rewards", c -> {
      JsonObject o = new JsonObject();
      o.addProperty("points", st.points.getOrDefault(c.userId, 0));
      JsonArray subs = new JsonArray();
      for (Map.Entry<String, JsonObject> e : st.subscriptions.getOrDefault(c.userId, new LinkedHashMap<>()).entrySet()) {
        JsonObject sub = e.getValue().deepCopy();
        sub.addProperty("type", e.getKey());
        subs.add(sub);
      }
      o.add("subscription_list", subs);
      return o;
    });
    s.on("points/get_reward_history", c -> {
      List<JsonObject> list = new ArrayList<>(st.rewards.getOrDefault(c.userId, new ArrayList<>()));
      java.util.Collections.reverse(list);
      JsonObject o = new JsonObject();
      o.add("reward_list", Store.array(page(c, list)));
      return o;
    });


    // ---- biz: campaigns, cards ----
    s.on("campaign/create", c -> {
      JsonObject cmp = c.body.getAsJsonObject("campaign").deepCopy();
      cmp.addProperty("id", Store.newId());
      cmp.addProperty("created_at", st.now());
      // a new campaign runs from its start date on (1), and waits until then (0)
      JsonObject sche = cmp.has("schedule") ? cmp.getAsJsonObject("schedule") : new JsonObject();
      cmp.addProperty("status", sche.has("startDate") && sche.get("startDate").getAsLong() > System.currentTimeMillis() ? 0 : 1);
      st.campaigns.computeIfAbsent(c.userId, k -> new ArrayList<>()).add(cmp);
      return cmp;
    });
    s.on("campaign/update", c -> {
      JsonObject in = c.body.getAsJsonObject("campaign");
      for (JsonObject cmp : st.campaigns.getOrDefault(c.userId, new ArrayList<>()))
        if (cmp.get("id").getAsString().equals(in.has("id") ? in.get("id").getAsString() : "")) {
          for (Map.Entry<String, JsonElement> e : in.entrySet()) cmp.add(e.getKey(), e.getValue());
          return cmp;
        }
      throw new Failure(32, "no action permission");
    });
    s.on("campaign/list", c -> {
      List<JsonObject> list = new ArrayList<>();
      for (JsonObject cmp : st.campaigns.getOrDefault(c.userId, new ArrayList<>())) {
        if (!c.str("filter").isEmpty() && !c.str("filter").equals(cmp.has("status") ? cmp.get("status").getAsString() : "")) continue;
        if (!c.str("keyword").isEmpty() && !cmp.toString().toLowerCase().contains(c.str("keyword").toLowerCase())) continue;
        list.add(cmp);
      }
      JsonObject o = new JsonObject();
      o.add("campaign_list", Store.array(page(c, list)));
      return o;
    });
    s.on("campaign/set_currency", c -> {
      st.profiles.get(c.userId).addProperty("currency", c.str("currency"));
      return null;
    });
    s.on("campaign/get_criteria", c -> {
      JsonObject o = new JsonObject();
      o.addProperty("currency", c.str("currency").isEmpty() ? (st.profiles.get(c.userId).has("currency") ? st.profiles.get(c.userId).get("currency").getAsString() : "") : c.str("currency"));
      o.addProperty("claimed_places", (int) st.claims.values().stream().filter(c.userId::equals).count());
      // bids of the campaigns held in that currency: the usual one and the highest; the least bid
      // and budget are the service's own floor
      double sum = 0, max = 0;
      int n = 0;
      for (List<JsonObject> cmps : st.campaigns.values())
        for (JsonObject cmp : cmps) {
          JsonObject bud = cmp.has("budget") ? cmp.getAsJsonObject("budget") : new JsonObject();
          if (!bud.has("bid") || !o.get("currency").getAsString().equals(bud.has("currency") ? bud.get("currency").getAsString() : "")) continue;
          sum += bud.get("bid").getAsDouble();
          max = Math.max(max, bud.get("bid").getAsDouble());
          n++;
        }
      o.addProperty("min_bid", 0.1);
      o.addProperty("avg_bid", n == 0 ? 0.1 : sum / n);
      o.addProperty("max_bid", n == 0 ? 0.1 : max);
      o.addProperty("min_budget", 1.0);
      return o;
    });
    s.on("card/validate", c -> {
      for (JsonObject card : st.cards.getOrDefault(c.userId, new ArrayList<>()))
        if (card.get("is_default").getAsBoolean()) return success(true);
      return success(false);
    });
    s.on("card/transactions", c -> {  // nothing is ever charged from loopback: what campaigns owe stays unpaid (status 2)
      JsonObject card = null;
      for (JsonObject k : st.cards.getOrDefault(c.userId, new ArrayList<>())) if (k.get("is_default").getAsBoolean()) card = k;
      String currency = st.profiles.get(c.userId).has("currency") ? st.profiles.get(c.userId).get("currency").getAsString() : "";
      List<JsonObject> list = new ArrayList<>();
      for (JsonObject cmp : st.campaigns.getOrDefault(c.userId, new ArrayList<>())) {
        if (!cmp.has("owed") || cmp.get("owed").getAsInt() <= 0) continue;
        if (!c.str("keyword").isEmpty() && !cmp.toString().toLowerCase().contains(c.str("keyword").toLowerCase())) continue;
        JsonObject item = new JsonObject();
        item.add("id", cmp.get("id"));
        item.addProperty("status", 2);
        item.add("campaign", cmp);
        item.addProperty("currency", currency);
        item.add("amount", cmp.get("owed"));
        if (card != null) item.add("card", card);
        JsonArray items = new JsonArray();
        items.add(item);
        JsonObject t = new JsonObject();
        t.addProperty("id", "t" + cmp.get("id").getAsString());
        t.add("created_at", cmp.get("created_at"));
        t.addProperty("currency", currency);
        t.add("amount", cmp.get("owed"));
        t.add("items", items);
        list.add(t);
      }
      int offset = c.query.containsKey("offset") ? Integer.parseInt(c.query.get("offset")) : 0;
      int size = c.query.containsKey("size") ? Integer.parseInt(c.query.get("size")) : list.size();
      JsonArray page = new JsonArray();
      for (int i = offset; i < Math.min(list.size(), offset + size); i++) page.add(list.get(i));
      JsonObject o = new JsonObject();
      o.add("p", page);
      JsonObject threshold = new JsonObject();  // the service's billing threshold: 50.00
      threshold.addProperty("currency", currency);
      threshold.addProperty("threshold", 5000);
      o.add("t", threshold);
      JsonObject credit = new JsonObject();  // no refunds are ever made
      credit.addProperty("currency", currency);
      credit.addProperty("credit", 0);
      o.add("c", credit);
      return o;
    });

    // ---- ads, go global, avatars ----
    s.on("ads/get_instream_ads", c -> {
      JsonArray list = new JsonArray();
      for (List<JsonObject> cmps : st.campaigns.values())
        for (JsonObject cmp : cmps)
          if (cmp.has("post_id") && st.posts.containsKey(cmp.get("post_id").getAsString())) {
            JsonObject ad = new JsonObject();
            ad.add("campaign", cmp);
            ad.add("post", st.postFor(cmp.get("post_id").getAsString(), c.userId));
            list.add(ad);
          }
      if (c.body.has("size")) while (list.size() > Math.max(0, c.body.get("size").getAsInt())) list.remove(list.size() - 1);
      JsonObject o = new JsonObject();
      o.add("cmp_list", list);
      return o;
    });
    s.on("discover/get_go_global", c -> {
      JsonArray list = new JsonArray();
      for (String id : st.places.keySet()) {
        if (id.equals(c.str("place_id"))) continue;
        JsonObject g = new JsonObject(), v = new JsonObject();
        g.add("geo", st.geoInfo(id, c.userId));
        double y = st.places.get(id).get("y").getAsDouble(), x = st.places.get(id).get("x").getAsDouble();
        v.addProperty("NEy", y + 0.01);  // the place's surroundings, as geo/get_viewport draws them
        v.addProperty("NEx", x + 0.01);
        v.addProperty("SWy", y - 0.01);
        v.addProperty("SWx", x - 0.01);
        g.add("viewport", v);
        list.add(g);
      }
      JsonObject o = new JsonObject();
      o.add("list", list);
      o.addProperty("page_token", "");
      return o;
    });
    s.on("avatar/get_owned_accessories", c -> {
      JsonObject a = st.avatars.get(c.userId);
      JsonObject o = new JsonObject();
      o.add("accessory_list", a != null && a.has("owned_list") ? a.get("owned_list") : new JsonArray());
      return o;
    });
    s.on("avatar/get_avatar", c -> {
      JsonObject a = st.avatars.get(c.userId);
      return a == null ? new JsonObject() : a.deepCopy();
    });
    s.on("avatar/update_attributes", c -> {
      JsonObject a = st.avatars.computeIfAbsent(c.userId, k -> new JsonObject());
      a.add("attributes", c.body.get("attributes"));
      return null;
    });
  }

  /** The messages between two users, oldest first. */
  private static List<JsonObject> conversation(Store st, String a, String b) {
    List<JsonObject> out = new ArrayList<>();
    for (JsonObject m : st.directMessages) {
      String from = m.get("from").getAsString(), to = m.get("to").getAsString();
      if (from.equals(a) && to.equals(b) || from.equals(b) && to.equals(a)) out.add(m);
    }
    return out;
  }

  /** [type, text, created_at, "s" sent by the viewer | "r" received, server key]. */
  private static JsonArray messageInfo(JsonObject m, String viewer) {
    JsonArray a = new JsonArray();
    a.add(m.get("type"));
    a.add(m.get("text"));
    a.add(m.get("created_at"));
    a.add(m.get("from").getAsString().equals(viewer) ? "s" : "r");
    a.add("");
    return a;
  }

  /**
   * The viewer's conversations in the given state ("accepted"), or with state null the requests:
   * conversations the viewer hasn't accepted or deleted. Newest first, each with its last message.
   */
  private static JsonArray conversations(Store st, String viewer, String state) {
    Map<String, JsonObject> last = new LinkedHashMap<>();
    for (JsonObject m : st.directMessages) {
      String from = m.get("from").getAsString(), to = m.get("to").getAsString();
      if (from.equals(viewer)) last.put(to, m);
      else if (to.equals(viewer)) last.put(from, m);
    }
    List<Map.Entry<String, JsonObject>> entries = new ArrayList<>(last.entrySet());
    entries.sort((x, y) -> Long.compare(y.getValue().get("created_at").getAsLong(), x.getValue().get("created_at").getAsLong()));
    JsonArray out = new JsonArray();
    for (Map.Entry<String, JsonObject> e : entries) {
      String mine = st.conversationState.get(viewer + ":" + e.getKey());
      if (state == null ? mine != null : !state.equals(mine)) continue;
      JsonObject conv = new JsonObject();
      JsonArray users = new JsonArray();
      users.add(st.userFor(e.getKey(), viewer));
      conv.add("user_list", users);
      JsonArray info = new JsonArray();
      info.add(messageInfo(e.getValue(), viewer));
      conv.add("msg_info", info);
      conv.add("update_at", e.getValue().get("created_at"));
      out.add(conv);
    }
    return out;
  }

  private static Set<String> names(JsonObject o, String key) {
    Set<String> out = new LinkedHashSet<>();
    if (o != null && o.has(key)) for (JsonElement e : o.getAsJsonArray(key)) out.add(e.getAsString());
    return out;
  }

  private static int indexAt(List<JsonObject> replies, long createdAt) {
    for (int i = 0; i < replies.size(); i++) if (replies.get(i).get("created_at").getAsLong() >= createdAt) return i;
    return replies.size();
  }

  private static JsonObject reply(Store st, String postId, String createdAt) throws Failure {
    for (JsonObject r : st.replies.getOrDefault(postId, new ArrayList<>())) if (r.get("created_at").getAsString().equals(createdAt)) return r;
    throw new Failure(30, "reply not found");
  }

  private static JsonObject room(Store st, String userId, String id) {
    for (JsonObject r : st.showrooms.getOrDefault(userId, new ArrayList<>())) if (r.get("collection_id").getAsString().equals(id)) return r;
    return null;
  }

  /** A post (by its place) or a place inside the viewport. */
  private static boolean inViewport(JsonObject vp, JsonObject postOrPoi) {
    JsonObject poi = postOrPoi.has("geo") ? postOrPoi.getAsJsonObject("geo").getAsJsonObject("poi") : postOrPoi;
    return poi != null && poi.has("y") && Endpoints.inViewport(vp, poi);
  }

  /** The index of the step-long interval from `from` that holds t, or -1 outside [from, to). */
  static int bucket(long t, long from, long to, long step) {
    return t < from || t >= to ? -1 : (int) ((t - from) / step);
  }

  /** A Facebook or Google sign-up's first password: its user id now logs in with it. False when it has one. */
  static boolean setFirstPassword(Store st, String userId, String password) {
    JsonObject priv = st.profiles.get(userId).getAsJsonObject("private_info");
    if (!priv.has("password_status") || priv.get("password_status").getAsInt() != 1) return false;
    st.accounts.put("fm_id:" + st.users.get(userId).get("uid").getAsString(), new Store.Account(userId, password));
    priv.addProperty("password_status", 0);
    return true;
  }
}
