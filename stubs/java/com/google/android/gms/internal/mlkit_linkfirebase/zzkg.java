// Stand-in for ML Kit's internal class zzkg (com.google.mlkit linkfirebase, not served): the payload
// transformer of the proto FIREBASE_ML_SDK transport (zzki); payloads are already bytes.
package com.google.android.gms.internal.mlkit_linkfirebase;

import com.google.android.datatransport.Transformer;

final class zzkg {
    static final Transformer<byte[], byte[]> zza = bytes -> bytes;

    private zzkg() { }
}
