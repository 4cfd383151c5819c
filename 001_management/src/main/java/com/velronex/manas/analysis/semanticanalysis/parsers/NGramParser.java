package com.velronex.manas.analysis.semanticanalysis.parsers;

import com.velronex.management.manas.shared.values.ManasToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.hadoop.fs.Path;

/**
 * Finds the phrases of the ngram table (WeightedShingleCalculator's output) among a field's
 * unigram tokens and turns each into an NGRAM token.
 */
public class NGramParser {

	private static final int MAX_WORDS = 4;

	private Path ngramPath;
	private Map<String, Integer> ngramMap = new HashMap<String, Integer>();

	public void setNgramPath(Path ngramPath) {
		this.ngramPath = ngramPath;
	}

	/**
	 * Reads the ngram table; returns the number of entries read, 0 when no path is set.
	 */
	public int loadMap() throws IOException {
		return UnigramParser.loadTable(ngramPath, ngramMap);
	}

	public long totalDocs() {
		return UnigramParser.count(ngramMap, UnigramParser.TOTAL_KEY);
	}

	/**
	 * Every run of 2 to 4 consecutive words of the field's non-passthrough UNIGRAM tokens that
	 * is in the table, in token order.
	 */
	public List<ManasToken> parse(List<ManasToken> tokens, String field) {
		List<ManasToken> words = new ArrayList<ManasToken>();
		for (ManasToken token : tokens) {
			if (token.getTokenType() == ManasToken.ManasTokenType.UNIGRAM && !token.isPassThroughPayload()
					&& Objects.equals(field, token.getField()))
				words.add(token);
		}
		String prefix = field == null ? "" : field + "__";
		List<ManasToken> ngrams = new ArrayList<ManasToken>();
		for (int start = 0; start < words.size(); start++) {
			StringBuilder phrase = new StringBuilder(word(words.get(start), prefix));
			for (int end = start + 1; end < words.size() && end - start < MAX_WORDS; end++) {
				phrase.append(' ').append(word(words.get(end), prefix));
				if (!ngramMap.containsKey(phrase.toString()))
					continue;
				ManasToken first = words.get(start);
				ngrams.add(UnigramParser.token(field, phrase.toString(), ManasToken.ManasTokenType.NGRAM,
						first.getOffset(), first.getWt(), ngramMap.get(phrase.toString()), false, false));
			}
		}
		return ngrams;
	}

	private static String word(ManasToken token, String prefix) {
		String text = token.getToken();
		return text.startsWith(prefix) ? text.substring(prefix.length()) : text;
	}
}
