/*
 * Pairs a string hash with a numeric internal id for Hadoop, written as a modified UTF-8 string
 * and then a long. Ordering uses only the hash, so two keys with the same hash and different ids
 * compare as equal.
 */
package com.velronex.management.manas.indexer.hadoop.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableComparable;

public class HashAndInternalIDWritable implements Writable, WritableComparable {
    private static final long serialVersionUID = 1L;
    long internalId;
    String hash;


    public HashAndInternalIDWritable() {
    }


    /**
     * Parameters run hash then id, the reverse of the field declarations.
     */
    public HashAndInternalIDWritable(String hash, long internalId) {
        this.internalId = internalId;
        this.hash = hash;
    }

    public void readFields(DataInput dataInput) throws IOException {
        hash = dataInput.readUTF();
        internalId = dataInput.readLong();
    }

    public void write(DataOutput dataOutput) throws IOException {
        // writeUTF fails on a null hash or one longer than 65535 encoded bytes.
        dataOutput.writeUTF(hash);
        dataOutput.writeLong(internalId);
    }

    public String getHash() {
        return hash;
    }

    public void setInternalId(long internalId) {
        this.internalId = internalId;
    }

    public long getInternalId() {
        return internalId;
    }

    /**
     * Lexicographic String comparison of the hashes. A null hash throws NullPointerException, and
     * an argument of another type throws ClassCastException.
     */
    public int compareTo(Object o) {
        return this.hash.compareTo(((HashAndInternalIDWritable) o).getHash());
    }
}
