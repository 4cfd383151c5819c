/*
 * Carries a document's features as parallel arrays, where index i of every array describes one
 * token, and moves them through Hadoop's Writable serialization. write emits each array as an int
 * count followed by its elements, and readFields reads them back in the same fixed order, so the
 * two must change together. Arrays are either passed in by the array constructor or allocated by
 * the sized constructor and filled through the getters, which hand out the live arrays. In
 * toString, a zero hash marks the end of the used slots.
 */
package com.velronex.management.protocol.hadoop.io;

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
	 * Stores the given arrays by reference. The parameter order (tokens, type, passthrough,
	 * fields, src) differs from the order write uses on the wire.
	 */
	public DocFeaturesWritable(long[] hashes, long[] payloads,
			long[] payloads2, String[] tokens, String[] type,
			boolean[] passthrough, String[] fields, String[] src) {
		this.hashes = hashes;
		this.payload = payloads;
		this.tokens = tokens;
		this.field = fields;
		this.passthrough = passthrough;
		this.type = type;
		this.src = src;
		this.payloads2 = payloads2;
	}

	/**
	 * Copies slot by slot into a new instance of the same-named class from the indexer package,
	 * sized by the source's fields array. Every other source array must be at least that long, and
	 * string elements are shared rather than duplicated.
	 */
	public static com.velronex.management.manas.indexer.hadoop.io.DocFeaturesWritable DocFeaturesWritableFactory(
			com.velronex.management.manas.indexer.hadoop.io.DocFeaturesWritable doc) {
		com.velronex.management.manas.indexer.hadoop.io.DocFeaturesWritable newDoc = new com.velronex.management.manas.indexer.hadoop.io.DocFeaturesWritable(doc.getFields().length);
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
	 * Leaves every array null. Hadoop creates the object this way and then calls readFields; write
	 * needs readFields or a filling constructor to have run first.
	 */
	public DocFeaturesWritable() {

	}

	public DocFeaturesWritable(int size) {
		hashes = new long[size];
		payload = new long[size];
		payloads2 = new long[size];

		tokens = new String[size];

		type = new String[size];
		src = new String[size];

		passthrough = new boolean[size];

		field = new String[size];

	}

	public long[] getHashes() {
		return hashes;
	}

	public long[] getPayloads() {
		return this.payload;
	}

	public long[] getPayloads2() {
		return this.payloads2;
	}

	public String[] getTokens() {
		return this.tokens;
	}

	public String[] getFields() {
		return this.field;
	}

	public String[] getTypes() {
		return this.type;
	}

	public String[] getSrc() {
		return this.src;
	}

	public boolean[] getPassthroughs() {
		return this.passthrough;
	}

	/**
	 * Each count allocates a fresh array, so the arrays come back with whatever lengths the writer
	 * had, even if those lengths differ. readUTF decodes the modified UTF-8 that writeUTF
	 * produced.
	 */
	public void readFields(DataInput dataInput) throws IOException {

		int numHashes = dataInput.readInt();
		hashes = new long[numHashes];
		for (int i=0; i<numHashes; i++) {
			hashes[i] = dataInput.readLong();
		}

		int numPayloads = dataInput.readInt();
		payload = new long[numPayloads];
		for (int i=0; i<numPayloads; i++) {
			payload[i] = dataInput.readLong();
		}

		int numPayloads2 = dataInput.readInt();
		payloads2 = new long[numPayloads2];
		for (int i=0; i<numPayloads2; i++) {
			payloads2[i] = dataInput.readLong();
		}

		int numVals = dataInput.readInt();
		tokens = new String[numVals];

		for (int i=0; i<numVals; i++) {
			tokens[i] = dataInput.readUTF();
		}

		int numFields = dataInput.readInt();
		field = new String[numFields];

		for (int i=0; i<numFields; i++) {
			field[i] = dataInput.readUTF();
		}

		int numType = dataInput.readInt();
		type = new String[numType];

		for (int i=0; i<numType; i++) {
			type[i] = dataInput.readUTF();
		}

		int numSrc = dataInput.readInt();
		src = new String[numSrc];

		for (int i=0; i<numSrc; i++) {
			src[i] = dataInput.readUTF();
		}

		int numPass = dataInput.readInt();
		passthrough = new boolean[numPass];

		for (int i=0; i<numPass; i++) {
			passthrough[i] = dataInput.readBoolean();
		}

	}

	/**
	 * Wire order is hashes, payloads, payloads2, tokens, fields, types, src, passthrough. Every
	 * string element must be non-null and at most 65535 bytes once encoded for writeUTF.
	 */
	public void write(DataOutput dataOutput) throws IOException {

		dataOutput.writeInt(hashes.length);
		for (int i=0; i<hashes.length; i++) {
			dataOutput.writeLong(hashes[i]);
		}

		dataOutput.writeInt(payload.length);
		for (int i=0; i<payload.length; i++) {
			dataOutput.writeLong(payload[i]);
		}

		dataOutput.writeInt(payloads2.length);
		for (int i=0; i<payloads2.length; i++) {
			dataOutput.writeLong(payloads2[i]);
		}

		dataOutput.writeInt(tokens.length);
		for (int i=0; i<tokens.length; i++) {
			dataOutput.writeUTF(tokens[i]);
		}

		dataOutput.writeInt(field.length);
		for (int i=0; i<field.length; i++) {
			dataOutput.writeUTF(field[i]);
		}

		dataOutput.writeInt(type.length);
		for (int i=0; i<type.length; i++) {
			dataOutput.writeUTF(type[i]);
		}

		dataOutput.writeInt(src.length);
		for (int i=0; i<src.length; i++) {
			dataOutput.writeUTF(src[i]);
		}

		dataOutput.writeInt(passthrough.length);
		for (int i=0; i<passthrough.length; i++) {
			dataOutput.writeBoolean(passthrough[i]);
		}

	}

	/**
	 * Stops at the first zero hash. With hashes {7, 9, 0, 4, 0}, only the first two slots print,
	 * although the total shows 5. The other arrays must reach as far as the printed slots.
	 */
	public String toString() {
		StringBuffer buff = new StringBuffer();

		buff.append("total:[" + tokens.length + "]    ");
		for (int i = 0; i < tokens.length; i++) {
			if (hashes[i] != 0) {

				buff.append("t:[" + tokens[i]
						+ "] h:[" + hashes[i] + "]" + " p:[" + payload[i]
						+ "] p2:[" + payloads2[i] + "] " + "type:[" + type[i]
						+ "] psthrg:[" + passthrough[i] + "] " + "src:["
						+ src[i] + "]\n");
			} else {
				break;
			}
		}

		return buff.toString();
	}
}
