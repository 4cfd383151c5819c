/*
 * Runs a Hadoop MapReduce job that turns text input lines into per-document feature records. The
 * mapper parses each line against a schema string into documents keyed by id. It runs each
 * document through a unigram, n-gram, document-type-token and writable-conversion pipeline and
 * emits key to DocFeaturesWritable. run reads the command-line options, copies schema and table
 * into the configuration and registers the ngram and df dictionaries in the distributed cache; the
 * mapper's setup reads all of these back before any map call. The reducer either passes values
 * through or, in debug mode, renders each as a tab-separated text line.
 */
package com.velronex.management.manas.indexer.hadoop;

import com.velronex.management.manas.indexer.featuregeneration.basic.DocFeaturesWritableProcessor;
import com.velronex.management.manas.indexer.featuregeneration.basic.DocumentTypeTokenInjectionProcessor;
import com.velronex.management.manas.indexer.featuregeneration.basic.NGramProcessor;
import com.velronex.management.manas.indexer.featuregeneration.basic.UnigramProcessor;
import com.velronex.management.manas.indexer.hadoop.io.DocFeaturesWritable;
import com.velronex.management.manas.indexer.parser.JsonParser;
import com.velronex.management.manas.indexer.parser.Parser;
import com.velronex.management.manas.indexer.parser.Schema;
import com.velronex.management.manas.indexer.parser.SchemaParser;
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
import org.apache.hadoop.mapreduce.lib.output.SequenceFileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.json.simple.JSONObject;

/**
 * 
 * A hadoop job that reads in docs from a schema and outputs indexable segments
 * 
 *
 */
public class JsonTextConfigurableParseDocsIndexerJob extends Configured implements Tool
{

	/**
	 * Builds its parsers, line parser and pipeline once per task in setup, so map depends on setup
	 * having completed.
	 */
	public static class HadoopMap extends Mapper<LongWritable, Text, Text, DocFeaturesWritable>
	{

		private UnigramParser unigramParser;

		private NGramParser ngramParser;

		private Parser parser;

		private Pipeline pipeline;

		/**
		 * Only collects the message of an IOException raised while loading the dictionaries in
		 * setup.
		 */
		private StringBuffer debug = new StringBuffer();

		/**
		 * Counter names; each outcome of parsing and of pipeline processing increments one of
		 * them, so job counters show how many lines and documents took each path.
		 */
		enum JobStatus
		{
			NOT_PARSEABLE, PARSED, PARSE_EXCEPTION, RUN_PIPE_EXCEPTION, IN_PIPE, EMPTY_KEYTEXT, EMPTY_DOCFEATURES;
		}

		@Override
		protected void map(LongWritable key, Text value, Context context) throws IOException, InterruptedException
		{
			// Left null until parsing succeeds; each failure path below returns, so runpipe only
			// ever sees a non-empty map.
			Map<String, Map<String, String>> parsedDocs = null;
			try
			{
				// The result maps each document key to that document's field-name to value map;
				// one line may yield several documents.
				parsedDocs = parser.parse(value.toString());

				// A line that parses to nothing is counted and produces no output.
				if (parsedDocs == null || parsedDocs.size() == 0)
				{
					context.getCounter(JobStatus.NOT_PARSEABLE).increment(1);
					return;
				}
				context.getCounter(JobStatus.PARSED).increment(1);
			}
			catch (Exception e)
			{
				// we did not parse this doc, can't continue
				String trace = ExceptionUtils.getStackTrace(e);

				// The exception is recorded as task status and counted but not rethrown, so one
				// bad line does not fail the task.
				context.setStatus(trace);
				context.getCounter(JobStatus.PARSE_EXCEPTION).increment(1);
				System.out.println(trace);
				return;
			}

			try
			{
				// runpipe rethrows any failure as a RuntimeException; documents of this line
				// written before the failure stay written.
				runpipe(parsedDocs, context);
			}
			catch (Exception e)
			{
				String trace = ExceptionUtils.getStackTrace(e);

				context.setStatus(trace);
				context.getCounter(JobStatus.RUN_PIPE_EXCEPTION).increment(1);

				System.out.println(trace);
			}

		}

