/*
 * Runs a Hadoop MapReduce job that parses delimited text lines into per-document field maps, sends
 * each document through a feature pipeline and writes one text record per document key. run reads
 * command-line options, copies schema, fields, ids and table into the job configuration, registers
 * the ngram and df files in the distributed cache, and submits the job with HadoopMap as mapper
 * and HadoopReduceDebug as reducer. Each map task runs setup before any map call: it builds the
 * line parser from the schema, loads the ngram and unigram maps from the cached files, and
 * assembles the pipeline that map then uses for every line. The reducer turns the features for a
 * key into a tab-separated line of id values, a JSON object of features grouped by field, and the
 * table name.
 */
package com.velronex.management.manas.indexer.hadoop;

import com.velronex.management.manas.indexer.featuregeneration.basic.DocFeaturesWritableProcessor;
import com.velronex.management.manas.indexer.featuregeneration.basic.DocumentTypeTokenInjectionProcessor;
import com.velronex.management.manas.indexer.featuregeneration.basic.NGramProcessor;
import com.velronex.management.manas.indexer.featuregeneration.basic.UnigramProcessor;
import com.velronex.management.manas.indexer.hadoop.io.DocFeaturesWritable;
import com.velronex.management.manas.indexer.parser.DelimitedTextFileParser;
import com.velronex.management.manas.indexer.parser.Parser;
import com.velronex.manas.analysis.pipeline.Component;
import com.velronex.manas.analysis.pipeline.Pallet;
import com.velronex.manas.analysis.pipeline.Pipeline;
import com.velronex.manas.analysis.pipeline.Processor;
import com.velronex.manas.analysis.semanticanalysis.parsers.NGramParser;
import com.velronex.manas.analysis.semanticanalysis.parsers.UnigramParser;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.filecache.DistributedCache;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.json.simple.JSONObject;

public class DelimitedTextConfigurableParseDocsIndexerJob  extends Configured implements Tool{

	/**
	 * Each input line may yield several documents, each keyed by the id the parser returns, and
	 * each becomes its own map output record.
	 */
	public static class HadoopMap extends  Mapper<LongWritable, Text, Text, DocFeaturesWritable>{
		private UnigramParser unigramParser;
		private NGramParser ngramParser;
		private Parser parser;
		private Pipeline pipeline;
		
		/**
		 * Receives the message of an IOException thrown while loading the cached files in setup.
		 */
		private StringBuffer debug=new StringBuffer();
		
		@Override
		protected void map(LongWritable key, Text value, Context context)
				throws IOException, InterruptedException {
			// Any exception from parsing or from runpipe ends up here, so a bad line only sets the
			// task status and prints its trace, and the task goes on to the next line.
			try{

				Map<String,Map<String,String>> parsedDocs=parser.parse(value.toString());
				runpipe(parsedDocs,context);
			}catch(Exception e){
				String trace=ExceptionUtils.getStackTrace(e);
				context.setStatus(trace);
				System.out.println(trace);
			}
		}

		
		/**
		 * Reads the comma-separated values that run stored in the configuration; for example
		 * "id,title,body" gives three column names.
		 */
		public void setup(Context context) {	
			unigramParser=new UnigramParser();
			ngramParser=new NGramParser();
			
			String[] schema=context.getConfiguration().get("schema").split(",");
			String[] fields=context.getConfiguration().get("fields").split(",");
			
			context.getConfiguration().get("ids").split(",");
			
			parser=new DelimitedTextFileParser(schema);
			
			
			try {
				// The cached files are taken by position: index 0 must be the ngram file and index
				// 1 the df file, the order in which run adds them.
				Path[] localFiles =DistributedCache.getLocalCacheFiles(context.getConfiguration());
				if(localFiles!=null){
					
					System.out.println("Num local files:"+localFiles.length);
					
					this.ngramParser.setNgramPath(localFiles[0]);
					this.unigramParser.setDfPath(localFiles[1]);
				}
				
				else{
					System.out.println("NO NGRAM FILES?");
				}
				// loadMap is called even when no cached files were found, and the counts it
				// returns are printed as a check on what was loaded.
				int numNgrams=ngramParser.loadMap();
				int numDFGrams=unigramParser.loadMap();
				System.out.println("Loaded num ngrams:"+numNgrams);
				System.out.println("Loaded num unigrams:"+numDFGrams);
			} catch (IOException e) {
				e.printStackTrace();
				debug.append(e.getMessage());
				throw new RuntimeException(e);
			}
			String tablename=context.getConfiguration().get("table");
			pipeline=this.initPipeline(unigramParser, ngramParser, fields,tablename);		
		}
		
