/*
 * Runs a Hadoop MapReduce job that turns delimited text lines into weighted document feature
 * records keyed by document ID. The run method reads command-line options and copies the schema,
 * the unigram and n-gram totals and an optional hex key mask into the job configuration. It then
 * picks either sequence-file output with a pass-through reducer or text output with a debug
 * reducer. Each mapper reads those settings once in setup, parses each input line into feature
 * sets and runs them through a fixed processor pipeline together with the totals. It writes the
 * resulting record under its ID payload, ORed with the mask when one is set.
 */
package com.velronex.management.manas.indexer.hadoop;

import com.velronex.management.manas.indexer.featuregeneration.basic.ConsolidateDupDocFeatureProcessor;
import com.velronex.management.manas.indexer.featuregeneration.basic.CopyDocFreqWritableProcessor;
import com.velronex.management.manas.indexer.featuregeneration.basic.CosineWeightTokenProcessor;
import com.velronex.management.manas.indexer.featuregeneration.basic.DumpToDebugDocFeaturesWritableProcessor;
import com.velronex.management.manas.indexer.featuregeneration.basic.ReduceFeaturesWritableProcessor;
import com.velronex.management.manas.indexer.featuregeneration.basic.RestorePayloadFromCopyWritableProcessor;
import com.velronex.management.manas.indexer.hadoop.io.DocFeaturesWritable;
import com.velronex.management.manas.indexer.parser.ParserSchema;
import com.velronex.management.manas.indexer.parser.SchemaBasedFeatureParser;
import com.velronex.management.manas.shared.values.ManasToken;
import com.velronex.manas.analysis.pipeline.Component;
import com.velronex.manas.analysis.pipeline.Pallet;
import com.velronex.manas.analysis.pipeline.Pipeline;
import com.velronex.manas.analysis.pipeline.Processor;
import com.velronex.manas.analysis.semanticanalysis.weightcalculator.CosineSimWeightCalculator;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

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
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.SequenceFileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * Creates an preweighted index from delimited text source.
 * 
 */
public class DelimitedTextWeightDocsIndexerJob extends Configured implements Tool {

	
	
	/**
	 * Mapper that handles one text line per map call and writes at most one DocFeaturesWritable
	 * for it; setup must run first because the parser, schema, pipeline, mask and totals are all
	 * filled there.
	 */
	public static class MyMap extends Mapper<LongWritable, Text, Text, DocFeaturesWritable> {
			
		
		/**
		 * Built once per task in setup and reused for every input line, so its processors see the
		 * task's documents one after another.
		 */
		private Pipeline pipeline;
		StringBuffer dbg = new StringBuffer();
		int count = 0;
		/**
		 * Stays zero unless typeMaskHex is configured, and zero means keys are written without a
		 * mask.
		 */
		int typeMask;
		SchemaBasedFeatureParser parser;
        ParserSchema schema;
		/**
		 * Corpus totals from the job configuration, defaulting to 0 when absent; both are handed
		 * to every pallet through the docTotalByType component.
		 */
		long totalUnigrams;
		long totalNGrams;
		

		@Override
		protected void map(LongWritable k, Text value, Context context)
				throws IOException, InterruptedException {
			// Any exception from parsing or the pipeline, including the RuntimeException rethrown
			// by runpipe, is caught here, so a bad line is reported in the task status and on
			// stdout and then skipped rather than failing the task.
			try {
				
				String docasstr = value.toString();
				
				// Every feature set parsed from this one line goes into a single pallet together.
				Map<String,DocFeaturesWritable> docs = parser.parse1(docasstr,schema);
				
				
				
				runpipe(docs.values(),context);
			} catch (Exception e) {
				context.setStatus(getStackTrace(e));				
				System.out.println(getStackTrace(e));
			}

		}