		@Override
		public void setup(Context context)
		{
			unigramParser = new UnigramParser();
			ngramParser = new NGramParser();
			// Reads the schema string that run stores under "schema"; its field names decide which
			// fields the unigram and n-gram stages process.
			Schema schema = SchemaParser.parse(context.getConfiguration().get("schema"));
			String[] fields = schema.getFieldNames();
			System.out.println("Fields in schema:" + Arrays.toString(fields));

			parser = new JsonParser(context.getConfiguration().get("schema"));

			Path[] localFiles;
			try
			{
				localFiles = DistributedCache.getLocalCacheFiles(context.getConfiguration());

				// When no cache files are present the parser paths are not set here, yet both
				// loadMap calls still run.
				if (localFiles != null)
				{
					System.out.println("Num local files:" + localFiles.length);

					// Relies on the local cache listing the ngram file first and the df file
					// second, the order in which run adds them.
					ngramParser.setNgramPath(localFiles[0]);
					unigramParser.setDfPath(localFiles[1]);

				} else
				{
					System.out.println("NO NGRAM FILES?");
				}

				int numNgrams = ngramParser.loadMap();
				int numDFGrams = unigramParser.loadMap();

				System.out.println("Loaded num ngrams:" + numNgrams);
				System.out.println("Loaded num unigrams:" + numDFGrams);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				debug.append(e.getMessage());
				// Wrapping the IOException fails the task in setup.
				throw new RuntimeException(e);
			}

			String tablename = context.getConfiguration().get("table");

			pipeline = initPipeline(unigramParser, ngramParser, fields, tablename);

		}

		/**
		 * Stages run in list order: unigrams, then n-grams, then the document-type token for the
		 * table, then conversion to DocFeaturesWritable. Each of the first two stages gets its own
		 * HashSet of the schema fields.
		 */
		public Pipeline initPipeline(UnigramParser unigramParser, NGramParser ngramParser, String[] fields,
				String tablename)
		{

			LinkedList<Processor> pipelineClasses = new LinkedList<Processor>();

			// Pipeline stages
			UnigramProcessor up = new UnigramProcessor(unigramParser);
			Set<String> fieldsToProcess = new HashSet<String>(Arrays.asList(fields));
			up.setFieldsToProcess(fieldsToProcess);
			pipelineClasses.add(up);

			NGramProcessor np = new NGramProcessor(ngramParser);
			Set<String> nfieldsToProcess = new HashSet<String>(Arrays.asList(fields));
			np.setFieldsToProcess(nfieldsToProcess);
			pipelineClasses.add(np);

			pipelineClasses.add(new DocumentTypeTokenInjectionProcessor(tablename));

			pipelineClasses.add(new DocFeaturesWritableProcessor());

			return new Pipeline(pipelineClasses);
		}

		/**
		 * For each document, wraps its field map as the "fields" component of a fresh Pallet,
		 * executes the pipeline and writes the "docfeatureswriteable" component's value under the
		 * document key.
		 */
		public void runpipe(Map<String, Map<String, String>> parsed, Context context)
		{

			try
			{
				for (Map.Entry<String, Map<String, String>> doc : parsed.entrySet())
				{
					context.getCounter(JobStatus.IN_PIPE).increment(1);

					String key = doc.getKey();

					Map<String, Component> components = new HashMap<String, Component>();

					Component component = new Component();
					component.setName("fields");

					component.setVal(doc.getValue());

					components.put("fields", component);

					Pallet pallet = new Pallet();

					pallet.setComponents(components);

					pipeline.excecute(pallet);

					Component docComp = pallet.getComponents().get("docfeatureswriteable");

					DocFeaturesWritable docFeatures = (DocFeaturesWritable) docComp.getVal();

					Text keyText = new Text();
					keyText.set(key);

					// These checks only count empty keys or features; the record is still written
					// below.
					if (keyText == null || keyText.getLength() == 0)
					{
						context.getCounter(JobStatus.EMPTY_KEYTEXT).increment(1);
					}

					if (docFeatures == null || docFeatures.getFields() == null || docFeatures.getTokens() == null
							|| docFeatures.getTokens().length == 0)
					{
						context.getCounter(JobStatus.EMPTY_DOCFEATURES).increment(1);
					}

					context.write(keyText, docFeatures);

				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				throw new RuntimeException(e);
			}

		}

	}

	/**
	 * Identity reducer: every value is written under its key in the order received, duplicates
	 * included.
	 */
	public static class HadoopReduce extends Reducer<Text, DocFeaturesWritable, Text, DocFeaturesWritable>
	{

		@Override
		protected void reduce(Text key, Iterable<DocFeaturesWritable> values, Context context) throws IOException,
				InterruptedException
		{
			Iterator<DocFeaturesWritable> i = values.iterator();

			while (i.hasNext())
			{
				DocFeaturesWritable doc = i.next();
				context.write(key, doc);
			}
		}
	}

