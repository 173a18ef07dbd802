/*
 * Stand-in for the app's backend: the check-in page's part. A place may carry a pop-in (its
 * "pop_in", kept with the place as geo/add_poi stored it); every GeoInfo the backend answers for the
 * place (nearby places, search, get_place) then holds that pop-in, attended once the viewer has
 * posted at the place since the pop-in started.
 */
package com.talrato.backend;

import com.google.gson.JsonObject;

final class CheckinEndpoints {

  private CheckinEndpoints() {}

  /** The place's pop-in as the viewer sees it, or null when the place has none. */
  static JsonObject popIn(Store st, String placeId, String viewer) {
    JsonObject poi = st.places.get(placeId);
    if (poi == null || !poi.has("pop_in") || !poi.get("pop_in").isJsonObject()) return null;
    JsonObject popIn = poi.getAsJsonObject("pop_in").deepCopy();
    long start = popIn.has("will_start_at") ? popIn.get("will_start_at").getAsLong() : 0L;
    boolean attended = !st.postsWhere(viewer, p -> placeId.equals(Store.placeIdOf(p))
        && Endpoints.owner(p).equals(viewer) && p.get("created_at").getAsLong() >= start).isEmpty();
    popIn.addProperty("attended", attended);
    return popIn;
  }
}
