package com.velronex.management.manas.indexer.parser;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

/**
 * Parses a Json string to individual fields as mapped in a file schema
 * 
 */
public class JsonParser implements Parser {

	Schema schema;
	Set<String> inputFields;

	/**
	 * Constructor. Prepares a parser instance for parsing using the
	 * schema supplied as the string parameter.
	 * 
	 * @param schemaAsString
	 */
	public JsonParser (String schemaAsString) {
		// Each comma-separated record reads inputName:outputName:TYPE (see SchemaParser).
		schema = SchemaParser.parse(schemaAsString);
		inputFields = schema.getInputFieldNames();
	}

	/*
	 * Looks for the fields which were mapped in the schema definition
	 * and parses only those
	 */
	@Override
	public Map<String,Map<String, String>> parse(String docasstr) throws Exception {
		Map<String,Map<String, String>> parsed = new HashMap<String,Map<String,String>>();
		if (docasstr == null) {
			// TODO convert to counter
			throw new TextFileParserException("Null string, cannot parse");
		}
		Map<String, String> pvals = new HashMap<String, String>();
		Map<String,Object> parsedRaw = parseRaw(docasstr);
		//populate pvals by iterating over the fields which were mapped in the schema
		Iterator<String> i = inputFields.iterator();
		while (i.hasNext()) {
			String inputField = i.next();
			// Mapped JSON values must be strings: a number or nested object throws
			// ClassCastException, and a missing key gives null.
			String value = (String) parsedRaw.get(inputField);
			//the value for each of the fields that was mapped in the Schema Mapping section 
			//is retrieved from the parsedRaw map and inserted into pvals with the corresponding 
			//output field as key
			Schema.Field f = schema.getMappedField(inputField); 
			if (f.type.equals(Schema.TYPE.ID)) {	
				// ID-typed values are replaced by the first 22 characters of their MD5 Base64
				// form.
				pvals.put(f.name, MD5Hash.getMD5_Base64(value).substring(0, 22));
			} else {
				pvals.put(f.name, value);
			}
		}
		// The key checked is the output name, so some mapping must output "id", whatever its TYPE.
		if (!pvals.containsKey("id")) {
			throw new TextFileParserException("Schema MUST contain an 'id' field:\n"+pvals.toString());
		}
		parsed.put(pvals.get("id"),pvals);
		return parsed;
	}
	
	public Map<String,Object> parseRaw(String docasstr) throws IOException {
		// The top level must be a JSON object.
		HashMap<String,Object> props = new ObjectMapper().readValue(
				docasstr,
				new TypeReference<HashMap<String,Object>>() {});
		return props;
	}
}
