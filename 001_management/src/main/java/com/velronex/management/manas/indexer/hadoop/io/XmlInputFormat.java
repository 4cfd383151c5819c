/*
 * Splits files into XML records. Each XmlRecordReader is initialized on one split, and each
 * nextKeyValue call then scans the byte stream twice: first for the start tag, bounded by the
 * split's end, and then for the end tag with no bound. The record's bytes are copied into a reused
 * buffer as they are read. pos counts the bytes consumed and yields both the key and the progress.
 */
package com.velronex.management.manas.indexer.hadoop.io;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.DataOutputBuffer;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.io.compress.CompressionCodecFactory;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;

/**
 * Reads XML records: each runs from the configured xmlinput.start tag through the next
 * xmlinput.end tag, both included, keyed by its byte offset. A record belongs to the split its
 * start tag begins in and may be read past the end of that split.
 */
public class XmlInputFormat extends FileInputFormat<LongWritable, Text> {

	public static final String START_TAG_KEY = "xmlinput.start";
	public static final String END_TAG_KEY = "xmlinput.end";

	@Override
	public RecordReader<LongWritable, Text> createRecordReader(InputSplit split, TaskAttemptContext context) {
		return new XmlRecordReader();
	}

	@Override
	protected boolean isSplitable(JobContext context, Path file) {
		// A file with a compression codec is kept whole, since its compressed stream cannot be
		// entered at an arbitrary byte offset.
		return new CompressionCodecFactory(context.getConfiguration()).getCodec(file) == null;
	}

	public static class XmlRecordReader extends RecordReader<LongWritable, Text> {
		private byte[] startTag;
		private byte[] endTag;
		private long start;
		private long end;
		private long pos;
		private InputStream in;
		private final DataOutputBuffer buffer = new DataOutputBuffer();
		/**
		 * Key and value are reused across calls, so a caller keeps a record only by copying it
		 * before the next call.
		 */
		private final LongWritable key = new LongWritable();
		private final Text value = new Text();

		@Override
		public void initialize(InputSplit genericSplit, TaskAttemptContext context) throws IOException {
			FileSplit split = (FileSplit) genericSplit;
			Configuration conf = context.getConfiguration();
			startTag = conf.get(START_TAG_KEY).getBytes(StandardCharsets.UTF_8);
			endTag = conf.get(END_TAG_KEY).getBytes(StandardCharsets.UTF_8);
			Path file = split.getPath();
			FileSystem fs = file.getFileSystem(conf);
			FSDataInputStream fileIn = fs.open(file);
			CompressionCodec codec = new CompressionCodecFactory(conf).getCodec(file);
			if (codec == null) {
				start = split.getStart();
				end = start + split.getLength();
				fileIn.seek(start);
				in = new BufferedInputStream(fileIn);
			} else {
				start = 0;
				end = Long.MAX_VALUE;
				in = new BufferedInputStream(codec.createInputStream(fileIn));
			}
			pos = start;
		}

		@Override
		public boolean nextKeyValue() throws IOException {
			if (!readUntil(startTag, false))
				return false;
			// pos now lies just past the start tag: with a 10-byte tag whose first byte is at
			// offset 100, pos is 110 and the key is 100.
			key.set(pos - startTag.length);
			buffer.reset();
			// The start tag was matched outside the record and never copied, so it is written back
			// here.
			buffer.write(startTag);
			if (!readUntil(endTag, true))
				return false;
			value.set(buffer.getData(), 0, buffer.getLength());
			return true;
		}

		/**
		 * Reads up to and including the next match of tag, copying the bytes read into buffer when
		 * inRecord. Outside a record no match may begin at or after the split's end.
		 */
		private boolean readUntil(byte[] tag, boolean inRecord) throws IOException {
			int matched = 0;
			while (true) {
				// This is tested only between matches, so a start tag that begins before end is
				// read to completion even when it runs across end.
				if (!inRecord && matched == 0 && pos >= end)
					return false;
				int b = in.read();
				if (b == -1)
					return false;
				pos++;
				if (inRecord)
					buffer.write(b);
				if (b == (tag[matched] & 0xff)) {
					if (++matched == tag.length)
						return true;
				} else {
					// A mismatching byte may itself begin a new match: with tag "<a>" and input
					// "<<a>", the second '<' restarts the count at 1.
					matched = b == (tag[0] & 0xff) ? 1 : 0;
				}
			}
		}

		@Override
		public LongWritable getCurrentKey() {
			return key;
		}

		@Override
		public Text getCurrentValue() {
			return value;
		}

		@Override
		public float getProgress() {
			// This is the fraction of the split consumed, capped at 1 because a record may be read
			// past end; start 0, end 100 and pos 50 give 0.5.
			return end == start ? 1.0f : Math.min(1.0f, (pos - start) / (float) (end - start));
		}

		@Override
		public void close() throws IOException {
			in.close();
		}
	}
}
