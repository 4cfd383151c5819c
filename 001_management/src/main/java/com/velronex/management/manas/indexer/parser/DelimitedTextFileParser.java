/*
 * Splits one tab separated line into columns and pairs each column with the schema field name at
 * the same position, returning a single entry keyed by the "id" value. The column count must equal
 * the schema length and the schema must name an "id" field, or a TextFileParserException is
 * thrown.
 */
package com.velronex.management.manas.indexer.parser;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class DelimitedTextFileParser implements Parser {

	private String[] schema;

	public DelimitedTextFileParser(String[] schema) {
		this.schema = schema;
	}
	
	@Override
	public Map<String, Map<String, String>> parse(String docAsString) throws Exception {
		Map<String, Map<String,String>> parsed = new HashMap<String, Map<String,String>>(); 
		if (docAsString == null) {
			throw new TextFileParserException("Null string, cannot parse");
		}
		// The limit -1 keeps trailing empty strings, so a line ending in empty columns still has
		// one token a column.
		String[] toks = docAsString.split("\t", -1);
		
		// For example, schema {"id","title"} against "7\tfoo\tbar" gives three tokens for two
		// fields and throws.
		if (schema.length != toks.length) {
			throw new TextFileParserException("Schema not same size as doc tokens: schema fields:"+schema.length+" tokens:"+toks.length+" doc:"+docAsString);
		}
		int i = 0;
		Map<String,String> pvals = new HashMap<String,String>();
		for (String field : schema) {
			pvals.put(field,toks[i++]);
		}
		if (!pvals.containsKey("id")) {
			throw new TextFileParserException("Schema MUST contain an 'id' field:"+Arrays.toString(schema));
		}
		parsed.put(pvals.get("id"),pvals);
		return parsed;
	}

}
