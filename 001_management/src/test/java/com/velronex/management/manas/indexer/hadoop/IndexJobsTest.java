/*
 * Tests the index jobs on one shared pipeline that is built once per class. parseAndSequence
 * parses three JSON documents, using small df and n-gram tables, into "parsed", and then assigns
 * internal ids into "sequenced". Each test runs one more job on one of those two folders, writes
 * to a folder of its own, and reads the result back through JobFixtures. No test writes to
 * "parsed" or "sequenced", so the tests can run in any order. D1 to D3 are the record keys the
 * parse job gives docids d1 to d3.
 */
package com.velronex.management.manas.indexer.hadoop;

import static com.velronex.management.manas.indexer.hadoop.JobFixtures.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velronex.management.manas.indexer.hadoop.io.DocFeaturesWritable;
import com.velronex.management.manas.indexer.hadoop.io.HashAndInternalIDWritable;
import com.velronex.management.manas.indexer.hadoop.io.SequenceFileReaderCli;
import com.velronex.management.manas.indexer.parser.MD5Hash;
import com.velronex.utility.JenkinsHash;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.io.Writable;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The index jobs, each on the output of the job before it: JSON parse, internal ids, then the
 * indexes.
 */
public class IndexJobsTest {

	/**
	 * Static and not a rule, so create() and delete() are called by hand in the class hooks.
	 */
	static TemporaryFolder tmp = new TemporaryFolder();
	static File parsed;
	static File sequenced;
	/**
	 * First 22 characters of the MD5 Base64 of the docid, the key the parse job writes for each
	 * document.
	 */
	static final String D1 = MD5Hash.getMD5_Base64("d1").substring(0, 22);
	static final String D2 = MD5Hash.getMD5_Base64("d2").substring(0, 22);
	static final String D3 = MD5Hash.getMD5_Base64("d3").substring(0, 22);

	@BeforeClass
	public static void parseAndSequence() throws Exception {
		tmp.create();
		// Same layout as DFCalculatorJob's output: token, tab, count, with the "xxxxxtotalxxxxx"
		// row giving the document count, 3 here.
		File df = write(file("df.txt"), "coffee\t2", "xxxxxtotalxxxxx\t3");
		// Lists "coffee shop" so the parser also emits it as an n-gram for d1 and d2.
		File ngram = write(file("ngram.txt"), "coffee shop\t5");
		File in = write(file("docs.json"), "{\"docid\":\"d1\",\"title\":\"quiet coffee shop\"}",
				"{\"docid\":\"d2\",\"title\":\"coffee bar\"}", "{\"docid\":\"d3\",\"title\":\"tea garden\"}");
		parsed = file("parsed");
		// docid feeds the id field and title the title field; -t puts the type "places" on every
		// document.
		assertEquals(0, run(new JsonTextConfigurableParseDocsIndexerJob(), "-i", in.getPath(), "-o", parsed.getPath(),
				"-n", ngram.getPath(), "-u", df.getPath(), "-s", "docid:id:ID,title:title:TEXT", "-t", "places"));
		sequenced = file("sequenced");
		assertEquals(0, run(new IndexerInternalSequenceJob(), "-i", parsed.getPath(), "-o", sequenced.getPath()));
	}

	@AfterClass
	public static void cleanUp() {
		tmp.delete();
	}

	static File file(String name) {
		return new File(tmp.getRoot(), name);
	}

	/** Internal id by document key, from the internal-id job's output. */
	static Map<String, Long> ids() throws Exception {
		Map<String, Long> ids = new HashMap<String, Long>();
		// Records alternate key and value, so stepping by 2 visits only the keys.
		List<Writable> records = records(sequenced);
		for (int i = 0; i < records.size(); i += 2) {
			HashAndInternalIDWritable key = (HashAndInternalIDWritable) records.get(i);
			// Keyed by document hash; only three distinct documents are parsed, so nothing is
			// overwritten.
			ids.put(key.getHash(), key.getInternalId());
		}
		return ids;
	}

	@Test
	public void partitionerRegroupsEveryRecord() throws Exception {
		File out = file("partitioned");
		// -r 2 asks for two reducers, hence two part files.
		assertEquals(0, run(new IndexerPartitioner(), "-i", parsed.getPath(), "-o", out.getPath(), "-r", "2"));
		assertEquals(2, parts(out).length);
		List<String> keys = new ArrayList<String>();
		List<Writable> records = records(out);
		for (int i = 0; i < records.size(); i += 2)
			keys.add(records.get(i).toString());
		assertEquals(3, keys.size());
		assertTrue(keys.containsAll(List.of(D1, D2, D3)));
		// Values keep their DocFeaturesWritable type through the regrouping.
		assertTrue(records.get(1) instanceof DocFeaturesWritable);
	}

	@Test
	public void internalSequenceNumbersDocumentsFromOne() throws Exception {
		Map<String, Long> ids = ids();
		assertEquals(List.of(D1, D2, D3).stream().sorted().toList(), ids.keySet().stream().sorted().toList());
		// Both sides are sorted because which document gets which id is not fixed; the ids must be
		// exactly 1, 2 and 3.
		assertEquals(List.of(1L, 2L, 3L), ids.values().stream().sorted().toList());
	}

