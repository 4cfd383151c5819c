package com.velronex.manas.analysis.semanticanalysis.shingles;

/**
 * A run of consecutive tokens joined by single spaces, with the Jenkins hash of that text.
 */
public class Shingle {
	private final String text;
	private final long hash;

	public Shingle(String text, long hash) {
		this.text = text;
		this.hash = hash;
	}

	public String getText() {
		return text;
	}

	public long getHash() {
		return hash;
	}
}
