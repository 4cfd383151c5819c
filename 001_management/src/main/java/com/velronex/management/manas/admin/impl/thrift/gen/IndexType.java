/*
 * Seven constants naming index kinds; declaration order fixes each one's ordinal.
 */
package com.velronex.management.manas.admin.impl.thrift.gen;

public enum IndexType {
	INDEX_INCR, INDEX_HOUR, INDEX_DAY, INDEX_WEEK, INDEX_MONTH, INDEX_ALL, INDEX_ARCHIVE
}
