package com.velronex.manas.analysis.semanticanalysis.parsers;

import com.velronex.management.manas.shared.values.ManasToken;
import com.velronex.utility.JenkinsHash;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.hadoop.fs.Path;

/**
 * Splits text into one UNIGRAM token per word, with the word's document frequency from the df
 * table that DFCalculatorJob writes.
 */
public class UnigramParser {

	/** The table line that holds the number of documents counted. */
	static final String TOTAL_KEY = "xxxxxtotalxxxxx";

	/** Runs of letters and digits, with apostrophes only between them. */
	private static final Pattern WORD = Pattern.compile("[\\p{L}\\p{N}]+(?:'[\\p{L}\\p{N}]+)*");

	private Path dfPath;
	private Map<String, Integer> dfMap = new HashMap<String, Integer>();

	public void setDfPath(Path dfPath) {
		this.dfPath = dfPath;
	}

	/**
	 * Reads the df table; returns the number of entries read, 0 when no path is set.
	 */
	public int loadMap() throws IOException {
		return loadTable(dfPath, dfMap);
	}

	public long totalDocs() {
		return count(dfMap, TOTAL_KEY);
	}

	public List<ManasToken> parse(String text, boolean isId, boolean passThrough, boolean required) throws IOException {
		return parse(text, null, 1, isId, passThrough, required);
	}

	/**
	 * One token per word of text, in text order. With isId the whole trimmed text is the one word
	 * and keeps its case; otherwise words are lower-cased. Stop words are kept.
	 */
	public List<ManasToken> parse(String text, String field, float wt, boolean isId, boolean passThrough,
			boolean required) throws IOException {
		List<String> words = new ArrayList<String>();
		if (isId) {
			if (text.trim().length() > 0)
				words.add(text.trim());
		} else {
			Matcher m = WORD.matcher(text);
			while (m.find())
				words.add(m.group().toLowerCase());
		}
		List<ManasToken> tokens = new ArrayList<ManasToken>();
		for (int i = 0; i < words.size(); i++) {
			String word = words.get(i);
			tokens.add(token(field, word, ManasToken.ManasTokenType.UNIGRAM, i, wt, count(dfMap, word), passThrough, required));
		}
		return tokens;
	}

	/**
	 * Builds a token of text in field: "field__text" (text alone without a field), hashed, with
	 * its raw form field + text + type.
	 */
	static ManasToken token(String field, String text, ManasToken.ManasTokenType type, int offset, float wt, int df,
			boolean passThrough, boolean required) {
		ManasToken token = new ManasToken();
		String name = field == null ? text : field + "__" + text;
		String rawToken = (field == null ? "" : field) + text + type;
		token.setToken(name);
		token.setField(field);
		token.setFieldHash(JenkinsHash.hash(name));
		token.setRawToken(rawToken);
		token.setRawHash(JenkinsHash.hash(rawToken));
		token.setOffset(offset);
		token.setTf(1);
		token.setWt(wt);
		token.setDf(df);
		token.setTokenType(type);
		token.setPassThroughPayload(passThrough);
		token.setRequired(required);
		return token;
	}

	static int count(Map<String, Integer> table, String text) {
		Integer count = table.get(text);
		return count == null ? 0 : count;
	}

	/**
	 * Reads "text<TAB>count" lines from a local file into table; lines of another form are
	 * skipped. Returns the number of entries read.
	 */
	static int loadTable(Path path, Map<String, Integer> table) throws IOException {
		if (path == null)
			return 0;
		int read = 0;
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				new FileInputStream(path.toUri().getPath()), StandardCharsets.UTF_8));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				String[] cols = line.split("\t");
				if (cols.length < 2)
					continue;
				try {
					table.put(cols[0], Integer.parseInt(cols[1].trim()));
					read++;
				} catch (NumberFormatException e) {
					// not a table line
				}
			}
		} finally {
			reader.close();
		}
		return read;
	}
}
