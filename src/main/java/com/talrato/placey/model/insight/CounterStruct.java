/*
 * Turns a JSON object's "count" array into a list of Integers, one per element; elements that are
 * not numbers become 0 through optInt.
 */
package com.talrato.placey.model.insight;

import com.google.common.collect.Lists;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CounterStruct {
    public List<Integer> count;

    public CounterStruct(JSONObject obs) {
        this.count = Lists.newArrayList();
        JSONArray countArray = obs.optJSONArray("count");
        for (int i = 0; i < countArray.length(); i++) {
            this.count.add(Integer.valueOf(countArray.optInt(i)));
        }
    }
}
