/*
 * Tests the jobs that build the df and n-gram tables, and the jobs that parse, weight, merge and
 * reweight documents using them. tables() rebuilds both tables from CORPUS in each test's own
 * folder and returns their first part files. The parse tests pass those files as -u (df) and -n
 * (n-grams); the weight and merge tests feed one job's output into the next. Results are read back
 * either as SequenceFile records, alternating key and value, or as text lines.
 */
package com.velronex.management.manas.indexer.hadoop;

import static com.velronex.management.manas.indexer.hadoop.JobFixtures.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velronex.management.manas.indexer.hadoop.io.DocFeaturesWritable;
import com.velronex.management.manas.indexer.parser.MD5Hash;
import com.velronex.utility.JenkinsHash;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.hadoop.io.Writable;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TextFeatureJobsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * "coffee" and "coffee shop" each occur in five of the six documents, "quiet coffee" and "tea"
	 * in one, which the counts below rely on.
	 */
	static final String[] CORPUS = { "Fresh coffee shop downtown", "coffee shop and bakery", "the coffee shop",
			"coffee shop open late", "quiet coffee shop", "tea garden" };

	private File file(String name) {
		return new File(tmp.getRoot(), name);
	}

	/** Runs DFCalculatorJob and WeightedShingleCalculator on CORPUS: { df table, ngram table }. */
	File[] tables() throws Exception {
		// DFCalculatorJob reads a SequenceFile of Text pairs, here key i and value CORPUS[i], e.g.
		// "0", "Fresh coffee shop downtown".
		String[] docs = new String[CORPUS.length * 2];
		for (int i = 0; i < CORPUS.length; i++) {
			docs[2 * i] = "" + i;
			docs[2 * i + 1] = CORPUS[i];
		}
		File seq = writeTextSeq(file("corpus.seq"), docs);
		// WeightedShingleCalculator reads the same documents as plain lines.
		File lines = write(file("corpus.txt"), CORPUS);
		assertEquals(0, run(new DFCalculatorJob(), "-i", seq.getPath(), "-o", file("df").getPath()));
		assertEquals(0, run(new WeightedShingleCalculator(), "-i", lines.getPath(), "-o", file("ngram").getPath()));
		return new File[] { new File(part0(file("df"))), new File(part0(file("ngram"))) };
	}

	@Test
	public void tableJobsCountDocumentsAndFrequentShingles() throws Exception {
		File[] tables = tables();
		Map<String, String> df = table(file("df"));
		// Document frequency: "coffee" is in documents 0 to 4, so 5.
		assertEquals("5", df.get("coffee"));
		assertEquals("1", df.get("tea"));
		// The total row counts all six documents.
		assertEquals("6", df.get("xxxxxtotalxxxxx"));
		Map<String, String> ngrams = table(file("ngram"));
		assertEquals("5", ngrams.get("coffee shop"));
		// "coffee shop", seen five times, is kept; "quiet coffee", seen once, is not.
		assertFalse(ngrams.containsKey("quiet coffee"));
		assertTrue(tables[1].exists());

		// one file a map task: a shingle seen once in each of five is counted five times
		for (int i = 0; i < 5; i++)
			write(new File(file("five"), "part" + i + ".txt"), "quiet coffee");
		assertEquals(0, run(new WeightedShingleCalculator(), "-i", file("five").getPath(), "-o", file("ngram5").getPath()));
		// Five files, each read by its own map task, bring "quiet coffee" to 5, which is now kept.
		assertEquals("5", table(file("ngram5")).get("quiet coffee"));
	}

	@Test
	public void jsonParseJobWritesUnigramsNgramsAndDoctype() throws Exception {
		File[] tables = tables();
		// The "not json" line gives no record, so only one key and one value are expected.
		File in = write(file("docs.json"), "{\"docid\":\"d1\",\"title\":\"Quiet coffee shop\"}", "not json");
		File out = file("parsed");
		assertEquals(0, run(new JsonTextConfigurableParseDocsIndexerJob(), "-i", in.getPath(), "-o", out.getPath(),
				"-n", tables[1].getPath(), "-u", tables[0].getPath(), "-s", "docid:id:ID,title:title:TEXT", "-t",
				"places"));
		List<Writable> records = records(out);
		assertEquals(2, records.size());
		String id = MD5Hash.getMD5_Base64("d1").substring(0, 22);
		assertEquals(id, records.get(0).toString());
		DocFeaturesWritable doc = (DocFeaturesWritable) records.get(1);
		List<String> tokens = Arrays.asList(doc.getTokens());
		// "Quiet" is lowercased, "coffee shop" comes from the n-gram table, and DOCTYPE_places
		// comes from -t.
		assertTrue(tokens.containsAll(List.of("id__" + id, "title__quiet", "title__coffee", "title__shop",
				"title__coffee shop", "DOCTYPE_places")));
		int coffee = tokens.indexOf("title__coffee");
		// Hashes, types and payloads are arrays aligned by index with the tokens.
		assertEquals(JenkinsHash.hash("title__coffee"), doc.getHashes()[coffee]);
		// payload2 of "coffee" is its df from the table, 5; that of "coffee shop" is its n-gram
		// count, also 5.
		assertEquals(5, doc.getPayloads2()[coffee]);
		assertEquals("NGRAM", doc.getTypes()[tokens.indexOf("title__coffee shop")]);
		assertEquals(5, doc.getPayloads2()[tokens.indexOf("title__coffee shop")]);
		// The type feature carries the fixed payload 10000000.
		assertEquals(10000000, doc.getPayloads()[tokens.indexOf("DOCTYPE_places")]);

		// -d true: one "ids<TAB>{"ftrs":...}<TAB>table" Text value per document
		File two = write(file("two.json"), "{\"docid\":\"d1\",\"title\":\"Quiet coffee shop\"}",
				"{\"docid\":\"d2\",\"title\":\"Tea garden\"}");
		File debug = file("parsed-debug");
		assertEquals(0, run(new JsonTextConfigurableParseDocsIndexerJob(), "-i", two.getPath(), "-o", debug.getPath(),
				"-n", tables[1].getPath(), "-u", tables[0].getPath(), "-s", "docid:id:ID,title:title:TEXT", "-t",
				"places", "-d", "true"));
		List<Writable> lines = records(debug);
		// Two documents, each a key and a value.
		assertEquals(4, lines.size());
		for (int i = 0; i < 4; i += 2) {
			String[] cols = lines.get(i + 1).toString().split("\t");
			// Column 0 of each value repeats the record's key and column 2 holds the table name.
			assertEquals(List.of(lines.get(i).toString(), "places"), List.of(cols[0], cols[2]));
			assertTrue(cols[1], cols[1].startsWith("{\"ftrs\":") && cols[1].contains("\"token\":\"DOCTYPE_places\""));
		}
	}

	/** Runs DelimitedTextConfigurableParseDocsIndexerJob on two tab-separated documents. */
	File delimitedParse(File[] tables) throws Exception {
		// each line ends in an empty note column
		File in = write(file("docs.tsv"), "1\tThe quiet coffee shop\t", "2\tTea garden\t");
		File out = file("delimited");
		// -s names the three input columns, -f the ones to index, -p the key column, and -t the
		// type.
		assertEquals(0, run(new DelimitedTextConfigurableParseDocsIndexerJob(), "-i", in.getPath(), "-o",
				out.getPath(), "-n", tables[1].getPath(), "-u", tables[0].getPath(), "-s", "id,title,note", "-f",
				"id,title", "-p", "id", "-t", "places"));
		return out;
	}

	@Test
	public void delimitedParseJobWritesIdJsonAndTable() throws Exception {
		List<String> lines = lines(delimitedParse(tables()));
		assertEquals(2, lines.size());
		String[] cols = lines.get(0).split("\t");
		// Each line is key, id, feature JSON, table; for document 1 both key and id are "1".
		assertEquals(List.of("1", "1", "places"), List.of(cols[0], cols[1], cols[3]));
		assertTrue(cols[2].startsWith("{\"ftrs\":"));
		assertTrue(cols[2].contains("\"token\":\"title__coffee shop\""));
		assertTrue(cols[2].contains("\"token\":\"DOCTYPE_places\""));
		// Hashes are written in the JSON as quoted decimal strings.
		assertTrue(cols[2].contains("\"hash\":\"" + JenkinsHash.hash("title__quiet") + "\""));
	}

	/**
	 * Describes the four columns of the delimited parse output in order: key, id, ftrs, table.
	 */
	static final String WEIGHT_SCHEMA = "0:key:false:false:false:1.0:body:true,1:id:false:false:true:1.0:body:false,"
			+ "2:ftrs:true:false:false:1.0:body:false,3:table:false:false:false:1.0:body:true";

	@Test
	public void weightJobKeysByIdAndDropsStopWords() throws Exception {
		File in = delimitedParse(tables());
		File out = file("weighted");
		assertEquals(0, run(new DelimitedTextWeightDocsIndexerJob(), "-i", in.getPath(), "-o", out.getPath(), "-s",
				WEIGHT_SCHEMA, "-u", "6", "-n", "6", "-t", "0"));
		List<Writable> records = records(out);
		// Two documents, each a key and a value.
		assertEquals(4, records.size());
		assertEquals("1", records.get(0).toString());
		DocFeaturesWritable doc = (DocFeaturesWritable) records.get(1);
		List<String> tokens = Arrays.asList(doc.getTokens());
		// "the" from "The quiet coffee shop" is dropped while the n-gram "coffee shop" stays.
		assertFalse(tokens.contains("title__the"));
		assertTrue(tokens.contains("title__coffee shop"));
		// The ID feature carries payload 1 for document "1".
		assertEquals(1, doc.getPayloads()[tokens.indexOf("ID")]);
		assertEquals("2", records.get(2).toString());

		File debug = file("weighted-debug");
		assertEquals(0, run(new DelimitedTextWeightDocsIndexerJob(), "-i", in.getPath(), "-o", debug.getPath(), "-s",
				WEIGHT_SCHEMA, "-u", "6", "-n", "6", "-t", "0", "-d", "true"));
		// With -d true the output is text, each line the key, a tab, then "[".
		assertTrue(lines(debug).get(0).startsWith("1\t["));
	}

	@Test
	public void weightJobKeepsRecordsWithEmptyColumnsAndOddFeatures() throws Exception {
		// One feature as JSON, with its hash and token filled in by String.format.
		String ftr = "{\"field\":\"body\",\"hash\":\"%s\",\"payload\":\"4\",\"payload2\":\"1\",\"token\":\"body__%s\",\"type\":\"UNIGRAM\"}";
		// both end in an empty table column; 3 has a list of plain strings, 4 has no features
		File in = write(file("odd.tsv"), "3\t3\t{\"ftrs\":{\"tags\":[\"x\"],\"body\":[" + String.format(ftr, "11", "coffee")
				+ "]}}\t", "4\t4\t\t");
		File out = file("weighted-odd");
		// no -t: the keys are the ids unmasked
		assertEquals(0, run(new DelimitedTextWeightDocsIndexerJob(), "-i", in.getPath(), "-o", out.getPath(), "-s",
				WEIGHT_SCHEMA, "-u", "6", "-n", "6"));
		List<Writable> records = records(out);
		// Neither the empty table column nor the missing features drop a record.
		assertEquals(List.of("3", "4"), List.of(records.get(0).toString(), records.get(2).toString()));
		List<String> tokens = Arrays.asList(((DocFeaturesWritable) records.get(1)).getTokens());
		assertTrue(tokens.toString(), tokens.contains("body__coffee"));
		// Document 4 keeps only its ID feature.
		assertEquals(List.of("ID"), Arrays.asList(((DocFeaturesWritable) records.get(3)).getTokens()));
	}

	@Test
	public void mergerJoinsDocumentsOfOneKey() throws Exception {
		String one = "{\"field\":\"body\",\"hash\":\"%d\",\"payload\":\"4\",\"payload2\":\"1\",\"token\":\"body__%s\",\"type\":\"UNIGRAM\",\"passthrough\":\"false\"}";
		String ftr = "{\"ftrs\":{\"body\":[" + one + "]}}";
		// 5: a feature with hash 0 among others
		File in = write(file("docs.tsv"), "7\t" + String.format(ftr, 11, "coffee") + "\tdocuments",
				"7\t" + String.format(ftr, 12, "tea") + "\tdocuments", "8\t" + String.format(ftr, 11, "coffee") + "\tdocuments",
				"5\t{\"ftrs\":{\"body\":[" + String.format(one, 0, "zero") + "," + String.format(one, 11, "coffee") + ","
						+ String.format(one, 12, "tea") + "," + String.format(one, 13, "milk") + "]}}\tdocuments");
		// Maps the table name "documents", which is the last column of each input line, to the
		// schema of its columns.
		File schemas = write(file("schemas.txt"),
				"documents\t0:user:false:true:false:1.0:body:false,1:ftrs:true:false:false:1.0:body:false,2:type:false:false:false:1.0:body:true");
		File out = file("merged");
		// -j names the column to join documents on and -t the type added to each merged document.
		assertEquals(0, run(new DelimitedTextConfigurableParseDocsMergerIndexerJob(), "-i", in.getPath(), "-o",
				out.getPath(), "-s", schemas.getPath(), "-j", "user", "-t", "people"));
		Map<String, String> merged = table(out);
		// One output line for each key.
		assertEquals(Set.of("5", "7", "8"), merged.keySet());
		for (String token : List.of("coffee", "tea", "milk"))
			assertTrue(merged.get("5"), merged.get("5").contains("\"token\":\"body__" + token + "\""));
		String seven = merged.get("7");
		// two documents of type "documents" (weight 0.2): each feature 4 * 10 / 2 * 0.2 = 4
		assertTrue(seven, seven.contains("\"token\":\"body__coffee\""));
		assertTrue(seven, seven.contains("\"token\":\"body__tea\""));
		assertTrue(seven, seven.contains("\"payload\":\"4\""));
		assertTrue(seven, seven.contains("\"token\":\"DOCTYPE_people\""));
		// Key 8 has a single document: 4 * 10 / 1 * 0.2 = 8.
		assertTrue(merged.get("8"), merged.get("8").contains("\"payload\":\"8\""));

		File debug = file("merged-debug");
		assertEquals(0, run(new DelimitedTextConfigurableParseDocsMergerIndexerJob(), "-i", in.getPath(), "-o",
				debug.getPath(), "-s", schemas.getPath(), "-j", "user", "-t", "people", "-d", "true"));
		// Debug mode writes the same lines as a normal run.
		assertEquals(lines(out), lines(debug));
	}

	@Test
	public void reweightJobWeighsAParseJobsOutput() throws Exception {
		File[] tables = tables();
		File in = write(file("docs.json"), "{\"docid\":\"d1\",\"title\":\"Quiet coffee shop\"}");
		File parsed = file("parsed");
		assertEquals(0, run(new JsonTextConfigurableParseDocsIndexerJob(), "-i", in.getPath(), "-o", parsed.getPath(),
				"-n", tables[1].getPath(), "-u", tables[0].getPath(), "-s", "docid:id:ID,title:title:TEXT", "-t",
				"places"));
		File out = file("reweighted");
		// Here the df table is passed as -d, not -u as in the parse job.
		assertEquals(0, run(new IndexerWeightFeaturesJob(), "-i", parsed.getPath(), "-o", out.getPath(), "-d",
				tables[0].getPath(), "-n", tables[1].getPath()));
		List<Writable> records = records(out);
		DocFeaturesWritable doc = (DocFeaturesWritable) records.get(1);
		List<String> tokens = Arrays.asList(doc.getTokens());
		// the title field is normalised on its own: quiet (df 1) outweighs coffee (df 5)
		long quiet = doc.getPayloads()[tokens.indexOf("title__quiet")];
		long coffee = doc.getPayloads()[tokens.indexOf("title__coffee")];
		assertTrue(quiet + " > " + coffee, quiet > coffee);
		// Payloads are scaled by 1e6, so the four title features' squared weights must sum to 1.
		double sum = 0;
		for (String t : List.of("title__quiet", "title__coffee", "title__shop", "title__coffee shop"))
			sum += Math.pow(doc.getPayloads()[tokens.indexOf(t)] / 1e6, 2);
		assertEquals(1.0, sum, 1e-5);
		// The type feature keeps its fixed payload through the reweighting.
		assertEquals(10000000, doc.getPayloads()[tokens.indexOf("DOCTYPE_places")]);

		File debug = file("reweighted-debug");
		assertEquals(0, run(new IndexerWeightFeaturesJob(), "-i", parsed.getPath(), "-o", debug.getPath(), "-d",
				tables[0].getPath(), "-n", tables[1].getPath(), "-g", "true"));
		// With -g true the output is text that names the tokens.
		assertTrue(lines(debug).get(0).contains("title__quiet"));
	}
}
