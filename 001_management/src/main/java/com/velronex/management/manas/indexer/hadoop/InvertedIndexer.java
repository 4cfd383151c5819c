/*
 * Builds a text inverted index from document feature records. The mapper turns each record, keyed
 * by a feature hash plus an internal document id, into one pair per feature: the feature hash, and
 * the document id with its payload. The framework groups these pairs by feature hash. For each
 * feature, the reducer writes a header line with the hash in hex, then one line per document in
 * the order the ValueSorter returns, then a 0/0 sentinel. run wires these into a job that reads
 * SequenceFiles and writes text.
 */
package com.velronex.management.manas.indexer.hadoop;

import com.velronex.management.manas.indexer.hadoop.io.DocFeaturesWritable;
import com.velronex.management.manas.indexer.hadoop.io.DocInstancePayloadWritable;
import com.velronex.management.manas.indexer.hadoop.io.HashAndInternalIDWritable;
import com.velronex.management.manas.indexer.hadoop.util.OSSortValueSorter;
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

public class InvertedIndexer extends Configured implements Tool {
	/**
	 * Partitions by the record's feature hash alone, so all records for one hash reach the same
	 * reducer whatever their document id. The hash is rehashed, cut to its low 32 bits and masked:
	 * a 32-bit result of -7 masks to 2147483641, which with 4 partitions gives 1. The key must be
	 * a HashAndInternalIDWritable or the cast throws.
	 */
	public static class Partition extends Partitioner<Writable, Writable> {
		@Override
		public int getPartition(Writable key, Writable value, int numPartitions) {
			int hashOfHash = (int)JenkinsHash.hash( ((HashAndInternalIDWritable)key).getHash() );
			
			// Clear the sign bit so the partition index is never negative.
			return (hashOfHash & Integer.MAX_VALUE) % numPartitions;
		}
		
	}
	