		/**
		 * Builds the processors in a fixed order: unigrams, then ngrams, then a token carrying the
		 * table name, then DocFeaturesWritableProcessor last. The unigram and ngram processors
		 * each get their own set built from the same field names.
		 */
		public Pipeline initPipeline(UnigramParser unigramParser, NGramParser ngramParser,String[] fields, String tablename){
			LinkedList<Processor> pipelineClasses=new LinkedList<Processor>();
	
			UnigramProcessor up=new UnigramProcessor(unigramParser);
			
			Set<String> fieldsToProcess=new HashSet<String>(Arrays.asList(fields));
			up.setFieldsToProcess(fieldsToProcess);
			pipelineClasses.add(up);
			
			NGramProcessor np=new NGramProcessor(ngramParser);
			Set<String> nfieldsToProcess=new HashSet<String>(Arrays.asList(fields));
			np.setFieldsToProcess(nfieldsToProcess);
			pipelineClasses.add(np);
			

			pipelineClasses.add(new DocumentTypeTokenInjectionProcessor(tablename));
			
			pipelineClasses.add(new DocFeaturesWritableProcessor());
			return  new Pipeline(pipelineClasses);
		}
		
		
		/**
		 * Every exception in this loop is wrapped as a RuntimeException, which map then catches,
		 * so one failing document also stops the documents after it from the same line.
		 */
		public void runpipe(Map<String,Map<String,String>> parsed, Context context){
			System.out.println("Running pallet thru pipeline");
			try{
				Iterator<Map.Entry<String,Map<String,String>>> parsedIterator=parsed.entrySet().iterator();
				while(parsedIterator.hasNext()){
					Map.Entry<String,Map<String,String>> doc=parsedIterator.next();
					String key=doc.getKey();
					// A fresh component map and pallet are made for each document, so nothing
					// carries over from one document to the next.
					Map<String,Component> components=new HashMap<String,Component>();
					Component component=new Component();
					component.setName("fields");
					component.setVal(doc.getValue());
					components.put("fields", component);
	
					Pallet pallet=new Pallet();
					pallet.setComponents(components);
					
					pipeline.excecute(pallet);
					// Reads the result the pipeline stored under the key "docfeatureswriteable"
					// and casts it to DocFeaturesWritable before writing it under the document
					// key.
					Component docComp=pallet.getComponents().get("docfeatureswriteable");
					DocFeaturesWritable docFeatures=(DocFeaturesWritable) docComp.getVal();
					Text keyText=new Text();
					keyText.set(key);
					context.write(keyText, docFeatures);
				}
			}catch(Exception e){
				e.printStackTrace();
				throw new RuntimeException(e);
			}
			
		}
	}
	
	/**
	 * Writes every value it receives unchanged under its key.
	 */
	public static class HadoopReduce extends Reducer<Text, DocFeaturesWritable, Text,  DocFeaturesWritable>{
		@Override
		protected void reduce(Text key, Iterable<DocFeaturesWritable> values, Context context)
				throws IOException, InterruptedException {
			Iterator<DocFeaturesWritable> i=values.iterator();
			while(i.hasNext()){
				DocFeaturesWritable doc=i.next();
				context.write(key, doc);
			}
		}
	}
	
	/**
	 * Emits text instead of DocFeaturesWritable, which matches the Text output value class that
	 * run sets.
	 */
	public static class HadoopReduceDebug extends Reducer<Text, DocFeaturesWritable, Text,  Text>{
		private List<String> ids;
		private String tablename;
		@Override
		protected void reduce(Text key, Iterable<DocFeaturesWritable> values, Context context)
				throws IOException, InterruptedException {
			// Only the first value for a key is written; any other documents with the same key are
			// dropped.
			if(values.iterator().hasNext()){
				DocFeaturesWritable doc=values.iterator().next();
				String json=toJson(doc,ids,tablename);
				context.write(key, new Text(json));
			}
		}
		
