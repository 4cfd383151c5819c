/*
 * Computes document frequency with a Hadoop job on the older mapred API. Each input record is a
 * Text value from a sequence file; the mapper emits each distinct token once per record plus one
 * count under the key xxxxxtotalxxxxx. The summing Reduce runs as both combiner and reducer, so
 * the text output holds, per token, the number of records containing it, and under that key the
 * total record count. run parses options, configures the job, blocks until it ends, and returns 0
 * only on success.
 */
package com.velronex.management.manas.indexer.hadoop;

import com.velronex.management.manas.shared.values.ManasToken;
import com.velronex.manas.analysis.semanticanalysis.parsers.UnigramParser;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IntWritable;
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
import org.apache.hadoop.mapred.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

@SuppressWarnings("deprecation")
public class DFCalculatorJob extends Configured implements Tool {

    public static class MyMap extends MapReduceBase implements Mapper<Text, Text, Text, IntWritable> {

        private UnigramParser manasParser ;

        /**
         * One shared instance is emitted for every count, since every emitted value is 1.
         */
        private final static IntWritable one = new IntWritable(1);
 

        /**
         * Only the value is tokenized; the input key is ignored.
         */
        public void map(Text k, Text input, OutputCollector<Text, IntWritable> output,Reporter reporter) throws IOException {
            List<ManasToken> toks = manasParser.parse(input.toString(), false, false, false);
            // Tracks tokens already emitted for this record, so a token repeated within one record
            // counts once: "a b a" emits a:1 and b:1, not a:2.
            Set<String> unique = new HashSet<String>();
            Iterator<ManasToken> iter = toks.iterator();
            while(iter.hasNext()) {
               ManasToken tok = iter.next();
               if(unique.contains(tok.getToken())) 
                   continue;
               
               unique.add(tok.getToken());

               Text key = new Text();
               key.set(tok.getToken());
               output.collect(key, one);        
            } 
            // Emitted once per record, whatever its token count, so summing this key gives the
            // number of records processed.
            Text key = new Text();
            key.set("xxxxxtotalxxxxx");
            output.collect(key, one);        
        }

        @Override
        public void close() throws IOException{
            super.close();
        }

        /**
         * The parser is created once per task and reused for every map call.
         */
        public void configure(JobConf job) {
            super.configure(job);
            manasParser = new UnigramParser();               
        }
    }
    /**
     * Adds up the counts for a key; because addition is associative, running it on map-side
     * partial sums gives the same total. Values 1, 1 and 3 yield 5.
     */
    public static class Reduce extends MapReduceBase implements Reducer<Text, IntWritable, Text, IntWritable> {
        public void reduce(Text key, Iterator<IntWritable> values, OutputCollector<Text, IntWritable> output, Reporter reporter) throws IOException {
            int sum = 0;
            while (values.hasNext()) {
                sum += values.next().get();
            }
            output.collect(key, new IntWritable(sum));
        }
    }

    static int printUsage() {
        System.out.println("Manas DFCalculatorJob");
        ToolRunner.printGenericCommandUsage(System.out);
        return -1;

    }

    private static Options options = new Options();

    private static int help() {
        HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp("Manas DFCalculatorJob", options);
        return -1;
    }

    /**
     * Unlike the indexer job, only map and reduce counts and the input and output paths are read;
     * no cache files are needed.
     */
    public int run(String[] args) throws Exception {
        options.addOption("m", "numMapTasks", true,
                "Number of map tasks to launch");
        options.addOption("r", "numReduceTasks", true,
                "Number of map tasks to launch");
        options.addOption("i", "inputPaths", true,
                "Input paths, comma separated [Required]");
        options.addOption("o", "outputPath", true, "Output path [Required]");

        CommandLine line;
        CommandLineParser parser = new PosixParser();
        try {
            line = parser.parse(options, args);
        } catch (ParseException exp) {
            // A parse error prints help and returns -1 without building the job.
            return help();
        }

        String numMapTasksOption = line.getOptionValue("numMapTasks");
        String numReduceTasksOption = line.getOptionValue("numReduceTasks");
        String inputPathsOption = line.getOptionValue("inputPaths");
        String outputPathOption = line.getOptionValue("outputPath");

        JobConf conf = new JobConf(getConf(),
                DFCalculatorJob.class);
        conf.setJobName("Manas DFCalculatorJob");

        // Input must be sequence files with Text keys and values, matching the mapper's type
        // parameters.
        conf.setInputFormat(SequenceFileInputFormat.class);        
        // Writes each result as a text line of token and count.
        conf.setOutputFormat(TextOutputFormat.class);
        conf.setOutputKeyClass(org.apache.hadoop.io.Text.class);
        conf.setOutputValueClass(org.apache.hadoop.io.IntWritable.class);
        conf.setMapperClass(MyMap.class);
        conf.setCombinerClass(Reduce.class);
        conf.setReducerClass(Reduce.class);
     
        if (null != numMapTasksOption) {
            // The map task count is only a hint; the actual number depends on the input splits.
            conf.setNumMapTasks(Integer.parseInt(numMapTasksOption));
        }
        if (null != numReduceTasksOption) {
            conf.setNumReduceTasks(Integer.parseInt(numReduceTasksOption));
        }

        FileInputFormat.setInputPaths(conf, inputPathsOption);
        System.out.println("Input paths: " + inputPathsOption);
        FileOutputFormat.setOutputPath(conf, new Path(outputPathOption));
        System.out.println("Output path: " + outputPathOption);
     
        // Blocks until the job finishes; the status checks below map success to 0 and any other
        // outcome to -1.
        RunningJob job = JobClient.runJob(conf);
        if(job.isComplete()) {
            if(job.isSuccessful()) {
                return 0;
            } else {
                return -1;
            }
        } else {
            return -1;
        }
    }
 
    public static void main(String[] args) throws Exception {
        // Generic Hadoop options are applied to the configuration first, and the process exit code
        // is whatever run returns.
        int res = ToolRunner.run(new Configuration(), new DFCalculatorJob(), args);
        System.exit(res);
    }
}
