/*
 * Holds one document's features as parallel arrays indexed by feature position (hash, two
 * payloads, token, field, type, src, passthrough flag) and serializes them as a Hadoop Writable.
 * write emits each array as an int length followed by its elements, in the order hashes, payload,
 * payloads2, tokens, field, type, src, passthrough, and readFields consumes the same order,
 * allocating fresh arrays from the lengths it reads. The size constructor preallocates every array
 * so a caller can fill slots through the getters, which hand out the live arrays rather than
 * copies.
 */
package com.velronex.management.manas.indexer.hadoop.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.Writable;

public class DocFeaturesWritable implements Writable {
    private long[] hashes;
    private long[] payload;
    private long[] payloads2;
    private long[] origtf;
    private String[] tokens;
    private String[] type;
    private String[] src;
    boolean[] passthrough;
    private String[] field;

    /**
     * The arrays are kept by reference, not copied, and their lengths are taken as given. The
     * parameter order (tokens, type, passthrough, field, src) differs from the field declaration
     * order, so positional mix-ups between the String arrays compile silently.
     */
    public DocFeaturesWritable(long[] hashes, long[] payload, long[] payloads2, String[] tokens, String[] type, boolean[] passthrough, String[] field, String[] src) {
        this.hashes = hashes;
        this.payload = payload;
        this.tokens = tokens;
        this.field = field;
        this.passthrough = passthrough;
        this.type = type;
        this.src = src;
        this.payloads2 = payloads2;
    }

    /**
     * Makes an element-wise copy. A new instance is sized by doc's fields length, and each slot of
     * the eight arrays is copied across. The Strings are shared but the arrays are new, so writing
     * into the copy's arrays leaves doc unchanged. Every array of doc must be at least as long as
     * its fields array, or the loop throws ArrayIndexOutOfBoundsException.
     */
    public static DocFeaturesWritable DocFeaturesWritableFactory(DocFeaturesWritable doc) {
        DocFeaturesWritable newDoc = new DocFeaturesWritable(doc.getFields().length);

        for (int j = 0; j < doc.getFields().length; j++) {
            newDoc.getFields()[j] = doc.getFields()[j];
            newDoc.getHashes()[j] = doc.getHashes()[j];
            newDoc.getPassthroughs()[j] = doc.getPassthroughs()[j];
            newDoc.getPayloads()[j] = doc.getPayloads()[j];
            newDoc.getPayloads2()[j] = doc.getPayloads2()[j];
            newDoc.getSrc()[j] = doc.getSrc()[j];
            newDoc.getTokens()[j] = doc.getTokens()[j];
            newDoc.getTypes()[j] = doc.getTypes()[j];
        }
        return newDoc;
    }

    /**
     * Allocates every array at the same length, filled with zeros, false and nulls, for callers
     * that fill slots by index. Size 0 gives empty arrays that still serialize, and a negative
     * size throws NegativeArraySizeException. Every String slot must be filled before write,
     * because writeUTF cannot encode null.
     */
    public DocFeaturesWritable(int size) {
        this.hashes = new long[size];
        this.payload = new long[size];
        this.payloads2 = new long[size];
        this.tokens = new String[size];
        this.type = new String[size];
        this.src = new String[size];
        this.passthrough = new boolean[size];
        this.field = new String[size];
    }

    /**
     * Leaves every array null. Hadoop creates instances this way and then calls readFields, and
     * calling write before that throws NullPointerException.
     */
    public DocFeaturesWritable() {
    }

    public long[] getHashes() {
        return hashes;
    }

    public long[] getPayloads() {
        return payload;
    }

    public long[] getPayloads2() {
        return payloads2;
    }

    public String[] getTokens() {
        return tokens;
    }

    public String[] getFields() {
        return field;
    }

    public String[] getTypes() {
        return type;
    }

    public String[] getSrc() {
        return src;
    }

    public boolean[] getPassthroughs() {
        return passthrough;
    }

