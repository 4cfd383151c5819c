/*
 * Stores the hash as ASCII bytes. Reading takes exactly 22 bytes, and ordering, equality and hash
 * code all follow the string.
 */
package com.velronex.management.protocol.shared.keys;

import java.nio.charset.StandardCharsets;

/**
 * Keys a record by the 22-character digest string of HashBase64.toDigestedBase64String.
 */
public class GeoDataHashKey extends Key implements Comparable {
	private static final long serialVersionUID = 1L;
	private static final int HASH_LENGTH = 22;

	private String hash;

	/**
	 * Leaves the hash null until fromBytes fills it.
	 */
	public GeoDataHashKey() {
	}

	public GeoDataHashKey(String hash) {
		this.hash = hash;
	}

	@Override
	public int getReadBufferSize() {
		return HASH_LENGTH;
	}

	@Override
	public void fromBytes(byte[] b) {
		hash = new String(b, 0, HASH_LENGTH, StandardCharsets.US_ASCII);
	}

	@Override
	public byte[] toBytes() {
		// Writes as many bytes as the hash has characters, so only a 22-character hash round-trips
		// through fromBytes.
		return hash.getBytes(StandardCharsets.US_ASCII);
	}

	@Override
	public int compareTo(Object o) {
		return hash.compareTo(((GeoDataHashKey) o).hash);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof GeoDataHashKey && hash.equals(((GeoDataHashKey) o).hash);
	}

	@Override
	public int hashCode() {
		return hash.hashCode();
	}
}
