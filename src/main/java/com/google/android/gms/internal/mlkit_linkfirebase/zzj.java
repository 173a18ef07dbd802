/*
 * Appends non-null elements to a growable array and tracks how many slots are used; each add makes
 * room, stores at the count, advances it and returns this for chaining. It starts with four slots
 * whatever capacity is passed.
 */
package com.google.android.gms.internal.mlkit_linkfirebase;

import java.util.Arrays;
import java.util.Objects;

class zzj extends zzk {
    boolean zzc;
    Object[] zza;
    int zzb;

    zzj(int capacity) {
        this.zza = new Object[4];
        this.zzb = 0;
    }

    // Grows the backing array to hold at least minCapacity elements, or copies it if it is shared.
    private final void zzb(int minCapacity) {
        Object[] array = this.zza;
        int length = array.length;
        if (length < minCapacity) {
            // The array grows by half plus one, so 4 becomes 7; if that is still too small, it
            // becomes twice the highest power of two below minCapacity, so 20 gives 16 * 2 = 32.
            int newCapacity = length + (length >> 1) + 1;
            if (newCapacity < minCapacity) {
                int highestOneBit = Integer.highestOneBit(minCapacity - 1);
                newCapacity = highestOneBit + highestOneBit;
            }
            this.zza = Arrays.copyOf(array, newCapacity < 0 ? Integer.MAX_VALUE : newCapacity);
            this.zzc = false;
            return;
        }
        if (this.zzc) {
            this.zza = array.clone();
            this.zzc = false;
        }
    }

    public final zzj zza(Object element) {
        Objects.requireNonNull(element);
        zzb(this.zzb + 1);
        Object[] array = this.zza;
        int index = this.zzb;
        this.zzb = index + 1;
        array[index] = element;
        return this;
    }
}
