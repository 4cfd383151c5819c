/*
 * Assigns each document a numeric internal id and writes sequence files of
 * (HashAndInternalIDWritable, DocFeaturesWritable), the record type that both forward index jobs
 * read. MyMap wraps each input hash in a key with id 0 and passes the features through unchanged.
 * The shuffle groups and sorts by that key. Each Reduce task then overwrites the id with a counter
 * that starts from its task number and steps by the reducer count, so ids from different tasks
 * never collide. Because of this, the ids depend on the sort order and on -r.
 */
package com.velronex.management.manas.indexer.hadoop;

import com.velronex.management.manas.indexer.hadoop.io.DocFeaturesWritable;
import com.velronex.management.manas.indexer.hadoop.io.HashAndInternalIDWritable;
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
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.Partitioner;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.SequenceFileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.SequenceFileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * Assigns sequential internal ids to documents keyed by their hash.
 * 
 * 
 */
public class IndexerInternalSequenceJob extends Configured implements Tool {

	public static class Partition implements Partitioner<Writable, Writable> {
		public int getPartition(Writable key, Writable value, int numPartitions) {
			// Same computation as in ForwardIndexJob, written against the older mapred Partitioner
			// interface.
			int hashOfHash = (int) JenkinsHash.hash(((HashAndInternalIDWritable) key).getHash());
			return hashOfHash % numPartitions;
		}

		/**
		 * The mapred interface requires configure; this partitioner has nothing to read from the
		 * job.
		 */
		public void configure(JobConf job) {
		}

	}

	public static class MyMap extends Mapper<Text, DocFeaturesWritable, HashAndInternalIDWritable, DocFeaturesWritable> {
		//TODO can hadoop contexts have state since they are long lived?
		long docSequence = 1;

		public void map(Text k, DocFeaturesWritable input, Mapper.Context context) throws IOException {

			// The id starts as 0; Reduce overwrites it before anything reaches the output.
			HashAndInternalIDWritable hashAndInternal = new HashAndInternalIDWritable(k.toString(), 0);
			try {
				context.write(hashAndInternal, input);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Counts every value in arrival order: keys A (two values) then B (one value) get 1, 2, 3. With
	 * N reduce tasks, task p counts p + 1, p + 1 + N, p + 1 + 2N, ..., so ids stay distinct.
	 */
	public static class Reduce extends Reducer<HashAndInternalIDWritable, DocFeaturesWritable, HashAndInternalIDWritable, DocFeaturesWritable> {

		/**
		 * Only a placeholder; setup replaces it before the first reduce call.
		 */
		long docSequence = 1;

		@Override
		protected void setup(Context context) {
			// Task ids count from 0, so task 0 starts at 1 and task 1 at 2.
			docSequence = context.getTaskAttemptID().getTaskID().getId() + 1;
		}

		protected void reduce(HashAndInternalIDWritable key, Iterable<DocFeaturesWritable> values, Context context) throws IOException,
		        InterruptedException {

			Iterator<DocFeaturesWritable> i = values.iterator();

			while (i.hasNext()) {
				// next() reads the next key into the same key object, so the id is set after it.
				DocFeaturesWritable doc = i.next();
				// The same key object is updated and written for each value; write serializes it
				// at once, so each output record keeps its own id.
				key.setInternalId(docSequence);
				docSequence += context.getNumReduceTasks();
				context.write(key, doc);
			}
		}
	}

	static int printUsage() {
		System.out.println("Manas " + IndexerInternalSequenceJob.class.getSimpleName());
		ToolRunner.printGenericCommandUsage(System.out);
		return -1;
	}

	private static org.apache.commons.cli.Options options = new org.apache.commons.cli.Options();

	private static int help() {
		HelpFormatter formatter = new HelpFormatter();
		formatter.printHelp("Manas " + IndexerInternalSequenceJob.class.getSimpleName(), options);
		return -1;
	}

	public int run(String[] args) throws Exception {

		options.addOption("i", "inputPaths", true, "Input paths, comma separated [Required]");
		options.addOption("o", "outputPath", true, "Output path [Required]");
		options.addOption("r", "numReduceTasks", true, "Number of map tasks to launch");
		options.addOption("m", "numMapTasks", true, "Number of map tasks to launch");

		CommandLineParser parser = new PosixParser();

		CommandLine line;
		try {
			line = parser.parse(options, args);
		} catch (ParseException exp) {
			return help();
		}

		String inputPathsOption = line.getOptionValue("inputPaths");
		String outputPathOption = line.getOptionValue("outputPath");

		Configuration conf = getConf();

		Job job = new Job(conf);
		job.setJobName("IndexerInternalSequenceJob(Manas)");

		job.setJarByClass(getClass());
		// Input sequence files must hold Text keys and DocFeaturesWritable values to match MyMap's
		// types.
		job.setInputFormatClass(SequenceFileInputFormat.class);

		job.setOutputFormatClass(SequenceFileOutputFormat.class);
		// Because no map output classes are set, Hadoop uses these output classes for the map
		// output too, and they match MyMap's emitted types.
		job.setOutputKeyClass(HashAndInternalIDWritable.class);
		job.setOutputValueClass(DocFeaturesWritable.class);

		job.setMapperClass(MyMap.class);
		job.setReducerClass(Reduce.class);

		line.getOptionValue("numMapTasks");
		String numReduceTasksOption = line.getOptionValue("numReduceTasks");
		// The reducer count also sets the id stride in Reduce, so two reducers hand out 1, 3, 5
		// and 2, 4, 6.
		if (null != numReduceTasksOption) {
			job.setNumReduceTasks(Integer.parseInt(numReduceTasksOption));
		}

		// Comma-separated -i values become several input paths.
		FileInputFormat.setInputPaths(job, inputPathsOption);
		System.out.println("Input paths: " + inputPathsOption);

		FileOutputFormat.setOutputPath(job, new Path(outputPathOption));
		System.out.println("Output path: " + outputPathOption);

		// Blocks while printing progress; the result is 0 on success and 1 on failure.
		return job.waitForCompletion(true) ? 0 : 1;

	}

	public static void main(String[] args) throws Exception {
		// ToolRunner folds generic Hadoop options into the Configuration before run parses the
		// rest.
		int res = ToolRunner.run(new Configuration(), new IndexerInternalSequenceJob(), args);
		System.exit(res);
	}

}
