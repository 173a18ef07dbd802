/*
 * Stand-in for Firebase Performance's URLConnection wrapper (firebase-perf isn't served by Maven
 * Central): it hands the connection back as it is, with no performance tracing.
 */
package com.google.firebase.perf.network;

public final class FirebasePerfUrlConnection {
    private FirebasePerfUrlConnection() {}

    public static Object instrument(Object connection) {
        return connection;
    }
}
