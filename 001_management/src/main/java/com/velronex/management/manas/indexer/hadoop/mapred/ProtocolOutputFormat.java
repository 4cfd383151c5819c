/*
 * Writes reducer output as two files per task attempt in the job's output directory. The data file
 * holds each value's serialized bytes back to back. The index file holds, per record, the
 * serialized key followed by the value's start offset and its length, each as 4 bytes. A reader
 * can find a key in the index and then read length bytes from offset in the data file.
 */
package com.velronex.management.manas.indexer.hadoop.mapred;

import com.velronex.management.manas.indexer.hadoop.io.ProtocolWritable;
import com.velronex.management.protocol.ProtocolUtils;

import java.io.IOException;

import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;

public class ProtocolOutputFormat extends FileOutputFormat<WritableComparable, Writable> {
	@Override
	public RecordWriter<WritableComparable, Writable>
	getRecordWriter(final TaskAttemptContext job)
			throws IOException, InterruptedException {
		Path outputPath = FileOutputFormat.getOutputPath(job);


		FileSystem fs = outputPath.getFileSystem(job.getConfiguration());
		if (!fs.exists(outputPath)) {
			System.out.println("Output directory (" + outputPath + ") doesn't exist, creating");
			fs.mkdirs(outputPath);
		}

		// Naming both files after the task attempt ID gives every attempt its own pair of files.
		Path fileIndex = new Path(outputPath, job.getTaskAttemptID() + ".index");
		final FSDataOutputStream fsOutIndex = fs.create(fileIndex);
		Path fileData = new Path(outputPath, job.getTaskAttemptID() + ".data");
		final FSDataOutputStream fsOutData = fs.create(fileData);


		return new RecordWriter<WritableComparable, Writable>() {
			private byte[] bytes = new byte[4];

			@Override
			public void write(WritableComparable key, Writable v) throws IOException, InterruptedException {
				// The position before the write is where this value starts; it is stored as an
				// int, so a position beyond Integer.MAX_VALUE is rejected instead of being
				// truncated.
				long pos = fsOutData.getPos();

				if (pos > Integer.MAX_VALUE) {
					throw new IllegalStateException("Data file has grown beyond 2G");
				}

				key.write(fsOutIndex);
				ProtocolUtils.intToByteArray((int) pos, bytes, 0);
				fsOutIndex.getWrappedStream().write(bytes);

				// Values must be ProtocolWritable; any other Writable fails here with a
				// ClassCastException.
				byte[] valueBytes = ((ProtocolWritable) v).toBytes();
				fsOutData.write(valueBytes);

				ProtocolUtils.intToByteArray(valueBytes.length, bytes, 0);
				fsOutIndex.getWrappedStream().write(bytes);
			}


			public void close(TaskAttemptContext context) throws IOException, InterruptedException {
				fsOutIndex.close();
				fsOutData.close();
			}
		};
	}
}
