/*
 * Turns each selected field of the pallet's "fields" map into one numeric pass-through token and
 * appends it to the shared "tokens" list, creating that list component when no earlier processor
 * has. The field value itself is the number: it becomes the token's tf, is scaled by a million
 * into its weight, and the field name joined to the value is hashed to identify the token.
 */
package com.velronex.management.manas.indexer.featuregeneration.basic;

import com.velronex.management.manas.shared.values.ManasToken;
import com.velronex.manas.analysis.pipeline.Component;
import com.velronex.manas.analysis.pipeline.Pallet;
import com.velronex.utility.JenkinsHash;
import com.velronex.utility.logging.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PassThroughProcessor extends AbstractTokenParserProcessor {

	private static final Logger logger = LogUtil.getLogger();
	
	@Override
	public String getName() {
		return PassThroughProcessor.class.getName();
	}

	@Override
	public void proccess(Pallet pallet) {
		Map<String, Component> components = pallet.getComponents();
		Component fields = components.get("fields");
		Component tokens = components.get("tokens");
		List<ManasToken> toks = null;
		
		// The list is built only when absent, so tokens added by processors run earlier on the
		// same pallet are kept and this one appends after them.
		if(tokens==null) {
			tokens = new Component();
			toks = new ArrayList<ManasToken>();
			tokens.setName("tokens");
			tokens.setVal(toks);
			components.put("tokens", tokens);
		}
		
		toks = (List<ManasToken>)tokens.getVal();
		for(Map.Entry<String,String> f : ((Map<String,String>)fields.getVal()).entrySet()) {
			logger.log(Level.INFO, "Processing field:"+f.getKey());
			// Every field is logged, but only names in the inherited fieldsToProcess set produce a
			// token.
			if(!fieldsToProcess.contains(f.getKey())) continue;
			String input = f.getValue();
			try {
				
				List<ManasToken> toksP = new ArrayList<ManasToken>(); 
				ManasToken st = new ManasToken();
				st.setTokenType(ManasToken.ManasTokenType.UNIGRAM);
				String termField = f.getKey()+"__"+input;
				long fieldHash = JenkinsHash.hash(termField);
				st.setFieldHash(fieldHash);
				st.setToken(termField);
				st.setField(f.getKey());
				st.setRawHash(fieldHash); //same as fieldhash
				// The value must parse as a float; a non-numeric or null value throws, and the
				// catch below rethrows it as a RuntimeException.
				st.setTf(Float.parseFloat(input));
				// For field "price" with value "2.5" this gives token "price__2.5", tf 2.5 and wt
				// 2500000.0.
				st.setWt((float)((st.getTf())*Math.pow(10, 6)));//scale by 10^6
				st.setPassThroughPayload(true);	//marks the payload as pass-through
				logger.log(Level.INFO, "Parsed tok: field:"+st.getField()+" val:"+st.getToken()+" tf:"+st.getTf()+" wt:"+st.getWt());
				toksP.add(st);
				toks.addAll(toksP);
			} catch(Exception e) {
				throw new RuntimeException(e);
			}

		}
	}
}
