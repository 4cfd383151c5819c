package com.velronex.manas.analysis.semanticanalysis.weightcalculator.original;

import gnu.trove.TLongIntHashMap;

/**
 * Weighs a document's features in place from df and ngram tables keyed by term hash.
 */
public interface WeightCalculator {

	void weightAndNormalize(long[] hashes, long[] rawHashes, long[] payloads, String[] tokens, boolean[] passthroughs,
			float[] tfs, TLongIntHashMap dfMap, TLongIntHashMap ngramMap, StringBuffer debug);
}
