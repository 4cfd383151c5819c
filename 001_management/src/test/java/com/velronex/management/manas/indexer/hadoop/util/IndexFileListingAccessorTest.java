/*
 * Lays out day, hour, fanout and index directories under a temporary folder, scans them, and
 * checks which entries reach each sorted map and under which time key. A final scan over
 * directories that were never created only has to finish without an exception.
 */
package com.velronex.management.manas.indexer.hadoop.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IndexFileListingAccessorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Only the listed entries are created, via mkdirs. A call with no entries therefore returns
	 * the path of a directory that does not exist.
	 */
	private String dir(String name, String... entries) {
		File dir = new File(tmp.getRoot(), name);
		for (String entry : entries)
			new File(dir, entry).mkdirs();
		return dir.getAbsolutePath();
	}

	@Test
	public void scanSortsEntriesIntoTheirMaps() throws Exception {
		// The arguments are the day, hour, fanout and index directories, in that order.
		IndexFileListingAccessor accessor = new IndexFileListingAccessor(
				dir("day", "2024-01-02", "2024-01-01", "notes"),
				dir("hour", "2024-01-02-05", "2024-01-02"),
				dir("fanout", "2024-01-02-05-30"),
				dir("index", "index.ALL.2024-01-01_2024-01-02.3", "index.HOUR.2024-01-02-04.1",
						"index.INCR.2024-01-02-05-15.1", "index.DAY.2024-01-02.3", "index.ALL.broken"));
		accessor.scan();
		// Keys come out sorted, not in creation order; "notes" is left out because it is not a
		// date.
		assertEquals(List.of("2024-01-01", "2024-01-02"), new ArrayList<String>(accessor.getDaySeqByTime().keySet()));
		assertTrue(accessor.getDaySeqByTime().get("2024-01-02").endsWith("/day/2024-01-02"));
		// Only the yyyy-MM-dd-HH entry stays; the day-shaped "2024-01-02" does not become an hour
		// key.
		assertEquals(List.of("2024-01-02-05"), new ArrayList<String>(accessor.getHourAggregateSeqByTime().keySet()));
		assertEquals(List.of("2024-01-02-05-30"), new ArrayList<String>(accessor.getFanoutSeqByTime().keySet()));
		// Index names are split by their type word, and the key is the time part between the type
		// and the trailing number. "index.ALL.broken" and the DAY index appear in none of the maps
		// checked here.
		assertEquals(List.of("2024-01-01_2024-01-02"), new ArrayList<String>(accessor.getActiveAllIndexByTime().keySet()));
		assertTrue(accessor.getActiveAllIndexByTime().firstEntry().getValue().endsWith("/index.ALL.2024-01-01_2024-01-02.3"));
		assertEquals(List.of("2024-01-02-04"), new ArrayList<String>(accessor.getActiveHourIndexByTime().keySet()));
		assertEquals(List.of("2024-01-02-05-15"), new ArrayList<String>(accessor.getActiveIncrIndexByTime().keySet()));

		new IndexFileListingAccessor(dir("none1"), dir("none2"), dir("none3"), dir("none4")).scan();
	}
}
