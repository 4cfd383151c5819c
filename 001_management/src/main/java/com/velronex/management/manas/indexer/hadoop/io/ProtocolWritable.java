/*
 * A Hadoop Writable that can also expose its content as a byte array through toBytes.
 */
package com.velronex.management.manas.indexer.hadoop.io;

import org.apache.hadoop.io.Writable;

public interface ProtocolWritable extends Writable {
    byte[] toBytes();
}
