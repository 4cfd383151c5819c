package com.velronex.management.protocol.shared.meta;

import com.velronex.management.protocol.shared.keys.Key;

import java.util.Arrays;

/**
 * Sends a key to the non-negative hash of its bytes modulo the partition count.
 */
public class HashPartitioner implements Partitioner {
	private static final long serialVersionUID = 1L;

	private int numPartitions;

	@Override
	public int partition(Key key) {
		return (Arrays.hashCode(key.toBytes()) & Integer.MAX_VALUE) % numPartitions;
	}

	@Override
	public void setNumPartitions(int numPartitions) {
		this.numPartitions = numPartitions;
	}

	@Override
	public void initialize() {
	}
}
