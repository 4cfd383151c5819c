/*
 * Turns sequence-file records of (HashAndInternalIDWritable, DocFeaturesWritable) into text lines
 * of "hash<TAB>internal id", grouped by hash. MyMap drops the document features and emits the hash
 * as the key and the id as decimal text. Reduce re-emits every pair unchanged, and it also runs as
 * the combiner; that works because its input and output types are both Text/Text. run parses -i
 * and -o, wires these classes into a single-reducer job and blocks until the job finishes.
 */
package com.velronex.management.manas.indexer.hadoop;

import com.velronex.management.manas.indexer.hadoop.io.DocFeaturesWritable;
import com.velronex.management.manas.indexer.hadoop.io.HashAndInternalIDWritable;
import com.velronex.management.manas.indexer.hadoop.util.ValueSorter;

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
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * Writes a Forward Index
 * 
 * 
 */
public class ForwardIndexByHashJob extends Configured implements Tool {


	public static class MyMap extends Mapper<HashAndInternalIDWritable, DocFeaturesWritable, Text, Text> {
		/**
		 * The two Text holders are reused across map calls; context.write serializes the pair at
		 * once, so refilling them later does not change records already emitted.
		 */
		private static final Text hashOut = new Text();
		private static final Text docId = new Text();

		@Override
		public void map(HashAndInternalIDWritable k, DocFeaturesWritable input, Mapper.Context context) throws IOException {
			// Concatenating with "" yields the decimal form of the id, so id 42 is written as the
			// text "42".
			docId.set(k.getInternalId() + "");
			hashOut.set(k.getHash());
			try {
				context.write(hashOut, docId);
			} catch (InterruptedException e) {
				// An interrupted write is only printed to standard error; map then returns and the
				// task moves on to the next record.
				e.printStackTrace();
			}

		}
	}

	public static class Reduce extends Reducer<Text, Text, Text, Text> {
		/**
		 * Reused output key, refilled from the group key before each write.
		 */
		Text valueText = new Text();
		ValueSorter sorter;

		@Override
		public void reduce(Text key, Iterable<Text> values, Context context) throws IOException {
			Iterator<Text> i = values.iterator();
			// Each id in the group becomes its own output line, so a hash shared by three
			// documents yields three lines with the same hash.
			while (i.hasNext()) {
				Text valOut = i.next();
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
		System.out.println("Manas ForwardIndexByHashJob");
		ToolRunner.printGenericCommandUsage(System.out);
		return -1;
	}

	private static org.apache.commons.cli.Options options = new org.apache.commons.cli.Options();

	/**
	 * Prints usage for the options registered so far; the -1 it returns is passed back by run and
	 * becomes the exit status in main.
	 */
	private static int help() {
		HelpFormatter formatter = new HelpFormatter();
		formatter.printHelp("Manas ForwardIndexByHashJob", options);
		return -1;
	}

	public int run(String[] args) throws Exception {

		options.addOption("m", "numMapTasks", true, "Number of map tasks to launch");
		options.addOption("i", "inputPaths", true, "Input paths, comma separated [Required]");
		options.addOption("o", "outputPath", true, "Output path [Required]");

		CommandLineParser parser = new PosixParser();

		CommandLine line;
		try {
			// PosixParser throws ParseException for unknown options, among other errors, and run
			// then ends with the help text instead of starting a job.
			line = parser.parse(options, args);
		} catch (ParseException exp) {
			return help();
		}

		line.getOptionValue("numMapTasks");
		String inputPathsOption = line.getOptionValue("inputPaths");
		String outputPathOption = line.getOptionValue("outputPath");

		Configuration conf = getConf();

		Job job = new Job(conf);
		job.setJobName("ForwardIndexByHashJob(Manas)");

		job.setJarByClass(getClass());
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);

		job.setInputFormatClass(SequenceFileInputFormat.class);
		job.setOutputFormatClass(TextOutputFormat.class);

		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);

		job.setMapperClass(MyMap.class);
		// Reduce emits its input pairs untouched, so running it as a combiner leaves the final
		// output the same.
		job.setCombinerClass(Reduce.class);
		job.setReducerClass(Reduce.class);
		// With one reducer, all pairs go to a single output file, ordered by the byte order of the
		// hash text.
		job.setNumReduceTasks(1);

		// The String overload splits the value on commas, so "a,b" registers two input paths.
		FileInputFormat.setInputPaths(job, inputPathsOption);
		System.out.println("Input paths: " + inputPathsOption);

		FileOutputFormat.setOutputPath(job, new Path(outputPathOption));
		System.out.println("Output path: " + outputPathOption);

		// true makes the client print progress while it waits; success maps to 0 and failure to 1.
		return job.waitForCompletion(true) ? 0 : 1;

	}

	public static void main(String[] args) throws Exception {
		// ToolRunner moves generic Hadoop options such as -D into the Configuration before calling
		// run with the remaining arguments.
		int res = ToolRunner.run(new Configuration(), new ForwardIndexByHashJob(), args);
		System.exit(res);
	}

}
