/*
 * Reads the counters nested under the "i" key of a JSON object into optional CounterStruct fields.
 * Each of the fourteen keys is checked separately, so an absent key leaves its field null and
 * callers must null-check before reading a count list. InsightType holds four integer constants, 0
 * to 3.
 */
package com.talrato.placey.model.insight;

import org.json.JSONObject;

public class InsightStruct {

    public CounterStruct fo;
    public CounterStruct v;
    public CounterStruct r;
    public CounterStruct e;
    public CounterStruct s;
    public CounterStruct gv;
    public CounterStruct gr;
    public CounterStruct gf;
    public CounterStruct p;
    public CounterStruct f;
    public CounterStruct c;
    public CounterStruct ph;
    public CounterStruct w;
    public CounterStruct pe;

    public InsightStruct(JSONObject obs) {
        // Expects obs to carry an "i" object; every field below is filled from it.
        JSONObject insight = obs.optJSONObject("i");
        // has() is tested first so only keys actually present get a CounterStruct; each value must
        // itself be an object holding a "count" array.
        if (insight.has("fo")) {
            fo = new CounterStruct(insight.optJSONObject("fo"));
        }
        if (insight.has("v")) {
            v = new CounterStruct(insight.optJSONObject("v"));
        }
        if (insight.has("r")) {
            r = new CounterStruct(insight.optJSONObject("r"));
        }
        if (insight.has("e")) {
            e = new CounterStruct(insight.optJSONObject("e"));
        }
        if (insight.has("s")) {
            s = new CounterStruct(insight.optJSONObject("s"));
        }
        if (insight.has("gv")) {
            gv = new CounterStruct(insight.optJSONObject("gv"));
        }
        if (insight.has("gr")) {
            gr = new CounterStruct(insight.optJSONObject("gr"));
        }
        if (insight.has("gf")) {
            gf = new CounterStruct(insight.optJSONObject("gf"));
        }
        if (insight.has("p")) {
            p = new CounterStruct(insight.optJSONObject("p"));
        }
        if (insight.has("f")) {
            f = new CounterStruct(insight.optJSONObject("f"));
        }
        if (insight.has("c")) {
            c = new CounterStruct(insight.optJSONObject("c"));
        }
        if (insight.has("ph")) {
            ph = new CounterStruct(insight.optJSONObject("ph"));
        }
        if (insight.has("w")) {
            w = new CounterStruct(insight.optJSONObject("w"));
        }
        if (insight.has("pe")) {
            pe = new CounterStruct(insight.optJSONObject("pe"));
        }
    }
    /**
     * Plain integer codes rather than an enum; the values run 0 to 3 and each must stay distinct.
     */
    public static class InsightType {
        public static final int INSIGHT_TYPE_PROFILE = 0;
        public static final int INSIGHT_TYPE_CLAIM_PLACE = 1;
        public static final int INSIGHT_TYPE_VC = 2;
        public static final int INSIGHT_TYPE_AC = 3;
    }
}
