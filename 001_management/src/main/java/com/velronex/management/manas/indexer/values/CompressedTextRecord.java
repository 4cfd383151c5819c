/*
 * Holds a string whose serialized form is gzip-compressed UTF-8. toBytes compresses the text, and
 * either fromBytes overload inflates a gzip stream back into the text field, replacing its
 * previous value. The type cannot report a read-buffer size, so the parent's per-thread buffer
 * must not be requested for it. Equality compares the text only.
 */
package com.velronex.management.manas.indexer.values;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.lang.builder.ToStringBuilder;

public class CompressedTextRecord extends Value {
    private static final long serialVersionUID = 1L;
    private String text;

    public CompressedTextRecord() {
    }

    public CompressedTextRecord(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }


	/**
	 * Inflates the whole array in 1024-byte chunks until read returns -1. Input without a gzip
	 * header, including an empty array, fails while the stream is being built and surfaces as a
	 * RuntimeException that wraps the IOException.
	 */
	public void fromBytes(byte[] b) {
    	
    	try {
    	ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ByteArrayInputStream bais = new ByteArrayInputStream(b);
        GZIPInputStream gzis = new GZIPInputStream(bais);
        try {
        	byte[] buffer = new byte[1024];
	        int l = gzis.read(buffer);
	        while(l != -1){
	            bos.write(buffer, 0, l);
	            l = gzis.read(buffer);
	        }
        } finally {
        	bos.close();
        	gzis.close();
    		bais.close();
        }
        text = new String(bos.toByteArray(), "UTF-8");
    	} catch(IOException ioe) {
    		throw new RuntimeException(ioe);
    	}
	}
	
	
	/**
	 * Works like the single-array form but reads only length bytes starting at start, so a record
	 * embedded in a larger buffer can be decoded without copying it out first.
	 */
	public void fromBytes(byte[] b, int start, int length) {
    	
    	try {
    	ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ByteArrayInputStream bais = new ByteArrayInputStream(b, start, length);
        GZIPInputStream gzis = new GZIPInputStream(bais);
        try {
        	byte[] buffer = new byte[1024];
	        int l = gzis.read(buffer);
	        while(l != -1){
	            bos.write(buffer, 0, l);
	            l = gzis.read(buffer);
	        }
        } finally {
        	bos.close();
        	gzis.close();
    		bais.close();
        }
        text = new String(bos.toByteArray(), "UTF-8");
    	} catch(IOException ioe) {
    		throw new RuntimeException(ioe);
    	}
	}


    /**
     * Because this throws, getReadBuffer also throws on the first call for this type on each
     * thread.
     */
    @Override
    public int getReadBufferSize() {
        throw new UnsupportedOperationException();
    }

    public byte[] toBytes() {
        try {
        	ByteArrayOutputStream bos = new ByteArrayOutputStream();
			GZIPOutputStream gzos = new GZIPOutputStream(bos);
			try {
	            byte[] bulkBytes = text.getBytes("UTF-8");
				gzos.write( bulkBytes );
			} finally {
				// The gzip stream must be closed before toByteArray so that its final block and
				// trailer are already in bos. Reading bos earlier would give a truncated stream
				// that fromBytes cannot inflate.
				gzos.close();
				bos.close();
			}
	        return bos.toByteArray();
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
		} catch (IOException e) {
            throw new RuntimeException(e);
		}
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof CompressedTextRecord))
            return false;
        CompressedTextRecord o = (CompressedTextRecord) other;
        return o.text.equals(text);
    }
    
    
    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }


}
