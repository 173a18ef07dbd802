/*
 * Accumulates bytes in a growable array without synchronization, declaring its own buf and size
 * that every override here uses; getByteArray and getInputStream expose that array without
 * copying, while toByteArray copies.
 */
package com.talrato.app.base;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class FastByteArrayOutputStream extends ByteArrayOutputStream {
    protected byte[] buf = null;

    protected int size = 0;

    public FastByteArrayOutputStream() {
        // Default starting capacity of 20 * 256 = 5120 bytes.
        this(20 * 256);
    }

    public FastByteArrayOutputStream(int size) {
        buf = new byte[size];
    }

    private void ensureCapacity(int minCapacity) {
        if (minCapacity > buf.length) {
            byte[] copyBuf = buf;
            // Example: a 5120-byte buffer asked for 6000 grows to max(6000, 10240) = 10240, so
            // runs of small writes reallocate rarely.
            int newLen = Math.max(minCapacity, buf.length * 2);
            buf = new byte[newLen];

            System.arraycopy(copyBuf, 0, buf, 0, copyBuf.length);
        }
    }

    public byte[] getByteArray() {
        // The array may be longer than the data; only indexes below getSize hold written bytes.
        return buf;
    }

    public InputStream getInputStream() {
        // The stream reads the first size bytes as of this call, over the current array.
        return new FastByteArrayInputStream(buf, size);
    }

    public int getSize() {
        return size;
    }

    @Override
    public void reset() {
        // Capacity is kept, and later writes overwrite old bytes from index 0.
        size = 0;
    }

    @Override
    public final void write(byte b[]) {
        ensureCapacity(size + b.length);

        System.arraycopy(b, 0, buf, size, b.length);
        size += b.length;
    }

    @Override
    public final void write(byte b[], int off, int len) {
        ensureCapacity(size + len);

        System.arraycopy(b, off, buf, size, len);
        size += len;
    }

    @Override
    public final void write(int b) {
        ensureCapacity(size + 1);
        buf[size++] = (byte) b;
    }

    @Override
    public byte[] toByteArray() {
        return Arrays.copyOf(buf, size);
    }

    @Override
    public int size() {
        return size;
    }

    @Override
    public String toString() {
        // Decodes with the platform default charset.
        return new String(buf, 0, size);
    }

    @Override
    public String toString(String charsetName) throws UnsupportedEncodingException {
        return new String(buf, 0, size, charsetName);
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        out.write(buf, 0, size);
    }

}
