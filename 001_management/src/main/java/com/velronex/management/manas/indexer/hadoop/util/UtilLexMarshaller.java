/*
 * Converts a string to its UTF-8 bytes; a null string throws.
 */
package com.velronex.management.manas.indexer.hadoop.util;

import java.nio.charset.StandardCharsets;

public class UtilLexMarshaller {

	public static byte[] stringToLex(String str) {
		return str.getBytes(StandardCharsets.UTF_8);
	}
}