    /**
     * Each array is reallocated to the length read just before it, so reusing one instance for
     * many records leaves no stale entries. Each length is read independently, so the arrays only
     * match in size if the writer's did.
     */
    @Override
    public void readFields(DataInput dataInput) throws IOException {


        int numHashes = dataInput.readInt();
        hashes = new long[numHashes];
        for (int i = 0; i < numHashes; i++)
            hashes[i] = dataInput.readLong();

        int numPayloads = dataInput.readInt();
        payload = new long[numPayloads];
        for (int i = 0; i < numPayloads; i++)
            payload[i] = dataInput.readLong();

        int numPayloads2 = dataInput.readInt();
        payloads2 = new long[numPayloads2];
        for (int i = 0; i < numPayloads2; i++)
            payloads2[i] = dataInput.readLong();

        int numVals = dataInput.readInt();
        tokens = new String[numVals];
        for (int i = 0; i < numVals; i++)
            tokens[i] = dataInput.readUTF();

        int numFields = dataInput.readInt();
        field = new String[numFields];
        for (int i = 0; i < numFields; i++)
            field[i] = dataInput.readUTF();

        int numType = dataInput.readInt();
        type = new String[numType];
        for (int i = 0; i < numType; i++)
            type[i] = dataInput.readUTF();

        int numSrc = dataInput.readInt();
        src = new String[numSrc];
        for (int i = 0; i < numSrc; i++)
            src[i] = dataInput.readUTF();

        int numPass = dataInput.readInt();
        passthrough = new boolean[numPass];
        for (int i = 0; i < numPass; i++)
            passthrough[i] = dataInput.readBoolean();
    }


    /**
     * Lengths precede contents so readFields can size its arrays. The section order here must stay
     * identical to readFields, since nothing in the stream marks which array a section belongs to.
     */
    @Override
    public void write(DataOutput dataOutput) throws IOException {

        dataOutput.writeInt(hashes.length);
        for (int i = 0; i < hashes.length; i++)
            dataOutput.writeLong(hashes[i]);

        dataOutput.writeInt(payload.length);
        for (int i = 0; i < payload.length; i++)
            dataOutput.writeLong(payload[i]);

        dataOutput.writeInt(payloads2.length);
        for (int i = 0; i < payloads2.length; i++)
            dataOutput.writeLong(payloads2[i]);


        // writeUTF stores a two-byte length plus modified UTF-8, so any token, field, type or src
        // longer than 65535 encoded bytes makes write throw UTFDataFormatException.
        dataOutput.writeInt(tokens.length);
        for (int i = 0; i < tokens.length; i++)
            dataOutput.writeUTF(tokens[i]);

        dataOutput.writeInt(field.length);
        for (int i = 0; i < field.length; i++)
            dataOutput.writeUTF(field[i]);

        dataOutput.writeInt(type.length);
        for (int i = 0; i < type.length; i++)
            dataOutput.writeUTF(type[i]);

        dataOutput.writeInt(src.length);
        for (int i = 0; i < src.length; i++)
            dataOutput.writeUTF(src[i]);

        dataOutput.writeInt(passthrough.length);
        for (int i = 0; i < passthrough.length; i++)
            dataOutput.writeBoolean(passthrough[i]);

    }

    /**
     * Prints the token count, then one line per feature, stopping at the first zero hash. For
     * hashes {5, 0, 7} only the first entry is listed. An unfilled preallocated instance lists
     * none. The hashes, payload, payloads2, type, passthrough and src arrays must be at least as
     * long as tokens up to that stopping point.
     */
    public String toString() {
        StringBuffer buff = new StringBuffer();
        buff.append("total:[" + tokens.length + "]    ");

        for (int i = 0; i < tokens.length && hashes[i] != 0; i++) {
            buff.append("t:[" + tokens[i] + "] h:[" + hashes[i] + "]" + " p:[" + payload[i] + "] p2:[" + payloads2[i] + "] type:[" + type[i] + "] psthrg:[" + passthrough[i] + "] src:[" + src[i] + "]" + "\n");
        }

        return buff.toString();
    }
}
