package com.google.android.gms.internal.mlkit_linkfirebase;

/** ML Kit's internal base of the list builder zzj (not served); zzj keeps its own state. */
abstract class zzk {
}
