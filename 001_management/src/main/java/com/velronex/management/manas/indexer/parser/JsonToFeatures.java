package com.velronex.management.manas.indexer.parser;

import com.velronex.management.manas.indexer.hadoop.io.DocFeaturesWritable;
import com.velronex.utility.logging.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Convert from a stringified json format of a document
 * into a DocumentFeatures object, to pass over to a
 * DocumentAccumulator. This is specific to a json format
 * output that is produced by Manas-Indexing itself. Not by
 * the document normalizer which is a different json format. 
 * 
 * The Json format for a document is expected to be:
 * {feature1:[{hash:1, payload:2, field:body, token:foo},
 * 			  {hash2, payload: 4, field:body, token:bar}
 * 			 ]
 * }
 * For each feature in the array other fields can be added, but
 * if sub-objects are added they will be silently ignored.
 * 
 *
 */
public class JsonToFeatures {
  private static final Logger LOG = LogUtil.getLogger();
  /**
   * JSONParser keeps parse state between calls, so one JsonToFeatures instance should not be used
   * by several threads at once.
   */
  private final JSONParser jsonParser_ = new JSONParser();
	
  // upper bound on the features collected per document
  private static final int MAX_FEATURES = 10024;
  
  /**
   * wrapper method to parse a json string into a tuple
   * @param line
   * @return the parsed tuple, or null if the string could not be parsed
   */
  public Map<String,Object> parseStringToTuple(String line) {
	    try {        
	      // Any prefix before the first '{' is cut off, e.g. "ts\t{...}" becomes "{...}". A line
	      // with no '{' makes substring(-1) throw StringIndexOutOfBoundsException, caught below.
	      if(!line.startsWith("{")) {
	        // remove timestamp and delimiters etc
	        int firstBrace = line.indexOf('{');
	        line = line.substring(firstBrace);
	      }
	      
	      // A top-level array makes this cast throw ClassCastException, which is caught below and
	      // gives null.
	      JSONObject jsonObj = (JSONObject) jsonParser_.parse(line);
	      
	      // A wrapper object under "ftrs" is unwrapped; keys beside it are dropped.
	      if (jsonObj.containsKey("ftrs")) {
	    	  jsonObj = (JSONObject) jsonObj.get("ftrs");
	      }
	      return sub(jsonObj);
	    } catch (ParseException e) {
	      LOG.log(Level.WARNING, "Could not json-decode string: " + line, e);
	    } catch (NumberFormatException e) {
	      LOG.log(Level.WARNING, "Very big number exceeds the scale of long: " + line, e);
	    } catch (ClassCastException e) {
	      LOG.log(Level.WARNING, "Could not convert to Json Object: " + line, e);
	    } catch (StringIndexOutOfBoundsException e) {
	      LOG.log(Level.WARNING, "No Json Object in string: " + line, e);
	    }
	    return null;
  }
 
  
  /**
   * Convert a json object into a map of strings and lists
   * @param jsonObj
   * @return
   */
  private Map<String,Object> sub(JSONObject jsonObj) {
	  Map<String,Object> tpls = new HashMap<String,Object>();
	  for (Object key : jsonObj.keySet()) {
	      // based on you key types
	      Object value = jsonObj.get(key);
	      // Only strings and integers are kept, as strings. Doubles, booleans, nested objects and
	      // nulls are silently dropped.
	      if ((value instanceof String) || (value instanceof Long) || (value instanceof Integer)){
	        tpls.put(key.toString(), value.toString());
	      } else if (value instanceof JSONArray){
	        List<Object> l = new ArrayList<Object>();
	        for (Object v : (JSONArray)value) {
	        	// Object elements become maps through recursion; any other element becomes its
	        	// string form.
	        	if (v instanceof JSONObject) {
	        		Map<String,Object> subtpls = sub((JSONObject)v);
	        		l.add(subtpls);
	        	} else {
	        		l.add(v.toString());
	        	}
	        }
	        tpls.put(key.toString(), l);
	      }
	    }
	    return tpls;
  }
  
  
  /**
   * parse the json doc string and create an object
   * @param json
   * @param featureFields
   * @return
   */
  @SuppressWarnings("unchecked")
  public DocFeaturesWritable parse(String json, List<String> featureFields) {
	  
	Set<String> ff = new HashSet<String>(featureFields);
	// Input that cannot be parsed gives a document without features.
	Map<String,Object> allTokens = parseStringToTuple(json);
	if (allTokens == null) allTokens = new HashMap<String,Object>();
	allTokens.size();
	
    // These arrays have a fixed capacity and are trimmed to the count actually read once the loop
    // ends.
    long[] featureHashes = new long[MAX_FEATURES];
    long[] payloads = new long[MAX_FEATURES];
    long[] payloads2 = new long[MAX_FEATURES];
    String[] fields = new String[MAX_FEATURES];
    String[] tokens = new String[MAX_FEATURES];
    boolean[] passthrough = new boolean[MAX_FEATURES];
    String[] tokenType = new String[MAX_FEATURES];
    String[] src = new String[MAX_FEATURES];
        
    int i = 0;
    
    // A key is taken when featureFields holds "*" or that exact key.
    for (String k : allTokens.keySet()) {
    	//first retrieve the list of tokens which is actually a map of string
    	if (featureFields.contains("*") || ff.contains(k)) {
    		if (allTokens.get(k) instanceof List) {
		    	List<Object> ftrs = (List<Object>) allTokens.get(k);
		    	/* for each entry in the Map, there will be one token*/
		    	for (Object entry : ftrs) {
		    		// Plain strings or numbers in the list carry no feature.
		    		if (!(entry instanceof Map)) continue;
		    		Map<String, String> sToken = (Map<String, String>) entry;
		    		// Features past MAX_FEATURES are silently dropped. The break only leaves this
		    		// list, but every later list also stops at its first entry.
		    		if (i >= MAX_FEATURES) {
		    			break;
		    		}
		    		try{
		    		         
		    	          // A missing or non-numeric "hash" throws here, and the catch below
		    	          // handles it.
		    	          featureHashes[i] = Long.parseLong(sToken.get("hash"));
		    	          passthrough[i] = false;
		    	          tokens[i] = sToken.get("token");
		    	          // future: set the passthrough attribute of
		    	          //         a token so only parts of the body
		    	          //         can get passthroughs
		    	          if (sToken.containsKey("passthrough")) {
		    	        	  passthrough[i] = Boolean.parseBoolean(sToken.get("passthrough"));
		    	          }
		    	          if(sToken.containsKey("payload")) {
		    	        	  // When "payload" or "payload2" is absent, it stays 0.
		    	        	  payloads[i] = Long.parseLong(sToken.get("payload"));
		    	          }
		    	          
		    	          if(sToken.containsKey("payload2")) {
		    	        	  payloads2[i] = Long.parseLong(sToken.get("payload2"));
		    	          }
		    	          tokenType[i] = sToken.get("type");
		    	          if (tokenType[i] == null) tokenType[i] = "NA";
		    	          fields[i] = sToken.get("field");	// redundant.. for debugging and 
		    	          									// later correctness checks
		    	          
		                  src[i] = k; //TODO: Really k should be sToken.get("src");
		                              //when we get the id as separate field
		    	          if (src[i] == null) src[i] = "NA";
		    	          // i advances only for a good entry; a bad one leaves its slot to the next.
		    	          i++;
		    	}
		    	catch (Exception t) {
		    		LOG.log(Level.WARNING, "Bad feature:"+sToken.get("field")+" : "+sToken.get("token") + t.getMessage());
		    		payloads[i] = 0;
		    		payloads2[i] = 0;
		    	}
		    }
    	}
    }
    }
    //capture the length to copyOf
    int length = i;
    
    // All eight arrays are trimmed to the same length, so index j describes one feature across all
    // of them.
    featureHashes = Arrays.copyOf(featureHashes, length);
	payloads = Arrays.copyOf(payloads, length);
	payloads2 = Arrays.copyOf(payloads2, length);
	fields = Arrays.copyOf(fields, length);
	tokens = Arrays.copyOf(tokens, length);
	passthrough = Arrays.copyOf(passthrough, length);
	tokenType = Arrays.copyOf(tokenType, length);
	src = Arrays.copyOf(src, length);

	// Tokens come before types and passthrough before fields; keep this order in step with the
	// constructor.
	DocFeaturesWritable docFeatures = new DocFeaturesWritable(featureHashes,
			payloads,payloads2,
			tokens,tokenType,
			passthrough,fields, src);
    
    return docFeatures;
  }

}
