/*
 * Stand-in for the app's backend: the business campaign calls the campaign list's menu makes
 * (pause, resume, delete), answered from the campaigns the in-memory Store holds.
 */
package com.talrato.backend;

import static com.talrato.backend.Endpoints.success;

import com.google.gson.JsonObject;

import com.talrato.backend.BackendServer.Call;
import com.talrato.backend.BackendServer.Failure;

import java.util.ArrayList;
import java.util.List;

final class BizEndpoints {

  private BizEndpoints() {}

  /** Campaign status: 0 scheduled, 1 running, 2 paused, 3 completed. */
  static void register(BackendServer s) {
    Store st = s.store;

    s.on("campaign/pause", c -> {
      change(st, c, 1, 2);
      return success(true);
    });
    s.on("campaign/resume", c -> {
      change(st, c, 2, 1);
      return success(true);
    });
    s.on("campaign/delete", c -> {
      JsonObject cmp = find(st, c);
      if (cmp.get("status").getAsInt() != 0) throw new Failure(32, "no action permission");
      st.campaigns.get(c.userId).remove(cmp);
      return success(true);
    });
  }

  /** The caller's campaign named by "id"; another user's or an unknown one is refused. */
  private static JsonObject find(Store st, Call c) throws Failure {
    List<JsonObject> own = st.campaigns.getOrDefault(c.userId, new ArrayList<>());
    for (JsonObject cmp : own)
      if (cmp.get("id").getAsString().equals(c.str("id"))) return cmp;
    throw new Failure(32, "no action permission");
  }

  private static void change(Store st, Call c, int from, int to) throws Failure {
    JsonObject cmp = find(st, c);
    if (!cmp.has("status") || cmp.get("status").getAsInt() != from) throw new Failure(32, "no action permission");
    cmp.addProperty("status", to);
  }
}
