/*
 * Holds an extracted page (URI, title, meta keywords and description, byline, paragraphs,
 * timestamp, source) and serializes it behind a leading version number so older records stay
 * readable. write always emits version 4 with every field. readFields reads the fields every
 * version has, then reads byline, timestamp and source only when the stored version is at least 2,
 * 3 and 4 respectively, filling defaults otherwise. A new field therefore belongs after source,
 * guarded by a higher version check here and a higher number in write.
 */
package com.velronex.management.manas.indexer.hadoop.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;

public class PageWritable implements Writable {
    private static final long serialVersionUID = 4L;

    private String uri;

    private String title;

    private String byline;

    private String metaKeywords;

    private String metaDescription;

    private List<PageParagraphWritable> pageParagraphWritables;
    private long timestamp;
    private String source;

    public PageWritable() {
    }

    public void readFields(DataInput in) throws IOException {
        // The version decides which trailing fields exist. For a version 2 record the byline is
        // read, while timestamp becomes 0 and source becomes "not-available".
        long version = in.readLong();
        uri = Text.readString(in);
        title = Text.readString(in);
        metaKeywords = Text.readString(in);
        metaDescription = Text.readString(in);
        // A new list is built on every read, so reusing the instance drops the previous
        // paragraphs.
        pageParagraphWritables = new ArrayList<PageParagraphWritable>();
        // The count is followed by that many complete paragraph records, each carrying its own
        // version long, parsed by PageParagraphWritable.
        int numPageParagraphWritables = in.readInt();
        for (int i = 0; i < numPageParagraphWritables; i++) {
            PageParagraphWritable pageParagraphWritable = new PageParagraphWritable();
            pageParagraphWritable.readFields(in);
            pageParagraphWritables.add(pageParagraphWritable);
        }
        if (version >= 2) {
            byline = Text.readString(in);
        } else {
            byline = "";
        }
        if(version >= 3){
            timestamp = in.readLong();
        }else{
            timestamp = 0;
        }
        if(version >= 4){
            source = Text.readString(in);
        }else{
            source = "not-available";
        }
    }

    /**
     * pageParagraphWritables must be set before write, since its size is taken directly.
     */
    public void write(DataOutput out) throws IOException {
        long version = 4;
        out.writeLong(version);

        Text.writeString(out, uri);
        Text.writeString(out, title);
        Text.writeString(out, metaKeywords);
        Text.writeString(out, metaDescription);
        out.writeInt(pageParagraphWritables.size());
        for (PageParagraphWritable pageParagraphWritable : pageParagraphWritables) {
            pageParagraphWritable.write(out);
        }
        // byline, timestamp and source follow the paragraphs, so the layout up to that point is
        // the one every version shares and readFields can stop there for version 1 records.
        Text.writeString(out, byline);
        out.writeLong(timestamp);
        Text.writeString(out, source);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUri() {
        return uri;
    }

    public String getByline() {
        return byline;
    }

    /**
     * Returns the same live list as getPageParagraphWritables.
     */
    public List<PageParagraphWritable> getParagraphs() {
        return pageParagraphWritables;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public void setByline(String byline) {
        this.byline = byline;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getSource() {
        return source;
    }

    public String getMetaKeywords() {
        return metaKeywords;
    }

    public void setMetaKeywords(String metaKeywords) {
        this.metaKeywords = metaKeywords;
    }

    public String getMetaDescription() {
        return metaDescription;
    }

    public void setMetaDescription(String metaDescription) {
        this.metaDescription = metaDescription;
    }

    public List<PageParagraphWritable> getPageParagraphWritables() {
        return pageParagraphWritables;
    }

    public void setPageParagraphWritables(List<PageParagraphWritable> pageParagraphWritables) {
        this.pageParagraphWritables = pageParagraphWritables;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