		/**
		 * Wraps the parsed feature sets and fixed inputs into a pallet, runs the pipeline, then
		 * writes the single record the pipeline leaves behind under a key taken from its ID token.
		 */
		public void runpipe(Collection<DocFeaturesWritable> docFeaturesList, Context context) {
			
			System.out.println("Have pipeline, will load, truck a pallet");
			try {				
				Map<String, Component> components = new HashMap<String, Component>();
				Component docFeaturesComponentSets = new Component();
				docFeaturesComponentSets.setName("docfeatureswriteablesets");
				docFeaturesComponentSets.setVal(docFeaturesList);
				components.put(docFeaturesComponentSets.getName(),  docFeaturesComponentSets);
				
				// Only the body source gets a weight, with factor 1.0.
				Map<String, Double> docFeaturesSrcWts = new HashMap<String, Double>();
				docFeaturesSrcWts.put("body", 1.0);
				
				Component docFeaturesSrcWtsComponent = new Component();
				docFeaturesSrcWtsComponent.setName("docFeaturesSrcWts");
				docFeaturesSrcWtsComponent.setVal(docFeaturesSrcWts);
				components.put(docFeaturesSrcWtsComponent.getName(), docFeaturesSrcWtsComponent);
				
				
				// Both totals land in the same docTotalByType map, one entry per token type name.
				addTotalDocs(components, totalNGrams, ManasToken.ManasTokenType.NGRAM);							
				addTotalDocs(components, totalUnigrams, ManasToken.ManasTokenType.UNIGRAM);												
				
				Pallet pallet = new Pallet();
				pallet.setComponents(components);
				pipeline.excecute(pallet);
				// Reads the singular docfeatureswriteable component, which is not among the
				// components placed before execute, so the pipeline has to store it; if it is
				// absent the null access that follows is rethrown as a RuntimeException.
				Component docComp = pallet.getComponents().get("docfeatureswriteable");
				DocFeaturesWritable fw = (DocFeaturesWritable)docComp.getVal();
				// The key is the payload at the first token equal to ID; with no ID token it stays
				// 0, so all such documents share key 0. Example: ID payload 5 with typeMaskHex
				// 40000000 gives 5 | 0x40000000 = 1073741829, written as that decimal string.
				long key = 0;
				for (int i = 0;i < fw.getTokens().length;i++){
					if (fw.getTokens()[i].equals("ID")){
						key = fw.getPayloads()[i];
						if (typeMask != 0){
							key = key | typeMask;
						}
						
						break;
					}
				}

				
				Text keyText = new Text();
				keyText.set(key + "");
				context.write(keyText, fw);
				
				
			} catch (Exception e) {
				e.printStackTrace();
				throw new RuntimeException(e);
			}
		}





		/**
		 * Copies configuration into fields and builds the parser and pipeline; typeMaskHex is
		 * parsed base 16 into an int, so values above 7fffffff throw NumberFormatException and
		 * fail the task setup.
		 */
		@Override
		public void setup(Context context) {
			String schemaDef = context.getConfiguration().get("schema");
			this.schema = new ParserSchema(schemaDef);
			String typeMaskS = context.getConfiguration().get("typeMaskHex");
			if (typeMaskS != null) {
				this.typeMask = Integer.parseInt(typeMaskS, 16);
			}
			context.getConfiguration().get("featureWeights");
			this.totalNGrams = context.getConfiguration().getLong("totalNgrams",0);
			this.totalUnigrams = context.getConfiguration().getLong("totalUnigrams",0);
			
			parser = new SchemaBasedFeatureParser();
			pipeline = initPipeline();  
			
		}
		
		/**
		 * Builds the processor chain in run order; the same CosineWeightTokenProcessor instance
		 * sits at steps four and seven, so whatever it holds is shared between those two runs.
		 */
		public Pipeline initPipeline(){
			LinkedList<Processor> pipelineClasses = new LinkedList<Processor>();
			pipelineClasses.add(new ConsolidateDupDocFeatureProcessor()); 
			pipelineClasses.add(new DumpToDebugDocFeaturesWritableProcessor());
			pipelineClasses.add(new CopyDocFreqWritableProcessor());
			CosineWeightTokenProcessor cp = new CosineWeightTokenProcessor();
			cp.setWtCalculator(new CosineSimWeightCalculator());
			pipelineClasses.add(cp);
			pipelineClasses.add(new ReduceFeaturesWritableProcessor());
			pipelineClasses.add(new RestorePayloadFromCopyWritableProcessor());
			pipelineClasses.add(cp);
			pipelineClasses.add(new DumpToDebugDocFeaturesWritableProcessor());
			Pipeline pipeline = new Pipeline(pipelineClasses);
			return pipeline;
		}
		
