/*
 * Converts text input, one JSON activity per line, into HBase HFiles for bulk loading into an
 * existing table. run checks for six positional arguments and stores the schema and column family
 * in the job configuration. It then lets HFileOutputFormat.configureIncrementalLoad set up the
 * reduce side from the table's regions. The mapper reads those configuration values once in setup,
 * parses each line with the schema and emits the raw line as a single cell under a row key taken
 * from the parse result. Lines that fail to parse or build are logged and skipped.
 */
package com.velronex.management.manas.indexer.hadoop;

import com.velronex.management.manas.indexer.hadoop.util.UtilLexMarshaller;
import com.velronex.management.manas.indexer.parser.JsonParser;
import com.velronex.management.manas.indexer.parser.Parser;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.HFileOutputFormat;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * A M/R job to map to (hbase rowkey, hbase kv) from a bunch of incoming activities
 * 
 */
public class HBaseHfileCreatorJob extends Configured implements Tool {

	/**
	 * Configuration key that carries the column family name from run to the mapper's setup.
	 */
	private static final String FAMILY_NAME_PARAM = "familyName";

	public static void main(String[] args) {
		// Stays 1 when ToolRunner throws, for example on a wrong argument count, so the process
		// exits with failure after printing the stack trace.
		int exitStatus = 1;
		try {
			exitStatus = ToolRunner.run(new HBaseHfileCreatorJob(), args);
		} catch (Exception e) {
			e.printStackTrace(System.err);
		}
		System.exit(exitStatus);
	}

	public int run(String[] args) throws Exception {

		// Arguments are positional and read by index below, so anything other than exactly six is
		// rejected before any job is built.
		if (args.length != 6) {
			throw new IllegalArgumentException("Usage: HBaseHfileCreatorJob "
			        + "<input paths> <output> <schema> <path/to/HBase/configuration> <column family> <table name>");
		}

		String inputPathsParam = args[0];
		String output = args[1];
		String schema = args[2];
		String hbaseConfigLoc = args[3];
		String hbaseColumnFamily = args[4];
		String hbaseTable = args[5];

		// This separate configuration is loaded from the given file and used only to open the
		// table for its region information; the job itself runs on getConf.
		Configuration hbaseConfiguration = new Configuration();
		hbaseConfiguration.addResource(new Path(hbaseConfigLoc));
		System.out.println("Using hbase config:" + hbaseConfigLoc);
		JobConf jobConf = new JobConf(this.getConf(), HBaseHfileCreatorJob.class);
		// The schema and family name travel in the job configuration because mappers run in other
		// JVMs and read them back in setup.
		jobConf.set("schema", schema);
		jobConf.set(FAMILY_NAME_PARAM, hbaseColumnFamily);
		Job job = new Job(jobConf, HBaseHfileCreatorJob.class.getName());

		FileInputFormat.setInputPaths(job, inputPathsParam);
		FileOutputFormat.setOutputPath(job, new Path(output));
		job.setMapperClass(ExtractTenantEntityAndVersionFromActivityMapper.class);

		job.setMapOutputKeyClass(ImmutableBytesWritable.class);
		job.setMapOutputValueClass(KeyValue.class);

		HTable hTable = new HTable(hbaseConfiguration, hbaseTable);
		// Reads the table's region boundaries and sets the partitioner, the sorting reducer and
		// the HFile output format, so each output file fits within one region. The table handle is
		// needed only for this step and is closed right after it.
		HFileOutputFormat.configureIncrementalLoad(job, hTable);
		hTable.close();

		// TextInputFormat supplies byte-offset keys and line values, which matches the mapper's
		// LongWritable/Text input types.
		job.setInputFormatClass(TextInputFormat.class);

		return (job.waitForCompletion(true) ? 0 : 1);
	}

	public static class ExtractTenantEntityAndVersionFromActivityMapper extends
	        Mapper<LongWritable, Text, ImmutableBytesWritable, KeyValue> {

		private final Charset charset = Charset.forName("UTF-8");
		/**
		 * Set once per task in setup and reused for every record.
		 */
		private byte[] familyNameBytes;
		private byte[] activityJsonColumnBytes;
		private Parser parser;

		@Override
		protected void setup(final Context context) throws IOException, InterruptedException {
			String familyName = context.getConfiguration().get(FAMILY_NAME_PARAM);
			// Relies on run having stored the family name; without it, get returns null and this
			// line throws.
			this.familyNameBytes = familyName.getBytes(this.charset);
			try {
				// Any encoding failure becomes an IOException, which fails the task attempt before
				// any record is read.
				this.activityJsonColumnBytes = UtilLexMarshaller.stringToLex("activityJson");
			} catch (Exception e) {
				throw new IOException("Error getting column key", e);
			}
			// Built once per task from the schema string that run stored in the configuration.
			this.parser = new JsonParser(context.getConfiguration().get("schema"));
			super.setup(context);
		}

		@Override
		protected void map(final LongWritable key, final Text text, final Context context)
		        throws IOException, InterruptedException {

			String rawData = text.toString();
			Map<String, Map<String, String>> parsedDocs = null;
			KeyValue keyValue;
			try {
				// parse the doc in the json, stick all docs in there
				parsedDocs = this.parser.parse(rawData.toString());
			} catch (final Exception e) {
				System.err.println("Error parsing raw JSON data String: " + rawData + ".  Skipping!");
				e.printStackTrace(System.err);
				return;
			}
			// An empty parse result makes next() throw NoSuchElementException, and a null result
			// causes a NullPointerException. Both are caught below, so the line is skipped rather
			// than failing the task. Only the first key of the map is used as the row key.
			try {
				// There ought to be only one doc
				byte[] rowKeyBytes = extractRowKeyBytes(parsedDocs.keySet().iterator().next());
				keyValue = buildKeyValue(rowKeyBytes, rawData.toString());

				// Each record gets its own ImmutableBytesWritable that wraps the row key array.
				context.write(new ImmutableBytesWritable(rowKeyBytes), keyValue);
			} catch (final Exception e) {
				// records that cannot be written are logged and skipped
				System.err.println("Error writing parsed JSON data String: " + rawData + ".  Skipping!");
				e.printStackTrace(System.err);
			}
		}

		private KeyValue buildKeyValue(byte[] rowKeyBytes, String activityJson) throws Exception {
			// The cell value is the whole raw input line in UTF-8, not the parsed fields.
			byte[] value = activityJson.getBytes(Charset.forName("UTF8"));

			KeyValue keyValue = new KeyValue(rowKeyBytes, this.familyNameBytes, this.activityJsonColumnBytes, value);
			return keyValue;
		}

		private byte[] extractRowKeyBytes(String hashKey) throws Exception {
			try {
				// getBytes() with no argument uses the platform default charset, while the value
				// above is always UTF-8.
				return hashKey.getBytes();
			} catch (Exception e) {
				throw new Exception("Error creating row key bytes for)", e);
			}
		}
	}

}
