// Stand-in for ML Kit's internal class zzk (com.google.mlkit linkfirebase, not served): the base of the
// copied list builder zzj, which keeps its own state.
package com.google.android.gms.internal.mlkit_linkfirebase;

abstract class zzk {
}
