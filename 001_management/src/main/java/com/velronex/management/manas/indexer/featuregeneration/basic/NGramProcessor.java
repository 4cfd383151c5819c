/*
 * Runs the configured NGramParser over the tokens of each field listed in fieldsToProcess, and
 * appends the parsed tokens to the same "tokens" list. It also makes sure "docTotalByType" exists
 * and records the parser's total document count under the NGRAM type name.
 * CosineWeightTokenProcessor later passes that map to its weight calculator.
 */
package com.velronex.management.manas.indexer.featuregeneration.basic;

import com.velronex.management.manas.shared.values.ManasDataUtils;
import com.velronex.management.manas.shared.values.ManasToken;
import com.velronex.manas.analysis.pipeline.Component;
import com.velronex.manas.analysis.pipeline.Pallet;
import com.velronex.manas.analysis.semanticanalysis.parsers.NGramParser;
import com.velronex.utility.logging.LogUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NGramProcessor extends AbstractTokenParserProcessor {
	private static final Logger logger = LogUtil.getLogger();

	private NGramParser ngramParser;
	
	public NGramProcessor(NGramParser ngramParser) {
		this.ngramParser = ngramParser;
	}
	
	/**
	 * Leaves ngramParser null, so setNgramParser must be called before proccess.
	 */
	public NGramProcessor() {
		
	}

	@Override
	public void proccess(Pallet pallet) {
		logger.log(Level.INFO, "NGramProcessor");
		Map<String, Component> components = pallet.getComponents();
		Component tokens = components.get("tokens");
		Component docTotalByType = components.get("docTotalByType");
		if (docTotalByType == null) {
			docTotalByType = new Component();
			docTotalByType.setName("docTotalByType");
			Map<String, Integer> totalDocsByType = new HashMap<String, Integer>();
			docTotalByType.setVal(totalDocsByType);
			components.put("docTotalByType", docTotalByType);
		}
		Map<String, Long> docTotalByTypeMap = (Map<String, Long>) docTotalByType.getVal();
		// An existing NGRAM total is kept, so the first NGramProcessor to run on a pallet sets it.
		if (!docTotalByTypeMap.containsKey(ManasToken.ManasTokenType.NGRAM.toString())) {
			docTotalByTypeMap.put(ManasToken.ManasTokenType.NGRAM.toString(), ngramParser.totalDocs());
		}
		
		List<ManasToken> toks = (List<ManasToken>) tokens.getVal();
		// Grouping happens before the loop, so tokens the parser appends are not parsed again in
		// this call.
		Map<String, List<ManasToken>> byField = ManasDataUtils.tokensByField(toks);
		for (Map.Entry<String, List<ManasToken>> f : byField.entrySet()) {
			if (!fieldsToProcess.contains(f.getKey())) {
				continue;
			}
			List<ManasToken> inputToks = f.getValue();
			try {
				// Any parser exception is rethrown unchecked and stops the pipeline. Fields
				// processed earlier keep their appended tokens.
				List<ManasToken> toksP = ngramParser.parse(inputToks, f.getKey());
				toks.addAll(toksP);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	@Override
	public String getName() {
		return NGramProcessor.class.getName();
	}

	public NGramParser getNgramParser() {
		return ngramParser;
	}

	public void setNgramParser(NGramParser ngramParser) {
		this.ngramParser = ngramParser;
	}

}
