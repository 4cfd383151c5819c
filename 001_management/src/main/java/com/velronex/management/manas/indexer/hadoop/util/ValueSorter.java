/*
 * Declares the strategy a reducer uses to reorder its document values, returning them through an
 * iterator.
 */
package com.velronex.management.manas.indexer.hadoop.util;

import com.velronex.management.manas.indexer.hadoop.io.DocInstancePayloadWritable;

import java.util.Iterator;

import org.apache.hadoop.mapreduce.Reducer;

public interface ValueSorter {
    /**
     * Sort values
     */
    public Iterator<DocInstancePayloadWritable> sort(Iterator<DocInstancePayloadWritable> iterator, Reducer.Context context) throws Exception;

}
