package com.google.android.gms.internal.mlkit_linkfirebase;

/** ML Kit's internal base of zzb (not served); zzb only adds a static helper, so nothing is needed here. */
public abstract class zza {
}
