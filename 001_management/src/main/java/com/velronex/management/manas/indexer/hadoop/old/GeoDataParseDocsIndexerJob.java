/*
 * Hadoop job on the new mapreduce API that turns XML records, split by XmlInputFormat on
 * configured start and end tags, into per-document feature sets. The mapper parses each record
 * with GeoDataXmlParser into document key to field to value maps. It turns lat and lng fields into
 * numeric and bucketed location tokens and every other field into unigram and n-gram tokens. It
 * then merges duplicate tokens and emits one DocFeaturesWritable of parallel arrays per document.
 * The regular reducer passes features through unchanged; in debug mode ReduceDebug writes a text
 * summary instead, both through SequenceFileOutputFormat. run wires the options, reducers and the
 * n-gram file from the distributed cache together.
 */
package com.velronex.management.manas.indexer.hadoop.old;

import com.velronex.management.manas.indexer.hadoop.io.DocFeaturesWritable;
import com.velronex.management.manas.indexer.hadoop.io.XmlInputFormat;
import com.velronex.management.manas.indexer.parser.GeoDataXmlParser;
import com.velronex.management.manas.shared.values.ManasToken;
import com.velronex.manas.analysis.semanticanalysis.parsers.NGramParser;
import com.velronex.manas.analysis.semanticanalysis.parsers.UnigramParser;
import com.velronex.utility.JenkinsHash;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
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
import org.apache.hadoop.io.IntWritable;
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

