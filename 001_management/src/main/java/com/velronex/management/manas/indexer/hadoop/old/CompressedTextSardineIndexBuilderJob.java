/*
 * Command-line Hadoop tool on the old mapred API that loads a properties jobspec from a URL,
 * copies every jobspec entry into the job configuration, and runs an identity map and reduce over
 * text input, assigning records to reducers with the Partition class. On success it passes the
 * input paths, output path, jobspec, configuration and finished job to writeManifest.
 */
package com.velronex.management.manas.indexer.hadoop.old;

import com.velronex.management.manas.indexer.hadoop.AbstractBuilderJob;
import com.velronex.utility.filesystem.DirectoryDateUtils;
import com.velronex.utility.logging.LogUtil;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.FileOutputFormat;
import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.Mapper;
import org.apache.hadoop.mapred.Reducer;
import org.apache.hadoop.mapred.RunningJob;
import org.apache.hadoop.mapred.TextInputFormat;
import org.apache.hadoop.mapred.lib.IdentityMapper;
import org.apache.hadoop.mapred.lib.IdentityReducer;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class CompressedTextSardineIndexBuilderJob extends
		AbstractBuilderJob implements Tool {
	private final static Logger logger = LogUtil.getLogger();
	public CompressedTextSardineIndexBuilderJob() {
	}

	@Override
	public Class<? extends Mapper> getMapper() {
		// Records pass through unchanged; with TextInputFormat the keys are the lines' byte
		// offsets and the values are the lines themselves.
		return IdentityMapper.class;
	}

	@Override
	public Class<? extends Reducer> getReducer() {
		return IdentityReducer.class;
	}

	private enum ReporterEvent {
		ParseURIExceptions, HashURIExceptions
	}

	public static void main(String[] args) throws Exception {
		int res = ToolRunner.run(new Configuration(),
				new CompressedTextSardineIndexBuilderJob(), args);
		System.exit(res);
	}

	/**
	 * Expects exactly one argument, a URL whose content is read as java.util.Properties; any other
	 * argument count prints usage and returns -1.
	 */
	public int run(String[] args) throws Exception {
		// Validate the arguments
		if (args.length != 1) {
			System.out.println("usage: " + this.getClass() + " <jobspec url>");
			return -1;
		}
		// Load the jobspec
		Properties jobspec = new Properties();

		InputStream jobspecStream = new URL(args[0]).openStream();
		jobspec.load(jobspecStream);
		jobspecStream.close();

		// Retrieve Job Parameters from the jobspec

		Configuration configuration = new Configuration();

		configuration.set("fs.default.name", jobspec
				.getProperty("job.hdfs.uri"));

		FileSystem fsHandle = FileSystem.get(configuration);

		String jobName = jobspec.getProperty("job.name");

		long analyzeDuration = Long.valueOf(
				jobspec.getProperty("job.output.expirationTime")).longValue();

		// job.input.path is a comma-separated list; the pieces are kept as given and rejoined with
		// commas when handed to FileInputFormat.
		List<String> inputPaths = new ArrayList<String>();
		// Collect the comma separated input paths

		for (String inputDateSeries : jobspec.getProperty("job.input.path")
				.split(",")) {
			inputPaths.add(inputDateSeries);
		}

		System.out.println("Using the following input paths : " + inputPaths);

		JobConf conf = new JobConf(getConf(),
				CompressedTextSardineIndexBuilderJob.class);

		// Dump the jobspec into the hadoop job configuration for dissection
		// inside the Mapper invocation
		for (Object key : jobspec.keySet()) {
			// Copying every entry lets tasks read any jobspec property from the JobConf.
			conf.set((String) key, jobspec.getProperty((String) key));
		}
		conf.setJobName(jobName);
		conf.setInputFormat(TextInputFormat.class);

		conf.setOutputValueClass(Text.class);

		conf.setMapperClass(getMapper());
		conf.setReducerClass(getReducer());
		conf.setNumReduceTasks(16);
		int jobPartitions = Integer.valueOf(jobspec
				.getProperty("job.sardine.partitions"));

		conf.setPartitionerClass(Partition.class);
		// This call replaces the 16 set above, so the reducer count, and with it the number of
		// partitions, comes from job.sardine.partitions.
		conf.setNumReduceTasks(jobPartitions);

		// The date string is appended to job.output.path with no separator added, so each run date
		// gets its own output directory.
		String outputPath = jobspec.getProperty("job.output.path")
				+ DirectoryDateUtils.getDateString(new Date());

		System.out.println("Output path : " + outputPath);

		FileInputFormat.setInputPaths(conf, StringUtils.join(inputPaths, ","));
		FileOutputFormat.setOutputPath(conf, new Path(outputPath));

		// runJob blocks until the job has finished.
		RunningJob job = JobClient.runJob(conf);

		if (job.isSuccessful()) {
			System.out.println("Job succeeded - writing manifest");

			writeManifest(inputPaths, outputPath, jobspec, conf, job);
		} else {
			System.out.println("Job failed - alarming");
		}

		// Returns 0 whether the job succeeded or failed; the outcome is only reported on standard
		// output.
		return 0;
	}

}
