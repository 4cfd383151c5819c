/*
 * One paragraph of page text with its position, serialized as a version long of 1, the ordinal as
 * an int, and the text via Text.writeString. PageWritable writes and reads these inline within its
 * own record.
 */
package com.velronex.management.manas.indexer.hadoop.io;

import com.velronex.management.protocol.ProtocolUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;

public class PageParagraphWritable implements Writable {
    private static final long serialVersionUID = 1L;

    private int ordinal;
    private String text;

    /**
     * Leaves text null until readFields fills it.
     */
    public PageParagraphWritable() {
    }

    public PageParagraphWritable(String text, int ordinal) {
        this.text = (String) ProtocolUtils.nvl(text,"");
        this.ordinal = ordinal;
    }

    public void readFields(DataInput in) throws IOException {
        // The version long is consumed but ignored, so ordinal and text must follow in the same
        // order write uses.
        in.readLong();
        ordinal = in.readInt();
        text = Text.readString(in);
    }

    public void write(DataOutput out) throws IOException {
        long version = 1;
        out.writeLong(version);

        out.writeInt(ordinal);
        Text.writeString(out, text);
    }

    public String getText() {
        return text;
    }
}
