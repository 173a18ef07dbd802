package com.google.android.gms.internal.mlkit_linkfirebase;

import com.google.android.datatransport.Transformer;

/** ML Kit's internal payload transformer for the FIREBASE_ML_SDK transport (not served): payloads are already bytes. */
final class zzkf {
    static final Transformer<byte[], byte[]> zza = bytes -> bytes;

    private zzkf() { }
}