		/**
		 * Adds a token-type total to the docTotalByType map, creating that component on the first
		 * call; the first value stored for a type is kept, so a later call for the same type does
		 * not overwrite it.
		 */
		private void addTotalDocs(Map<String, Component> components, long num,
				ManasToken.ManasTokenType tokenType) {
			Component docTotalByType = components.get("docTotalByType");
			if (docTotalByType == null) {
				docTotalByType = new Component();
				docTotalByType.setName("docTotalByType");
				Map<String, Integer> totalDocsByType = new HashMap<String, Integer>();
				
				docTotalByType.setVal(totalDocsByType);
				components.put(docTotalByType.getName(), docTotalByType);
			}
			Map<String, Long> docTotalByTypeMap = (Map<String, Long>)docTotalByType.getVal();
			if (!docTotalByTypeMap.containsKey(tokenType.toString())){
				docTotalByTypeMap.put(tokenType.toString(), num);
			}	
		}

		

		

		
		/**
		 * Renders a throwable's full stack trace as a string for the task status and stdout.
		 */
		public String getStackTrace(Throwable t)
	    {
			StringWriter stringWriter = new StringWriter();
			PrintWriter printWriter = new PrintWriter(stringWriter, true);
			t.printStackTrace(printWriter);
			printWriter.flush();
			stringWriter.flush();
			return stringWriter.toString();
	    }
	}
	
	
	/**
	 * A reducer class that emits every input value unchanged under its key.
	 */
	public static class Reduce extends Reducer<Text, DocFeaturesWritable, Text, DocFeaturesWritable> {
		/**
		 * Writes each value under its key unchanged; it can also act as the combiner because its
		 * output types equal the map output types.
		 */
		@Override
		protected void reduce(Text key, Iterable<DocFeaturesWritable> values,
				Context context) throws IOException, InterruptedException {
			Iterator<DocFeaturesWritable> i = values.iterator();
			while ( i.hasNext()){
				DocFeaturesWritable doc = i.next();
				context.write(key,doc);
			}
		}
		
	}
	
	
	/**
	 * Debug reducer that writes only the first document per key as one text line of
	 * [hexhash:payload:token] entries; further values under the same key are not written.
	 */
	public static class ReduceDebug extends Reducer<Text, DocFeaturesWritable, Text, Text> {
		@Override
		protected void reduce(Text key, Iterable<DocFeaturesWritable> values,
				Context context) throws IOException, InterruptedException {
			
			if (values.iterator().hasNext()){
				DocFeaturesWritable doc =  values.iterator().next();
				StringBuffer out = new StringBuffer();
				// All three arrays are indexed by the hash count, so the payload and token arrays
				// must be at least as long as the hash array.
				for ( int i = 0; i < doc.getHashes().length; i++ ) {
					out.append("["+Long.toHexString(doc.getHashes()[i])+":"+doc.getPayloads()[i]+":"+doc.getTokens()[i]+"]");
				}
				context.write(key, new Text(out.toString()));
			}
		}
		
	}
	
	/**
	 * Prints the generic Hadoop options and returns -1 as an error status.
	 */
	static int printUsage() {
		System.out.println("DelimitedTextWeightIndexerJob(Manas)");
		ToolRunner.printGenericCommandUsage(System.out);

		return -1;
	}
	
	private static Options options = new Options();

	private static int help() {
		HelpFormatter formatter = new HelpFormatter();
		formatter.printHelp("DelimitedTextWeightIndexerJob(Manas)", options);
		return -1;

	}

