/*
 * Builds a Schema from comma separated input:output:TYPE triples, where TYPE must spell TEXT or ID
 * exactly or valueOf throws.
 */
package com.velronex.management.manas.indexer.parser;

public class SchemaParser {
	
	public static Schema parse(String stringSchema) {
		String[] toks = stringSchema.split(",");
		Schema schema = new Schema();
		
		for(int i =0; i< toks.length; i++ )
		{
			String[] toks2 = toks[i].split(":");
			Schema.TYPE type = Schema.TYPE.valueOf(toks2[2]);
			Schema.Field f = schema.newField(toks2[1], type);
			schema.addMappedField(toks2[0],f);
		}
	
		return schema;
			
	}	
	
}
