/*
 * Runs a Hadoop job that cuts XML input into records, parses each record into one or more
 * documents of named fields, and turns each document into a DocFeaturesWritable of tokens, hashes
 * and payloads, written under the document's key. The mapper's setup loads an n-gram file and a
 * document-frequency file from the distributed cache into two parsers and then builds a fixed
 * processor pipeline around them. For each record, map parses it and runpipe pushes every
 * resulting document through that pipeline. In normal mode the pass-through reducer, also used as
 * combiner, writes every value unchanged to sequence files; in debug mode ReduceDebug writes one
 * text summary per key. run reads command-line options, configures the job, registers the two
 * cache files in the order setup expects, and waits for completion.
 */
package com.velronex.management.manas.indexer.hadoop;

import com.velronex.management.manas.indexer.featuregeneration.basic.ConsolidateDupTokenProcessor;
import com.velronex.management.manas.indexer.featuregeneration.basic.CosineWeightTokenProcessor;
import com.velronex.management.manas.indexer.featuregeneration.basic.DocFeaturesWritableProcessor;
import com.velronex.management.manas.indexer.featuregeneration.basic.NGramProcessor;
import com.velronex.management.manas.indexer.featuregeneration.basic.PassThroughProcessor;
import com.velronex.management.manas.indexer.featuregeneration.basic.UnigramProcessor;
import com.velronex.management.manas.indexer.hadoop.io.DocFeaturesWritable;
import com.velronex.management.manas.indexer.hadoop.io.XmlInputFormat;
import com.velronex.management.manas.indexer.parser.GeoDataXmlParser;
import com.velronex.management.manas.indexer.parser.Parser;
import com.velronex.manas.analysis.pipeline.Component;
import com.velronex.manas.analysis.pipeline.Pallet;
import com.velronex.manas.analysis.pipeline.Pipeline;
import com.velronex.manas.analysis.pipeline.Processor;
import com.velronex.manas.analysis.semanticanalysis.parsers.NGramParser;
import com.velronex.manas.analysis.semanticanalysis.parsers.UnigramParser;
import com.velronex.manas.analysis.semanticanalysis.weightcalculator.CosineSimWeightCalculator;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.filecache.DistributedCache;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.SequenceFileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

