/*
 * Wraps a JSON array of raw insight events. deflate keeps the array's text for toString and parses
 * each element into a RawDataStruct of eight string fields. A struct built with the no-arg
 * constructor has an empty item list, and its toString returns an empty string.
 */
package com.talrato.placey.model.insight;

import com.google.common.collect.Lists;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class InsightsRawDataStruct {
    public String jsonArrayString = "";
    public List<RawDataStruct> items;

    public InsightsRawDataStruct() {
        this.items = Lists.newArrayList();
    }

    public static InsightsRawDataStruct deflate(JSONArray array) {
        InsightsRawDataStruct struct = new InsightsRawDataStruct();
        // Captured before parsing so toString gives back the same JSON text that came in.
        struct.jsonArrayString = array.toString();
        for (int i = 0; i < array.length(); i++) {
            struct.items.add(RawDataStruct.deflate(array.optJSONObject(i)));
        }
        return struct;
    }

    @Override
    public String toString() {
        return this.jsonArrayString;
    }

    public static class RawDataStruct {
        public String bizUsrId;
        public String plcId;
        public String cmpId;
        public String aType;
        public String usrId;
        public String ts;
        public String gType;
        public String pstId;

        /**
         * optString gives an empty string for a missing key, so absent fields read as "" rather
         * than null.
         */
        public static RawDataStruct deflate(JSONObject obs) {
            RawDataStruct struct = new RawDataStruct();
            struct.ts = obs.optString("ts");
            struct.bizUsrId = obs.optString("bizUsrId");
            struct.plcId = obs.optString("plcId");
            struct.cmpId = obs.optString("cmpId");
            struct.aType = obs.optString("aType");
            struct.usrId = obs.optString("usrId");
            struct.gType = obs.optString("gType");
            struct.pstId = obs.optString("pstId");
            return struct;
        }
    }
}