	public static class MyMap extends
			Mapper<HashAndInternalIDWritable, DocFeaturesWritable, LongWritable, DocInstancePayloadWritable> {
		/**
		 * Static and reused for every write; the map output collector serializes the key at write
		 * time, so resetting it on the next iteration does not alter pairs already written.
		 */
		private final static LongWritable inverseKey = new LongWritable();
		private final static LongWritable docId = new LongWritable();

		@Override
		public void map(HashAndInternalIDWritable k, DocFeaturesWritable input, Context context) throws IOException {
			long[] payloads = input.getPayloads();
			long[] hashes = input.getHashes();
			long lDocId = k.getInternalId();
			docId.set(lDocId);
			// hashes[0] and payloads[0] are read only in the non-empty branch, so a record with no
			// features never indexes past the end.
			if(payloads.length == 0)
				context.setStatus("NO PAYLOADS! docId: "+lDocId+" Hash: "+k.getHash()+" Num Features:"+payloads.length);
			else
				context.setStatus("docId: "+lDocId+" Hash: "+k.getHash()+" Num Features:"+payloads.length+" sample:"+hashes[0]+":"+payloads[0]);
			
			// Need to reverse it.
			// For each hash/ field feature (item), create inverted map item
			// item -> List of docs that it occurs in with value = weight of item
			for (int i = 0; i < payloads.length; i++) {
				// hashes and payloads are parallel arrays read up to payloads.length, with a new
				// value object per feature. For example, doc 42 with hashes [h1, h2] and payloads
				// [5, 9] emits (h1, 42:5) and (h2, 42:9).
				inverseKey.set(hashes[i]);
				DocInstancePayloadWritable invertedDocRecord = new DocInstancePayloadWritable(lDocId, payloads[i]);
				try {
					context.write(inverseKey, invertedDocRecord);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static class Reduce extends Reducer<LongWritable, DocInstancePayloadWritable, Text, Text> {

		/**
		 * These output Text objects are reused across reduce calls; each is set before every
		 * write.
		 */
		Text hexKey = new Text();
		Text keyText = new Text();
		Text valueText = new Text();
		
		ValueSorter sorter;
		
		@Override
		public void reduce(LongWritable key, Iterable<DocInstancePayloadWritable> values, Context context) throws IOException {
			// Long.toHexString prints the two's-complement bits, so a negative hash gets 16 hex
			// digits; for example, -1 becomes ffffffffffffffff. The header line carries this key
			// with an empty value and opens the feature's document list.
			hexKey.set(convertFromSignedLong(Long.valueOf(key.get())));
			valueText.set("");
			try {
				context.write(hexKey, valueText);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

			// For the current item, write its docId:weight entries
			// sorted on doc.
		
			// HADOOP REUSES TYPES, SO HAVE TO BE CAREFUL.
			sorter = new OSSortValueSorter();
			try{
				Iterator<DocInstancePayloadWritable> sortedIterator = sorter.sort(values.iterator(),context);
				
				while (sortedIterator.hasNext()) {
					DocInstancePayloadWritable docInstance = sortedIterator.next();
					// Null entries returned by the sorter are skipped without writing a line.
					if (docInstance != null) {
						// Document ids are written in decimal and payloads in hex, so doc 42 with
						// payload 10 gives the pair 42 and a.
						keyText.set(docInstance.getDocId()+""); // id
						valueText.set(convertFromSignedLong(Long.valueOf(docInstance.getPayload()))); // weight
						context.write(keyText, valueText);
					}
				}
				// Sentinel entry ends the list for this item.
				keyText.set("0");
				valueText.set("0");
				context.write(keyText, valueText);
			} catch (Exception e) {
				e.printStackTrace();
				throw new RuntimeException(e);
			}
		}
	}

	protected static String convertFromSignedLong(Long l) {
		return Long.toHexString((l));
	}

	static int printUsage() {
		System.out.println("Manas InvertedIndexer");
		ToolRunner.printGenericCommandUsage(System.out);
		return -1;
	}

	private static Options options = new Options();

	private static int help() {
		HelpFormatter formatter = new HelpFormatter();
		formatter.printHelp("Manas InvertedIndexer", options);
		return -1;
	}

	public int run(String[] args) throws Exception {
		options.addOption("m", "numMapTasks", true, "Number of map tasks to launch");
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

			return help();
		}

		String numMapTasksOption = line.getOptionValue("numMapTasks");
		String numReduceTasksOption = line.getOptionValue("numReduceTasks");
		String inputPathsOption = line.getOptionValue("inputPaths");
		String outputPathOption = line.getOptionValue("outputPath");
		// Both paths are required: if either is missing, help is printed and -1 is returned before
		// any job is built.
		if (null == inputPathsOption || null == outputPathOption)
			return help();

		// create Job and Config
		Configuration conf = this.getConf();
		Job job = new Job(conf);

		job.setJobName("InvertedIndexer(Manas)");
		job.setJarByClass(this.getClass());

		job.setInputFormatClass(SequenceFileInputFormat.class);
		// TextOutputFormat writes each key and value pair as one line of text.
		job.setOutputFormatClass(TextOutputFormat.class);

		// The map output types differ from the final Text pair, so both are set; without this the
		// framework would reject the mapper's LongWritable keys.
		job.setMapOutputKeyClass(LongWritable.class);
		job.setMapOutputValueClass(DocInstancePayloadWritable.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);

		
		job.setMapperClass(MyMap.class);
		job.setReducerClass(Reduce.class);

		if (null != numReduceTasksOption)
			job.setNumReduceTasks(Integer.parseInt(numReduceTasksOption));

		FileInputFormat.setInputPaths(job, inputPathsOption);
		System.out.println("Input paths: " + inputPathsOption);

		Path path = new Path(outputPathOption);
		FileOutputFormat.setOutputPath(job, path);
		System.out.println("Output path: " + outputPathOption);

		boolean success = job.waitForCompletion(true);

		return success ? 0 : 1;
	}

	public static void main(String[] args) throws Exception {
		int res = ToolRunner.run(new Configuration(), new InvertedIndexer(), args);
		System.exit(res);
	}

}
