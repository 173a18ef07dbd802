/*
 * Each get call asks the factory passed to the constructor for a transport named for the ML SDK.
 * The transport carries byte arrays encoded as proto, and zzkg.zza is passed as the transformer
 * argument.
 */
package com.google.android.gms.internal.mlkit_linkfirebase;

import com.google.android.datatransport.Encoding;
import com.google.android.datatransport.TransportFactory;
import com.google.firebase.inject.Provider;

// Provides the ML SDK transport using proto encoding.
public final class zzki implements Provider {
    public final TransportFactory zza;

    public zzki(TransportFactory transportFactory) {
        this.zza = transportFactory;
    }

    @Override
    public final Object get() {
        return this.zza.getTransport("FIREBASE_ML_SDK", byte[].class, Encoding.of("proto"), zzkg.zza);
    }
}