		@Override
		public void setup(Context context) {	
			// The ids list decides both which fields are treated as ids and the order of the id
			// columns in the output line.
			String[] idsa=context.getConfiguration().get("ids").split(",");
			this.ids=Arrays.asList(idsa);
			this.tablename=context.getConfiguration().get("table");
		}
		
		/**
		 * Walks the parallel arrays of the document by index i, from 0 up to the length of the
		 * hashes array, so the field, token and other arrays are read at the same positions.
		 */
		private String toJson(DocFeaturesWritable doc,List<String> ids, String tablename){
			//Quick and dirty json generation
			Map<String,Object> ftrsByField=new HashMap<String,Object>();
			 Set<String> idSet=new HashSet<String>(ids);
			for(int i=0;i<doc.getHashes().length;i++){
				String field=doc.getFields()[i];
				if(!ftrsByField.containsKey(doc.getFields()[i])){
					ftrsByField.put(field, new ArrayList<Map<String,String>>());
				}
				String fieldv=doc.getFields()[i];
				
				long hashes=doc.getHashes()[i];
				long payload=doc.getPayloads()[i];
				long payload2=doc.getPayloads2()[i];
				String token=doc.getTokens()[i];
				String type=doc.getTypes()[i];
				boolean passthrough=doc.getPassthroughs()[i];
				
				Map<String,String> vals=new HashMap<String,String>();
				
				
				// For an id field the token is split on "__" and the second part kept when there
				// is one, so "id__42" gives "42" and "42" stays "42". That string then takes the
				// place of the list for that field in ftrsByField.
				if(idSet.contains(fieldv)){
	
					String[] t=token.split("__");
					String v=t[0];
					if(t.length>1){
						v=t[1];
					}
					vals.put(fieldv, v);
					ftrsByField.put(fieldv, v);
				}
				else{
					vals.put("field", fieldv);
					vals.put("hash", hashes+"");
					vals.put("payload", payload+"");
					vals.put("payload2", payload2+"");
					vals.put("token", token);
					vals.put("type", type);
					vals.put("passthrough", passthrough+"");
					((List)ftrsByField.get(field)).add(vals);
				}
			}
			
			JSONObject obj=new JSONObject();
			obj.put("ftrs", ftrsByField);
			StringBuffer buff=new StringBuffer();
			//Hack ids and tablename in a tab separated fashion
			for(String i : ids){
				if(buff.length()>0){
					buff.append("\t");
				}
				buff.append(ftrsByField.get(i));
			}
			
			buff.append("\t");
			buff.append(obj.toJSONString());
			buff.append("\t");
			buff.append(tablename);
			return buff.toString();		
		}
		
	}

	
	/**
	 * Returns -1, the same failure code that help returns.
	 */
	static int printUsage() {
	    System.out.println("DelimitedTextConfigurableParseDocsIndexerJob(Manas)");
	    ToolRunner.printGenericCommandUsage(System.out);
	    return -1;
	  }
	
	private static int help(){
		HelpFormatter formatter=new HelpFormatter();
		formatter.printHelp("DelimitedTextConfigurableParseDocsIndexerJob(Manas)", options);
		return -1;
	}
	
	/**
	 * Shared static options, filled in by run.
	 */
	private static Options options=new Options();
	