public class GeoDataParseDocsIndexerJob extends Configured implements Tool {
	public static class MyMap extends Mapper<LongWritable, Text, Text, DocFeaturesWritable> {
		// WE BUILD A UNIGRAM AND NGRAM PARSER ... PER MAPPER CLASS
		private UnigramParser unigramParser;
		private NGramParser ngramParser;
		private static final IntWritable one = new IntWritable(1);
		/**
		 * Running total of n-gram tokens produced across all map calls of this task.
		 */
		private int numFoundNgrams = 0;
		StringBuffer dbg = new StringBuffer();
		GeoDataXmlParser parser = new GeoDataXmlParser();
		int count = 0;
		@Override
		protected void map(LongWritable k, Text value, Context context) throws IOException, InterruptedException {
			try {
				String docasstr = value.toString();
				Map<String, Map<String, String>> docsParsed = parser.parse(docasstr);
				for (Map.Entry<String, Map<String, String>> doc : docsParsed.entrySet()) {
					String key = doc.getKey();
					List<ManasToken> toks = new ArrayList<ManasToken>();
					for (Map.Entry<String, String> fields : doc.getValue().entrySet()) {
						String input = fields.getValue();
						// A field longer than 100000 characters ends the whole map call, so this
						// document and any later ones in the same record are skipped; documents
						// already written stay written.
						if (input.length() > 100000) {
							System.out.println("TOO BIG:" + input);
							return;
						}
						if (fields.getKey().equals("lat") || fields.getKey().equals("lng")) {
							// HERE WE PUT IN THE BINS. OF THE VALUES
							ManasToken t = new ManasToken();
							t.setField(fields.getKey());
							t.setToken(fields.getKey());
							// The parsed coordinate is both tf and weight; a non-numeric value
							// throws here and is caught below, which abandons the rest of the
							// record.
							t.setTf(Float.parseFloat(input));
							t.setWt(t.getTf());
							t.setRawHash(JenkinsHash.hash(fields.getKey()));
							t.setFieldHash(t.getRawHash());
							t.setRawToken(input);
							t.setPassThroughPayload(true);
							toks.add(t);
							// ADD A LOWRES ONE
							int lowrespt = (int) (t.getTf() * 10);
							{
								// lowrespt buckets the coordinate to tenths by truncating toward
								// zero, e.g. 37.77 gives 377 and -122.42 gives -1224. The bucket
								// and its two neighbours become vicinity tokens, so two
								// coordinates whose buckets differ by at most 2 share at least one
								// vicinity token.
								ManasToken t2 = new ManasToken();
								t2.setField("lowres_" + fields.getKey());
								t2.setToken("lowres_" + fields.getKey() + "_" + lowrespt);
								t2.setTf(1);
								t2.setWt(1000);
								t2.setRawHash(JenkinsHash.hash(t2.getToken()));
								t2.setFieldHash(t2.getRawHash());
								t2.setRawToken(input);
								t2.setPassThroughPayload(true);
								toks.add(t2);
							}
							{
								ManasToken t2 = new ManasToken();
								t2.setField("vicinity_" + fields.getKey());
								t2.setToken("vicinity_" + fields.getKey() + "_" + lowrespt);
								t2.setTf(1);
								t2.setWt(1000);
								t2.setRawHash(JenkinsHash.hash(t2.getToken()));
								t2.setFieldHash(t2.getRawHash());
								t2.setRawToken(input);
								t2.setPassThroughPayload(true);
								toks.add(t2);
							}
							{
								ManasToken t2 = new ManasToken();
								t2.setField("vicinity_" + fields.getKey());
								t2.setToken("vicinity_" + fields.getKey() + "_" + (lowrespt - 1));
								t2.setTf(1);
								t2.setWt(1000);
								t2.setRawHash(JenkinsHash.hash(t2.getToken()));
								t2.setFieldHash(t2.getRawHash());
								t2.setRawToken(input);
								t2.setPassThroughPayload(true);
								toks.add(t2);
							}
							{
								ManasToken t2 = new ManasToken();
								t2.setField("vicinity_" + fields.getKey());
								t2.setToken("vicinity_" + fields.getKey() + "_" + (lowrespt + 1));
								t2.setTf(1);
								t2.setWt(1000);
								t2.setRawHash(JenkinsHash.hash(t2.getToken()));
								t2.setFieldHash(t2.getRawHash());
								t2.setRawToken(input);
								t2.setPassThroughPayload(true);
								toks.add(t2);
							}

						} else {
							List<ManasToken> toksP = unigramParser.parse(input, fields.getKey(), 1f, false, false, false);
							toks.addAll(toksP);
							// The n-gram parser gets the whole accumulated list, including tokens
							// from earlier fields of this document, and its output is appended to
							// that same list.
							List<ManasToken> ngramToks = ngramParser.parse(toks, fields.getKey());
							numFoundNgrams += ngramToks.size();
							toks.addAll(ngramToks);
						}
					}

					// Consolidate tfs of duplicate (field:token) terms
					Map<String, ManasToken> uniqueToks = new HashMap<String, ManasToken>();
					int numFeatures = 0;
					// Uniqueness is keyed on the token string alone and the first occurrence is
					// kept. Each occurrence, the first included, adds 1 to the kept token's tf
					// unless that token is pass-through. So a non-pass-through token seen twice
					// ends at its initial tf plus 2.
					for (Iterator<ManasToken> iter = toks.iterator(); iter.hasNext();) {
						ManasToken tok = iter.next();
						if (!uniqueToks.containsKey(tok.getToken())) {
							uniqueToks.put(tok.getToken(), tok);
							numFeatures++; // Unique features we generate output
						}
						ManasToken sToken = uniqueToks.get(tok.getToken());
						if (!sToken.isPassThroughPayload()) {
							sToken.setTf(sToken.getTf() + 1f);
						}
					}
					// Now build the feature arrays with the hashes
					long featureHashes[] = new long[numFeatures];
					long payloads[] = new long[numFeatures];
					long payloads2[] = new long[numFeatures];
					String tokens[] = new String[numFeatures];
					boolean[] passthrough = new boolean[numFeatures];
					String tokenType[] = new String[numFeatures];
					String fields[] = new String[numFeatures];
					String src[] = new String[numFeatures];
					// Every array is sized to the unique count and filled in HashMap iteration
					// order; the shared index i keeps them parallel, so slot i of each array
					// describes the same token.
					int i = 0;
					for (Iterator<ManasToken> iterTokens = uniqueToks.values().iterator(); iterTokens.hasNext();) {
						ManasToken sToken = iterTokens.next();
						featureHashes[i] = sToken.getFieldHash();
						passthrough[i] = sToken.isPassThroughPayload();
						// Pass-through payloads carry tf scaled by a million, e.g. 37.77 gives
						// about 37770000 and a bucket token's tf of 1 gives 1000000; other
						// payloads are tf truncated to an int.
						if(sToken.isPassThroughPayload())
							payloads[i] = (int) (1E06 * sToken.getTf());
						else
						payloads[i] = (int) (sToken.getTf());
						payloads2[i] = (int) (sToken.getDf());
						tokens[i] = sToken.getToken();
						// A null token falls back to its raw text with a RAW_ prefix, or to a
						// fixed marker when that is null too, so the tokens array holds no nulls.
						if (tokens[i] == null && sToken.getRawToken() != null) {
							tokens[i] = "RAW_" + sToken.getRawToken();
						} else if (tokens[i] == null) {
							tokens[i] = "_NULL_ RAW AND VAL";
						}
						// Every array is written, so types and src default to "NA" as in
						// DocFeaturesWritableProcessor.
						tokenType[i] = sToken.getTokenType() == null ? "NA" : sToken.getTokenType().toString();
						src[i] = sToken.getSource() == null ? "NA" : sToken.getSource();
						fields[i] = sToken.getField();
						i++;
					}

					DocFeaturesWritable docFeatures = new DocFeaturesWritable(featureHashes, payloads, payloads2, tokens, tokenType, passthrough, fields, src);
					Text keyText = new Text();
					keyText.set(key);
					context.write(keyText, docFeatures);
				}
			} catch (Exception e) {
				// Any exception only puts its stack trace in the task status and is not rethrown,
				// so the task goes on with the next record.
				context.setStatus(getStackTrace(e));
			}
		}

