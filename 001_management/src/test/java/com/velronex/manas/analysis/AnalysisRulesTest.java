/*
 * Checks the text analysis rules end to end: word splitting and df lookup in the unigram parser,
 * phrase matching in the ngram parser, shingle runs, and the two weight calculators. The df and
 * phrase tables are written as tab-separated files in a temporary folder. Each weight test derives
 * its expected payloads by hand as tf * log(1 + (N + 1) / (df + 1)). These weights are divided by
 * their Euclidean norm, scaled by 1e6 and rounded.
 */
package com.velronex.manas.analysis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.velronex.management.manas.shared.values.ManasToken;
import com.velronex.manas.analysis.semanticanalysis.parsers.NGramParser;
import com.velronex.manas.analysis.semanticanalysis.parsers.UnigramParser;
import com.velronex.manas.analysis.semanticanalysis.shingles.Shingle;
import com.velronex.manas.analysis.semanticanalysis.shingles.ShinglesLarge;
import com.velronex.manas.analysis.semanticanalysis.weightcalculator.CosineSimWeightCalculator;
import com.velronex.manas.analysis.semanticanalysis.weightcalculator.original.DocumentWByFieldNgramsFeatureWeightCalculator;
import com.velronex.utility.JenkinsHash;

import gnu.trove.TLongIntHashMap;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.fs.Path;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AnalysisRulesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Lines are joined with "\n" and written to a new temporary file, returned as a Hadoop Path.
	 */
	private Path table(String... lines) throws Exception {
		File f = tmp.newFile();
		Files.write(f.toPath(), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
		return new Path(f.getAbsolutePath());
	}

	private static List<String> texts(List<ManasToken> tokens) {
		List<String> texts = new ArrayList<String>();
		for (ManasToken t : tokens)
			texts.add(t.getToken());
		return texts;
	}

	@Test
	public void unigramParserSplitsWordsKeepsIdsAndLooksUpDf() throws Exception {
		UnigramParser parser = new UnigramParser();
		// With no df path set, nothing is loaded.
		assertEquals(0, parser.loadMap());
		parser.setDfPath(table("coffee\t7", "xxxxxtotalxxxxx\t40", "bad line"));
		// "bad line" has no tab and is not counted. The two loaded rows include the total row,
		// which supplies totalDocs.
		assertEquals(2, parser.loadMap());
		assertEquals(40, parser.totalDocs());

		// The arguments are text, field, weight 2 and three flags. The last flag set makes each
		// token required. Words are lowercased and split at spaces, hyphens and punctuation; an
		// inner apostrophe stays, while surrounding quotes are dropped.
		List<ManasToken> toks = parser.parse("Joe's COFFEE-shop, 'open' 24h!", "title", 2, false, false, true);
		assertEquals(List.of("title__joe's", "title__coffee", "title__shop", "title__open", "title__24h"), texts(toks));
		ManasToken coffee = toks.get(1);
		assertEquals("title", coffee.getField());
		// The field hash covers "field__token", while the raw token joins field, word and type
		// with no separator.
		assertEquals(JenkinsHash.hash("title__coffee"), coffee.getFieldHash());
		assertEquals("titlecoffeeUNIGRAM", coffee.getRawToken());
		assertEquals(JenkinsHash.hash("titlecoffeeUNIGRAM"), coffee.getRawHash());
		// The offset is the word's position: coffee is the second word, so 1.
		assertEquals(1, coffee.getOffset());
		assertEquals(7f, coffee.getDf(), 0);
		// "shop" is not in the table, so its df is 0.
		assertEquals(0f, toks.get(2).getDf(), 0);
		assertEquals(2f, coffee.getWt(), 0);
		assertEquals(1f, coffee.getTf(), 0);
		assertEquals(true, coffee.isRequired());
		assertEquals(ManasToken.ManasTokenType.UNIGRAM, coffee.getTokenType());

		// With the first flag set, the whole trimmed text becomes a single token with its case
		// kept.
		assertEquals(List.of("id__AbC 12"), texts(parser.parse("  AbC 12 ", "id", 1, true, false, false)));
		// The overload without a field gives bare lowercased words with no field prefix.
		assertEquals(List.of("the", "cat"), texts(parser.parse("The cat", false, false, false)));
	}

	@Test
	public void ngramParserMatchesTablePhrasesOfTheField() throws Exception {
		UnigramParser unigrams = new UnigramParser();
		NGramParser parser = new NGramParser();
		parser.setNgramPath(table("new york\t9", "new york city hall\t5", "york city\t6", "xxxxxtotalxxxxx\t30"));
		// All four rows load, including the total row, which gives totalDocs 30.
		assertEquals(4, parser.loadMap());
		assertEquals(30, parser.totalDocs());

		List<ManasToken> toks = unigrams.parse("The New York City Hall", "body", 3, false, false, false);
		toks.addAll(unigrams.parse("new york", "title", 1, false, false, false));
		toks.addAll(unigrams.parse("new york", "body", 1, false, true, false));
		// Only three phrases come back. The title tokens and the body tokens parsed with the
		// second flag set add none, and overlapping phrases such as "new york city hall" and "york
		// city" are both kept.
		List<ManasToken> ngrams = parser.parse(toks, "body");
		assertEquals(List.of("body__new york", "body__new york city hall", "body__york city"), texts(ngrams));
		ManasToken ny = ngrams.get(0);
		assertEquals(ManasToken.ManasTokenType.NGRAM, ny.getTokenType());
		assertEquals(9f, ny.getDf(), 0);
		// The offset 1 is the position of "New" in the body text, and the weight 3 comes from that
		// body parse.
		assertEquals(1, ny.getOffset());
		assertEquals(3f, ny.getWt(), 0);
		assertEquals(JenkinsHash.hash("body__new york"), ny.getFieldHash());
		assertEquals("bodynew yorkNGRAM", ny.getRawToken());
	}

	@Test
	public void shinglesAreRunsOfConsecutiveTokens() throws Exception {
		List<ManasToken> toks = new UnigramParser().parse("a b c", false, false, false);
		// Three tokens give 3 - n + 1 shingles: 2 for n=2, 1 for n=3 and 0 for n=4. A shingle's
		// text is its words joined by spaces, and its hash is that text's hash.
		List<Shingle> two = new ShinglesLarge().shingle(toks, 2);
		assertEquals(2, two.size());
		assertEquals("b c", two.get(1).getText());
		assertEquals(JenkinsHash.hash("b c"), two.get(1).getHash());
		assertEquals(1, new ShinglesLarge().shingle(toks, 3).size());
		assertEquals(0, new ShinglesLarge().shingle(toks, 4).size());
	}

	@Test
	public void cosineWeightsAreNormalisedAndSkipPassthrough() throws Exception {
		long[] payloads = { 1, 2, 777 };
		long[] df = { 0, 9, 5 };
		Map<String, Long> totals = new HashMap<String, Long>();
		totals.put("UNIGRAM", 9L);
		// Payloads are overwritten with the normalised weights. The third entry is marked
		// passthrough and keeps 777.
		new CosineSimWeightCalculator().weightAndNormalize(new long[3], payloads, new String[] { "a", "b", "c" },
				new boolean[] { false, false, true }, new float[] { 1, 2, 777 }, df,
				new String[] { "UNIGRAM", "NGRAM", "UNIGRAM" }, totals, new StringBuffer());
		// tf 1, df 0, N 9 from the UNIGRAM total: log(1 + 10/1).
		double w0 = Math.log(1 + 10.0 / 1);
		double w1 = 2 * Math.log(1 + 1.0 / 10); // NGRAM has no total: N = 0
		double norm = Math.sqrt(w0 * w0 + w1 * w1);
		assertArrayEquals(new long[] { Math.round(w0 / norm * 1e6), Math.round(w1 / norm * 1e6), 777 }, payloads);
	}

	@Test
	public void originalWeightsAreNormalisedPerFieldWithNgramTable() throws Exception {
		TLongIntHashMap dfMap = new TLongIntHashMap();
		dfMap.put(JenkinsHash.hash("xxxxxtotalxxxxx"), 99);
		dfMap.put(JenkinsHash.hash("cat"), 9);
		TLongIntHashMap ngramMap = new TLongIntHashMap();
		ngramMap.put(JenkinsHash.hash("black cat"), 4);
		long[] payloads = { 3, 1, 2, 555 };
		// Entries are normalised per field, taken from the text before "__". title__cat is alone
		// in its field and becomes exactly 1e6, while lat is passthrough and keeps 555.
		new DocumentWByFieldNgramsFeatureWeightCalculator().weightAndNormalize(new long[4], new long[4], payloads,
				new String[] { "body__cat", "body__black cat", "title__cat", "lat" },
				new boolean[] { false, false, false, true }, new float[] { 3, 1, 2, 555 }, dfMap, ngramMap,
				new StringBuffer());
		// N is 99 from the total row in dfMap; cat has df 9 and tf 3.
		double cat = 3 * Math.log(1 + 100.0 / 10);
		double blackCat = Math.log(1 + 100001.0 / 5); // no ngram total: N = 100000
		double norm = Math.sqrt(cat * cat + blackCat * blackCat);
		assertArrayEquals(new long[] { Math.round(cat / norm * 1e6), Math.round(blackCat / norm * 1e6), 1000000, 555 },
				payloads);
	}
}
