package com.velronex.management.protocol.shared.meta;

import com.velronex.management.protocol.shared.keys.Key;

import java.io.Serializable;

/**
 * Assigns keys to the partitions of a sardine index. It is stored in the index manifest, so it
 * must be Serializable.
 */
public interface Partitioner extends Serializable {

	int partition(Key key);

	void setNumPartitions(int numPartitions);

	void initialize();
}
