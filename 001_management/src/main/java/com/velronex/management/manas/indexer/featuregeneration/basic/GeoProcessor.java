/*
 * Turns "lat" and "lng" entries of the "fields" map into location tokens appended to "tokens".
 * Each coordinate gives five passthrough tokens: an exact-value token, a coarse bucket at one
 * tenth of a degree, and three vicinity tokens for that bucket and its two neighbours. Only keys
 * also in fieldsToProcess are handled, so setFieldsToProcess must be called before proccess.
 */
package com.velronex.management.manas.indexer.featuregeneration.basic;

import com.velronex.management.manas.shared.values.ManasToken;
import com.velronex.manas.analysis.pipeline.Component;
import com.velronex.manas.analysis.pipeline.Pallet;
import com.velronex.utility.JenkinsHash;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GeoProcessor extends AbstractTokenParserProcessor {

	public GeoProcessor() {
		
	}
	
	@Override
	public String getName() {
		return GeoProcessor.class.getName();
	}

	@Override
	public void proccess(Pallet pallet) {
		Map<String, Component> components = pallet.getComponents();
		Component fieldsComponent = components.get("fields");
		Component tokensComponent = components.get("tokens");
		
		if (tokensComponent == null) {
			tokensComponent = new Component();
			tokensComponent.setName("tokens");
			tokensComponent.setVal(new ArrayList<ManasToken>());
			components.put("tokens", tokensComponent);
		}
		
		List<ManasToken> ts = (List<ManasToken>) tokensComponent.getVal();
	
		for (Map.Entry<String, String> fields : ((Map<String, String>) fieldsComponent.getVal()).entrySet()) {
			if (!fieldsToProcess.contains(fields.getKey())) {
				continue;
			}
			String input = fields.getValue();
			// An input over 100000 characters is printed and ends the whole call. Fields after it
			// in map order are skipped, and tokens already added stay.
			if (input.length() > 100000) {
				System.out.println("TOO BIG:"+input);
				return;
			}
			
			// Other keys that pass the filter produce no tokens.
			if (fields.getKey().equals("lat") || fields.getKey().equals("lng")) {
				ManasToken t = new ManasToken();
				t.setField(fields.getKey());
				t.setToken(fields.getKey());
				// Float.parseFloat throws NumberFormatException on non-numeric text, which ends
				// processing. The weight then equals the coordinate itself.
				t.setTf(Float.parseFloat(input));
				t.setWt(t.getTf());
				t.setRawHash(JenkinsHash.hash(fields.getKey()));
				// The hash comes from the key alone, so every "lat" token shares one hash across
				// documents.
				t.setFieldHash(t.getRawHash());
				t.setRawToken(input);
				t.setPassThroughPayload(true);
				ts.add(t);
				// coarse bucket of the coordinate, plus its neighbouring buckets as vicinity tokens
				int lowrespt = (int) (t.getTf() * 10);

				// Bucketing truncates toward zero: 37.77 gives 377 and -122.41 gives -1224. Values
				// between -0.1 and 0.1 all map to bucket 0, so that bucket is twice as wide.
				ManasToken t2 = new ManasToken();
				t2.setField("lowres_" + fields.getKey());
				t2.setToken("lowres_" + fields.getKey() + "_" + lowrespt);
				t2.setTf(1);
				t2.setWt(1000);
				t2.setRawHash(JenkinsHash.hash(t2.getToken()));
				t2.setFieldHash(t2.getRawHash());
				t2.setRawToken(input);
				t2.setPassThroughPayload(true);
				ts.add(t2);
				
				// The three vicinity tokens share one field and cover buckets lowrespt - 1,
				// lowrespt and lowrespt + 1, for example vicinity_lat_376 to vicinity_lat_378.
				ManasToken t3 = new ManasToken();
				t3.setField("vicinity_" + fields.getKey());
				t3.setToken("vicinity_" + fields.getKey() + "_" + lowrespt);
				t3.setTf(1);
				t3.setWt(1000);
				t3.setRawHash(JenkinsHash.hash(t3.getToken()));
				t3.setFieldHash(t3.getRawHash());
				t3.setRawToken(input);
				t3.setPassThroughPayload(true);
				ts.add(t3);
				
				ManasToken t4 = new ManasToken();
				t4.setField("vicinity_" + fields.getKey());
				t4.setToken("vicinity_" + fields.getKey() + "_" + (lowrespt - 1));
				t4.setTf(1);
				t4.setWt(1000);
				t4.setRawHash(JenkinsHash.hash(t4.getToken()));
				t4.setFieldHash(t4.getRawHash());
				t4.setRawToken(input);
				t4.setPassThroughPayload(true);
				ts.add(t4);
				
				ManasToken t5 = new ManasToken();
				t5.setField("vicinity_" + fields.getKey());
				t5.setToken("vicinity_" + fields.getKey() + "_" + (lowrespt + 1));
				t5.setTf(1);
				t5.setWt(1000);
				t5.setRawHash(JenkinsHash.hash(t5.getToken()));
				t5.setFieldHash(t5.getRawHash());
				t5.setRawToken(input);
				t5.setPassThroughPayload(true);
				ts.add(t5);
			}
		}
	}

}
