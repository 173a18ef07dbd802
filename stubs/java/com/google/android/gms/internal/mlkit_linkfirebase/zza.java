// Stand-in for ML Kit's internal class zza (com.google.mlkit linkfirebase, not served): the base of the
// copied zzb, which only adds a static helper, so nothing is needed here.
package com.google.android.gms.internal.mlkit_linkfirebase;

public abstract class zza {
}