	/**
	 * Debug reducer (-d true): writes every value under its key as the text line of toJson.
	 */
	public static class HadoopReduceDebug extends Reducer<Text, DocFeaturesWritable, Text, Text>
	{
		/**
		 * Loaded in setup from the same "schema" and "table" keys the mapper uses.
		 */
		private Schema schema;

		private String tablename;

		@Override
		protected void reduce(Text key, Iterable<DocFeaturesWritable> values, Context context) throws IOException,
				InterruptedException
		{
			Iterator<DocFeaturesWritable> i = values.iterator();

			while (i.hasNext())
			{
				DocFeaturesWritable doc = i.next();
				context.write(key, new Text(toJson(doc, schema, tablename)));
			}
		}

		@Override
		public void setup(Context context)
		{
			schema = SchemaParser.parse(context.getConfiguration().get("schema"));
			tablename = context.getConfiguration().get("table");
		}

		/**
		 * Groups the parallel feature arrays by field, indexing all of them by position up to the
		 * length of the hash array. Output is the id values in schema id order, then the JSON,
		 * then the table name, joined by tabs.
		 */
		private String toJson(DocFeaturesWritable doc, Schema schema, String tablename)
		{
			Map<String, Object> ftrsByField = new HashMap<String, Object>();

			Set<String> idSet = new HashSet<String>(Arrays.asList(schema.getIdFieldNames()));

			for (int i = 0; i < doc.getHashes().length; i++)
			{
				String field = doc.getFields()[i];

				// A list is created the first time a field is seen; for id fields it is replaced
				// by a plain string below.
				if (!ftrsByField.containsKey(doc.getFields()[i]))
				{
					ftrsByField.put(field, new ArrayList<Map<String, String>>());
				}

				String fieldv = doc.getFields()[i];

				long hashes = doc.getHashes()[i];

				long payload = doc.getPayloads()[i];
				long payload2 = doc.getPayloads2()[i];

				String token = doc.getTokens()[i];

				String type = doc.getTypes()[i];

				boolean passthrough = doc.getPassthroughs()[i];

				Map<String, String> vals = new HashMap<String, String>();

				if (idSet.contains(fieldv))
				{
					// Takes the part after "__" when present, else the whole token; for example
					// token "doc__42" gives "42" and token "42" gives "42".
					String[] t = token.split("__");
					String v = t[0];
					if (t.length > 1)
					{
						v = t[1];
					}

					vals.put(fieldv, v);
					// Overwrites the field's entry with the string, so a repeated id field keeps
					// its last value and the JSON shows it as a string rather than a list.
					ftrsByField.put(fieldv, v);

				} else
				{
					vals.put("field", fieldv);
					vals.put("hash", hashes + "");
					vals.put("payload", payload + "");
					vals.put("payload2", payload2 + "");

					vals.put("token", token);
					vals.put("type", type);

					vals.put("passthrough", passthrough + "");

					((List<Map<String, String>>) ftrsByField.get(field)).add(vals);
				}

			}

			JSONObject obj = new JSONObject();

			obj.put("ftrs", ftrsByField);

			StringBuffer buff = new StringBuffer();

			// hacked json
			for (String i : schema.getIdFieldNames())
			{
				if (buff.length() > 0)
				{
					buff.append("\t");
				}
				// An id field that never occurred yields null here, which StringBuffer appends as
				// the text "null".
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
	 * Prints the job name and Hadoop's generic options and returns -1 as a failure exit code.
	 */
	static int printUsage()
	{
		System.out.println("JsonTextConfigurableParseDocsIndexerJob(Manas)");
		ToolRunner.printGenericCommandUsage(System.out);
		return -1;
	}

	/**
	 * Prints help for the registered options; run returns its -1 when argument parsing fails.
	 */
	private static int help()
	{
		HelpFormatter formatter = new HelpFormatter();
		formatter.printHelp("JsonTextConfigurableParseDocsIndexerJob(Manas)", options);
		return -1;
	}

	/**
	 * Static and shared by help and run, so help lists whatever run has registered.
	 */
	private static Options options = new Options();

	/**
	 * Parses options, configures the job for plain or debug output, passes schema, table and
	 * dictionaries to tasks, then blocks until the job finishes.
	 */
	public int run(String[] args) throws Exception
	{

		options.addOption("D", "xargs", false, "java args");

		options.addOption("m", "numMapTasks", true, "Number of map tasks to launch");
		options.addOption("i", "inputPaths", true, "Input paths, comma separated [Required]");
		options.addOption("o", "outputPath", true, "Output path [Required]");
		options.addOption("r", "numReduceTasks", true, "Number of map tasks to launch");

		options.addOption("n", "ngramPath", true, "NGram File File (on dfs) [Required]");
		options.addOption("u", "dfPath", true, "Df unigram File (on dfs) [Required]");
		options.addOption("d", "debug", true, "Debug out .. as text");

		options.addOption("s", "schema", true, "schema of input tab file- Full schema of data input");
		options.addOption("t", "table", true, "Table name");

		// create the parser
		CommandLineParser parser = new PosixParser();
		CommandLine line;
		try
		{
			System.out.println("about to parse args:" + Arrays.toString(args));
			// parse the command line arguments
			line = parser.parse(options, args);
			System.out.println("PARSED");
		}
		catch (ParseException exp)
		{
			// oops, something went wrong
			System.out.println("FAILED TO PARSE!");
			exp.printStackTrace();
			return help();

		}

		String numReduceTasksOption = line.getOptionValue("numReduceTasks");
		String inputPathsOption = line.getOptionValue("inputPaths");
		String outputPathOption = line.getOptionValue("outputPath");

		String ngramPathOption = line.getOptionValue("ngramPath");
		String dfPathOption = line.getOptionValue("dfPath");

		String debug = line.getOptionValue("debug");

		String schema = line.getOptionValue("schema");

		String table = line.getOptionValue("table");

		// Stays false unless the debug value parses as "true" ignoring case; any other value such
		// as "yes" gives false.
		boolean debugOut = false;
		if (null != debug)
		{
			debugOut = Boolean.parseBoolean(debug);
		}

		Configuration conf = this.getConf();

		Job job = new org.apache.hadoop.mapreduce.Job(conf);

		job.setJobName("JsonTextConfigurableParseDocsIndexerJob(Manas)");
		job.setJarByClass(this.getClass());

		job.setInputFormatClass(TextInputFormat.class);
		job.setOutputFormatClass(SequenceFileOutputFormat.class);

		if (debugOut)
		{
			job.setOutputKeyClass(Text.class);
		} else
		{
			job.setOutputKeyClass(Text.class);
		}
		job.setOutputKeyClass(Text.class);

		// In debug mode the map output stays DocFeaturesWritable while the final value is Text,
		// matching HadoopReduceDebug's output types.
		if (debugOut)
		{
			job.setMapOutputValueClass(DocFeaturesWritable.class);
			job.setOutputValueClass(Text.class);
		} else
		{
			job.setOutputKeyClass(Text.class);
			job.setMapOutputValueClass(DocFeaturesWritable.class);
			job.setOutputValueClass(DocFeaturesWritable.class);
		}

		// The mapper and the debug reducer read these two keys back in their setup methods.
		job.getConfiguration().set("schema", schema);
		job.getConfiguration().set("table", table);

		job.setMapperClass(HadoopMap.class);
		job.setReducerClass(debugOut ? HadoopReduceDebug.class : HadoopReduce.class);

		// Sets the heap option passed to each child task JVM.
		job.getConfiguration().set("mapred.child.java.opts", "-Xmx496m");

		// Without the option Hadoop's configured reducer count applies.
		if (null != numReduceTasksOption)
		{
			job.setNumReduceTasks(Integer.parseInt(numReduceTasksOption));
		}

		// The fragment after "#" names the local link for each cached file; this add order is the
		// one the mapper indexes by.
		DistributedCache.addCacheFile(new URI(ngramPathOption + "#ngram.txt"), job.getConfiguration());
		DistributedCache.addCacheFile(new URI(dfPathOption + "#df.txt"), job.getConfiguration());

		// The string form accepts a comma-separated list of input paths.
		FileInputFormat.setInputPaths(job, inputPathsOption);

		System.out.println("Input paths: " + inputPathsOption);

		FileOutputFormat.setOutputPath(job, new Path(outputPathOption));

		System.out.println("Output path: " + outputPathOption);
		System.out.println("Ngrams path: " + ngramPathOption);
		System.out.println("df path: " + dfPathOption);

		// Passing true prints progress; the result maps job success to exit code 0 and failure to
		// 1.
		return job.waitForCompletion(true) ? 0 : 1;
	}

	public static void main(String[] args) throws Exception
	{
		// ToolRunner applies generic Hadoop options to the configuration before handing the
		// remaining arguments to run.
		int res = ToolRunner.run(new Configuration(), new JsonTextConfigurableParseDocsIndexerJob(), args);
		System.exit(res);
	}

}
