package com.talrato.placey.model;

import androidx.annotation.Nullable;

import com.talrato.app.util.json.JSONDeserializer;

import org.json.JSONObject;
import org.parceler.Parcel;

/**
 * A challenge users post videos for: its id, title, description (which may hold {..} marks shown
 * bold) and the reward points.
 */
@Parcel
public class Challenge implements JSONDeserializer<Challenge> {
    String id = "";
    String title = "";
    String description = "";
    int points;

    public Challenge() {
    }

    @Override
    public Challenge fromJSONObject(@Nullable JSONObject json) {
        if (json != null) {
            id = json.optString("id");
            title = json.optString("title");
            description = json.optString("desc");
            points = json.optInt("points");
        }
        return this;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public int getPoints() {
        return points;
    }
}
