/*
 * Runs a MapReduce lookup over sequence files of text keys and DocFeaturesWritable records,
 * keeping only records whose key equals the -k value. The run method stores that key in the job
 * configuration, where each mapper reads it in configure before any map call. A single reducer
 * then expands each matching record into one text line per hash and payload pair, written as
 * sequence-file output, so all matches end up in one output file.
 */
package com.velronex.management.manas.indexer.hadoop;

import com.velronex.management.manas.indexer.hadoop.io.DocFeaturesWritable;

import java.io.IOException;
import java.util.Iterator;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.FileOutputFormat;
import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.MapReduceBase;
import org.apache.hadoop.mapred.Mapper;
import org.apache.hadoop.mapred.OutputCollector;
import org.apache.hadoop.mapred.Reducer;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.mapred.RunningJob;
import org.apache.hadoop.mapred.SequenceFileInputFormat;
import org.apache.hadoop.mapred.SequenceFileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * Looks up documents by exact key and writes out their feature hashes and payloads.
 */
public class DistributedFeatureGrep extends Configured implements Tool {
	/**
	 * Filters records by exact key string; keyexact is only set in configure, so without -k it
	 * stays null and no record matches.
	 */
	public static class MyMap extends MapReduceBase implements
			Mapper<Text, DocFeaturesWritable, Text, DocFeaturesWritable> {

		private String keyexact;

		public void configure(JobConf job) {
			if (job.get("mapred.mapper.exactkey") != null) {
				keyexact = job.get("mapred.mapper.exactkey");
			}
		}

		public void map(Text k, DocFeaturesWritable input, OutputCollector<Text, DocFeaturesWritable> output,
				Reporter reporter) throws IOException {
			// The comparison is exact and case-sensitive on the key's string form.
			if (k.toString().equals(keyexact)) {																
				output.collect(k, input);																	
			}
		}
		@Override
		public void close() throws IOException {
			super.close();
		}
	}

	/**
	 * A reducer class that writes one text line per hash/payload pair of each input document.
	 */
	public static class Reduce extends MapReduceBase implements
			Reducer<Text, DocFeaturesWritable, Text, Text> {
		/**
		 * For each record, emits one value per hash under the same key. Example: hash 255 with
		 * payload 3 gives a tab, [ff], a tab, [3] and a newline; Long.toHexString prints negative
		 * hashes as unsigned 16-digit hex.
		 */
		public void reduce(Text key, Iterator<DocFeaturesWritable> values,
				OutputCollector<Text, Text> output, Reporter reporter)
				throws IOException {
			while (values.hasNext()) {
				DocFeaturesWritable f = values.next();

				long[] hashes = f.getHashes();
				long[] payloads = f.getPayloads();
				// Payloads are indexed by the hash count, so the payload array must be at least as
				// long as the hash array.
				for (int i = 0; i < hashes.length; i++) {
					String out = "\t[" + Long.toHexString(hashes[i]) + "]\t[" + payloads[i] + "]\n";	
					Text t = new Text();
					t.set(out);
					
					
					output.collect(key, t);
				}
			}
		}
	}

	static int printUsage() {
		System.out.println("Distributed Sardine-format Grep/Lookup");
		ToolRunner.printGenericCommandUsage(System.out);

		return -1;
	}

	private static Options options = new Options();

	private static int help() {
		HelpFormatter formatter = new HelpFormatter();
		formatter.printHelp("Distributed Sardine-format Grep/Lookup", options);
		return -1;

	}

	/**
	 * Parses options, configures the old-API job and waits for it; returns 0 only when the job
	 * completed successfully, and -1 otherwise or when option parsing fails.
	 */
	public int run(String[] args) throws Exception {

		options.addOption("m", "numMapTasks", true,
				"Number of map tasks to launch");
		options.addOption("i", "inputPaths", true,
				"Input paths, comma separated [Required]");
		options.addOption("o", "outputPath", true, "Output path [Required]");
		options.addOption("k", "key", true, "Unique paragraph key");

		CommandLineParser parser = new PosixParser();
		CommandLine line;
		try {
			line = parser.parse(options, args);
		} catch (ParseException exp) {
			return help();
		}

		String numMapTasksOption = line.getOptionValue("numMapTasks");
		String inputPathsOption = line.getOptionValue("inputPaths");
		String outputPathOption = line.getOptionValue("outputPath");
		String keyOption = line.getOptionValue("key");

		JobConf conf = new JobConf(getConf(), DFCalculatorJob.class);
		conf.setJobName("Distributed Sardine-format Grep/Lookup");

		conf.setInputFormat(SequenceFileInputFormat.class);
		conf.setOutputFormat(SequenceFileOutputFormat.class);

		conf.setMapOutputKeyClass(Text.class);
		conf.setMapOutputValueClass(DocFeaturesWritable.class);
		conf.setOutputKeyClass(Text.class);
		conf.setOutputValueClass(Text.class);

		conf.setMapperClass(MyMap.class);

		conf.setReducerClass(Reduce.class);

		// In the old API the map count is a hint; the input splits still decide how many map tasks
		// run.
		if (null != numMapTasksOption) {
			conf.setNumMapTasks(Integer.parseInt(numMapTasksOption));
		}
		// One reducer, so every matching record is collected into a single output file.
		conf.setNumReduceTasks(1);
		if (null != keyOption) {
			conf.set("mapred.mapper.exactkey", keyOption);
		}

		FileInputFormat.setInputPaths(conf, inputPathsOption);
		System.out.println("Input paths: " + inputPathsOption);

		FileOutputFormat.setOutputPath(conf, new Path(outputPathOption));
		System.out.println("Output path: " + outputPathOption);

		RunningJob job = JobClient.runJob(conf);

		if (job.isComplete() && job.isSuccessful()) {
			return 0;
		} else {
			return -1;
		}
	}

	public static void main(String[] args) throws Exception {
		int res = ToolRunner.run(new Configuration(),
				new DistributedFeatureGrep(), args);
		System.exit(res);
	}

}
