/*
 * Contract for parsers that turn one document string into id-keyed field maps.
 */
package com.velronex.management.manas.indexer.parser;

import java.util.Map;

public interface Parser {

	abstract Map<String, Map<String, String>> parse(String docAsString)
			throws Exception;

}
