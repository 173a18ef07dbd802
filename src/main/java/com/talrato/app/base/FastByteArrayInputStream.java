/*
 * Reads sequentially from the first count bytes of a caller-supplied array without copying or
 * synchronizing; pos starts at 0 and never passes count.
 */
package com.talrato.app.base;

import java.io.InputStream;

public class FastByteArrayInputStream extends InputStream {
    protected byte buf[];

    protected int pos;

    protected int count;

    public FastByteArrayInputStream(byte[] buf, int count) {
        this.buf = buf;
        this.count = count;
    }

    @Override
    public final int available() {
        return count - pos;
    }

    @Override
    public final int read() {
        // Masking with 0xff returns 0 to 255, keeping -1 free to mean end of stream.
        return pos < count ? buf[pos++] & 0xff : -1;
    }

    @Override
    public final long skip(long n) {
        if (pos + n > count)
            n = count - pos;
        if (n < 0) {
            return 0;
        }
        pos += n;
        return n;
    }

    @Override
    public final int read(byte b[], int off, int len) {
        if (pos >= count)
            return -1;

        // Example: count 10, pos 8 and len 5 copy 2 bytes and return 2.
        if (pos + len > count)
            len = count - pos;

        System.arraycopy(buf, pos, b, off, len);
        pos += len;
        return len;
    }
}
