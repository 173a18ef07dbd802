/*
 * Stand-in for the app's backend: the hashtag map's endpoints (the places inside a map area that
 * have posts with a hashtag, and one place's posts with that hashtag), answered from the in-memory
 * Store's places and posts.
 */
package com.talrato.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class MapEndpoints {

  private MapEndpoints() {}

  static void register(BackendServer s) {
    Store st = s.store;

    // geo_list: each place (GeoInfo) with a post tagged "tag" inside "viewport" (all places without
    // one), once, newest tagged post first; its "post" is that newest tagged post.
    s.on("geo/query_by_tag", c -> {
      JsonObject vp = c.body.has("viewport") && c.body.get("viewport").isJsonObject() ? c.body.getAsJsonObject("viewport") : null;
      Map<String, JsonObject> newest = new LinkedHashMap<>();
      for (JsonObject p : tagged(st, c)) {
        String placeId = Store.placeIdOf(p);
        JsonObject poi = st.places.get(placeId);
        if (poi == null || !Endpoints.inViewport(vp, poi)) continue;
        newest.putIfAbsent(placeId, p);
      }
      JsonArray list = new JsonArray();
      for (Map.Entry<String, JsonObject> e : newest.entrySet()) {
        JsonObject g = st.geoInfo(e.getKey(), c.userId);
        JsonObject post = new JsonObject();
        post.add("post_id", e.getValue().get("post_id"));
        post.add("created_at", e.getValue().get("created_at"));
        g.add("post", post);
        list.add(g);
      }
      JsonObject o = new JsonObject();
      o.add("geo_list", list);
      return o;
    });
    // The posts tagged "tag" at "place_id", newest first, paged.
    s.on("geo/get_hashtag_place_posts", c -> {
      List<JsonObject> list = tagged(st, c);
      list.removeIf(p -> !c.str("place_id").equals(Store.placeIdOf(p)));
      JsonObject o = new JsonObject();
      o.add("post_list", Store.array(Endpoints.page(c, list)));
      return o;
    });
  }

  private static List<JsonObject> tagged(Store st, BackendServer.Call c) {
    return st.postsWhere(c.userId, p -> Endpoints.tags(p).contains(c.str("tag")));
  }
}
