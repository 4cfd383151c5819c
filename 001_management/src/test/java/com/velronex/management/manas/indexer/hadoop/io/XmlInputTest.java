/*
 * Tests two pieces of the indexer's XML input. One test reads a file in byte-range splits with the
 * XML record reader and checks which split returns each record. The other runs a geo parser that
 * turns location XML into one field map per id. The read helper sets the start and end tags in the
 * configuration and initializes a reader on a single FileSplit. It then drains the reader into
 * "offset:record" strings, where the key is the byte offset at which the record's start tag
 * begins.
 */
package com.velronex.management.manas.indexer.hadoop.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.velronex.management.manas.indexer.parser.GeoDataXmlParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptID;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.mapreduce.task.TaskAttemptContextImpl;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XmlInputTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final String A = "<location><id>1</id><name>Blue Cafe</name><address><latitude>40.5</latitude><longitude>-73.9</longitude></address></location>";
	private static final String B = "<location><id>2</id><name>Red Inn</name></location>";

	private List<String> read(File file, long start, long length) throws Exception {
		Configuration conf = new Configuration();
		conf.set("xmlinput.start", "<location>");
		conf.set("xmlinput.end", "</location>");
		// The reader is created without a split or context; both are handed over in the initialize
		// call below.
		RecordReader<LongWritable, Text> reader = new XmlInputFormat().createRecordReader(null, null);
		reader.initialize(new FileSplit(new Path(file.getAbsolutePath()), start, length, null),
				new TaskAttemptContextImpl(conf, new TaskAttemptID()));
		List<String> records = new ArrayList<String>();
		while (reader.nextKeyValue())
			records.add(reader.getCurrentKey().get() + ":" + reader.getCurrentValue());
		reader.close();
		return records;
	}

	@Test
	public void recordsBelongToTheSplitTheirStartTagBeginsIn() throws Exception {
		File file = tmp.newFile("in.xml");
		String head = "<locations>\n";
		Files.write(file.toPath(), (head + A + "\n" + B + "\n</locations>\n").getBytes(StandardCharsets.UTF_8));
		// the first split ends inside record A, the second one inside B's start tag
		long cut = head.length() + 20;
		// Byte offset of B's start tag. With the 12-character head, that is 12 + A.length() + 1,
		// the extra byte being the newline after A.
		long bStart = head.length() + A.length() + 1;
		// The first split covers bytes 0 to 31 of the file. A's start tag begins at 12, so the
		// split returns all of A, keyed 12, even though A runs past byte 31.
		List<String> first = read(file, 0, cut);
		// This split ends three bytes into "<location>" of B, yet it still returns the whole of B
		// because B's start tag begins inside it.
		List<String> second = read(file, cut, bStart + 3 - cut);
		List<String> third = read(file, bStart + 3, file.length() - bStart - 3);
		assertEquals(List.of(head.length() + ":" + A), first);
		assertEquals(List.of(bStart + ":" + B), second);
		// The third split begins partway into B's start tag, and no complete start tag follows, so
		// it yields nothing.
		assertEquals(List.of(), third);
	}

	@Test
	public void geoParserMakesOneDocumentPerLocationAndLeavesOutMissingFields() throws Exception {
		Map<String, Map<String, String>> docs = new GeoDataXmlParser().parse("<locations>" + A + B + "</locations>");
		// Keys are the location ids, in the order the locations appear in the input.
		assertEquals(List.of("1", "2"), new ArrayList<String>(docs.keySet()));
		// The parser maps name to title, and the latitude and longitude inside address to lat and
		// lng.
		assertEquals(Map.of("id", "1", "title", "Blue Cafe", "lat", "40.5", "lng", "-73.9"), docs.get("1"));
		assertEquals(Map.of("id", "2", "title", "Red Inn"), docs.get("2"));
		// B has no address, so the lat key is absent rather than present with an empty value.
		assertFalse(docs.get("2").containsKey("lat"));
	}
}
