/*
 * Adapts GeoDataHashKey to Hadoop serialization with no length prefix. write emits toBytes() as
 * is, and readFields fills the buffer from getReadBuffer() completely before passing it to
 * fromBytes. Both sides rely on the key's byte form having exactly the size that getReadBuffer
 * allocates.
 */
package com.velronex.management.manas.indexer.hadoop.io;

import com.velronex.management.protocol.shared.keys.GeoDataHashKey;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableComparable;

public class GeoDataHashWritable extends GeoDataHashKey implements Writable, WritableComparable {
    private static final long serialVersionUID = 1L;

    public GeoDataHashWritable() {
        super();
    }

    public GeoDataHashWritable(String hash) {
        super(hash);
    }

    public void readFields(DataInput dataInput) throws IOException {
        byte[] bytes = getReadBuffer();
        // readFully throws EOFException if the stream ends before the buffer is full.
        dataInput.readFully(bytes);
        fromBytes(bytes);
    }

    public void write(DataOutput dataOutput) throws IOException {
        dataOutput.write(toBytes());
    }

    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }
}
