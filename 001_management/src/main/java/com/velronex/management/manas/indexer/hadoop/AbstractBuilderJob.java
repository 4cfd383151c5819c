/*
 * Runs a Hadoop MapReduce build described by a properties "jobspec" loaded from a URL, with
 * subclasses supplying the mapper and reducer. run reads the jobspec and a short-build-date file
 * on HDFS, picks input directories by build type, copies every jobspec property into the JobConf,
 * and routes records to reducers through the nested Partition, which wraps a configurable sardine
 * partitioner. After a successful job it writes a serialized PartitionMetadata manifest, calls
 * publish, prunes old output versions with expire, and, for long builds only, records the new
 * short build date. The short-build-date file is the state carried between runs: long builds
 * advance it and short builds read it.
 */
package com.velronex.management.manas.indexer.hadoop;

import com.velronex.management.manas.indexer.hadoop.util.HadoopHelper;
import com.velronex.management.protocol.server.PartitionMetadata;
import com.velronex.management.protocol.shared.keys.Key;
import com.velronex.utility.filesystem.DirectoryDateUtils;
import com.velronex.utility.logging.LogUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.filecache.DistributedCache;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.FileOutputFormat;
import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.Mapper;
import org.apache.hadoop.mapred.Partitioner;
import org.apache.hadoop.mapred.Reducer;
import org.apache.hadoop.mapred.RunningJob;
import org.apache.hadoop.mapred.SequenceFileInputFormat;
import org.apache.hadoop.mapred.lib.IdentityMapper;
import org.apache.hadoop.mapred.lib.IdentityReducer;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public abstract class AbstractBuilderJob extends Configured implements Tool
{
	/**
	 * Only expire logs through this logger; run and its helpers print progress to standard output
	 * instead.
	 */
	private static final Logger logger = LogUtil.getLogger();

	/**
	 * LONG reads dated input directories and moves the short build date forward; SHORT reads the
	 * rollup directory plus the directory of the current short build date.
	 */
	enum BuildType
	{ SHORT, LONG };

	/**
	 * Hadoop instantiates this class inside each task and calls configure before getPartition;
	 * writeManifest also builds one directly so the manifest carries an identically configured
	 * partitioner.
	 */
	public static class Partition implements Partitioner<Writable, Writable>
	{
		private com.velronex.management.protocol.shared.meta.Partitioner sardinePartitioner;
		/**
		 * Stays -1 until configure runs, and also if job.sardine.partitions is absent, so
		 * getPartition then fails its count check.
		 */
		private int numPartitions = -1;

		@Override
		public int getPartition(Writable key, Writable value, int numPartitions)
		{
			// run sets the reduce task count from the same job.sardine.partitions value, so a
			// mismatch means the JobConf and the jobspec disagree.
			if (numPartitions != this.numPartitions)
				throw new IllegalStateException("numPartitions does not match job.sardine.partitions");
			// Every map output key must be a Key, otherwise the cast throws ClassCastException.
			return this.sardinePartitioner.partition((Key) key);
		}

		public com.velronex.management.protocol.shared.meta.Partitioner getPartitioner()
		{
			return sardinePartitioner;
		}

		@Override
		public void configure(JobConf jobConf)
		{
			numPartitions = jobConf.getInt("job.sardine.partitions", -1);

			String partitionerClass = jobConf.get("job.sardine.partitionerClass");
			try
			{
				// Reflective creation needs a public no-argument constructor on the named class.
				sardinePartitioner = (com.velronex.management.protocol.shared.meta.Partitioner) Class.forName(partitionerClass)
						.newInstance();
			}
			catch (InstantiationException e)
			{
				throw new IllegalArgumentException("Unable to instantiate job.sardine.partitioner " + partitionerClass);
			}
			catch (IllegalAccessException e)
			{
				throw new IllegalArgumentException("Unable to instantiate job.sardine.partitioner " + partitionerClass);
			}
			catch (ClassNotFoundException e)
			{
				throw new IllegalArgumentException("Unable to instantiate job.sardine.partitioner " + partitionerClass);
			}
			// The partition count is set before initialize so initialization can use it.
			sardinePartitioner.setNumPartitions(numPartitions);
			sardinePartitioner.initialize();
		}
	}

	/**
	 * Subclasses choose the map and reduce logic; everything else about the job is fixed here.
	 */
	public abstract Class<? extends Mapper> getMapper();

	public abstract Class<? extends Reducer> getReducer();

	/**
	 * The anonymous subclass uses identity map and reduce, so records pass through unchanged and
	 * are only redistributed by Partition.
	 */
	public static void main(String[] args) throws Exception
	{
		int res = ToolRunner.run(new Configuration(), new AbstractBuilderJob()
		{
			@Override
			public Class<? extends Mapper> getMapper()
			{
				return IdentityMapper.class;
			}

			@Override
			public Class<? extends Reducer> getReducer()
			{
				return IdentityReducer.class;
			}
		}, args);
		System.exit(res);
	}

	/**
	 * Expects exactly one argument, the jobspec URL; only this usage error produces a nonzero
	 * result.
	 */
	public int run(String[] args) throws Exception
	{
		if (args.length != 1)
		{
			System.out.println("usage: " + getClass() + " <jobspec url>");
			return -1;
		}

		Properties jobspec = new Properties();
		// Any protocol java.net.URL can open works here, such as file or http.
		InputStream jobspecStream = new URL(args[0]).openStream();
		jobspec.load(jobspecStream);
		jobspecStream.close();

		Configuration configuration = new Configuration();
		// Points FileSystem.get at job.hdfs.uri; this one FileSystem serves for the date file,
		// input listing, publish, expire and the date rewrite.
		configuration.set("fs.default.name", jobspec.getProperty("job.hdfs.uri"));
		FileSystem fs = FileSystem.get(configuration);

		String jobName = jobspec.getProperty("job.name");
		// Case is ignored, so "long" becomes LONG; any other value makes valueOf throw
		// IllegalArgumentException.
		BuildType buildType = BuildType.valueOf(jobspec.getProperty("job.type").toUpperCase());
		Path shortBuildDatePath = new Path(jobspec.getProperty("job.control.shortBuildDatePath"));
		int jobPartitions = Integer.valueOf(jobspec.getProperty("job.sardine.partitions"));
		String jobInputPath = jobspec.getProperty("job.input.path");
		String jobOutputPath = jobspec.getProperty("job.output.path");
		String jobOutputKeyClass = jobspec.getProperty("job.output.keyClass");
		String jobOutputValueClass = jobspec.getProperty("job.output.valueClass");
		long jobOutputExpirationTime = Long.valueOf(jobspec.getProperty("job.output.expirationTime"));
		String shortBuildDate = null;
		int jobInputDays = -1;

		FSDataInputStream fis = fs.open(shortBuildDatePath);
		BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
		// Only the first line of the file is used as the date.
		shortBuildDate = reader.readLine();
		reader.close();
		System.out.println("Read short build date " + shortBuildDate + " from " + shortBuildDatePath);

		// Input directories, relative to the job input path
		List<String> inputPaths = new ArrayList<String>();
		if (BuildType.LONG == buildType)
		{
			// One extra day is kept, e.g. job.input.days=7 keeps up to 8 directories after the
			// newest is removed.
			jobInputDays = Integer.valueOf(jobspec.getProperty("job.input.days")) + 1;
			FileStatus[] statuses = fs.listStatus(new Path(jobInputPath));
			for (int i = 0; i < statuses.length; i++)
			{
				FileStatus status = statuses[i];
				String pathName = status.getPath().getName();
				// The pattern fields have fixed width and zero padding, so the string sort below
				// is also chronological.
				if (pathName.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}"))
					inputPaths.add(pathName);
			}
			// Sort by date, newest first
			Collections.sort(inputPaths);
			Collections.reverse(inputPaths);
			// The most recent day is taken out and becomes the new short build date
			String shortBuildDateNew = inputPaths.remove(0);
			// Equal dates mean no new day has arrived since the last long build, so nothing is
			// built or written.
			if (shortBuildDateNew.equals(shortBuildDate))
			{
				System.out.println("New short build date (" + shortBuildDateNew + ") identical to current short build date (" + shortBuildDate
						+ "). Will not perform a long build.");
				return 0;
			}
			shortBuildDate = shortBuildDateNew;
			inputPaths = inputPaths.subList(0, Math.min(inputPaths.size(), jobInputDays));
		}
		else
		{
			// Paths are relative here; the loop below prefixes job.input.path, e.g. /in plus
			// fanout/rollup gives /in/fanout/rollup.
			inputPaths.add("fanout/rollup");
			inputPaths.add(shortBuildDate);
		}

		// Add base path to each of the input paths
		for (int i = 0; i < inputPaths.size(); i++)
			inputPaths.set(i, jobInputPath + "/" + inputPaths.get(i));

		if (BuildType.LONG == buildType)
			System.out.println("Using " + jobInputDays + " days worth of input.");
		System.out.println("Using the following input paths : " + inputPaths);

		JobConf conf = new JobConf(getConf(), AbstractBuilderJob.class);

		// Copying every jobspec key lets tasks read job.sardine.* settings, which
		// Partition.configure depends on.
		for (Object key : jobspec.keySet())
			conf.set((String) key, jobspec.getProperty((String) key));

		conf.setJobName(jobName);
		conf.setInputFormat(SequenceFileInputFormat.class);
		conf.setOutputKeyClass(Class.forName(jobOutputKeyClass));
		conf.setOutputValueClass(Class.forName(jobOutputValueClass));
		conf.setPartitionerClass(Partition.class);
		conf.setMapperClass(getMapper());
		conf.setReducerClass(getReducer());
		// One reducer per partition, so reducer i receives exactly the keys the sardine
		// partitioner maps to index i.
		conf.setNumReduceTasks(jobPartitions);

		// Each run writes to a fresh date-named directory under job.output.path; expire later
		// treats these directories as versions.
		String outputPath = jobOutputPath + "/" + DirectoryDateUtils.getDateString(new Date());
		System.out.println("Output path : " + outputPath);

		FileInputFormat.setInputPaths(conf, StringUtils.join(inputPaths, ","));
		FileOutputFormat.setOutputPath(conf, new Path(outputPath));

		// Register numbered cache archives until the first missing index
		for (int i = 0; true; i++)
		{
			// Indexes must run 0, 1, 2 without gaps; the scan stops at the first missing one.
			String cacheArchivePathProperty = conf.get("job.cacheArchive.path." + i);
			if (cacheArchivePathProperty == null)
				break;
			URI uri = new Path(cacheArchivePathProperty).toUri();
			System.out.println("Adding " + uri + " to the distributed cache archives");
			DistributedCache.addCacheArchive(uri, conf);
		}

		RunningJob job = JobClient.runJob(conf);
		if (job.isSuccessful())
		{
			System.out.println("Job succeeded - writing manifest");
			// The manifest is written before publishing, and the short build date is rewritten
			// last, so an earlier failure leaves the old date and the next long build retries the
			// same day.
			writeManifest(inputPaths, outputPath, jobspec, conf, job);
			System.out.println("Job succeeded - publishing");
			publish(jobspec, fs, outputPath);
			System.out.println("Job succeeded - expiring old versions");
			expire(fs, jobOutputPath, jobOutputExpirationTime);
			if (BuildType.LONG == buildType)
			{
				System.out.println("Job succeeded - writing short build date hint (" + shortBuildDate + ") to " + shortBuildDatePath);
				// The second argument overwrites the existing date file.
				FSDataOutputStream os = fs.create(shortBuildDatePath, true);
				BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(os));
				bw.write(shortBuildDate);
				bw.flush();
				bw.close();
				os.close();
			}
		}
		else
			System.out.println("Job failed - alarming");
		return 0;
	}
	
    /**
     * Reads the endpoint URI for each partition index up to job.sardine.partitions; a missing
     * index leaves null in the array.
     */
    protected void publish(Properties jobspec, FileSystem fs, String outputPath) throws Exception
    {
        int jobPartitions = Integer.valueOf(jobspec.getProperty("job.sardine.partitions"));
        String[] jobPartitionUris = new String[jobPartitions];
        for (int i = 0; i < jobPartitions; i++)
            jobPartitionUris[i] = jobspec.getProperty("job.sardine.partition." + i + ".uri");

        // Partitions can share an endpoint, so the set holds distinct URIs, e.g. four partitions
        // on two hosts give two entries.
        Set<String> uniqueUris = new HashSet<String>();
        for (String jobPartitionUri : jobPartitionUris)
            uniqueUris.add(jobPartitionUri);
    }
	
    /**
     * Deletes output version directories whose name-derived date is older than now minus
     * jobOutputExpirationTime in milliseconds.
     */
    protected void expire(FileSystem fs, String jobOutputPath, long jobOutputExpirationTime) throws IOException
    {
        // TODO: Check to see if any servers are consuming a version before deleting it.
        FileStatus[] versions = HadoopHelper.getVersionsOrderByMostRecent(fs, new Path(jobOutputPath));

        // we need to keep at least three versions around
        if (versions.length <= 3)
            return;

        // reduce to list of things that can, potentially, be deleted
        versions = Arrays.copyOf(versions, versions.length - 3);

        // Delete indexes older than a certain date
        Date dateExpires = new Date(System.currentTimeMillis() - jobOutputExpirationTime);
        // Only the first length-3 entries of the helper's array are candidates, e.g. with five
        // versions two are checked.
        for (FileStatus version : versions)
        {
            Date date = DirectoryDateUtils.getDateFromFilename(version.getPath().getName());
            // Strictly older only; with an expiration time of 86400000 a version exactly one day
            // old survives.
            if (date.compareTo(dateExpires) < 0)
            {
                logger.info(String.format("Expiring %s - older than %s", version.getPath(), dateExpires));
                // Recursive delete removes the whole version directory.
                fs.delete(version.getPath(), true);
            }
        }
    }
	
	/**
	 * Serializes a PartitionMetadata describing the finished index into metadata.ser inside the
	 * output directory.
	 */
	protected void writeManifest(List<String> inputPaths,
			String outputPath,
			Properties jobSpec,
			JobConf jobConf,
			RunningJob job) throws IOException
	{
		int i = 0;
		ArrayList<String> endpoints = new ArrayList<String>();
		while (true)
		{
			// Post-increment scans partition.0.uri, partition.1.uri and so on until the first
			// absent key, unlike publish, which uses the configured count.
			String endpoint = jobSpec.getProperty("job.sardine.partition." + i++ + ".uri");
			if (null == endpoint)
				break;
			endpoints.add(endpoint);
		}

		Partition partitioner = new Partition();
		// Configured from the JobConf the tasks received, so class, partition count and
		// initialization match the running job.
		partitioner.configure(jobConf);
		PartitionMetadata manifest = new PartitionMetadata();
		manifest.keyLength = Integer.valueOf(jobSpec.getProperty("job.sardine.index.keyLength"));
		manifest.keyStride = Integer.valueOf(jobSpec.getProperty("job.sardine.index.keyStride"));
		manifest.partitionEndpoints = endpoints.toArray(new String[0]);
		// The partitioner is written as part of the object graph, so writeObject needs its class
		// to be serializable.
		manifest.partitioner = partitioner.getPartitioner();
		// The jobspec value must match an enum constant name exactly; no case conversion is
		// applied here.
		manifest.dataLengthType = PartitionMetadata.DataLengthType.valueOf(jobSpec.getProperty("job.sardine.data.lengthType"));
		manifest.dataLength = Integer.valueOf(jobSpec.getProperty("job.sardine.data.length"));
		// Human-readable run details: reflected counters, inputs, output and the full jobspec.
		manifest.notes = "Counters: " + ToStringBuilder.reflectionToString(job.getCounters()) + "\n" +
				"Input Paths: " + inputPaths + "\n" +
				"Output Path: " + outputPath + "\n" +
				"Job Spec: " + ToStringBuilder.reflectionToString(jobSpec);

		Configuration configuration = new Configuration();
		configuration.set("fs.default.name", jobSpec.getProperty("job.hdfs.uri"));
		FileSystem fs = FileSystem.get(configuration);

		ObjectOutputStream oos = new ObjectOutputStream(fs.create(new Path(outputPath, "metadata.ser")));
		try
		{
			oos.writeObject(manifest);
		}
		finally
		{
			// The stream is closed in finally so the HDFS file is released even when writeObject
			// throws.
			oos.close();
		}
	}
}
