/*
 * Parses comma separated schema records, each of eight colon separated parts, describing the
 * columns of a tab separated input line, and indexes them by list order, by ordinal and by field
 * name. SchemaBasedFeatureParser looks records up by ordinal, compares the record count with the
 * column count and uses the type as each feature's doc type. The type starts out as the whole
 * schema string.
 */
package com.velronex.management.manas.indexer.parser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ParserSchema{
	
	String type;

	
	public static class SchemaRec {
		public int ordinal;
		public String src;
		public String fieldName;
		public boolean isTokenField;
		public boolean isPassThrough;
		public boolean isId;
		public boolean isIgnore;
		public double wt;		
	}
	
	int numValues = 0;
	List<SchemaRec> schemaParsed;
	Map<Integer, SchemaRec> schemaParsedMap;
	Map<String, SchemaRec> schemaParsedByNameMap;

	
	//ordinal of the field flagged as id
	int idField=0;
	/*
	 * comma separated records of
	 * ordinal:fieldName:isTokenField:isPassThrough:isId:wt:src:ignore
	 */
	public ParserSchema(String schema)
	{
		type=schema;
		
		String t[]=schema.split(",");
		schemaParsed = new ArrayList<SchemaRec>();
		schemaParsedMap = new HashMap<Integer, SchemaRec>();
		schemaParsedByNameMap = new HashMap<String, SchemaRec>();

		for(String rec : t){
			String t1[]=rec.split(":");
			// A record without exactly eight parts stops construction with a RuntimeException; a
			// non-numeric ordinal or weight fails in parseInt or parseDouble.
			if(t1.length!=8){
				throw new RuntimeException("Schema definition should be: ordinal:fieldName:isTokenField(true/false):isPassThrough(true/false):isId(true/false):wt:src:ignore(true/false) NOT ->"+rec);
			}
			SchemaRec r = new SchemaRec();
			r.ordinal=Integer.parseInt(t1[0]);
			r.fieldName=t1[1];
			r.isTokenField=Boolean.parseBoolean(t1[2]);
			r.isPassThrough=Boolean.parseBoolean(t1[3]);
			r.isId=Boolean.parseBoolean(t1[4]);
			// When several records are flagged as id, the last one wins.
			if(r.isId){
				idField=r.ordinal;
			}
			r.wt=Double.parseDouble(t1[5]);
			r.src=t1[6];
			r.isIgnore=Boolean.parseBoolean(t1[7]);
			schemaParsed.add(r);
			// Duplicate ordinals or names overwrite earlier map entries while the list keeps every
			// record, so getNumValues can exceed the map sizes.
			schemaParsedMap.put(r.ordinal, r);
			schemaParsedByNameMap.put(r.fieldName, r);
		}
		numValues = schemaParsed.size();
	}
	public List<SchemaRec> getSchema(){
		return schemaParsed;
	}
	public Map<Integer, SchemaRec> getSchemaByOrdinal(){
		return schemaParsedMap;
	}
	public Map<String, SchemaRec> getSchemaByFieldName(){
		return schemaParsedByNameMap;
	}

	public int getNumValues(){
		return numValues;
	}
	public int getIdField() {
		return idField;
	}
	public void setIdField(int idField) {
		this.idField = idField;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
}