	/**
	 * Parses options, configures and submits the job, then blocks until it finishes; returns 0 on
	 * success, 1 on job failure and -1 when the options fail to parse.
	 */
	public int run(String[] args) throws Exception {

		options.addOption("D", "xargs", false, "java args");
		options.addOption("m", "numMapTasks", true,"Number of map tasks to launch");
		options.addOption("i", "inputPaths", true,	"Input paths, comma separated [Required]");
		options.addOption("o", "outputPath", true, "Output path [Required]");
		options.addOption("r", "numReduceTasks", true, "Number of map tasks to launch");
		options.addOption("d", "debug", true,"Debug out .. as text");
		options.addOption("s", "schema", true,	"schema of input tab file- Full schema of data input");
		options.addOption("u","totalUnigrams",true,"totalUnigrams");
		options.addOption("n","totalNgrams",true,"totalNgrams");
		options.addOption("w","featureWeights",true,"Weights for each feature field (e.g. title, subject) <field:wt,field2:wt2>");
		options.addOption("t","typeMaskHex",true,"Type mask, overloads top bits with a mask to identify key type (e.g. 40000000  sets top bit to 1 keep it to 7f000000)");

		CommandLineParser parser = new PosixParser();
		CommandLine line;
		try {
			line = parser.parse(options, args);
		} catch (ParseException exp) {
			return help();
		}

		
		String numReduceTasksOption = line.getOptionValue("numReduceTasks");
		String inputPathsOption = line.getOptionValue("inputPaths");
		String outputPathOption = line.getOptionValue("outputPath");
		String debug = line.getOptionValue("debug");
		String schema = line.getOptionValue("schema");
		// The -u and -n options must be given: a missing value reaches Long.parseLong as null and
		// throws NumberFormatException out of run.
		long totalUnigrams = Long.parseLong(line.getOptionValue("totalUnigrams"));
		
		long totalNgrams = Long.parseLong(line.getOptionValue("totalNgrams"));
		System.out.println("totalNgrams check:" + totalNgrams);
		line.getOptionValue("featureWeights");
		String mask = line.getOptionValue("typeMaskHex");
		boolean debugOut  = false;
		// Only the text true, in any letter case, turns on debug output; any other value keeps
		// sequence-file output.
		if ( null != debug) {
			debugOut = Boolean.parseBoolean(debug);
		}
		Configuration conf = getConf();
		Job job =  new Job(conf);
		job.setJobName("DelimitedTextWeightIndexerJob(Manas)");
		job.setJarByClass(this.getClass());
		job.setInputFormatClass(TextInputFormat.class);
		
		if ( debugOut) {
			job.setOutputFormatClass(TextOutputFormat.class);
			job.setOutputKeyClass(Text.class);
		} else {
			job.setOutputFormatClass(SequenceFileOutputFormat.class);
			job.setOutputKeyClass(Text.class);
		}

		 
		job.setOutputKeyClass(Text.class);
		if ( debugOut) {
			job.setOutputKeyClass(Text.class);
		} else {
			job.setOutputKeyClass(SequenceFileOutputFormat.class);
		}
		// The last call wins, so the job output key class is Text in both modes.
		job.setOutputKeyClass(Text.class);
		// Map values are DocFeaturesWritable in both modes; final values are Text in debug mode to
		// match ReduceDebug and DocFeaturesWritable otherwise.
		if ( debugOut) {
			job.setMapOutputValueClass(DocFeaturesWritable.class);
			job.setOutputValueClass(Text.class);
		} else {
			job.setMapOutputValueClass(DocFeaturesWritable.class);
			job.setOutputValueClass(DocFeaturesWritable.class);
		}
		// These are the keys MyMap.setup reads back in each map task.
		job.getConfiguration().set("schema", schema);
		job.getConfiguration().setLong("totalUnigrams", totalUnigrams);
		job.getConfiguration().setLong("totalNgrams", totalNgrams);
		// Without -t the mappers leave their keys unmasked.
		if (null != mask) {
			job.getConfiguration().set("typeMaskHex", mask);
		}
		
		
		
		if ( !debugOut) {
			job.setMapperClass(MyMap.class);
			job.setCombinerClass(Reduce.class);
			job.setReducerClass(Reduce.class);
		} else {
			job.setMapperClass(MyMap.class);
			job.setReducerClass(ReduceDebug.class);
		}
		
		
		// Caps each task JVM's heap at 496 MB.
		job.getConfiguration().set("mapred.child.java.opts", "-Xmx496m");
		
		// Without -r the reducer count is left to the cluster configuration.
		if (null != numReduceTasksOption) {
			job.setNumReduceTasks(Integer.parseInt(numReduceTasksOption));
		}
		 

		// The -i value is passed through as one comma-separated string, so several input paths can
		// be given at once.
		FileInputFormat.setInputPaths(job, inputPathsOption);
		System.out.println("Input paths: " + inputPathsOption);


		FileOutputFormat.setOutputPath(job, new Path(outputPathOption));
		System.out.println("Output path: " + outputPathOption);
		System.out.println("Total unit:" +job.getConfiguration().getLong("totalUnigrams", 0));		
		System.out.println("Total ngrams:" +job.getConfiguration().getLong("totalNgrams", 0));		
		
		return job.waitForCompletion(true) ? 0 : 1;
	}

	

	public static void main(String[] args) throws Exception {
		int res = ToolRunner.run(new Configuration(), new DelimitedTextWeightDocsIndexerJob(), args);
		System.exit(res);
	}

}
