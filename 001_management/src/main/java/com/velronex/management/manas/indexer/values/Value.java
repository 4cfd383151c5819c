package com.velronex.management.manas.indexer.values;

import java.io.Serializable;

/**
 * Base for stored values that round-trip through toBytes and fromBytes.
 */
public abstract class Value implements Serializable {
    private static final long serialVersionUID = 1L;

    // Not serialized: a deserialized value makes its own on first use.
    private transient ThreadLocal<byte[]> bytesThreadLocal = new ThreadLocal<byte[]>();

    /**
     * Each thread gets its own buffer. It is allocated lazily at getReadBufferSize on first use
     * and reused after that.
     */
    protected final byte[] getReadBuffer() {
        if (bytesThreadLocal == null)
            bytesThreadLocal = new ThreadLocal<byte[]>();
        if (bytesThreadLocal.get() == null)
            bytesThreadLocal.set(new byte[getReadBufferSize()]);
        return bytesThreadLocal.get();
    }

    public abstract int getReadBufferSize();
    public abstract void fromBytes(byte[] b);
    public abstract byte[] toBytes();
}
