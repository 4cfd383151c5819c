/*
 * Runs a pass-through MapReduce job over SequenceFile records with Text keys and
 * DocFeaturesWritable values. The mapper and the reducer both re-emit each record unchanged, so
 * the job's only effect is to regroup and re-sort the records by key across the reduce tasks
 * chosen with -r, writing them back as SequenceFiles. main hands the arguments to ToolRunner,
 * which applies generic Hadoop options to the Configuration and then calls run; run parses the job
 * options, configures the Job and blocks until it finishes.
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
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.SequenceFileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.SequenceFileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class IndexerPartitioner extends Configured implements Tool {
	public static class MyMap extends Mapper<Text, DocFeaturesWritable, Text, DocFeaturesWritable> {
		@Override
		public void map(Text k, DocFeaturesWritable input, Context context) throws IOException {
			// The map signature declares only IOException, so the InterruptedException that write
			// can throw is caught and printed here, and that record is not emitted.
			try {
				context.write(k, input);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	public static class Reduce extends Reducer<Text, DocFeaturesWritable, Text, DocFeaturesWritable> {
		@Override
		public void reduce(Text key, Iterable<DocFeaturesWritable> values, Context context) throws IOException {
			// Every value under a key is written, so duplicate keys keep all their records; within
			// each output file, records come out in key order.
			Iterator<DocFeaturesWritable> i = values.iterator();
			while (i.hasNext()) {
				try {
					context.write(key, i.next());
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Prints the tool name and ToolRunner's generic option help, returning -1 for use as a failure
	 * status.
	 */
	static int printUsage() {
		System.out.println("Manas IndexerPartitioner");
		ToolRunner.printGenericCommandUsage(System.out);
		return -1;
	}

	private static Options options = new Options();

	private static int help() {
		HelpFormatter formatter = new HelpFormatter();
		formatter.printHelp("Manas IndexerPartitioner", options);
		return -1;
	}

	public int run(String[] args) throws Exception {
		options.addOption("m", "numMapTasks", true,
				"Number of map tasks to launch NOTE: THIS IS THE NUMBER OF PARTITIONS");
		options.addOption("r", "numReduceTasks", true, "Number of map tasks to launch");
		options.addOption("i", "inputPaths", true, "Input paths, comma separated [Required]");
		options.addOption("o", "outputPath", true, "Output path [Required]");

		// create the parser
		CommandLineParser parser = new PosixParser();
		CommandLine line;
		try {
			// parse the command line arguments
			line = parser.parse(options, args);
		} catch (ParseException exp) {

			// An unparseable command line prints the option help and returns -1 without submitting
			// any job, so main exits with that status.
			return help();
		}

		String numMapTasksOption = line.getOptionValue("numMapTasks");
		String numReduceTasksOption = line.getOptionValue("numReduceTasks");
		String inputPathsOption = line.getOptionValue("inputPaths");
		String outputPathOption = line.getOptionValue("outputPath");

		// create Job and Config

		Job job = new Job(getConf());

		job.setJobName("IndexerPartitioner(Manas)");
		job.setJarByClass(this.getClass());

		// Input and output are both SequenceFiles, so the input must hold Text keys and
		// DocFeaturesWritable values to match the types declared below.
		job.setInputFormatClass(SequenceFileInputFormat.class);
		job.setOutputFormatClass(SequenceFileOutputFormat.class);

		// No separate map output classes are set, so these also serve as the mapper's output
		// types, which MyMap matches.
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(DocFeaturesWritable.class);

		job.setMapperClass(MyMap.class);
		job.setReducerClass(Reduce.class);
		// Without -r the reduce count comes from the Configuration; a non-numeric value makes
		// parseInt throw out of run.
		if (null != numReduceTasksOption)
			job.setNumReduceTasks(Integer.parseInt(numReduceTasksOption));

		FileInputFormat.setInputPaths(job, inputPathsOption);
		System.out.println("Input paths: " + inputPathsOption);

		Path path = new Path(outputPathOption);
		FileOutputFormat.setOutputPath(job, path);
		System.out.println("Output path: " + outputPathOption);

		// Blocks until the job ends and prints its progress; success maps to exit status 0, and
		// anything else maps to 1.
		boolean success = job.waitForCompletion(true);

		return success ? 0 : 1;
	}

	public static void main(String[] args) throws Exception {
		int res = ToolRunner.run(new Configuration(), new IndexerPartitioner(), args);
		System.exit(res);
	}

}
