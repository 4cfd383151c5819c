/*
 * Writes two key/value pairs through the record writer of ProtocolOutputFormat, then checks the
 * two files named after the task attempt. The ".data" file must hold the values' bytes back to
 * back. The ".index" file must hold, for each record in write order, the Text key, then an int
 * offset into the data file, then an int length, with nothing left over.
 */
package com.velronex.management.manas.indexer.hadoop.mapred;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.velronex.management.manas.indexer.hadoop.io.CompressedTextWritable;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.TaskAttemptID;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.task.TaskAttemptContextImpl;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.io.Writable;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProtocolOutputFormatTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void indexHoldsKeyOffsetAndLengthOfEachValueInData() throws Exception {
		Job job = Job.getInstance(new Configuration());
		File out = new File(tmp.getRoot(), "out");
		FileOutputFormat.setOutputPath(job, new Path(out.getAbsolutePath()));
		// Output file names are built from this attempt id's string form.
		TaskAttemptID attempt = TaskAttemptID.forName("attempt_1_0001_r_000000_0");
		TaskAttemptContext context = new TaskAttemptContextImpl(job.getConfiguration(), attempt);
		RecordWriter<WritableComparable, Writable> writer = new ProtocolOutputFormat().getRecordWriter(context);
		CompressedTextWritable first = new CompressedTextWritable("first value");
		CompressedTextWritable second = new CompressedTextWritable("second");
		writer.write(new Text("a"), first);
		writer.write(new Text("bb"), second);
		// The files are read only after the writer is closed.
		writer.close(context);

		byte[] data = Files.readAllBytes(new File(out, attempt + ".data").toPath());
		DataInputStream index = new DataInputStream(
				new ByteArrayInputStream(Files.readAllBytes(new File(out, attempt + ".index").toPath())));
		Text key = new Text();
		int offset = 0;
		// Expected records in write order, each with the bytes its value must occupy in the data
		// file. The offset starts at 0 for the first record; the second record's offset equals the
		// first value's byte length.
		for (Object[] record : new Object[][] { { "a", first.toBytes() }, { "bb", second.toBytes() } }) {
			byte[] value = (byte[]) record[1];
			key.readFields(index);
			assertEquals(record[0], key.toString());
			assertEquals(offset, index.readInt());
			assertEquals(value.length, index.readInt());
			assertArrayEquals(value, Arrays.copyOfRange(data, offset, offset + value.length));
			offset += value.length;
		}
		// The data file holds exactly the two values, and the index holds no entry after the
		// second.
		assertEquals(data.length, offset);
		assertEquals(0, index.available());
	}
}
