/*
 * Serializes a CompressedTextRecord through Hadoop's DataInput and DataOutput as a length-prefixed
 * byte block. write stores toBytes() behind a four-byte int count, and readFields reads that
 * count, fills exactly that many bytes, and hands them to fromBytes.
 */
package com.velronex.management.manas.indexer.hadoop.io;

import com.velronex.management.manas.indexer.values.CompressedTextRecord;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class CompressedTextWritable extends CompressedTextRecord implements ProtocolWritable {
    private static final long serialVersionUID = 1L;

    @SuppressWarnings("unused")
    public CompressedTextWritable() {
    }

    public CompressedTextWritable(String plainText) {
        super(plainText);
    }

    public void readFields(DataInput dataInput) throws IOException {
        int textLength = dataInput.readInt();
        byte[] bytes = new byte[textLength];
        // readFully blocks until all textLength bytes have arrived, or throws EOFException if the
        // stream ends first, so a partial record is never passed to fromBytes.
        dataInput.readFully(bytes);
        fromBytes(bytes);
    }

    public void write(DataOutput dataOutput) throws IOException {
        byte[] bytes = toBytes();
        dataOutput.writeInt(bytes.length);
        dataOutput.write(bytes);
    }

}
