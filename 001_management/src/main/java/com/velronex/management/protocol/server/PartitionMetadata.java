package com.velronex.management.protocol.server;

import com.velronex.management.protocol.shared.meta.Partitioner;

import java.io.Serializable;

/**
 * The manifest of a built sardine index, written as metadata.ser beside its partitions.
 */
public class PartitionMetadata implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum DataLengthType {
		FIXED, VARIABLE
	}

	public int keyLength;
	public int keyStride;
	public int dataLength;
	public String[] partitionEndpoints;
	public Partitioner partitioner;
	public DataLengthType dataLengthType;
	public String notes;
}
