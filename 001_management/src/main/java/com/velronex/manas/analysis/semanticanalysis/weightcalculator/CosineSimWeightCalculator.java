package com.velronex.manas.analysis.semanticanalysis.weightcalculator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * tf-idf weights, L2-normalised over all the non-passthrough features of a document, so that
 * documents compare by cosine similarity. The df of a feature is its payloads2 entry and the
 * document total is that of its token type.
 */
public class CosineSimWeightCalculator implements WeightCalculator {

	/** A normalised weight of 1 is stored as this payload. */
	public static final double SCALE = 1000000;

	@Override
	public void weightAndNormalize(long[] hashes, long[] payloads, String[] tokens, boolean[] passthroughs,
			float[] tfs, long[] payloads2, String[] types, Map<String, Long> totalDocsByType, StringBuffer debugInfo)
			throws IOException {
		List<Integer> features = new ArrayList<Integer>();
		double[] w = new double[payloads.length];
		for (int i = 0; i < payloads.length; i++) {
			if (passthroughs[i])
				continue;
			Long totalDocs = totalDocsByType.get(types[i]);
			w[i] = weight(tfs[i], payloads2[i], totalDocs == null ? 0 : totalDocs);
			features.add(i);
		}
		normalize(features, w, payloads);
	}

	/**
	 * tf * ln(1 + (N + 1) / (df + 1)).
	 */
	public static double weight(float tf, long df, long totalDocs) {
		return tf * Math.log(1 + (totalDocs + 1.0) / (df + 1.0));
	}

	/**
	 * Writes w[i] / |w| * SCALE, rounded, into payloads[i] for every i of features, where |w| is
	 * the L2 norm of those weights. A zero norm writes zeros.
	 */
	public static void normalize(List<Integer> features, double[] w, long[] payloads) {
		double norm = 0;
		for (int i : features)
			norm += w[i] * w[i];
		norm = Math.sqrt(norm);
		for (int i : features)
			payloads[i] = norm == 0 ? 0 : Math.round(w[i] / norm * SCALE);
	}
}
