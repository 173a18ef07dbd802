/*
 * Stand-in for the app's backend: finding friends among the phone's contacts or Facebook friends
 * (the invite pages' tabs), answered from the users, profiles and logins the in-memory Store holds.
 */
package com.talrato.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

final class ChatEndpoints {

  private ChatEndpoints() {}

  static void register(BackendServer s) {
    Store st = s.store;

    // The users (other than the caller) whose email, phone or Facebook login is among "contacts";
    // each user comes with the contact entry it matched ("contact").
    s.on("friend/match_contacts", c -> {
      JsonArray out = new JsonArray();
      JsonElement given = c.body.get("contacts");
      if (given == null || !given.isJsonArray()) return listOf(out);
      for (JsonElement e : given.getAsJsonArray()) {
        String contact = e.getAsString();
        Store.Account facebook = st.accounts.get("fb_id:" + contact);
        for (Map.Entry<String, JsonObject> p : st.profiles.entrySet()) {
          if (p.getKey().equals(c.userId)) continue;
          if (!matches(p.getValue(), contact) && (facebook == null || !facebook.userId.equals(p.getKey()))) continue;
          JsonObject u = st.userFor(p.getKey(), c.userId);
          if (u == null) continue;
          u.addProperty("contact", contact);
          out.add(u);
          break;
        }
      }
      return listOf(out);
    });
  }

  private static JsonObject listOf(JsonArray users) {
    JsonObject o = new JsonObject();
    o.add("user_list", users);
    return o;
  }

  /** An email matches case-insensitively, a phone number by its digits. */
  private static boolean matches(JsonObject profile, String contact) {
    for (String part : new String[] {"private_info", "account_detail"}) {
      JsonObject info = profile.getAsJsonObject(part);
      if (info == null) continue;
      if (info.has("email") && !contact.isEmpty() && info.get("email").getAsString().equalsIgnoreCase(contact)) return true;
      String digits = contact.replaceAll("[^0-9]", "");
      if (info.has("phone") && !digits.isEmpty() && info.get("phone").getAsString().replaceAll("[^0-9]", "").equals(digits)) return true;
    }
    return false;
  }
}
