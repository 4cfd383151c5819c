/*
 * Runs a Hadoop MapReduce job that turns SequenceFile records of document features into text, one
 * line per record. MyMap renders each record's internal id and its parallel hash and payload
 * arrays as a bracketed hex string keyed by the record's hash, and Reduce writes every value back
 * out unchanged under its key. run reads the paths from the command line, configures a
 * single-reducer job and blocks until it ends; main launches it through ToolRunner so generic
 * Hadoop options reach the Configuration first.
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
 * This is a M/R Job that reads Manas generated SequenceFiles and writes all term vectors
 * as text. Output is per term vector per line.
 */
public class TermVectorDumpJob extends Configured implements Tool {

  enum JobStatus {

    EMPTY_DOCFEATURES,
  };

  public static class Partition extends Partitioner<Writable, Writable> {

    @Override
    public int getPartition(Writable key, Writable value, int numPartitions) {
      

      // Casts the key, so any key that is not a HashAndInternalIDWritable throws
      // ClassCastException. Masking the sign bit keeps the modulo non-negative: a hash of -7
      // becomes 2147483641, and with 4 partitions that goes to partition 1.
      int hashOfHash = (int) JenkinsHash.hash(((HashAndInternalIDWritable) key).getHash());
      return (hashOfHash & Integer.MAX_VALUE) % numPartitions;
    }

  }

  public static class MyMap extends Mapper<HashAndInternalIDWritable, DocFeaturesWritable, Text, Text> {
   
    private final static LongWritable inverseKey = new LongWritable();
    private final static LongWritable docId = new LongWritable();

    enum JobStatus {

      EMPTY_PAYLOADS,
      PROCESSED_PAYLOADS,
      FAILED,
    };

    @Override
    public void map(HashAndInternalIDWritable k, DocFeaturesWritable input, Context context)
        throws IOException {

      // The loop below indexes hashes with the positions of payloads, so hashes must be at least
      // as long as payloads or the call throws ArrayIndexOutOfBoundsException.
      long[] payloads = input.getPayloads();
      long[] hashes = input.getHashes();
      long lDocId = k.getInternalId();
      Text hexKey = new Text();
      Text keyText = new Text();
      Text valueText = new Text();
      // An empty record is counted and then given a single placeholder pair of 1 and 1, so it
      // still produces a line of the form "[docId,1 1]". The else branch reads element 0 of both
      // arrays, so it needs both to be non-empty.
      if (payloads.length == 0) {
	context.setStatus("NO PAYLOADS! docId: " + lDocId + " Hash: " + k.getHash() + " Num Features:"
	    + payloads.length);
	context.getCounter(JobStatus.EMPTY_PAYLOADS).increment(1);
	payloads = new long[1];
	payloads[0] = 1;
	hashes = new long[1];
	hashes[0] = 1;
      }
      else {
	context.setStatus("docId: " + lDocId + " Hash: " + k.getHash() + " Num Features:"
	    + payloads.length + " sample:" + hashes[0] + ":" + payloads[0]);
      }

      context.getCounter(JobStatus.PROCESSED_PAYLOADS).increment(1);
      keyText.set(k.getHash());

      // Example: docId 42 with hashes {255, -1} and payloads {3, 16} yields "[42,ff 3
      // ffffffffffffffff 10]". The id stays decimal, each pair is hash then payload in hex, and
      // the first flag keeps a space out before the first pair.
      StringBuffer val = new StringBuffer();
      val.append("[" + lDocId + ",");

      boolean first = true;
      for (int i = 0; i < payloads.length; i++) {
	if (!first) {
	  val.append(" ");
	}
	first = false;

	val.append(convertFromSignedLong(hashes[i]));
	val.append(" ");
	val.append(convertFromSignedLong(payloads[i]));
      }
      val.append("]");
      
      valueText.set(val.toString());
      hexKey.set(k.getHash());
      
      // An interrupted write is logged and counted as FAILED; that record is lost and the mapper
      // goes on with the next one.
      try {
        context.write(keyText,valueText);
      }catch(InterruptedException e) {
        e.printStackTrace();
        context.getCounter(JobStatus.FAILED).increment(1);
      }
      
    }
  }

