/*
 * Unchecked exception the parsers throw for null input or schema mismatches.
 */
package com.velronex.management.manas.indexer.parser;

public class TextFileParserException extends RuntimeException {
	private static final long serialVersionUID = 1L;


	public TextFileParserException (String message) {
		super(message);
	}
}
