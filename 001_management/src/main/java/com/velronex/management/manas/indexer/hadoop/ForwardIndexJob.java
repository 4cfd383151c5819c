/*
 * Writes the id-to-hash direction of the forward index: each sequence record of
 * (HashAndInternalIDWritable, DocFeaturesWritable) becomes an "id<TAB>hash" text line. MyMap emits
 * the internal id as a LongWritable key with the hash as the value. The shuffle therefore sorts
 * numerically by id, and each Reduce task writes its lines in ascending id order. The reducer
 * count comes from -r when it is given. Partition computes a partition from the hash string of a
 * HashAndInternalIDWritable key.
 */
package com.velronex.management.manas.indexer.hadoop;

import com.velronex.management.manas.indexer.hadoop.io.DocFeaturesWritable;
import com.velronex.management.manas.indexer.hadoop.io.HashAndInternalIDWritable;
import com.velronex.management.manas.indexer.hadoop.util.ValueSorter;
import com.velronex.utility.JenkinsHash;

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
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Partitioner;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.SequenceFileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * Pulls apart and writes a Forward Index
 * 
 * 
 */
public class ForwardIndexJob extends Configured implements Tool {

	public static class Partition extends Partitioner<Writable, Writable> {
		public int getPartition(Writable key, Writable value, int numPartitions) {
			// Casting the long Jenkins hash to int keeps its low 32 bits, and the remainder picks
			// the partition: 17 with 4 partitions gives 1. Equal hash strings always land in the
			// same partition. A key of any other type makes the cast throw ClassCastException.
			int hashOfHash = (int) JenkinsHash.hash(((HashAndInternalIDWritable) key).getHash());
			return hashOfHash % numPartitions;
		}

	}

	public static class MyMap extends Mapper<HashAndInternalIDWritable, DocFeaturesWritable, LongWritable, Text> {

		private static final Text hashOut = new Text();
		/**
		 * A numeric key orders ids as numbers, so 2 comes before 10; as text, "10" would sort
		 * before "2".
		 */
		private static final LongWritable docId = new LongWritable();

		public void map(HashAndInternalIDWritable k, DocFeaturesWritable input, Mapper.Context context) throws IOException {

			docId.set(k.getInternalId());
			hashOut.set(k.getHash());
			try {
				// The key and value are in the opposite order from ForwardIndexByHashJob, which is
				// what makes this the id-keyed index.
				context.write(docId, hashOut);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}
	}

	public static class Reduce extends Reducer<LongWritable, Text, Text, Text> {
		/**
		 * Reused output key, refilled before each write.
		 */
		Text valueText = new Text();
		ValueSorter sorter;

		public void reduce(LongWritable key, Iterable<Text> values, Reducer.Context context) throws IOException {

			Iterator<Text> i = values.iterator();

			while (i.hasNext()) {
				Text valOut = i.next();
				// LongWritable.toString gives the decimal id, so the text output sorts by number
				// only within each reducer's already sorted stream.
				valueText.set(key.toString());
				try {
					context.write(valueText, valOut);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

	}

	static int printUsage() {
		System.out.println("Manas ForwardIndexJob");
		ToolRunner.printGenericCommandUsage(System.out);
		return -1;
	}

	private static org.apache.commons.cli.Options options = new org.apache.commons.cli.Options();

	private static int help() {
		HelpFormatter formatter = new HelpFormatter();
		formatter.printHelp("Manas ForwardIndexJob", options);
		return -1;
	}

	public int run(String[] args) throws Exception {

		options.addOption("m", "numMapTasks", true, "Number of map tasks to launch");
		// Optional; when it is absent, the job keeps whatever reducer count the configuration
		// holds, for example one passed with -D.
		options.addOption("r", "numReduceTasks", true, "Number of map tasks to launch");
		options.addOption("i", "inputPaths", true, "Input paths, comma separated [Required]");
		options.addOption("o", "outputPath", true, "Output path [Required]");

		CommandLineParser parser = new PosixParser();

		CommandLine line;
		try {
			line = parser.parse(options, args);
		} catch (ParseException exp) {
			return help();
		}

		line.getOptionValue("numMapTasks");
		String numReduceTasksOption = line.getOptionValue("numReduceTasks");
		String inputPathsOption = line.getOptionValue("inputPaths");
		String outputPathOption = line.getOptionValue("outputPath");

		Configuration conf = getConf();

		Job job = new Job(conf);
		job.setJobName("ForwardIndexJob(Manas)");

		job.setJarByClass(getClass());
		job.setMapOutputKeyClass(LongWritable.class);
		job.setMapOutputValueClass(Text.class);

		job.setInputFormatClass(SequenceFileInputFormat.class);
		job.setOutputFormatClass(TextOutputFormat.class);
		job.setMapOutputKeyClass(LongWritable.class);
		job.setMapOutputValueClass(Text.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);

		job.setMapperClass(MyMap.class);
		job.setReducerClass(Reduce.class);

		// A non-numeric -r value makes parseInt throw NumberFormatException out of run before the
		// job is submitted.
		if (null != numReduceTasksOption) {
			job.setNumReduceTasks(Integer.parseInt(numReduceTasksOption));
		}

		// A comma-separated -i value becomes several input paths.
		FileInputFormat.setInputPaths(job, inputPathsOption);
		System.out.println("Input paths: " + inputPathsOption);

		FileOutputFormat.setOutputPath(job, new Path(outputPathOption));
		System.out.println("Output path: " + outputPathOption);

		// Blocks until the job ends; the result is 0 on success and 1 on failure.
		return job.waitForCompletion(true) ? 0 : 1;

	}

	public static void main(String[] args) throws Exception {
		// ToolRunner applies generic Hadoop options to the Configuration before run sees the
		// remaining arguments.
		int res = ToolRunner.run(new Configuration(), new ForwardIndexJob(), args);
		System.exit(res);
	}

}
