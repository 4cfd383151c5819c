/*
 * Runs a UnigramParser over each selected field of the pallet's "fields" map and appends the
 * resulting tokens to the shared "tokens" list, creating that list when absent. It also records,
 * once per pallet, the parser's total document count under the UNIGRAM type name in a
 * "docTotalByType" map that other token types can share. The parser must be supplied through the
 * constructor or the setter before proccess is called.
 */
package com.velronex.management.manas.indexer.featuregeneration.basic;

import com.velronex.management.manas.shared.values.ManasToken;
import com.velronex.manas.analysis.pipeline.Component;
import com.velronex.manas.analysis.pipeline.Pallet;
import com.velronex.manas.analysis.semanticanalysis.parsers.UnigramParser;
import com.velronex.utility.logging.LogUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UnigramProcessor extends AbstractTokenParserProcessor {

	private static final Logger logger = LogUtil.getLogger();
	
	private UnigramParser unigramParser;


	public UnigramProcessor(UnigramParser unigramParser) {
		super();
		this.unigramParser = unigramParser;
	}
	
	public UnigramProcessor() {

	}

	@Override
	public void proccess(Pallet pallet) {
		Map<String, Component> components = pallet.getComponents();
		Component fields = components.get("fields");
		Component tokens = components.get("tokens");

		Component docTotalByType = components.get("docTotalByType");
		if(docTotalByType==null) {
			docTotalByType = new Component();
			docTotalByType.setName("docTotalByType");
			Map<String, Integer> totalDocsByType = new HashMap<String, Integer>();
			docTotalByType.setVal(totalDocsByType);
			components.put("docTotalByType", docTotalByType);	
		}		

		Map<String, Long> docTotalByTypeMap = (Map<String, Long>)docTotalByType.getVal();
		// Only the first value stored under UNIGRAM is kept; a later run on the same pallet does
		// not refresh it from the parser.
		if(!docTotalByTypeMap.containsKey(ManasToken.ManasTokenType.UNIGRAM.toString())) {
			docTotalByTypeMap.put(ManasToken.ManasTokenType.UNIGRAM.toString(), unigramParser.totalDocs());
		} 
		
		
		List<ManasToken> toks = null;
		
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
			if(!fieldsToProcess.contains(f.getKey())) continue;
			String input = f.getValue();
			// Fields whose value is null are skipped instead of being passed to the parser.
			if(input==null || f==null || f.getKey()==null)continue;
			try {
				boolean isId = false;
				// Only the field named exactly "id" is flagged to the parser as an identifier; the
				// other arguments are fixed for every field.
				if(f.getKey().equals("id")) isId = true;
				List<ManasToken> toksP = unigramParser.parse(input, f.getKey(), 1, isId, false,false);
				toks.addAll(toksP);
			} catch(IOException e) {
				throw new RuntimeException(e);
			}

		}
	}

	@Override
	public String getName() {
		return UnigramProcessor.class.getName();
	}

	public UnigramParser getUnigramParser() {
		return unigramParser;
	}

	public void setUnigramParser(UnigramParser unigramParser) {
		this.unigramParser = unigramParser;
	}

	
	
}
