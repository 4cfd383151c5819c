package com.velronex.management.manas.indexer.parser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Schema {
	
	/*
	 * mapping of input field names in the input file
	 * to output field names (that will be used by the indexer)
	 * and the type of field (whether text or id). Only those 
	 * fields will be fetched from the input file which 
	 * have a mapping in the Schema */
	Map<String, Field> fields;
	
	/*
	 * List of all output names that were mapped in the schema
	 */
	List<String> fieldNameList;
	
	/**
	 * Output names of ID-typed fields, a subset of fieldNameList.
	 */
	List<String> fieldIdNameList;
	
	String stringSchema;
	
	public enum TYPE {TEXT, ID} ;
	
	/**
	 * Field is an inner class, so instances need an enclosing Schema; use newField.
	 */
	public class Field {
		String name;
		TYPE type;
		public Field (String name, TYPE type) {
			this.name = name;
			this.type = type;
		}
	}	
	
	public void addMappedField(String inputFieldName, Field field) {
		// The collections are created on the first add. Before that, the getters throw
		// NullPointerException.
		if (fields == null) {
			fields = new HashMap<String, Field>();
			fieldNameList = new ArrayList<String>();
			fieldIdNameList= new ArrayList<String>();
		}
		// Remapping an input name replaces its Field, but both lists keep the earlier output name
		// too.
		fields.put(inputFieldName, field);
		if (field.type.equals(Schema.TYPE.ID)) 
			fieldIdNameList.add(field.name);
		fieldNameList.add(field.name);
	}
	
	public Field getMappedField(String inputFieldName) {
		return fields.get(inputFieldName);
	}
	
	public Set<String> getInputFieldNames() {
		return fields.keySet();
	}
	
	public Schema.Field newField(String name,TYPE type)
	{
		return new Field(name,type);
	} 
	
	
	public String[] getFieldNames()
	{
		String array[]=new String[fieldNameList.size()];
		
		array = fieldNameList.toArray(array);
		return array;
		
	}
	public String[] getIdFieldNames()
	{
		String array[]=new String[fieldIdNameList.size()];
		
		array = fieldIdNameList.toArray(array);
		return array;
		
	}
		 

}
