/*
 * Base for values that convert to and from byte arrays. Each instance keeps a scratch buffer per
 * thread, made lazily and sized by the subclass.
 */
package com.velronex.management.manas.indexer.values;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

public abstract class Value implements Serializable {
    private static final long serialVersionUID = 1L;

    // Not serialized: readObject gives a deserialized value its own.
    private transient ThreadLocal<byte[]> bytesThreadLocal = new ThreadLocal<byte[]>();

    /**
     * The size is read only on a thread's first call. Later changes to getReadBufferSize do not
     * resize a buffer that already exists.
     */
    protected final byte[] getReadBuffer() {
        if (bytesThreadLocal.get() == null)
            bytesThreadLocal.set(new byte[getReadBufferSize()]);
        return bytesThreadLocal.get();
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        bytesThreadLocal = new ThreadLocal<byte[]>();
    }

    public abstract int getReadBufferSize();
    public abstract void fromBytes(byte[] b);
    public abstract byte[] toBytes();
}
