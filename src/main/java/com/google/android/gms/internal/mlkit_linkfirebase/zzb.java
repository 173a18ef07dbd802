/*
 * Returns true for the same reference, including both null; otherwise a null first argument gives
 * false, and the first object's equals decides the rest.
 */
package com.google.android.gms.internal.mlkit_linkfirebase;

import javax.annotation.CheckForNull;

public final class zzb extends zza {
    // Null-safe equality check.
    public static boolean zza(@CheckForNull Object object, @CheckForNull Object object2) {
        if (object == object2) {
            return true;
        }
        if (object == null) {
            return false;
        }
        return object.equals(object2);
    }
}
