/*
 * Pairs a document id with a long payload, serialized as two longs in that order and also
 * convertible to and from a tab-separated line. toString writes "docId\tpayload", and fromString
 * parses that back.
 */
package com.velronex.management.manas.indexer.hadoop.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.Writable;

public class DocInstancePayloadWritable implements Writable, Cloneable {
    private long docId;
    private long payload;

    public DocInstancePayloadWritable(long docId, long weight) {
        this.docId = docId;
        this.payload = weight;
    }

    public DocInstancePayloadWritable() {}

    public long getDocId() {
        return docId;
    }

    public long getPayload() {
        return payload;
    }

    public void readFields(DataInput dataInput) throws IOException {
        docId = dataInput.readLong();
        payload = dataInput.readLong();
    }

    public void write(DataOutput dataOutput) throws IOException {
        dataOutput.writeLong(docId);
        dataOutput.writeLong(payload);
    }

    /**
     * Formats the instance passed in, not this one, in the same layout as toString().
     */
    public String toString(DocInstancePayloadWritable doc) {
        return doc.docId + "\t" + doc.payload;
    }


    @Override
    public String toString() {
        return docId + "\t" + payload;
    }

    /**
     * "42\t7" gives docId 42 and payload 7. "42", "42\t7\t9" and "42\t" (trailing empty fields are
     * dropped by split) return null. Non-numeric fields throw NumberFormatException.
     */
    public static DocInstancePayloadWritable fromString(String s) {
        String[] toks = s.split("\t");

        if (toks.length == 2) {
            return new DocInstancePayloadWritable(Long.parseLong(toks[0]), Long.parseLong(toks[1]));
        } else {
            return null;
        }
    }


    /**
     * Object.clone copies both fields, which is a full copy since they are primitives.
     */
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
