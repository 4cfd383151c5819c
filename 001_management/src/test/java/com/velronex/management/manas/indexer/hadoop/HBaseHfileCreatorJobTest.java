/*
 * Checks the HFile-writing job twice: once for its argument check, and once end to end against an
 * HBase running in this process, with a table split at "b". The end-to-end test creates the table
 * and writes a small hbase-site file naming the ZooKeeper port. It then runs the job on three JSON
 * documents and one malformed line. Finally it reads each HFile under the family directory to
 * check the row keys, qualifier, values and how the rows are split. The cluster and ZooKeeper are
 * stopped in the finally block whether or not the assertions pass.
 */
package com.velronex.management.manas.indexer.hadoop;

import static com.velronex.management.manas.indexer.hadoop.JobFixtures.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.velronex.management.manas.indexer.parser.MD5Hash;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.LocalHBaseCluster;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.io.hfile.CacheConfig;
import org.apache.hadoop.hbase.io.hfile.HFile;
import org.apache.hadoop.hbase.io.hfile.HFileScanner;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.zookeeper.MiniZooKeeperCluster;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the job against a standalone HBase started in this process: its own ZooKeeper, a master
 * and a region server, with the root directory on the local file system.
 */
public class HBaseHfileCreatorJobTest {

	/**
	 * A fresh folder for each test; it holds the HBase root, the input files and the job output,
	 * and is removed once the test ends.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void wrongArgumentCountGivesUsage() throws Exception {
		try {
			// Only two arguments where the job needs more, so run must throw; if it returns,
			// fail() ends the test.
			run(new HBaseHfileCreatorJob(), "in", "out");
			fail();
		} catch (IllegalArgumentException e) {
			// Only the start of the usage text is compared, so text after it can change without
			// breaking this test.
			assertTrue(e.getMessage().startsWith("Usage: HBaseHfileCreatorJob <input paths> <output>"));
		}
	}

	@Test
	public void writesHFilesSplitByTheTablesRegions() throws Exception {
		File root = tmp.newFolder("hbase");
		Configuration conf = HBaseConfiguration.create();
		// A file: URI keeps all HBase data on the local file system inside the temporary folder.
		conf.set("hbase.rootdir", root.toURI().toString());
		// Port -1 turns off the master's web UI, so no fixed port has to be free on the test
		// machine.
		conf.setInt("hbase.master.info.port", -1);
		conf.setInt("hbase.regionserver.info.port", -1);
		conf.set("hbase.zookeeper.quorum", "localhost");
		// the local file system has no hsync for the write-ahead logs
		conf.setBoolean("hbase.unsafe.stream.capability.enforce", false);
		conf.setBoolean("hbase.procedure.store.wal.use.hsync", false);
		MiniZooKeeperCluster zk = new MiniZooKeeperCluster(conf);
		// startup returns the port the ZooKeeper server actually bound; it goes into conf so both
		// the cluster and the clients below connect to it.
		int zkPort = zk.startup(new File(root, "zk"));
		conf.setInt("hbase.zookeeper.property.clientPort", zkPort);
		// One master and one region server.
		LocalHBaseCluster hbase = new LocalHBaseCluster(conf, 1, 1);
		try {
			hbase.startup();
			// The connection and admin are used only to create the table and are closed before the
			// job runs.
			try (Connection connection = ConnectionFactory.createConnection(conf); Admin admin = connection.getAdmin()) {
				HTableDescriptor table = new HTableDescriptor(TableName.valueOf("activities"));
				table.addFamily(new HColumnDescriptor("f"));
				// The single split key "b" gives two regions: rows sorting before "b", and rows
				// from "b" up.
				admin.createTable(table, new byte[][] { Bytes.toBytes("b") });
			}
			// Holds only the quorum and the port chosen at runtime, so the job's tasks find this
			// ZooKeeper.
			File site = write(new File(tmp.getRoot(), "hbase-site.xml"), "<configuration>",
					"<property><name>hbase.zookeeper.quorum</name><value>localhost</value></property>",
					"<property><name>hbase.zookeeper.property.clientPort</name><value>" + zkPort + "</value></property>",
					"</configuration>");
			// The last line is not JSON, yet run must still return 0 and only three rows are
			// expected, so a bad line is skipped rather than failing the job.
			File in = write(new File(tmp.getRoot(), "activities.json"), "{\"docid\":\"a1\",\"text\":\"one\"}",
					"{\"docid\":\"a2\",\"text\":\"two\"}", "{\"docid\":\"a3\",\"text\":\"three\"}", "not json");
			File out = new File(tmp.getRoot(), "hfiles");
			// the tasks reach HBase through the job's own configuration: -conf hands them the same file
			assertEquals(0, run(new HBaseHfileCreatorJob(), "-conf", site.getPath(), in.getPath(), out.getPath(),
					"docid:id:ID,text:text:TEXT",
					site.getPath(), "f", "activities"));

			List<String> rows = new ArrayList<String>();
			FileSystem fs = FileSystem.getLocal(conf);
			// Names starting with "." are left out, so hidden files beside the HFiles are not read
			// as HFiles.
			File[] hfiles = new File(out, "f").listFiles((d, name) -> !name.startsWith("."));
			for (File hfile : hfiles) {
				HFile.Reader reader = HFile.createReader(fs, new Path(hfile.getAbsolutePath()), new CacheConfig(conf), conf);
				// Loads the file's metadata before the scanner is created.
				reader.loadFileInfo();
				HFileScanner scanner = reader.getScanner(false, false);
				// Stays null until the file's first cell fixes which side of "b" this file is on.
				Boolean belowSplit = null;
				// seekTo returns false for an empty file, in which case the file adds no rows.
				if (scanner.seekTo()) {
					do {
						Cell cell = scanner.getKeyValue();
						String row = Bytes.toString(CellUtil.cloneRow(cell));
						// each HFile holds the rows of one region
						if (belowSplit == null)
							belowSplit = row.compareTo("b") < 0;
						// Every later row of the same file must lie on the same side of "b" as its
						// first row.
						assertEquals(belowSplit, row.compareTo("b") < 0);
						rows.add(row);
						// Each cell has the qualifier activityJson, and its value is the
						// document's JSON line.
						assertEquals("activityJson", Bytes.toString(CellUtil.cloneQualifier(cell)));
						assertTrue(Bytes.toString(CellUtil.cloneValue(cell)).startsWith("{\"docid\":\"a"));
					} while (scanner.next());
				}
				reader.close();
			}
			List<String> expected = new ArrayList<String>();
			for (String id : List.of("a1", "a2", "a3"))
				expected.add(MD5Hash.getMD5_Base64(id).substring(0, 22));
			// Both lists are sorted because the order of the files and of the rows does not follow
			// the input order.
			rows.sort(null);
			expected.sort(null);
			assertEquals(expected, rows);
			// the keys of a1, a2 and a3 fall on both sides of the split
			assertEquals(2, hfiles.length);
		} finally {
			// join waits for the HBase threads to stop before ZooKeeper, which they use, is shut
			// down.
			hbase.shutdown();
			hbase.join();
			zk.shutdown();
		}
	}
}
