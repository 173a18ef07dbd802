// Stand-in for ML Kit's internal class zzkf (com.google.mlkit linkfirebase, not served): the payload
// transformer of the JSON FIREBASE_ML_SDK transport (zzkh); payloads are already bytes.
package com.google.android.gms.internal.mlkit_linkfirebase;

import com.google.android.datatransport.Transformer;

final class zzkf {
    static final Transformer<byte[], byte[]> zza = bytes -> bytes;

    private zzkf() { }
}
