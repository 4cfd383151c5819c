package com.velronex.utility;

import java.nio.charset.StandardCharsets;

public class JenkinsHash {

	private static final org.apache.hadoop.util.hash.Hash HASH = org.apache.hadoop.util.hash.JenkinsHash.getInstance();

	/**
	 * Jenkins hash of the UTF-8 bytes of str, as a non-negative long.
	 */
	public static long hash(String str) {
		byte[] bytes = str.getBytes(StandardCharsets.UTF_8);
		return HASH.hash(bytes, bytes.length, 0) & 0xffffffffL;
	}
}
