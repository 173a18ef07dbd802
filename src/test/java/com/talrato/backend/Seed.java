package com.talrato.backend;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;

/** Server-side state a screen test starts from (what the real server awards on its own). */
public final class Seed {
    private Seed() {}

    public static void points(BackendServer s, String userId, int points) {
        synchronized (s.store) { s.store.points.put(userId, points); }
    }

    public static int points(BackendServer s, String userId) {
        synchronized (s.store) { return s.store.points.getOrDefault(userId, 0); }
    }

    public static void badge(BackendServer s, String userId, String json) {
        JsonObject badge = JsonParser.parseString(json).getAsJsonObject();
        synchronized (s.store) { s.store.badges.computeIfAbsent(userId, k -> new ArrayList<>()).add(badge); }
    }

    /** A line of the user's reward history (RewardItem's fields), as the server writes one when it awards points. */
    public static void reward(BackendServer s, String userId, String json) {
        JsonObject reward = JsonParser.parseString(json).getAsJsonObject();
        synchronized (s.store) { s.store.rewards.computeIfAbsent(userId, k -> new ArrayList<>()).add(reward); }
    }

    public static String conversationState(BackendServer s, String viewer, String other) {
        synchronized (s.store) { return s.store.conversationState.get(viewer + ":" + other); }
    }

    public static int posts(BackendServer s) {
        synchronized (s.store) { return s.store.posts.size(); }
    }

    public static JsonObject post(BackendServer s, String id) {
        synchronized (s.store) { return s.store.posts.get(id); }
    }

    public static boolean hasDevice(BackendServer s, String userId) {
        synchronized (s.store) { return s.store.devices.containsKey(userId); }
    }

    /** The place is the user's claim (what the code said on the place's phone settles, which loopback can't call). */
    public static void claim(BackendServer s, String placeId, String userId) {
        synchronized (s.store) { s.store.claims.put(placeId, userId); }
    }

    /** Who holds the place's claim (null: nobody). */
    public static String claimant(BackendServer s, String placeId) {
        synchronized (s.store) { return s.store.claims.get(placeId); }
    }

    /** The edits and reports sent to the server so far (unclaim reasons among them), oldest first. */
    public static java.util.List<JsonObject> edits(BackendServer s) {
        synchronized (s.store) { return new ArrayList<>(s.store.edits); }
    }
}
