/*
 * Carries a fetched document (URI, fetch time, MIME type, charset, encoding label and body) and
 * serializes it for Hadoop. write emits a long version of 1, then the fields, with the fetch time
 * as epoch milliseconds and the charset by name. readFields reads them back in the same order and
 * rebuilds the charset with Charset.forName.
 */
package com.velronex.management.manas.indexer.hadoop.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Date;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;

public class DocumentWritable implements Writable {
    private static final long serialVersionUID = 1L;
    private String uri;
    private Date fetchedAt;
    private String mimeType;
    private Charset charSet;
    private String documentEncoding;
    private String document;

    public void readFields(DataInput in) throws IOException {
        // The leading version long is read and discarded, so every record is parsed with the
        // version 1 layout.
        in.readLong();
        uri = Text.readString(in);
        fetchedAt = new Date(in.readLong());
        mimeType = Text.readString(in);
        // Charset.forName throws an unchecked exception if the stored name is not supported by the
        // reading JVM.
        charSet = Charset.forName(Text.readString(in));
        document = Text.readString(in);
        documentEncoding = Text.readString(in);
    }

    /**
     * fetchedAt and charSet are dereferenced here, so a null in either throws
     * NullPointerException.
     */
    public void write(DataOutput out) throws IOException {
        long version = 1;
        out.writeLong(version);

        Text.writeString(out, uri);
        out.writeLong(fetchedAt.getTime());
        Text.writeString(out, mimeType);
        Text.writeString(out, charSet.name());
        // document is written before documentEncoding, unlike the field declaration order.
        // readFields must keep this same order.
        Text.writeString(out, document);
        Text.writeString(out, documentEncoding);
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public Date getFetchedAt() {
        return fetchedAt;
    }

    public void setFetchedAt(Date fetchedAt) {
        this.fetchedAt = fetchedAt;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public Charset getCharSet() {
        return charSet;
    }

    public void setCharSet(Charset charSet) {
        this.charSet = charSet;
    }

    public String getDocumentEncoding() {
        return documentEncoding;
    }

    public void setDocumentEncoding(String documentEncoding) {
        this.documentEncoding = documentEncoding;
    }

    public String getDocument() {
        return document;
    }

    public void setDocument(String document) {
        this.document = document;
    }

    @Override
    public String toString() {
        // Builds the string by reflection over every field, so the whole document body is
        // included.
        return ToStringBuilder.reflectionToString(this);
    }
}
