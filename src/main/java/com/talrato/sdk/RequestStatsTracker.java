/*
 * Singleton that collects request statistics per key while tracking is switched on. Callers pair
 * startRequest and stopRequest with the same key, and each key gets its own counters, created on
 * first use. Latency is measured from the latest start recorded for that key, so overlapping
 * requests under one key share a single timestamp. dump() writes every entry to the debug log.
 */
package com.talrato.sdk;

import android.util.Log;

import com.google.common.base.MoreObjects;
import com.google.common.collect.Maps;

import java.util.Map;

public class RequestStatsTracker {

	private class RequestStats {
        public long ackCount;
        public long failCount;
        public long latency;
        public long interval;
        public long requestCount;
		private long requestTimestamp;	
		private long firstRequestTime;
		
		public String toString() {
            return MoreObjects.toStringHelper(this).
					add("request_count", requestCount).
					add("ack_count", ackCount).
					add("latency", latency).
					add("interval", interval).
					add("request_timestamp", requestTimestamp).
					toString();
		}

		private void recordRequest() {
			requestCount++;
            long now = System.currentTimeMillis();
			// The interval is the gap since the previous start; it is skipped on the first request
			// because no earlier timestamp exists. Starts at 1000 and 1600 ms give an interval of
			// 600.
			if(requestTimestamp > 0) interval = now - requestTimestamp;
			requestTimestamp = now;
			if(firstRequestTime == 0) firstRequestTime = now;
		}

		private void recordResponse(boolean success) {
            long now = System.currentTimeMillis();
			if(success) {
				ackCount++;
				// Latency uses the latest start for this key: starts at 1000 and 1600 followed by
				// an ack at 1900 give 300, not 900. A failure only increments failCount.
				latency = now - requestTimestamp;
			} else failCount++;
		}
	}
	
	private static final String TAG = "RequestStatsTracker";
    private static final RequestStatsTracker INSTANCE = new RequestStatsTracker();

	private final Map<String, RequestStats> stats = Maps.newHashMap();
	private boolean tracking = false; 
	
	private RequestStatsTracker(){}

	public static RequestStatsTracker getInstance() {
		return INSTANCE;
	}
	
	public void clear() {
		stats.clear();
	}
	
	public void dump() {
		for(String key: stats.keySet()) { 
			RequestStats rs = stats.get(key);
			Log.d(TAG, String.format("#%s:> latency: %d (ms), interval: %d (ms), request: %d, ack: %d, fail: %d",
					key,
					rs.latency, 
					rs.interval, 
					rs.requestCount,
					rs.ackCount,
					rs.failCount));
		}
	}
	
	public RequestStats getStats(String key) {
        // An unknown key gets a new empty entry that is stored in the map, so this never returns
        // null; it does this even while tracking is off.
        RequestStats rs = stats.containsKey(key) ? stats.get(key) : null;
		if(rs == null) stats.put(key, rs = new RequestStats());
		return rs;
	}
	
	public void startRequest(String key) {
		// While tracking is off the call is ignored and no entry is created.
		if(!tracking) return;
		RequestStats rs = getStats(key);
		rs.recordRequest();
	}
	
	public void startTracking() {
		tracking = true;
	}
	
	public void stopRequest(String key, boolean success) {
		if(!tracking) return;
		RequestStats rs = getStats(key);		
		rs.recordResponse(success);
	}
	
	public void stopTracking() {
		tracking = false;
	}	
}
