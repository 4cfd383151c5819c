/*
 * Tests IndexerWorkflowSetup end to end. Each test lays out directory listings, runs the setup
 * with command-line options, and reads back the INPUT_PATH and INDEX_NAME lines of the shell
 * script it writes, or an "ALL IN SYNC" marker. Time keys are computed from the current clock, so
 * the listings always fall just before now.
 */
package com.velronex.management.manas.indexer.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IndexerWorkflowSetupTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The time key of now shifted by amount of field, in the given format. */
	private static String key(int field, int amount, String format) {
		Calendar cal = Calendar.getInstance();
		cal.add(field, amount);
		return new SimpleDateFormat(format).format(cal.getTime());
	}

	/**
	 * These keys are computed once, when the class loads: days two and one back, and hours three
	 * and two back.
	 */
	static final String DAY1 = key(Calendar.DAY_OF_YEAR, -2, "yyyy-MM-dd");
	static final String DAY2 = key(Calendar.DAY_OF_YEAR, -1, "yyyy-MM-dd");
	static final String HOUR1 = key(Calendar.HOUR_OF_DAY, -3, "yyyy-MM-dd-HH");
	static final String HOUR2 = key(Calendar.HOUR_OF_DAY, -2, "yyyy-MM-dd-HH");

	private File dir(String name) {
		return new File(tmp.getRoot(), name);
	}

	/**
	 * Creates the entry directory and returns it with a "file:" prefix, the form the script's
	 * input list is compared against.
	 */
	private String entry(String dir, String name) {
		File f = new File(dir(dir), name);
		f.mkdirs();
		return "file:" + f.getAbsolutePath();
	}

	/** Runs the setup on the laid-out tree; returns the script's INPUT_PATH and INDEX_NAME values. */
	private List<String> run(String... args) throws Exception {
		Properties settings = new Properties();
		// Points each indexer directory setting at its folder, for example indexer.daySeqDir at
		// <tmp>/day.
		for (String name : List.of("daySeqDir:day", "hourAggregateDir:hour", "fanoutDir:fanout", "indexDir:index"))
			settings.setProperty("indexer." + name.split(":")[0], dir(name.split(":")[1]).getPath());
		IndexerWorkflowSetup setup = new IndexerWorkflowSetup();
		setup.setIndexerIndexManager(IndexerWorkflowSetup.createManager(settings));
		File script = dir("script.sh");
		// Removing the old script keeps a previous run's output from being read.
		script.delete();
		// The caller's options come first, followed by the eight fixed ones: the output script,
		// the -d, -n and -s values.
		String[] all = new String[args.length + 8];
		System.arraycopy(args, 0, all, 0, args.length);
		System.arraycopy(new String[] { "-o", script.getPath(), "-d", "df", "-n", "ngram", "-s", "scripts" }, 0, all,
				args.length, 8);
		// A successful run returns 0.
		assertEquals(0, setup.run(all));
		String text = new String(Files.readAllBytes(script.toPath()));
		if (text.contains("ALL IN SYNC"))
			return List.of("SYNCED");
		// Each value runs from just after its "NAME=" prefix to the end of that line.
		String input = text.split("INPUT_PATH=")[1].split("\n")[0];
		String index = text.split("INDEX_NAME=")[1].split("\n")[0];
		return List.of(input, index);
	}

	@Test
	public void autoIndexesWhatTheListingSaysIsMissing() throws Exception {
		String day1 = entry("day", DAY1);
		String day2 = entry("day", DAY2);
		// The ALL index covers only DAY1. The expected input is both days, newest first, and the
		// new ALL index is named for DAY2.
		entry("index", "index.ALL." + DAY1 + ".12");
		// days out of sync: all days of the window
		assertEquals(List.of(day2 + "," + day1, "index.ALL." + DAY2 + ".12"), run("-t", "AUTO", "-p", "1"));

		// With DAY2 covered, HOUR1 has an hour index but HOUR2 does not, so only HOUR2 is expected
		// as input.
		entry("index", "index.ALL." + DAY2 + ".12");
		entry("hour", HOUR1);
		String hour2 = entry("hour", HOUR2);
		entry("index", "index.HOUR." + HOUR1 + ".1");
		// hours behind: the hours after the latest hour index
		assertEquals(List.of(hour2, "index.HOUR." + HOUR2 + ".1"), run("-t", "AUTO", "-p", "1"));

		entry("index", "index.HOUR." + HOUR2 + ".1");
		// The fanout entry at minute 15 of HOUR2 falls inside the latest indexed hour, so nothing
		// is left to index.
		String inside = entry("fanout", HOUR2 + "-15");
		// increments inside the latest indexed hour
		assertEquals(List.of("SYNCED"), run("-t", "AUTO", "-p", "1"));

		String hour3 = key(Calendar.HOUR_OF_DAY, -1, "yyyy-MM-dd-HH") + "-05";
		String later = entry("fanout", hour3);
		// A fanout entry one hour back, at minute 05, lies after the last hour index. Both
		// increments are expected, newest first, and the INCR index is named for the newest one.
		assertEquals(List.of(later + "," + inside, "index.INCR." + hour3 + ".1"), run("-t", "AUTO", "-p", "1"));
	}

	@Test
	public void explicitInputsAndHourListing() throws Exception {
		// Explicit -i inputs pass through unchanged. The DAY index name ends with the -p value 3,
		// and the date parts may be one or two digits.
		List<String> day = run("-t", "DAY", "-p", "3", "-i", "a,b");
		assertEquals("a,b", day.get(0));
		assertTrue(day.get(1), day.get(1).matches("index\\.DAY\\.\\d{4}-\\d{1,2}-\\d{1,2}\\.3"));

		entry("hour", HOUR1);
		String hour2 = entry("hour", HOUR2);
		entry("index", "index.HOUR." + HOUR1 + ".1");
		assertEquals(List.of(hour2, "index.HOUR." + HOUR2 + ".1"), run("-t", "HOUR", "-p", "1"));

		// yesterday's ALL index ends at midnight, before the last hour index: only the new hour
		String lastHour = key(Calendar.HOUR_OF_DAY, -1, "yyyy-MM-dd-HH");
		String newHour = key(Calendar.HOUR_OF_DAY, 0, "yyyy-MM-dd-HH");
		entry("hour", lastHour);
		String latest = entry("hour", newHour);
		entry("index", "index.HOUR." + lastHour + ".1");
		entry("index", "index.ALL." + DAY2 + ".12");
		assertEquals(List.of(latest, "index.HOUR." + newHour + ".1"), run("-t", "HOUR", "-p", "1"));
	}

	@Test
	public void dayListingIndexesMissingDaysWhenEveryHourIsIndexed() throws Exception {
		String day1 = entry("day", DAY1);
		String day2 = entry("day", DAY2);
		entry("index", "index.ALL." + DAY1 + ".12");
		entry("hour", HOUR1);
		entry("index", "index.HOUR." + HOUR1 + ".1");
		// The ALL index covers DAY1 and the only hour is indexed, so the DAY run lists both days
		// newest first and names the index for DAY2 with suffix 3.
		assertEquals(List.of(day2 + "," + day1, "index.DAY." + DAY2 + ".3"), run("-t", "DAY", "-p", "3"));
	}

	@Test
	public void unknownOptionPrintsUsageAndWritesNoScript() throws Exception {
		File script = dir("script.sh");
		// The unknown option -z makes run return -1, and no script is written even though -o is
		// given.
		assertEquals(-1, new IndexerWorkflowSetup().run(new String[] { "-z", "-o", script.getPath() }));
		assertFalse(script.exists());
	}
}