  /**
   * Passes each value through unchanged. With the single reduce task set in run, every line ends
   * up in one output file, grouped and ordered by hash key, and TextOutputFormat writes each as
   * key, tab, value.
   */
  public static class Reduce extends Reducer<Text, Text,Text,Text>{

    enum JobStatus {
      REDUCE_PAYLOAD_CALL,
      REDUCE_PAYLOADS,
      REDUCE_FAILED,
      REDUCE_PAYLOADS_EXCEPTION
    }

    @Override
    public void reduce(Text key, Iterable<Text> values, Context context)
        throws IOException {
      // Counts once per distinct key, while REDUCE_PAYLOADS counts once per value written, so
      // comparing the two shows how often several values shared a key.
      context.getCounter(JobStatus.REDUCE_PAYLOAD_CALL).increment(1);
      Iterator<Text> i = values.iterator();
      
      while(i.hasNext()) {
        try {
          context.write(key, i.next());
          context.getCounter(JobStatus.REDUCE_PAYLOADS).increment(1);
        }catch(InterruptedException e) {
          e.printStackTrace();
          context.getCounter(JobStatus.REDUCE_PAYLOADS_EXCEPTION).increment(1);
        }
      }
      
    }   
  }


  
  /**
   * Long.toHexString treats the value as unsigned 64 bits, so -2 gives "fffffffffffffffe" while
   * 255 gives "ff". Because the parameter is boxed, a null argument would throw
   * NullPointerException on unboxing.
   */
  protected static String convertFromSignedLong(Long l) {
    return Long.toHexString(l);
  }

  static int printUsage() {
    System.out.println("Manas DocFeaturedump");

    ToolRunner.printGenericCommandUsage(System.out);
    return -1;
  }

  private static Options options = new Options();
  /**
   * Prints the option list and returns -1, which run hands back so main exits with a non-zero
   * status.
   */
  private static int help() {
    HelpFormatter formatter = new HelpFormatter();
    formatter.printHelp( "Manas DocFeaturedump", options );
    return -1;
  }
  
  public int run(String[] args) throws Exception {
    TermVectorDumpJob.options.addOption("m","numMapTasks",true,"Number of map tasks to launch");
    TermVectorDumpJob.options.addOption("i","inputPaths",true,"Input paths, comma separated [Required]");
    TermVectorDumpJob.options.addOption("o","outputPath",true,"Output path [Required]");    
    CommandLineParser parser = new PosixParser();
    CommandLine line = null;
    try {
      // parse the command line arguments
      line = parser.parse( TermVectorDumpJob.options, args );
  }
  catch( ParseException exp ) {
      return help();
  }
    
    line.getOptionValue("numMapTasks");
    String inputPathsOption = line.getOptionValue("inputPaths");
    // Both paths are required.
    String outputPathOption = line.getOptionValue("outputPath");
    if (null == inputPathsOption || null == outputPathOption)
      return help();
    
    // getConf returns the Configuration that ToolRunner filled from generic options such as -D, so
    // those settings apply to the job.
    Configuration conf = getConf();

    Job job = new Job(conf);

    job.setJobName("TermVectorDumpJob(Manas)");
    job.setJarByClass(this.getClass());
    
    job.setInputFormatClass(SequenceFileInputFormat.class);
    job.setOutputFormatClass(TextOutputFormat.class);
    job.setMapOutputKeyClass(Text.class);
    job.setMapOutputValueClass(Text.class);
        
    job.setMapperClass(MyMap.class);
    job.setReducerClass(Reduce.class);
    job.setNumReduceTasks(1);
    
    FileInputFormat.setInputPaths(job, inputPathsOption);
    System.out.println("Input paths: " + inputPathsOption);
    FileOutputFormat.setOutputPath(job, new Path(outputPathOption));
    System.out.println("Output path: " + outputPathOption);   
        
    return job.waitForCompletion(true) ? 0 : 1;
  }

  public static void main(String[] args) throws Exception {
    int res = ToolRunner.run(new Configuration(), new TermVectorDumpJob(), args);
    System.exit(res);
  }
}
