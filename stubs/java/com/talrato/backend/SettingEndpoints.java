/*
 * Stand-in for the app's backend: the older settings form's part (ProfileSettingPage). The form
 * reads and saves the signed-in account in the older account shape ("us" user, "cs" counts, "ps"
 * profile: "b" business, "s" subscriptions, "p" private, "d" public), which these endpoints build
 * from and write back to the same Store records the other endpoints keep (users, profiles,
 * accounts, subscriptions).
 */
package com.talrato.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

import com.talrato.backend.BackendServer.Failure;

final class SettingEndpoints {

  private SettingEndpoints() {}

  static void register(BackendServer s) {
    Store st = s.store;

    s.on("account/query_account", c -> {
      String id = c.userId;
      JsonObject user = st.users.get(id);
      if (user == null) throw new Failure(50, "user not found");
      JsonObject profile = st.profiles.computeIfAbsent(id, k -> new JsonObject());
      JsonObject priv = section(profile, "private_info"), pub = section(profile, "public_info"), biz = section(profile, "biz_info");

      JsonObject us = new JsonObject();
      us.addProperty("usrId", id);
      us.addProperty("name", text(user, "name"));
      us.addProperty("uid", text(user, "uid"));
      int level = user.has("level") ? user.get("level").getAsInt() : 0;
      us.addProperty("bizStat", level >= 2 && level <= 4 ? 1 : 0);
      us.addProperty("wasBiz", user.has("was_biz") ? user.get("was_biz").getAsInt() : 0);
      us.addProperty("isPrv", user.has("is_private") ? user.get("is_private").getAsInt() : 0);

      JsonObject cs = new JsonObject();
      cs.addProperty("flwer", st.followers(id).size());
      cs.addProperty("flwing", st.following(id).size());

      JsonObject b = new JsonObject();
      b.addProperty("w", text(biz, "web"));
      b.addProperty("e", text(biz, "email"));
      JsonObject subs = new JsonObject();
      for (Map.Entry<String, JsonObject> e : st.subscriptions.getOrDefault(id, new LinkedHashMap<>()).entrySet()) {
        JsonObject state = new JsonObject();
        boolean on = e.getValue().get("status").getAsInt() == 1 && e.getValue().get("expAt").getAsLong() > st.now();
        state.addProperty("state", on ? 1 : 0);
        state.addProperty("expAt", e.getValue().get("expAt").getAsLong() / 1000);
        subs.add(e.getKey(), state);
      }
      JsonObject p = new JsonObject();
      p.addProperty("e", text(priv, "email"));
      p.addProperty("g", text(priv, "gender"));
      p.addProperty("b", text(priv, "birthday"));
      p.addProperty("us", priv.has("uid_status") ? priv.get("uid_status").getAsInt() : 0);       // 0: changed
      p.addProperty("ps", priv.has("password_status") ? priv.get("password_status").getAsInt() : 0);
      p.addProperty("fb", bound(st, id, "fb_id") ? 1 : 0);
      p.addProperty("gp", bound(st, id, "gp_id") ? 1 : 0);
      p.addProperty("preview_on_wifi", priv.has("preview") ? priv.get("preview").getAsInt() : 0);
      JsonObject d = new JsonObject();
      d.addProperty("a", text(pub, "about"));
      d.addProperty("p", text(pub, "phone"));
      d.addProperty("c", text(pub, "country_code"));
      d.add("is", new JsonObject());
      JsonObject ps = new JsonObject();
      ps.add("b", b);
      ps.add("s", subs);
      ps.add("p", p);
      ps.add("d", d);

      JsonObject o = new JsonObject();
      o.add("us", us);
      o.add("cs", cs);
      o.add("ps", ps);
      return o;
    });

    // The form's save: the name, and the profile fields it sends in the older names.
    s.on("account/update_account", c -> {
      JsonObject user = st.users.get(c.userId);
      if (user == null) throw new Failure(50, "user not found");
      if (c.body.has("name")) user.addProperty("name", c.str("name"));
      JsonObject profile = st.profiles.computeIfAbsent(c.userId, k -> new JsonObject());
      JsonObject given = c.body.has("profile") && c.body.get("profile").isJsonObject() ? c.body.getAsJsonObject("profile") : new JsonObject();
      String[][] fields = {{"about", "public_info", "about"}, {"phone", "public_info", "phone"},
          {"country_code", "public_info", "country_code"}, {"email", "private_info", "email"},
          {"gender", "private_info", "gender"}, {"birthday", "private_info", "birthday"},
          {"web", "biz_info", "web"}, {"bEmail", "biz_info", "email"}};
      for (String[] f : fields) {
        JsonElement v = given.get(f[0]);
        if (v != null && !v.isJsonNull()) section(profile, f[1]).add(f[2], v);
      }
      return null;
    });
  }

  private static JsonObject section(JsonObject profile, String name) {
    if (!profile.has(name) || !profile.get(name).isJsonObject()) profile.add(name, new JsonObject());
    return profile.getAsJsonObject(name);
  }

  private static String text(JsonObject o, String key) {
    return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
  }

  /** Whether a login of that type (account/bind_account, or a sign-up with it) leads to the user. */
  private static boolean bound(Store st, String userId, String type) {
    for (Map.Entry<String, Store.Account> e : st.accounts.entrySet())
      if (e.getKey().startsWith(type + ":") && e.getValue().userId.equals(userId)) return true;
    return false;
  }
}
