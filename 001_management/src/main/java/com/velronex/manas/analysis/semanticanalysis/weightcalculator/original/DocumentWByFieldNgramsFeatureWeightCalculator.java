package com.velronex.manas.analysis.semanticanalysis.weightcalculator.original;

import com.velronex.manas.analysis.semanticanalysis.weightcalculator.CosineSimWeightCalculator;
import com.velronex.utility.JenkinsHash;

import gnu.trove.TLongIntHashMap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * tf-idf weights normalised within each field. A token is "field__term"; a term with a space is an
 * ngram and takes its df from ngramMap, any other from dfMap.
 */
public class DocumentWByFieldNgramsFeatureWeightCalculator implements WeightCalculator {

	private static final long TOTAL_KEY = JenkinsHash.hash("xxxxxtotalxxxxx");
	/** Used as the document total when a table has none, as IndexerWeightFeaturesJob does. */
	private static final long DEFAULT_TOTAL_DOCS = 100000;

	@Override
	public void weightAndNormalize(long[] hashes, long[] rawHashes, long[] payloads, String[] tokens,
			boolean[] passthroughs, float[] tfs, TLongIntHashMap dfMap, TLongIntHashMap ngramMap, StringBuffer debug) {
		Map<String, List<Integer>> byField = new LinkedHashMap<String, List<Integer>>();
		double[] w = new double[payloads.length];
		for (int i = 0; i < payloads.length; i++) {
			if (passthroughs[i])
				continue;
			int sep = tokens[i].indexOf("__");
			String field = sep < 0 ? "" : tokens[i].substring(0, sep);
			String term = sep < 0 ? tokens[i] : tokens[i].substring(sep + 2);
			TLongIntHashMap table = term.indexOf(' ') >= 0 ? ngramMap : dfMap;
			long totalDocs = table.get(TOTAL_KEY);
			if (totalDocs == 0)
				totalDocs = DEFAULT_TOTAL_DOCS;
			w[i] = CosineSimWeightCalculator.weight(tfs[i], table.get(JenkinsHash.hash(term)), totalDocs);
			if (!byField.containsKey(field))
				byField.put(field, new ArrayList<Integer>());
			byField.get(field).add(i);
		}
		for (List<Integer> features : byField.values())
			CosineSimWeightCalculator.normalize(features, w, payloads);
	}
}
