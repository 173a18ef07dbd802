/*
 * Accepts writes and drops every byte; the two array overloads still throw on a null array, while
 * the single-byte write accepts any value.
 */
package com.google.android.gms.internal.mlkit_linkfirebase;

import java.io.OutputStream;
import java.util.Objects;

// An output stream that discards everything written to it.
final class zzac extends OutputStream {
    @Override
    public final void write(byte[] bytes) {
        Objects.requireNonNull(bytes);
    }

    @Override
    public final void write(byte[] bytes, int off, int len) {
        Objects.requireNonNull(bytes);
    }

    @Override
    public final String toString() {
        return "ByteStreams.nullOutputStream()";
    }

    @Override
    public final void write(int b) {
    }
}