@SuppressWarnings("deprecation")
public class ConfigurableParseDocsIndexerJob extends Configured implements Tool {
	public static class MyMap extends
	Mapper<LongWritable, Text, Text, DocFeaturesWritable> {

		private UnigramParser unigramParser;
		private NGramParser ngramParser;
		/**
		 * Built once per task in setup and reused for every record, so it carries whatever the
		 * processors keep between calls.
		 */
		private Pipeline pipeline;
		/**
		 * Collects the message of an IOException raised while setup loads the cache files.
		 */
		StringBuffer dbg = new StringBuffer();
		int count = 0;

		Parser parser;
		@Override
		protected void map(LongWritable k, Text value, Mapper<LongWritable, Text, Text, DocFeaturesWritable>.Context context) throws IOException, InterruptedException {
			// value holds one XML record cut out by XmlInputFormat between the tags set as
			// xmlinput.start and xmlinput.end in run. parse maps each document key to its
			// field-name-to-value map, so one record can yield several outputs or none.
			try {
			String docasstr = value.toString();
			System.out.println("Docasstr:"+docasstr);
			Map<String, Map<String, String>> docsParsed = parser.parse(docasstr);	
			runpipe(docsParsed,context);
			} catch(Exception e) {
				// The full stack trace goes into the task status before the rethrow fails the
				// task.
				context.setStatus(getStackTrace(e));
				throw new RuntimeException(e);
			}
		}

		/**
		 * Wraps each parsed document in its own Pallet, runs the shared pipeline on it, then reads
		 * the built DocFeaturesWritable back out of the same pallet and emits it under the
		 * parser's document key rather than the input byte offset.
		 */
		public void runpipe(Map<String, Map<String, String>> parsed, Context context) {
			System.out.println("Have pipeline, will load, truck a pallet");
			try {				
				for (Map.Entry<String, Map<String, String>> doc : parsed.entrySet()) {
					String key = doc.getKey();
					Map<String, Component> components = new HashMap<String, Component>();

					// The document starts as a single component named fields that holds the raw
					// field map. initPipeline names title, lat and lng as fields to process, so
					// those are the keys the parsed maps are expected to carry.
					Component component = new Component();
					component.setName("fields");
					component.setVal(doc.getValue());
					components.put("fields", component);

					Pallet pallet = new Pallet();
					pallet.setComponents(components);
					// The pallet is changed in place; results are read from the same object
					// afterwards.
					pipeline.excecute(pallet);
					System.out.println("Check pallet.. now (TODO)");
					// If the pipeline left no component under this exact key, docComp is null and
					// the resulting exception is rethrown below, failing the task.
					Component docComp = pallet.getComponents().get("docfeatureswriteable");
					DocFeaturesWritable fw = (DocFeaturesWritable) docComp.getVal();
					// Indexes tokens, payloads and payloads2 with the bounds of hashes, so these
					// arrays are treated as parallel with at least as many entries as hashes.
					for(int i=0;i<fw.getHashes().length;i++) {
						System.out.println("ft:"+fw.getTokens()[i]+" payload:"+fw.getPayloads()[i]+" df:"+fw.getPayloads2()[i]+" hs:"+fw.getHashes()[i]);
					}
					Text keyText = new Text();
					keyText.set(key);
					context.write(keyText, fw);
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw new RuntimeException(e);
			}
		}
		@Override
		public void setup(Context context) {
			unigramParser = new UnigramParser();
			ngramParser = new NGramParser();
			parser = new GeoDataXmlParser();
			try {
				// Index 0 is taken as the n-gram file and index 1 as the df file, matching the
				// order in which run adds the two cache files; swapping those calls would swap the
				// files.
				Path[] localFiles = DistributedCache.getLocalCacheFiles(context.getConfiguration());
				if (localFiles!=null) {
					System.out.println("Num local files:"+localFiles.length);
					ngramParser.setNgramPath(localFiles[0]);
					unigramParser.setDfPath(localFiles[1]);
				} else {
					System.out.println("NO NGRAM FILES?");
				}
				int numNgrams = ngramParser.loadMap();
				int numDFGrams = unigramParser.loadMap();
				System.out.println("Loaded num ngrams:"+numNgrams);
				System.out.println("Loaded num unigrams:"+numDFGrams);
			} catch (IOException e) {
				e.printStackTrace();
				dbg.append(e.getMessage());
				throw new RuntimeException(e);
			}
			// Built only after both maps are loaded, so the processors receive parsers that
			// already hold their data.
			pipeline = initPipeline(unigramParser,ngramParser); 
		}

		/**
		 * Appends processors in a fixed order: UnigramProcessor and NGramProcessor on title,
		 * PassThroughProcessor on lat and lng, ConsolidateDupTokenProcessor,
		 * DocFeaturesWritableProcessor, then CosineWeightTokenProcessor on title. The list is
		 * handed to Pipeline in that order; changing it changes what each later step receives.
		 */
		public Pipeline initPipeline(UnigramParser unigramParser,
				NGramParser ngramParser) {

			LinkedList<Processor> pipelineClasses = new LinkedList<Processor>();
			UnigramProcessor up = new UnigramProcessor(unigramParser);
			Set<String> fieldsToProcess = new HashSet<String>(Arrays.asList("title"));
			up.setFieldsToProcess(fieldsToProcess );
			pipelineClasses.add(up);

			NGramProcessor np = new NGramProcessor(ngramParser);
			Set<String>  nfieldsToProcess = new HashSet<String>(Arrays.asList("title"));
			np.setFieldsToProcess(nfieldsToProcess);
			pipelineClasses.add(np);

			PassThroughProcessor pp= new PassThroughProcessor();
			Set<String> pfieldsToProcess = new HashSet<String>(Arrays.asList("lat","lng"));
			pp.setFieldsToProcess(pfieldsToProcess );
			pipelineClasses.add(pp);

			pipelineClasses.add(new ConsolidateDupTokenProcessor());

			pipelineClasses.add(new DocFeaturesWritableProcessor());

			CosineWeightTokenProcessor cp = new CosineWeightTokenProcessor();
			cp.setWtCalculator(new CosineSimWeightCalculator());
			Set<String> cfieldsToProcess = new HashSet<String>(Arrays.asList("title" ));
			cp.setFieldsToProcess(cfieldsToProcess );
			pipelineClasses.add(cp);

			Pipeline pipeline = new Pipeline(pipelineClasses);
			return pipeline;
		}

		/**
		 * Reads a local-filesystem file into a set of trimmed lines, stopping when readLine
		 * reports 0 bytes at end of file. Duplicate lines collapse to one entry, and a blank line
		 * adds the empty string.
		 */
		public Set<String> load(Path path) {
			try {
				Set<String> set = new HashSet<String>();
				FileSystem fs = FileSystem.getLocal(new Configuration());
				FSDataInputStream localFile = fs.open(path);
				StringBuffer line = new StringBuffer();
				while (readLine(localFile, line) != 0) {
					try {
						set.add(line.toString().trim());
					} catch (Exception e) {
					}
					line = new StringBuffer();
				}
				localFile.close();
				return set;
			} catch (Exception e) {
				e.printStackTrace();
				throw new RuntimeException(e);
			}
		}

		/**
		 * Reads one line byte by byte into line and returns the number of bytes consumed,
		 * terminator included, or 0 only at end of file with nothing read. For input "ab\r\ncd"
		 * the first call returns 4 with line "ab", the second returns 2 with "cd", the third
		 * returns 0. Each byte becomes one char with no charset decoding.
		 */
		public static long readLine(InputStream in, StringBuffer line)
		throws IOException {
			long bytes = 0;
			boolean eol = false; // end of line?
			while (!eol) {
				int b = in.read();
				if (b == -1) { // EOF reached
					eol = true;
					continue;
				}
				bytes++;
				byte c = (byte) b;
				if (c == '\n') {
					eol = true;
					return bytes;
				} else if (c == '\r') {
					// Peeks one byte after a carriage return: a following newline is consumed as
					// part of the same terminator, anything else is pushed back so the next line
					// keeps its first character.
					in.mark(1);
					byte nextC = (byte) in.read();
					if (nextC != '\n') {
						in.reset();
					} else {
						bytes++;
					}
					eol = true;
					continue;
				}
				// A null buffer lets a caller skip a line while still counting its bytes.
				if (line != null) {
					line.append((char) c);
				}
			}
			return bytes;
		}

		/**
		 * Renders the throwable's full stack trace as a string for use as task status text.
		 */
		public String getStackTrace(Throwable t) {
			StringWriter stringWriter = new StringWriter();
			PrintWriter printWriter = new PrintWriter(stringWriter, true);
			t.printStackTrace(printWriter);
			printWriter.flush();
			stringWriter.flush();
			return stringWriter.toString();
		}

	}
	/**
	 * Passes every value through unchanged, so repeated document keys keep all their values. Its
	 * input and output types match, which lets run also use it as the combiner.
	 */
	public static class Reduce extends Reducer<Text, DocFeaturesWritable, Text, DocFeaturesWritable> {
		@Override
		protected void reduce(Text key, Iterable<DocFeaturesWritable> values,
				Context context) throws IOException ,InterruptedException  {
			Iterator<DocFeaturesWritable> i = values.iterator();
			while (i.hasNext()) {
				DocFeaturesWritable doc = i.next();
				context.write(key, doc);
			}
		}
	}

	/**
	 * Debug reducer that writes one text line per key from only the first value, as a run of
	 * [hexhash:payload:token] groups; a hash of 255 with payload 0.5 and token x gives [ff:0.5:x].
	 * Its Text output type differs from the map output type, so it cannot serve as a combiner.
	 */
	public static class ReduceDebug extends Reducer<Text, DocFeaturesWritable, Text, Text> {

		@Override
		protected void reduce(Text key, Iterable<DocFeaturesWritable> values,
				Reducer<Text, DocFeaturesWritable, Text, Text>.Context context)
				throws IOException, InterruptedException {
			// Each iterator() call here starts from the beginning, so the value read below is the
			// first one and later values are ignored.
			if(values.iterator().hasNext() ) {
				DocFeaturesWritable doc = values.iterator().next();
				StringBuffer out = new StringBuffer();

				for (int i = 0; i < doc.getHashes().length;i++) {
					out.append("[" +Long.toHexString(doc.getHashes()[i])+":"+doc.getPayloads()[i]+":"+((doc.getTokens()[i]))+"]");
				}
				context.write(key, new Text(out.toString()));
			}
		}

	}
		static int printUsage() {
			System.out.println("GeoDataParseDocsIndexerJob(Manas)");
			ToolRunner.printGenericCommandUsage(System.out);
			return -1;
		}

		/**
		 * Static, so option definitions are shared by every instance and added again on each run
		 * call.
		 */
		private static Options options = new Options();

		private static int help() {
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp("GeoDataParseDocsIndexerJob(Manas)", options);
			return -1;
		}

		public int run(String[] args) throws Exception {
			options.addOption("D", "xargs", false, "java args");
			options.addOption("m", "numMapTasks", true,
			"Number of map tasks to launch");
			options.addOption("i", "inputPaths", true,
			"Input paths, comma separated [Required]");
			options.addOption("o", "outputPath", true, "Output path [Required]");
			options.addOption("r", "numReduceTasks", true,
			"Number of map tasks to launch");
			options.addOption("n", "ngramPath", true, "NGram File File (on dfs) [Required]");
			options.addOption("u", "dfPath", true, "Df unigram File (on dfs) [Required]");
			options.addOption("d", "debug", true, "Debug out .. as text");
			options.addOption("x","xmlTagStart", true, "xml tag to break records on - start");
			options.addOption("e","xmlTagEnd", true, "xml tag to break records on end");
			CommandLine line;
			CommandLineParser parser = new PosixParser();
			try {
				line = parser.parse(options, args);
			} catch (ParseException exp) {
				// Unparseable arguments print the option help and end with -1 before any job is
				// built.
				return help();
			}

			String numReduceTasksOption = line.getOptionValue("numReduceTasks");
			String inputPathsOption = line.getOptionValue("inputPaths");
			String outputPathOption = line.getOptionValue("outputPath");
			String ngramPathOption = line.getOptionValue("ngramPath");
			String dfPathOption = line.getOptionValue("dfPath");
			String debug = line.getOptionValue("debug");
			String xmlTag = line.getOptionValue("xmlTagStart");
			String xmlTagE = line.getOptionValue("xmlTagEnd");

			boolean debugOut = false;

			// Debug mode is on only for the value true in any letter case; any other value or an
			// absent option keeps normal mode.
			if (null != debug) {
				debugOut = Boolean.parseBoolean(debug);
			}

			Configuration conf = getConf();

			Job job = new Job(conf);		
			job.setJobName("GeoDataParseDocsIndexerJob(Manas)");
			job.setJarByClass(this.getClass());
			
			//XmlInputFormat
			job.setInputFormatClass(XmlInputFormat.class);
			job.setOutputFormatClass(SequenceFileOutputFormat.class);
			if (debugOut) {
				job.setOutputKeyClass(org.apache.hadoop.io.Text.class);	
			} else {
				job.setOutputKeyClass(SequenceFileOutputFormat.class);
			}
		job.setOutputKeyClass(org.apache.hadoop.io.Text.class);
			if (debugOut) {
				job.setMapOutputValueClass(com.velronex.management.manas.indexer.hadoop.io.DocFeaturesWritable.class);
				job.setOutputValueClass(org.apache.hadoop.io.Text.class);				
			} else {
				job.setMapOutputValueClass(com.velronex.management.manas.indexer.hadoop.io.DocFeaturesWritable.class);
				job.setOutputValueClass(com.velronex.management.manas.indexer.hadoop.io.DocFeaturesWritable.class);
			}	
			// These tags tell XmlInputFormat where each record starts and ends.
			job.getConfiguration().set("xmlinput.start", xmlTag);
			job.getConfiguration().set("xmlinput.end", xmlTagE);
			// Only normal mode registers a combiner, because the debug reducer's output types do
			// not match the map output.
			if (!debugOut) {
				job.setMapperClass(MyMap.class);
				job.setCombinerClass(Reduce.class);										
				job.setReducerClass(Reduce.class);
			} else {
				job.setMapperClass(MyMap.class);
				job.setReducerClass(ReduceDebug.class);
			}
			// Caps each task JVM heap at 496 MB through the older child-options property.
			job.getConfiguration().set("mapred.child.java.opts","-Xmx496m");			
			// Without the option Hadoop's configured default number of reducers applies.
			if (null != numReduceTasksOption) {
				job.setNumReduceTasks(Integer.parseInt(numReduceTasksOption));
			}
			// The fragment after # names the symlink the file gets in each task's working
			// directory.
			DistributedCache.addCacheFile(new URI(ngramPathOption+"#ngram.txt"), job.getConfiguration());
			DistributedCache.addCacheFile(new URI(dfPathOption+"#df.txt"), job.getConfiguration());
			// The value may hold several paths separated by commas.
			FileInputFormat.setInputPaths(job, inputPathsOption);
			System.out.println("Input paths: " + inputPathsOption);
			FileOutputFormat.setOutputPath(job, new Path(outputPathOption));
			System.out.println("Output path: " + outputPathOption);
			System.out.println("Ngrams path: " + ngramPathOption);
			System.out.println("df path: " + dfPathOption);


			// Blocks until the job ends, printing progress, and returns 0 on success or 1 on
			// failure.
			return (job.waitForCompletion(true) ? 0 : 1);
		}


		public static void main(String[] args) throws Exception {
			// ToolRunner applies generic Hadoop options such as -D to the configuration before
			// calling run with the remaining arguments.
			int res = ToolRunner.run(new Configuration(), new ConfigurableParseDocsIndexerJob(), args);
			System.exit(res);
		}
	}
