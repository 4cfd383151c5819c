package com.velronex.management.manas.indexer.hadoop;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.util.ReflectionUtils;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * Test helpers: input files, job runs in local mode, and reading a job's output back.
 */
public class JobFixtures {

	public static int run(Tool tool, String... args) throws Exception {
		return ToolRunner.run(new Configuration(), tool, args);
	}

	public static File write(File file, String... lines) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), (String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/** A SequenceFile of Text keys and values, given as key, value, key, value ... */
	public static File writeTextSeq(File file, String... keysAndValues) throws Exception {
		SequenceFile.Writer writer = SequenceFile.createWriter(new Configuration(),
				SequenceFile.Writer.file(new Path(file.getAbsolutePath())), SequenceFile.Writer.keyClass(Text.class),
				SequenceFile.Writer.valueClass(Text.class));
		for (int i = 0; i < keysAndValues.length; i += 2)
			writer.append(new Text(keysAndValues[i]), new Text(keysAndValues[i + 1]));
		writer.close();
		return file;
	}

	/** The lines of every part file of a job's output directory, in part order. */
	public static List<String> lines(File dir) throws Exception {
		List<String> lines = new ArrayList<String>();
		for (File part : parts(dir))
			lines.addAll(Files.readAllLines(part.toPath(), StandardCharsets.UTF_8));
		return lines;
	}

	/** The "text<TAB>value" lines of a job's output as a map. */
	public static Map<String, String> table(File dir) throws Exception {
		Map<String, String> table = new LinkedHashMap<String, String>();
		for (String line : lines(dir)) {
			String[] cols = line.split("\t", 2);
			table.put(cols[0], cols[1]);
		}
		return table;
	}

	/** The records of every part file of a SequenceFile output directory: key, value, key, value ... */
	public static List<Writable> records(File dir) throws Exception {
		List<Writable> records = new ArrayList<Writable>();
		Configuration conf = new Configuration();
		for (File part : parts(dir)) {
			SequenceFile.Reader reader = new SequenceFile.Reader(conf,
					SequenceFile.Reader.file(new Path(part.getAbsolutePath())));
			while (true) {
				Writable key = (Writable) ReflectionUtils.newInstance(reader.getKeyClass(), conf);
				Writable value = (Writable) ReflectionUtils.newInstance(reader.getValueClass(), conf);
				if (!reader.next(key, value))
					break;
				records.add(key);
				records.add(value);
			}
			reader.close();
		}
		return records;
	}

	public static File[] parts(File dir) {
		File[] parts = dir.listFiles((d, name) -> name.startsWith("part-"));
		Arrays.sort(parts);
		return parts;
	}

	public static String part0(File dir) {
		return parts(dir)[0].getAbsolutePath();
	}
}
