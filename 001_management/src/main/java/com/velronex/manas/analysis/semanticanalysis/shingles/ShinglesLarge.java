/*
 * Builds overlapping word shingles of length n, sliding one token at a time.
 */
package com.velronex.manas.analysis.semanticanalysis.shingles;

import com.velronex.management.manas.shared.values.ManasToken;
import com.velronex.utility.JenkinsHash;

import java.util.ArrayList;
import java.util.List;

public class ShinglesLarge {

	/**
	 * One shingle per run of n consecutive tokens; fewer than n tokens give none.
	 */
	public List<Shingle> shingle(List<ManasToken> tokens, int n) {
		List<Shingle> shingles = new ArrayList<Shingle>();
		// With 4 tokens and n of 3, the starts are 0 and 1, giving two shingles; n must be at
		// least 1.
		for (int start = 0; start + n <= tokens.size(); start++) {
			StringBuilder text = new StringBuilder(tokens.get(start).getToken());
			for (int i = start + 1; i < start + n; i++)
				text.append(' ').append(tokens.get(i).getToken());
			shingles.add(new Shingle(text.toString(), JenkinsHash.hash(text.toString())));
		}
		return shingles;
	}
}