		/**
		 * Reads all lines of a local file into a set of trimmed strings.
		 */
		public Set<String> load(Path path) {

			// Opens the path on the local filesystem, not the job's default one; any failure is
			// printed and rethrown as a RuntimeException.
			try {
				Set<String> set = new HashSet<String>();
				FileSystem fs = org.apache.hadoop.fs.FileSystem.getLocal(new Configuration());
				FSDataInputStream localFile = fs.open(path);
				StringBuffer line = new StringBuffer();
				// readLine returns 0 only at end of stream with nothing read, so an empty line,
				// which consumes 1 or 2 bytes, still adds an empty string to the set.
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

		// Reads one line terminated by \n, \r or \r\n; returns the number of bytes consumed
		public static long readLine(InputStream in, StringBuffer line) throws IOException {
			long bytes = 0;
			while (true) {
				int b = in.read();
				if (b == -1)
					break;
				bytes += 1;

				byte c = (byte) b;

				if (c == '\n') {
					break;
				}

				// For \r, one more byte is read under mark and reset so that a following \n is
				// consumed as part of the same terminator. Any other byte, or end of stream, is
				// pushed back for the next call. The stream must support mark.
				if (c == '\r') {
					in.mark(1);
					byte nextC = (byte) in.read();
					if (nextC != '\n') {
						in.reset();
					} else {
						bytes += 1;
					}
					break;
				}
				// Each byte is appended as one char; passing a null line just skips the appending.
				if (line != null)
					line.append((char) c);
			}

			return bytes;
		}

		/**
		 * Renders the full stack trace as a string so it can be set as the task status.
		 */
		public String getStackTrace(Throwable t) {
			StringWriter stringWriter = new StringWriter();
			PrintWriter printWriter = new PrintWriter(stringWriter, true);
			t.printStackTrace(printWriter);
			printWriter.flush();
			stringWriter.flush();
			return stringWriter.toString();
		}

		@Override
		public void setup(Context context) {
			// Each mapper task builds its own parsers once here, before any map call.
			unigramParser = new UnigramParser();
			ngramParser = new NGramParser();
			try {
				Path[] localFiles = DistributedCache.getLocalCacheFiles(context.getConfiguration());
				// Only the first distributed-cache file is used, which run registers as the n-gram
				// file. loadMap is called even when no path was set, and an IOException from it
				// fails the task.
				if (localFiles != null) {
					// Use the first cached file as the ngram file
					ngramParser.setNgramPath(localFiles[0]);
				} else {
					System.out.println("NO NGRAM FILES?");
				}
				int numNgrams = ngramParser.loadMap();
				System.out.println("Loaded num ngrams:" + numNgrams);
			} catch (IOException e) {
				e.printStackTrace();
				dbg.append(e.getMessage());
				throw new RuntimeException(e);
			}

		}

	}

	public static class Reduce extends Reducer<Text, DocFeaturesWritable, Text, DocFeaturesWritable> {
		@Override
		protected void reduce(Text key, Iterable<DocFeaturesWritable> values, Context context) throws IOException, InterruptedException {
			// Writes every value unchanged; because its input and output types match the map
			// output, it also serves as the combiner.
			Iterator<DocFeaturesWritable> i = values.iterator();
			while (i.hasNext()) {
				DocFeaturesWritable doc = i.next();
				context.write(key, doc);
			}

		}
	}

	public static class ReduceDebug extends Reducer<Text, DocFeaturesWritable, Text, Text> {
		@Override
		protected void reduce(Text key, Iterable<DocFeaturesWritable> values, Context context) throws IOException, InterruptedException {
			// Only the first value for each key is printed, as bracketed hash:payload:token
			// triples with the hash in hex.
			if (values.iterator().hasNext()) {
				DocFeaturesWritable doc = values.iterator().next();
				StringBuffer out = new StringBuffer();
				for (int i = 0; i < doc.getHashes().length; i++) {
					out.append("[" + Long.toHexString(doc.getHashes()[i]) + ":" + doc.getPayloads()[i] + ":" + doc.getTokens()[i] + "]");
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
	 * Shared static Options; run adds every option to it on each call.
	 */
	private static Options options = new Options();

	private static int help() {
		HelpFormatter formatter = new HelpFormatter();
		formatter.printHelp("GeoDataParseDocsIndexerJob(Manas)", options);
		return -1;
	}

	/**
	 * Parses the command line, configures the indexing job and submits it.
	 */
	public int run(String[] args) throws Exception {

		options.addOption("D", "xargs", false, "java args");
		options.addOption("m", "numMapTasks", true, "Number of map tasks to launch");
		options.addOption("i", "inputPaths", true, "Input paths, comma separated [Required]");
		options.addOption("o", "outputPath", true, "Output path [Required]");
		options.addOption("r", "numReduceTasks", true, "Number of reduce tasks to launch");
		options.addOption("n", "ngramPath", true, "NGram File File (on dfs) [Required]");
		options.addOption("d", "debug", true, "Debug out .. as text");
		options.addOption("x", "xmlTagStart", true, "xml tag to break records on - start");
		options.addOption("e", "xmlTagEnd", true, "xml tag to break records on end");

		CommandLineParser parser = new PosixParser();
		CommandLine line;
		try {
			// parse the command line arguments
			line = parser.parse(options, args);
		} catch (ParseException exp) {
			return help();
		}

		String numReduceTasksOption = line.getOptionValue("numReduceTasks");
		String inputPathsOption = line.getOptionValue("inputPaths");
		String outputPathOption = line.getOptionValue("outputPath");
		String ngramPathOption = line.getOptionValue("ngramPath");
		String debug = line.getOptionValue("debug");
		String xmlTag = line.getOptionValue("xmlTagStart");
		String xmlTagE = line.getOptionValue("xmlTagEnd");
		// The input, output and n-gram paths are required; if any is missing, help is printed and
		// -1 returned.
		if (null == inputPathsOption || null == outputPathOption || null == ngramPathOption)
			return help();

		boolean debugOut = false;
		if (null != debug)
			debugOut = Boolean.parseBoolean(debug);
		Configuration conf = getConf();

		Job job = new Job(conf);
		job.setJobName("GeoDataParseDocsIndexerJob(Manas)");

		job.setJarByClass(this.getClass());
		job.setInputFormatClass(XmlInputFormat.class);
		job.setOutputFormatClass(SequenceFileOutputFormat.class);
		if (debugOut)
			job.setOutputKeyClass(Text.class);
		else
			job.setOutputKeyClass(SequenceFileOutputFormat.class);

		// This unconditional call settles the output key class as Text in both modes.
		job.setOutputKeyClass(Text.class);

		// Map output values stay DocFeaturesWritable in both modes; only the final values in debug
		// mode are Text.
		if (debugOut) {
			job.setMapOutputValueClass(DocFeaturesWritable.class);
			job.setOutputValueClass(Text.class);
		} else {
			job.setMapOutputValueClass(DocFeaturesWritable.class);
			job.setOutputValueClass(DocFeaturesWritable.class);
		}
		// The record start and end tags are passed in the job configuration under these keys.
		job.getConfiguration().set("xmlinput.start", xmlTag);
		job.getConfiguration().set("xmlinput.end", xmlTagE);

		if (!debugOut) {
			job.setMapperClass(MyMap.class);
			job.setCombinerClass(Reduce.class);
			job.setReducerClass(Reduce.class);
		} else {
			job.setMapperClass(MyMap.class);
			// Debug mode sets no combiner, since ReduceDebug emits Text rather than the
			// DocFeaturesWritable values the map produces.
			job.setReducerClass(ReduceDebug.class);
		}

		// Caps the heap of each child task JVM at 496 MB.
		job.getConfiguration().set("mapred.child.java.opts", "-Xmx496m");
		if (null != numReduceTasksOption)
			job.setNumReduceTasks(Integer.parseInt(numReduceTasksOption));

		// The #ngram.txt fragment names the cached file's link in the task directory; setup finds
		// the file through getLocalCacheFiles.
		DistributedCache.addCacheFile(new URI(ngramPathOption + "#ngram.txt"), job.getConfiguration());
		FileInputFormat.setInputPaths(job, inputPathsOption);
		System.out.println("Input paths: " + inputPathsOption);
		FileOutputFormat.setOutputPath(job, new Path(outputPathOption));
		System.out.println("Output path: " + outputPathOption);
		System.out.println("Ngrams path: " + ngramPathOption);
		// Waits for the job with progress printed; returns 0 on success and 1 on failure.
		return (job.waitForCompletion(true) ? 0 : 1);

	}

	public static void main(String[] args) throws Exception {
		// ToolRunner applies generic Hadoop options such as -D to the configuration before calling
		// run with the remaining arguments.
		int res = ToolRunner.run(new Configuration(), new GeoDataParseDocsIndexerJob(), args);

		System.exit(res);
	}

}
