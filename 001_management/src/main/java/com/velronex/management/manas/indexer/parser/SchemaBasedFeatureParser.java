/*
 * Turns one tab separated record into per-column feature sets, driven by a ParserSchema. parse2
 * checks the column count against the schema, then for each column matched by ordinal either
 * parses its JSON feature list through JsonToFeatures or builds a single passthrough feature for
 * an id or passthrough column, keying each set by the schema field name. parse1 runs parse2 and
 * copies every result into the DocFeaturesWritable form, leaving out the doc type.
 */
package com.velronex.management.manas.indexer.parser;

import com.velronex.management.manas.indexer.hadoop.io.DocFeaturesWritable;
import com.velronex.management.protocol.hadoop.io.DocFeaturesWritable2;
import com.velronex.utility.JenkinsHash;
import com.velronex.utility.logging.LogUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SchemaBasedFeatureParser {
	
	private static final Logger logger = LogUtil.getLogger();

	public Map<String,DocFeaturesWritable> parse1(String s,ParserSchema schema)
	{
		
		Map<String, DocFeaturesWritable2> docFtrs = parse2(s, schema);
		Map<String,DocFeaturesWritable> docFtrs1 = new HashMap<String,DocFeaturesWritable>();
		for(Map.Entry<String,DocFeaturesWritable2> e : docFtrs.entrySet()){
			DocFeaturesWritable ftrs2 = new DocFeaturesWritable(e.getValue().getFields().length);
			for(int j=0;j<e.getValue().getFields().length;j++){
				
				ftrs2.getFields()[j]=e.getValue().getFields()[j];
				ftrs2.getHashes()[j]=e.getValue().getHashes()[j];
				ftrs2.getPassthroughs()[j]=e.getValue().getPassthroughs()[j];
				ftrs2.getPayloads()[j]=e.getValue().getPayloads()[j];
				ftrs2.getPayloads2()[j]=e.getValue().getPayloads2()[j];
				ftrs2.getSrc()[j]=e.getValue().getSrc()[j];
				ftrs2.getTokens()[j]=e.getValue().getTokens()[j];
				ftrs2.getTypes()[j]=e.getValue().getTypes()[j];
			}
			docFtrs1.put(e.getKey(), ftrs2);
		}
		return docFtrs1;
	}
	/*
	 * Returns a map of field name to features, built from one tab separated record.
	 */
	public Map<String, DocFeaturesWritable2> parse2(String s, ParserSchema schema) {
		Map<String, DocFeaturesWritable2> docFtrs = new HashMap<String, DocFeaturesWritable2>();
		JsonToFeatures parser = new JsonToFeatures();
		Map<Integer, ParserSchema.SchemaRec> smap = schema.getSchemaByOrdinal();
		
		// The limit -1 keeps trailing empty columns, so they count against the schema too.
		String[] t = s.split("\t", -1);
		if (t.length != schema.getNumValues()) {
			throw new RuntimeException("Incorrect schema for what was found: should be: ["+schema.getNumValues()+"] but was :["+t.length+"]\n dump:"+s);
		}
		
		for (int i = 0; i < t.length; i++) {
			String rec = t[i];
			// Column position is the lookup key, so a schema whose ordinals are not 0 to n-1
			// leaves columns unmatched; those are only logged and skipped.
			ParserSchema.SchemaRec srec = smap.get(i);
			if (srec == null) {
				logger.warning("NO Schema rec for [" + i + "] for:" + s);
			} else {
				if (srec.isIgnore) continue;
				
				// Only the literal text "null" is skipped; an empty column goes on to the branches
				// below.
				if (rec == null || rec.equals("null")) {
					logger.log(Level.INFO,"Record is null:[" + i + "] :" + s);
				} else {
					// A token column holds a JSON feature list; the "*" filter accepts every key
					// in it, and text JsonToFeatures cannot parse yields an empty feature set
					// rather than an error.
					if (srec.isTokenField) {
						DocFeaturesWritable ftrs = parser.parse(rec,
								Arrays.asList(new String[] { "*" }));
						
						DocFeaturesWritable2 ftrs2 = new DocFeaturesWritable2(ftrs.getHashes().length);
						for(int j=0;j<ftrs.getFields().length;j++){
							// Every feature of the column takes the schema type as its doc type.
							ftrs2.getDoctype()[j]=schema.getType();
							
							ftrs2.getFields()[j]=ftrs.getFields()[j];
							ftrs2.getHashes()[j]=ftrs.getHashes()[j];
							ftrs2.getPassthroughs()[j]=ftrs.getPassthroughs()[j];
							ftrs2.getPayloads()[j]=ftrs.getPayloads()[j];
							ftrs2.getPayloads2()[j]=ftrs.getPayloads2()[j];
							ftrs2.getSrc()[j]=ftrs.getSrc()[j];
							ftrs2.getTokens()[j]=ftrs.getTokens()[j];
							ftrs2.getTypes()[j]=ftrs.getTypes()[j];
						}
						docFtrs.put(srec.fieldName, ftrs2);
					} else if(srec.isPassThrough || srec.isId){
						int numFeatures=1;
						long[] featureHashes = new long[numFeatures];
				        long[] payloads = new long[numFeatures];
				        long[] payloads2 = new long[numFeatures];
				        String[] fields = new String[numFeatures];
				        String[] tokens = new String[numFeatures];
				        boolean[] passthrough = new boolean[numFeatures];
				        String[] tokenType = new String[numFeatures];
				        String[] src = new String[numFeatures];
				        String[] doctype = new String[numFeatures];
				        if(srec.isId){
				        	// The id column must hold a decimal long, which goes into the payload;
				        	// the hash comes from the constant "ID", not from the value.
				        	long id = Long.parseLong(rec);
				        	payloads[0]=id;
				        	featureHashes[0]= JenkinsHash.hash("ID");
				        } else {
				        	// A passthrough value is hashed with its field name, e.g. field "year"
				        	// and value "2010" hash "year_2010"; the value must also parse as a
				        	// long.
				        	featureHashes[0] = JenkinsHash.hash(srec.fieldName+"_"+rec);
				        	payloads[0]=Long.parseLong(rec);
				        }
				        src[0]=srec.src;
				        fields[0]=srec.fieldName;
				        passthrough[0]=true;
				        tokens[0]=srec.fieldName+"_"+rec;
				        tokenType[0]="OTHER";
				        doctype[0]=schema.getType();
				        
				        // Id columns override the token and type set just above.
				        if(srec.isId){
				        	passthrough[0]=true;
				        	tokens[0]="ID";
				        	tokenType[0]="ID";
				        }
				        
				        DocFeaturesWritable2 docFeatures = new DocFeaturesWritable2(featureHashes,
								payloads,payloads2,
								tokens,tokenType,
								passthrough,fields, src,
								doctype);
						
						docFtrs.put(srec.fieldName, docFeatures);
					}
				}
			}
		}
		return docFtrs;
	}
	
	
}
