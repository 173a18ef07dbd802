/*
 * Stand-in for the app's backend: the avatar wardrobe's endpoints (buying accessories with points,
 * saving what the avatar wears). Prices come from the accessory mapping stored in the "avr" bucket
 * (<root>/acc/inf.json, the file the app itself downloads); nothing is ever paid for with money.
 */
package com.talrato.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

final class AvatarEndpoints {

  private AvatarEndpoints() {}

  static void register(BackendServer s) {
    Store st = s.store;

    // status 0: bought (the points are spent, the accessories owned); 1: not enough points
    s.on("avatar/redeem_accessories", c -> {
      Map<String, Integer> prices = prices(st);
      JsonArray ids = c.body.has("accessory_list") ? c.body.getAsJsonArray("accessory_list") : new JsonArray();
      int total = 0;
      for (JsonElement id : ids) {
        Integer price = prices.get(id.getAsString());
        if (price == null) throw new BackendServer.Failure(6, "invalid argument");
        total += price;
      }
      JsonObject o = new JsonObject();
      int points = st.points.getOrDefault(c.userId, 0);
      if (points < total) {
        o.addProperty("status", 1);
        return o;
      }
      st.points.put(c.userId, points - total);
      JsonObject avatar = st.avatars.computeIfAbsent(c.userId, k -> new JsonObject());
      JsonArray owned = avatar.has("owned_list") ? avatar.getAsJsonArray("owned_list") : new JsonArray();
      for (JsonElement id : ids) if (!owned.contains(id)) owned.add(id);
      avatar.add("owned_list", owned);
      o.addProperty("status", 0);
      return o;
    });
    s.on("avatar/update_accessories", c -> {
      JsonObject avatar = st.avatars.computeIfAbsent(c.userId, k -> new JsonObject());
      avatar.add("accessory_list", c.body.has("accessory_list") ? c.body.get("accessory_list") : new JsonArray());
      return Endpoints.success(true);
    });
  }

  /** id -> price in points, from every accessory mapping stored in the avatar bucket. */
  private static Map<String, Integer> prices(Store st) {
    Map<String, Integer> prices = new HashMap<>();
    synchronized (st) {
      for (Map.Entry<String, Store.StoredFile> f : st.files.entrySet()) {
        if (!f.getKey().startsWith("avr/") || !f.getKey().endsWith("/acc/inf.json")) continue;
        JsonObject mapping = JsonParser.parseString(new String(f.getValue().bytes, StandardCharsets.UTF_8)).getAsJsonObject();
        if (!mapping.has("accessory_list")) continue;
        for (JsonElement a : mapping.getAsJsonArray("accessory_list")) {
          JsonObject acc = a.getAsJsonObject();
          prices.put(acc.get("id").getAsString(), acc.has("price") ? acc.get("price").getAsInt() : 0);
        }
      }
    }
    return prices;
  }
}
