package com.velronex.manas.analysis.semanticanalysis.weightcalculator;

import java.io.IOException;
import java.util.Map;

/**
 * Weighs a document's features in place: the weights are written back into payloads.
 */
public interface WeightCalculator {

	void weightAndNormalize(long[] hashes, long[] payloads, String[] tokens, boolean[] passthroughs, float[] tfs,
			long[] payloads2, String[] types, Map<String, Long> totalDocsByType, StringBuffer debugInfo)
			throws IOException;
}