	public int run(String[] args) throws Exception {
		options.addOption("D","xargs",false,"java args");
		options.addOption("m","numMapTasks",true,"Number of map tasks to launch");
		options.addOption("i","inputPaths",true,"Input paths, comma separated [Required]");
		options.addOption("o","outputPath",true,"Output path [Required]");
		options.addOption("r","numReduceTasks",true,"Number of map tasks to launch");
		options.addOption("n","ngramPath",true,"NGram File File (on dfs) [Required]");
		options.addOption("u","dfPath",true,"Df unigram File (on dfs) [Required]");
		options.addOption("d","debug",true,"Debug out .. as text");
		options.addOption("s","schema",true,"schema of input tab file- Full schema of data input");
		options.addOption("f","fields",true,"fields to process- Fields that we want extracted");
		options.addOption("p","ids",true,"Fields that should be output as ids (in final output)");
		options.addOption("t","table",true,"Table name");

		//Apache commons cli parse arguments
        CommandLineParser parser=new PosixParser();
        CommandLine line;
        try{
        	// A parse failure prints the option help and returns -1 without submitting the job.
        	line=parser.parse(options,args);
        }catch(ParseException exp){
      	 return help();
        }
        
        String numReduceTasksOption=line.getOptionValue("numReduceTasks");
        String inputPathsOption=line.getOptionValue("inputPaths");
        String outputPathOption=line.getOptionValue("outputPath");
        String ngramPathOption=line.getOptionValue("ngramPath");
        String dfPathOption=line.getOptionValue("dfPath");
        String debug=line.getOptionValue("debug");
        String schema=line.getOptionValue("schema");
        String table=line.getOptionValue("table");
        String fields=line.getOptionValue("fields");
        String ids=line.getOptionValue("ids");
        
        // Boolean.parseBoolean reads only "true", in any case, as true; any other value and a
        // missing option both give false.
        boolean debugOut=false;
        if(null!=debug){
        	debugOut=Boolean.parseBoolean(debug);
        }

        Configuration conf = this.getConf();
        Job job=new Job(conf);
		job.setJobName("DelimitedTextConfigurableParseDocsIndexerJob(Manas)");      	   	
		job.setJarByClass(this.getClass());

		job.setInputFormatClass(TextInputFormat.class);
		job.setOutputFormatClass(TextOutputFormat.class);

		if(debugOut){
			job.setOutputKeyClass(Text.class);
		}
		else{
			job.setOutputKeyClass(Text.class);
		}
		// Whatever the debug flag, the key class ends up as Text, the map output value class as
		// DocFeaturesWritable and the job output value class as Text.
		job.setOutputKeyClass(Text.class);
		if(debugOut){
			job.setMapOutputValueClass(DocFeaturesWritable.class);
			job.setOutputValueClass(Text.class);
		}else{
			job.setMapOutputValueClass(DocFeaturesWritable.class);
			job.setOutputValueClass(Text.class);
		}
		
		job.getConfiguration().set("schema", schema);
		job.getConfiguration().set("fields", fields);
		job.getConfiguration().set("ids", ids);
		job.getConfiguration().set("table", table);
		
		job.setMapperClass(HadoopMap.class);
		job.setReducerClass(HadoopReduceDebug.class);
		
		// Sets the heap size of the task JVMs through the configuration property that Hadoop
		// passes to them.
		job.getConfiguration().set("mapred.child.java.opts", "-Xmx496m");
		
		// Without this option Hadoop's configured default number of reduce tasks applies.
		if(null!=numReduceTasksOption){
			job.setNumReduceTasks(Integer.parseInt(numReduceTasksOption));
		}
		
		// The URI fragment names the local link for the cached file; the ngram file is added
		// before the df file because setup reads them by position.
		DistributedCache.addCacheFile(new URI(ngramPathOption + "#ngram.txt"), job.getConfiguration());
		DistributedCache.addCacheFile(new URI(dfPathOption + "#df.txt"), job.getConfiguration());
		FileInputFormat.setInputPaths(job, inputPathsOption);
		System.out.println("Input paths: "+inputPathsOption);
		FileOutputFormat.setOutputPath(job, new Path(outputPathOption));
		System.out.println("Output path: "+outputPathOption);
		System.out.println("Ngrams path: "+ngramPathOption);
		System.out.println("df path: "+dfPathOption);
		// Blocks until the job ends, printing its progress, and returns 0 on success and 1 on
		// failure.
		return job.waitForCompletion(true) ? 0 : 1;
	}
		
	public static void main(String[] args) throws Exception {
		// ToolRunner takes out Hadoop's generic options into the configuration before passing the
		// remaining arguments to run.
		int res = ToolRunner.run(new Configuration(), new DelimitedTextConfigurableParseDocsIndexerJob(), args);
		System.exit(res);
	}

}
