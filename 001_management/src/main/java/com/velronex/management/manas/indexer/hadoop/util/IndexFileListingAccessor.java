/*
 * Keeps sorted maps from time names to full paths for three input directories and one index
 * directory. Until scan runs, every getter returns an empty map. scan replaces each map with one
 * built afresh, and the getters return whichever map was last assigned. Index names are parsed
 * into a type and a date, and only ALL, HOUR and INCR are kept.
 */
package com.velronex.management.manas.indexer.hadoop.util;

import java.io.IOException;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/**
 * Lists what there is to index and what is indexed: day sequence files (named Y-M-D), hour
 * aggregates (Y-M-D-H), fanout increments (Y-M-D-H-m) and built indexes (index.TYPE.DATE.PARTITIONS),
 * each as a map of time key to full path. Names that fit none of these are skipped.
 */
public class IndexFileListingAccessor {

	/**
	 * These patterns are used with matches(), so the whole name must fit: "2024-1-5" is a day name
	 * but "2024-1-5-3" is not.
	 */
	private static final Pattern DAY = Pattern.compile("\\d{4}-\\d{1,2}-\\d{1,2}");
	private static final Pattern HOUR = Pattern.compile("\\d{4}-\\d{1,2}-\\d{1,2}-\\d{1,2}");
	private static final Pattern FANOUT = Pattern.compile("\\d{4}-\\d{1,2}-\\d{1,2}-\\d{1,2}-\\d{1,2}");
	/**
	 * For "index.HOUR.2024-01-01-05.4", group 1 is HOUR and group 2, which becomes the map key, is
	 * "2024-01-01-05".
	 */
	private static final Pattern INDEX = Pattern.compile("index\\.([A-Z]+)\\.([^.]+)\\.\\d+");

	private final String daySeqDir;
	private final String hourAggregateDir;
	private final String fanoutDir;
	private final String indexDir;

	/**
	 * Keys sort as text, so unpadded names fall out of time order: "2024-1-10" comes before
	 * "2024-1-2".
	 */
	private TreeMap<String, String> daySeqByTime = new TreeMap<String, String>();
	private TreeMap<String, String> hourAggregateSeqByTime = new TreeMap<String, String>();
	private TreeMap<String, String> fanoutSeqByTime = new TreeMap<String, String>();
	private TreeMap<String, String> activeAllIndexByTime = new TreeMap<String, String>();
	private TreeMap<String, String> activeHourIndexByTime = new TreeMap<String, String>();
	private TreeMap<String, String> activeIncrIndexByTime = new TreeMap<String, String>();

	public IndexFileListingAccessor(String daySeqDir, String hourAggregateDir, String fanoutDir, String indexDir) {
		this.daySeqDir = daySeqDir;
		this.hourAggregateDir = hourAggregateDir;
		this.fanoutDir = fanoutDir;
		this.indexDir = indexDir;
	}

	/**
	 * Lists the four directories afresh.
	 */
	public synchronized void scan() throws IOException {
		daySeqByTime = listByName(daySeqDir, DAY);
		hourAggregateSeqByTime = listByName(hourAggregateDir, HOUR);
		fanoutSeqByTime = listByName(fanoutDir, FANOUT);
		// The index maps are filled locally and assigned together. If listing indexDir throws,
		// they keep their old contents while the three maps above have already been replaced.
		TreeMap<String, String> all = new TreeMap<String, String>();
		TreeMap<String, String> hour = new TreeMap<String, String>();
		TreeMap<String, String> incr = new TreeMap<String, String>();
		for (FileStatus status : list(indexDir)) {
			Matcher m = INDEX.matcher(status.getPath().getName());
			if (!m.matches())
				continue;
			TreeMap<String, String> byTime = m.group(1).equals("ALL") ? all
					: m.group(1).equals("HOUR") ? hour : m.group(1).equals("INCR") ? incr : null;
			if (byTime != null)
				byTime.put(m.group(2), status.getPath().toString());
		}
		activeAllIndexByTime = all;
		activeHourIndexByTime = hour;
		activeIncrIndexByTime = incr;
	}

	private static TreeMap<String, String> listByName(String dir, Pattern name) throws IOException {
		TreeMap<String, String> byTime = new TreeMap<String, String>();
		for (FileStatus status : list(dir)) {
			if (name.matcher(status.getPath().getName()).matches())
				byTime.put(status.getPath().getName(), status.getPath().toString());
		}
		return byTime;
	}

	private static FileStatus[] list(String dir) throws IOException {
		Path path = new Path(dir);
		FileSystem fs = path.getFileSystem(new Configuration());
		// A missing directory lists as empty rather than throwing.
		return fs.exists(path) ? fs.listStatus(path) : new FileStatus[0];
	}

	/**
	 * Returns the map itself, not a copy.
	 */
	public TreeMap<String, String> getDaySeqByTime() {
		return daySeqByTime;
	}

	public TreeMap<String, String> getHourAggregateSeqByTime() {
		return hourAggregateSeqByTime;
	}

	public TreeMap<String, String> getFanoutSeqByTime() {
		return fanoutSeqByTime;
	}

	public TreeMap<String, String> getActiveAllIndexByTime() {
		return activeAllIndexByTime;
	}

	public TreeMap<String, String> getActiveHourIndexByTime() {
		return activeHourIndexByTime;
	}

	public TreeMap<String, String> getActiveIncrIndexByTime() {
		return activeIncrIndexByTime;
	}
}
