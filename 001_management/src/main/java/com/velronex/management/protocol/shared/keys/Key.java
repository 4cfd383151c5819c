package com.velronex.management.protocol.shared.keys;

import com.velronex.management.manas.indexer.values.Value;

/**
 * A Value that keys a record in a sardine index.
 */
public abstract class Key extends Value {
	private static final long serialVersionUID = 1L;
}
