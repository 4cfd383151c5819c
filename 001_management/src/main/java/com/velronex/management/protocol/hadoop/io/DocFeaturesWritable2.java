/*
 * Uses the same parallel-array Writable layout as the sibling feature class, plus one doctype
 * string per slot. Its serialized form appends the doctype count and strings after the passthrough
 * block, so the two layouts cannot be read with each other's readFields. Getters return the live
 * arrays, so a caller fills the slots by using the sized constructor and then writing through the
 * getters. As in the sibling class, toString treats a zero hash as the end of the used slots.
 */
package com.velronex.management.protocol.hadoop.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.Writable;

public class DocFeaturesWritable2 implements Writable {


    private long [] hashes ;

    private long [] payload ;
    private long [] payloads2 ;

    private String [] tokens ;
    private String [] type ;
    private String [] src ;

    private String [] doctype ;

    boolean [] passthrough ;

    private String [] field ;


    /**
     * Allocates every array, doctype included, at the same length so that index i is valid in each
     * of them.
     */
    public
    DocFeaturesWritable2(int size) {
        hashes = new long [ size ];
        payload   = new long [ size ];
        payloads2 = new long [ size ];

        tokens = new  String [ size ];

        type = new  String [size ];
        src = new  String [size ];
        doctype = new  String [size ];


        passthrough = new boolean [ size ];

        field =  new String [ size ];

    }

    /**
     * Keeps the given arrays by reference, so later changes made by the caller show through.
     * doctype comes last here, as it does on the wire.
     */
    public
    DocFeaturesWritable2( long[] hashes, long [] payloads, long [] payloads2,
					  String [] tokens, String [] type, boolean [] passthrough, String[] fields,
					  String [] src, String [] doctype ) {
        this.hashes = hashes ;

        this.payload  = payloads ;
        this.tokens   = tokens ;
        this.field    = fields ;
        this.passthrough = passthrough ;

        this.type = type ;
        this.src = src ;

        this.payloads2 = payloads2 ;
        this.doctype = doctype ;

    }

    /**
     * Used by Hadoop before readFields; every array stays null until then.
     */
    public DocFeaturesWritable2() {

    }

    public long [] getHashes() {
        return hashes ;
    }

    public long [] getPayloads() {
        return payload;
    }

    public long [] getPayloads2() {
        return payloads2 ;
    }

    public String [] getTokens() {
        return tokens ;
    }

    public String [] getFields() {
        return field ;
    }

    public String [] getTypes() {
        return type ;
    }

    public String [] getSrc() {
        return src ;

    }
    public boolean [] getPassthroughs() {
        return passthrough ;
    }

    public String [] getDoctype() {
        return doctype ;
    }

    /**
     * Reads the nine blocks in the order write produced them. Each block's own count sizes its
     * array, so a zero count yields an empty array rather than null.
     */
    @Override
    public void readFields(DataInput dataInput) throws IOException {

		int numHashes = dataInput.readInt();
		hashes = new long[numHashes];
		for( int i=0;i<numHashes;i++ ) {
			hashes[i] = dataInput.readLong();
		}
		
        int numPayloads = dataInput.readInt();
		payload = new long[numPayloads];
		for( int i=0;i<numPayloads;i++ ) {
			payload[i] = dataInput.readLong();
		}


        int numPayloads2 = dataInput.readInt();
		payloads2 = new long[numPayloads2];
		for( int i=0;i<numPayloads2;i++ ) {
			payloads2[i] = dataInput.readLong();
		}

        

        int numVals = dataInput.readInt();
		tokens = new String[numVals];

		for( int i=0;i<numVals;i++ ) {
			tokens[i] = dataInput.readUTF();
		}
	
        int numFields = dataInput.readInt();
		field = new String[numFields];

		for( int i=0;i<numFields;i++ ) {
			field[i] = dataInput.readUTF();
		}
	
        int numType = dataInput.readInt();
		type = new String[numType];

		for( int i=0;i<numType;i++ ) {
			type[i] = dataInput.readUTF();
		}
	
        int numSrc= dataInput.readInt();
		src = new String[numSrc];

		for( int i=0;i<numSrc;i++ ) {
			src[i] = dataInput.readUTF();
		}


        int numPass = dataInput.readInt();
		passthrough = new boolean[numPass];

		for( int i=0;i<numPass;i++ ) {
			passthrough[i] = dataInput.readBoolean();
		}

        // doctype is read last, matching its position in write.
        int numDoctypes= dataInput.readInt();
		doctype = new String[numDoctypes];

		for( int i=0;i<numDoctypes;i++ ) {
			doctype[i] = dataInput.readUTF();
		}

    }

    /**
     * Every array must be non-null, and each string must be non-null and within writeUTF's
     * 65535-byte encoded limit. Otherwise the call throws partway through and leaves a partial
     * record in the output.
     */
    @Override
    public void write(DataOutput dataOutput) throws IOException {
		
		dataOutput.writeInt(hashes.length);
		for( int i=0;i<hashes.length;i++ ) {
			dataOutput.writeLong(hashes[i]);
		}
		
		dataOutput.writeInt(payload.length);
		for( int i=0;i<payload.length;i++ ) {
			dataOutput.writeLong(payload[i]);
		}
		
        dataOutput.writeInt(payloads2.length);
		for( int i=0;i<payloads2.length;i++ ) {
			dataOutput.writeLong(payloads2[i]);
		}
		
        dataOutput.writeInt(tokens.length);
		for( int i=0;i<tokens.length;i++ ) {
			dataOutput.writeUTF(tokens[i]);
		}

        dataOutput.writeInt(field.length);
		for( int i=0;i<field.length;i++ ) {
			dataOutput.writeUTF(field[i]);
		}
		
        dataOutput.writeInt(type.length);
		for( int i=0;i<type.length;i++ ) {
			dataOutput.writeUTF(type[i]);
		}
		
        dataOutput.writeInt(src.length);
		for( int i=0;i<src.length;i++ ) {
			dataOutput.writeUTF(src[i]);
		}

        dataOutput.writeInt(passthrough.length);
		for( int i=0;i<passthrough.length;i++ ) {
			dataOutput.writeBoolean(passthrough[i]);
		}

        // Written after passthrough so that the first eight blocks match the sibling class's
        // layout byte for byte.
        dataOutput.writeInt(doctype.length);
		for( int i=0;i<doctype.length;i++ ) {
			dataOutput.writeUTF(doctype[i]);
		}

    }


    /**
     * Lists slots from index 0 until a zero hash, so unused trailing slots left by the sized
     * constructor (hash 0) are skipped. doctype, hashes and the other arrays must reach as far as
     * the printed slots.
     */
    @Override
    public String toString() {
        StringBuffer buff = new StringBuffer() ;
        buff.append("total:[" + tokens.length  + "]    " )  ;

        for( int i=0;i<tokens.length;i++) {
            if( hashes[i] != 0 ) {

                buff.append("doctyp:[" + doctype[i] + "] t:[" + tokens[i] + "] h:[" + hashes[i] + "]" +
                        " p:["  +  payload[i] + "] p2:[" + payloads2[i] + "] " +
                        "type:[" + type[i] + "] psthrg:[" + passthrough[i] + "] " +
                        "src:[" + src[i] +  "]\n" ) ;
            } else {
                break ;
            }
        }

        return buff.toString() ;

    }

}
