/*
 * Pairs a shingle's text with a long hash for Hadoop, written as modified UTF-8 text followed by
 * the hash. Sorting uses only the hash, so different texts with equal hashes compare as equal.
 */
package com.velronex.management.manas.indexer.hadoop.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableComparable;

public class ShingleWritable implements Writable, WritableComparable {
    private static final long serialVersionUID = 1L;
    long hash;
    String text;


    public ShingleWritable() {
    }


    /**
     * The constructor takes the hash first, but the serialized form puts the text first.
     */
    public ShingleWritable(long hash, String text) {
        this.text = text;
        this.hash = hash;
    }

    public void readFields(DataInput dataInput) throws IOException {
        text = dataInput.readUTF();
        hash = dataInput.readLong();
    }

    public void write(DataOutput dataOutput) throws IOException {
        dataOutput.writeUTF(text);
        dataOutput.writeLong(hash);
    }

    public long getHash() {
        return hash;
    }

    public String getText() {
        return text;
    }

    /**
     * Uses explicit < and > rather than subtraction, so values at opposite ends of the long range
     * still order correctly; for example, Long.MIN_VALUE sorts before 1.
     */
    public int compareTo(Object o) {
        if (hash < ((ShingleWritable) o).getHash()) return -1;
        if (hash > ((ShingleWritable) o).getHash()) return 1;
        return 0;
    }
}
