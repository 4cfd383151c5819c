/*
 * Computes feature weights for document records in a MapReduce job. run ships a document-frequency
 * file and an ngram file to every task through the distributed cache. Each mapper's setup loads
 * both files into hash-to-count maps, and map hands each record's feature arrays and both maps to
 * a weight calculator, then writes the record on. In normal mode, Reduce is used as both combiner
 * and reducer, keeps one record per key and writes SequenceFiles; in debug mode, ReduceDebug
 * renders each record's features as a text line.
 */
package com.velronex.management.manas.indexer.hadoop;

import com.velronex.management.manas.indexer.hadoop.io.DocFeaturesWritable;
import com.velronex.manas.analysis.semanticanalysis.weightcalculator.original.DocumentWByFieldNgramsFeatureWeightCalculator;
import com.velronex.manas.analysis.semanticanalysis.weightcalculator.original.WeightCalculator;
import com.velronex.utility.JenkinsHash;

import gnu.trove.TLongIntHashMap;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Iterator;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.filecache.DistributedCache;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.SequenceFileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.SequenceFileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class IndexerWeightFeaturesJob extends Configured implements Tool {

	private static Options options = new Options();

	/**
	 * Reads one line byte by byte, appending each byte as one char with no charset decoding. It
	 * returns the number of bytes consumed, including the terminator, which may be \n, \r or \r\n.
	 * It returns 0 only when the stream is already at its end, because an empty line still returns
	 * 1. Example: cat, tab, 12, \r, \n returns 8 and appends "cat\t12". The buffer is only
	 * appended to, so the caller must supply a fresh one for each line.
	 */
	public static long readLine(InputStream in, StringBuffer line) throws IOException {
		long bytes = 0;
		while (true) {
			int b = in.read();
			if (b == -1)
				break;
			bytes += 1;
			byte c = (byte) b;
			if (c == '\n') {
				break;
			}
			if (c == '\r') {
				// this is a \r, is it followed by a \n?
				in.mark(1);
				byte nextC = (byte) in.read();
				if (nextC == '\n') {
					bytes += 1;
				} else {
					// No, then reset
					in.reset();
				}
				break;
			}
			if (line != null) {
				line.append((char) c);
			}
		}

		return bytes;
	}

	static int printUsage() {
		System.out.println("Manas IndexerWeightFeaturesJob");
		ToolRunner.printGenericCommandUsage(System.out);
		return -1;
	}

	private static int help() {
		HelpFormatter formatter = new HelpFormatter();
		formatter.printHelp("Manas IndexerWeightFeaturesJob", options);
		return -1;
	}

	public static void main(String[] args) throws Exception {
		int res = ToolRunner.run(new Configuration(), new IndexerWeightFeaturesJob(), args);
		System.exit(res);
	}

	public int run(String[] args) throws Exception {
		options.addOption("m", "numMapTasks", true, "Number of map tasks to launch");
		options.addOption("i", "inputPaths", true, "Input paths, comma separated [Required]");
		options.addOption("r", "numReduceTasks", true, "Number of map tasks to launch");
		options.addOption("f", "fields", true, "Fields to be used to augment DF hash");
		options.addOption("o", "outputPath", true, "Output path [Required]");
		options.addOption("d", "dfFsPath", true, "Document Frequency File (on dfs) [Required]");
		options.addOption("n", "ngramPath", true, "NGram File File (on dfs) [Required]");
		options.addOption("g", "debug", true, "debug");

		// create the parser
		CommandLineParser parser = new PosixParser();
		CommandLine line;
		try {
			// parse the command line arguments
			line = parser.parse(options, args);
		} catch (ParseException exp) {

			return help();
		}

		String numMapTasksOption = line.getOptionValue("numMapTasks");
		String inputPathsOption = line.getOptionValue("inputPaths");
		String outputPathOption = line.getOptionValue("outputPath");
		String documentFreqPathOption = line.getOptionValue("dfFsPath");
		String numReduceTasksOption = line.getOptionValue("numReduceTasks");
		String ngramPathOption = line.getOptionValue("ngramPath");
		String fieldsOption = line.getOptionValue("fields");

		String dbg = line.getOptionValue("debug");

		boolean debug = false;
		// Debug mode is on only when -g is given a value that parses as true, ignoring case.
		if (null != dbg && Boolean.parseBoolean(dbg)) {
			debug = true;
		}

		// create Job and Config

		Configuration conf = this.getConf();
		Job job = new Job(conf);

		job.setJobName("IndexerWeightFeaturesJob(Manas)");
		job.setJarByClass(this.getClass());

		job.setInputFormatClass(SequenceFileInputFormat.class);

		job.setOutputKeyClass(Text.class);
		// The map output value is DocFeaturesWritable in both modes; only the final value type
		// changes, to Text in debug mode.
		if (debug) {
			job.setMapOutputValueClass(DocFeaturesWritable.class);
			job.setOutputValueClass(Text.class);
		} else {
			job.setMapOutputValueClass(DocFeaturesWritable.class);
			job.setOutputValueClass(DocFeaturesWritable.class);
		}

		job.setMapperClass(MyMap.class);
		// Debug mode sets no output format and no combiner, so the job's default output format
		// applies. Normal mode can reuse Reduce as a combiner because its input and output types
		// are the same.
		if (debug) {
			job.setOutputValueClass(Text.class);
			job.setReducerClass(ReduceDebug.class);
		} else {
			job.setOutputFormatClass(SequenceFileOutputFormat.class);
			job.setCombinerClass(Reduce.class);
			job.setReducerClass(Reduce.class);
		}

		// Raises each task JVM's heap to 1024 MB, since every mapper holds both loaded maps in
		// memory.
		job.getConfiguration().set("mapred.child.java.opts", "-Xmx1024m");

		if (null != numReduceTasksOption)
			job.setNumReduceTasks(Integer.parseInt(numReduceTasksOption));

		// The fragment after # names the file's link in the task's working directory. setup reads
		// local cache file 0 as document frequencies and file 1 as ngrams, so these two calls must
		// stay in this order.
		DistributedCache.addCacheFile(new URI(documentFreqPathOption + "#df.txt"), job.getConfiguration());
		DistributedCache.addCacheFile(new URI(ngramPathOption + "#ngram.txt"), job.getConfiguration());

		FileInputFormat.setInputPaths(job, inputPathsOption);
		System.out.println("Input paths: " + inputPathsOption);

		Path path = new Path(outputPathOption);
		FileOutputFormat.setOutputPath(job, path);
		System.out.println("Output path: " + outputPathOption);

		System.out.println("Document Frequency (on DFS) path: " + documentFreqPathOption);
		System.out.println("NGRAM Frequency (on DFS) path: " + ngramPathOption);
		System.out.println("Indexer Fields: " + fieldsOption);

		boolean success = job.waitForCompletion(true);

		return success ? 0 : 1;
	}

	public static class MyMap extends Mapper<Text, DocFeaturesWritable, Text, DocFeaturesWritable> {
		/**
		 * Both maps are built once per task in setup and shared by all map calls of that task;
		 * their keys are JenkinsHash values of tokens.
		 */
		private TLongIntHashMap dfMap;
		private TLongIntHashMap ngramMap;
		private WeightCalculator wtCalculator;
		private Path[] localFiles;

		@Override
		protected void map(Text k, DocFeaturesWritable input, Context context) throws IOException,
				InterruptedException {
			// If a map was not loaded, the record is dropped and only a status message is left.
			if (dfMap == null) {
				context.setStatus("DFMap is null!");
				return;
			}

			if (ngramMap == null) {
				context.setStatus("ngramMap is null!");
				return;
			}

			// Trove's get returns 0 for an absent key, so when the df file has no line for this
			// literal token the count falls back to 100000. The value is only shown in the status
			// message below.
			long totalDocs = dfMap.get(JenkinsHash.hash("xxxxxtotalxxxxx"));
			if (totalDocs == 0) {
				totalDocs = 100000;
			}

			StringBuffer debug = new StringBuffer();
			long[] payloads = input.getPayloads();
			// Copies each integer payload into a float array of the same length, so payload 3
			// becomes 3.0f, as the term-frequency input of the calculator.
			float[] tfs = new float[payloads.length];
			for (int i=0; i < payloads.length; i++) {
				tfs[i] = payloads[i];
			}
			
			// The record's arrays, both maps and the debug buffer go to the calculator. The same
			// record object is then written, so whatever the calculator changes in those arrays is
			// what reaches output.
			wtCalculator.weightAndNormalize(input.getHashes(), input.getHashes(), input.getPayloads(), input.getTokens(), input.getPassthroughs(), tfs, dfMap, ngramMap, debug);
			
			// A record left with no feature hashes is still written; it is only flagged in the
			// task status.
			if (input.getHashes().length <= 0) {
				context.setStatus("NO FEATURES: Sample Key: " + k.toString() + " totalDocs: " + totalDocs);

			}
			context.write(k, input);
		}

		@Override
		public void setup(Context context) {
			try {
				// A failure here is rethrown so the task fails instead of running map with no
				// files.
				localFiles = DistributedCache.getLocalCacheFiles(context.getConfiguration());
			} catch (IOException e) {
				e.printStackTrace();
				throw new RuntimeException(e);
			}

			try {
				dfMap = loadMap(localFiles[0], null);
				ngramMap = loadMap(localFiles[1], null);

				wtCalculator = new DocumentWByFieldNgramsFeatureWeightCalculator();
			} catch (Exception e) {
				System.out.println("Could no load df or ngram files:");
				e.printStackTrace();
				throw new RuntimeException(e);
			}
		}

		/**
		 * Builds a map from tab-separated lines of token and count: the key is JenkinsHash of the
		 * first column and the value is the integer in the second, so "cat\t12" maps hash("cat")
		 * to 12. A line with no second column or a non-integer count throws inside the loop and is
		 * skipped without being counted. A repeated token, or two tokens with the same hash, keeps
		 * the last value read.
		 */
		public TLongIntHashMap loadMap(Path path, String extraFields) {
			try {
				TLongIntHashMap map = new TLongIntHashMap();
				// The cache files are local copies on the task node, so they are opened through
				// the local file system.
				FileSystem fs = FileSystem.getLocal(new Configuration());
				FSDataInputStream localFile = fs.open(path);
				StringBuffer line = new StringBuffer();

				String[] extraFieldNames = null;
				if (extraFields != null) {
					extraFieldNames = extraFields.split(",");
					System.out.println("Expanding by extra fields:" + extraFields);
				}

				int count = 0;
				// The loop stops only at end of file, since readLine returns at least 1 for any
				// line, including an empty one.
				while (IndexerWeightFeaturesJob.readLine(localFile, line) != 0) {
					// valid line
					String[] toks = line.toString().split("\t");
					if (toks.length < 1) {
						// Bad line.
						System.out.println("DF invalid:" + line);
						line = new StringBuffer();
						continue;
					}

					try {
						map.put(JenkinsHash.hash(toks[0]), Integer.parseInt(toks[1]));

						count++;
						if (count % 1000 == 0) {
							System.out.println("Sample:" + toks[0] + ":" + toks[1] + " = "
									+ JenkinsHash.hash(toks[0]) + ":" + Integer.parseInt(toks[1]));
						}
					} catch (Exception e) {

					}
					line = new StringBuffer();
				}
				System.out.println("NUM DF ENTRIES:" + count);
				localFile.close();
				return map;
			} catch (Exception e) {
				e.printStackTrace();
				throw new RuntimeException(e);
			}
		}
	}

	public static class Reduce extends Reducer<Text, DocFeaturesWritable, Text, DocFeaturesWritable> {
		/**
		 * Emits only the first value for each key.
		 */
		@Override
		protected void reduce(Text key, Iterable<DocFeaturesWritable> values, Context context) throws IOException,
				InterruptedException {
			// Because Reduce also runs as the combiner, each map task sends at most one record per
			// key; which record survives depends on the order in which values arrive.
			Iterator<DocFeaturesWritable> i = values.iterator();
			if (i.hasNext()) {
				DocFeaturesWritable doc = i.next();
				context.write(key, doc);
			}
		}
	}

	/**
	 * Writes the first record of each key as one text line of [hexHash:payload:token] groups; for
	 * example, hash 255, payload 4 and token cat give [ff:4:cat]. The hashes array sets the loop
	 * length, so payloads and tokens must be at least as long.
	 */
	public static class ReduceDebug extends Reducer<Text, DocFeaturesWritable, Text, Text> {
		@Override
		protected void reduce(Text key, Iterable<DocFeaturesWritable> values, Context context) throws IOException,
				InterruptedException {
			if (values.iterator().hasNext()) {
				DocFeaturesWritable doc = values.iterator().next();

				StringBuffer out = new StringBuffer();
				for (int i = 0; i < doc.getHashes().length; i++) {
					out.append("[" + Long.toHexString(doc.getHashes()[i]) + ":" + doc.getPayloads()[i] + ":"
							+ doc.getTokens()[i] + "]");
				}

				context.write(key, new Text(out.toString()));
			}
		}
	}
}