	@Test
	public void internalSequenceGivesRepeatedKeysDistinctIds() throws Exception {
		File out = file("sequenced-twice");
		// The comma-joined path reads the same folder twice, giving six records with three
		// repeated keys.
		assertEquals(0, run(new IndexerInternalSequenceJob(), "-i", parsed.getPath() + "," + parsed.getPath(), "-o",
				out.getPath()));
		List<Long> ids = new ArrayList<Long>();
		List<Writable> records = records(out);
		for (int i = 0; i < records.size(); i += 2)
			ids.add(((HashAndInternalIDWritable) records.get(i)).getInternalId());
		assertEquals(6, ids.size());
		// The list is the failure message; six distinct values means no repeated key shares an id,
		// and 0 must not appear.
		assertEquals(ids.toString(), 6, new HashSet<Long>(ids).size());
		assertFalse(ids.contains(0L));
	}

	@Test
	public void invertedIndexWritesPostingListsInDocOrder() throws Exception {
		File out = file("inverted");
		assertEquals(0, run(new InvertedIndexer(), "-i", sequenced.getPath(), "-o", out.getPath()));
		List<String> lines = lines(out);
		// A posting list starts with a line holding the token's Jenkins hash in hex, followed by a
		// tab and nothing else.
		int header = lines.indexOf(Long.toHexString(JenkinsHash.hash("title__coffee")) + "\t");
		assertTrue(lines.toString(), header >= 0);
		Map<String, Long> ids = ids();
		// Both d1 and d2 contain "coffee", and their ids' order is not fixed, so min and max give
		// the expected posting order.
		long first = Math.min(ids.get(D1), ids.get(D2));
		long second = Math.max(ids.get(D1), ids.get(D2));
		assertEquals(first + "\t1", lines.get(header + 1));
		assertEquals(second + "\t1", lines.get(header + 2));
		// The line "0<TAB>0" ends the list.
		assertEquals("0\t0", lines.get(header + 3));
	}

	@Test
	public void forwardIndexesMapIdsAndHashes() throws Exception {
		Map<String, Long> ids = ids();
		File byId = file("forward");
		assertEquals(0, run(new ForwardIndexJob(), "-i", sequenced.getPath(), "-o", byId.getPath()));
		// One line per document: internal id, tab, key.
		assertTrue(lines(byId).contains(ids.get(D3) + "\t" + D3));
		assertEquals(3, lines(byId).size());
		File byHash = file("forwardByHash");
		assertEquals(0, run(new ForwardIndexByHashJob(), "-i", sequenced.getPath(), "-o", byHash.getPath()));
		// Same records the other way round: key, tab, internal id.
		assertTrue(lines(byHash).contains(D3 + "\t" + ids.get(D3)));
		assertEquals(3, lines(byHash).size());
	}

	@Test
	public void termVectorDumpWritesOneLinePerDocument() throws Exception {
		File out = file("dump");
		assertEquals(0, run(new TermVectorDumpJob(), "-i", sequenced.getPath(), "-o", out.getPath()));
		List<String> lines = lines(out);
		assertEquals(3, lines.size());
		// The single line starting with D3's key.
		String d3 = lines.stream().filter(l -> l.startsWith(D3)).findFirst().get();
		// The key is followed by a tab, "[", the internal id and a comma.
		assertTrue(d3, d3.startsWith(D3 + "\t[" + ids().get(D3) + ","));
		// The tea feature is written as its hex hash, a space, then 1.
		assertTrue(d3, d3.contains(Long.toHexString(JenkinsHash.hash("title__tea")) + " 1"));
	}

	@Test
	public void featureGrepFindsOnlyTheKeyedDocument() throws Exception {
		File out = file("grep");
		// -k keeps only records with key D2.
		assertEquals(0, run(new DistributedFeatureGrep(), "-i", parsed.getPath(), "-o", out.getPath(), "-k", D2));
		List<Writable> records = records(out);
		List<String> values = new ArrayList<String>();
		for (int i = 0; i < records.size(); i += 2) {
			assertEquals(D2, records.get(i).toString());
			values.add(records.get(i + 1).toString());
		}
		// id, coffee, bar and the DOCTYPE feature
		assertEquals(4, values.size());
		// Each value prints as tab, [hex hash], tab, [1], newline.
		assertTrue(values.contains("\t[" + Long.toHexString(JenkinsHash.hash("title__bar")) + "]\t[1]\n"));
	}

	@Test
	public void sequenceFileReaderWritesKeyValueLines() throws Exception {
		File out = file("dump.txt");
		// Takes the first part file of the parsed output and a path for the text it writes.
		SequenceFileReaderCli.main(new String[] { part0(parsed), out.getPath() });
		List<String> lines = Files.readAllLines(out.toPath());
		// One of the lines is d1's key, a tab, then "total:[".
		assertTrue(lines.stream().anyMatch(l -> l.startsWith(D1 + "\ttotal:[")));
	}
}
