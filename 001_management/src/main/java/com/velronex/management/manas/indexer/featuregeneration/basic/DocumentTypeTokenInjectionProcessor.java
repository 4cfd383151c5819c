/*
 * Appends one synthetic token naming the document's table to the "tokens" list, creating the list
 * when it is absent. The token is passthrough, required, and marked not for scoring, with tf 10
 * and text "DOCTYPE_" plus the table name. ConsolidateDupDocFeatureProcessor later forces any
 * token starting with "DOCTYPE" to passthrough.
 */
package com.velronex.management.manas.indexer.featuregeneration.basic;

import com.velronex.management.manas.shared.values.ManasToken;
import com.velronex.manas.analysis.pipeline.Component;
import com.velronex.manas.analysis.pipeline.Pallet;
import com.velronex.manas.analysis.semanticanalysis.parsers.UnigramParser;
import com.velronex.utility.JenkinsHash;
import com.velronex.utility.logging.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class DocumentTypeTokenInjectionProcessor extends AbstractTokenParserProcessor {
	private static final Logger logger = LogUtil.getLogger();
	private UnigramParser unigramParser;
	/**
	 * Fixed at construction; used as the raw token and the source, and inside both hashes and the
	 * token text.
	 */
	private String tableName;

	public DocumentTypeTokenInjectionProcessor(String tableName) {
		this.tableName = tableName;
	}

	
	@Override
	public void proccess(Pallet pallet) {
		Map<String, Component> components = pallet.getComponents();
		Component tokens = components.get("tokens");
		List<ManasToken> toks = null;
		if (tokens == null) {
			tokens = new Component();
			toks = new ArrayList<ManasToken>();
			tokens.setName("tokens");
			tokens.setVal(toks);
			components.put("tokens", tokens);
		}
		toks = (List<ManasToken>) tokens.getVal();
		ManasToken toInject = new ManasToken();
		toInject.setField("DOCTYPE");
		toInject.setDf(1);
		// Both hashes come from the same string, so table "orders" hashes "DOCTYPE_orders" for the
		// field hash and the raw hash alike.
		toInject.setFieldHash(JenkinsHash.hash(toInject.getField() + "_" + tableName));
		toInject.setRawHash(JenkinsHash.hash(toInject.getField() + "_" + tableName));
		toInject.setRawToken(tableName);
		toInject.setNotUseInScore(true);
		toInject.setPassThroughPayload(true);
		// As a passthrough token, this tf of 10 is stored as payload 10000000 by
		// DocFeaturesWritableProcessor.
		toInject.setTf(10);
		toInject.setRequired(true);
		toInject.setTokenType(ManasToken.ManasTokenType.NGRAM);
		toInject.setWt(1);
		toInject.setSource(tableName);
		toInject.setToken("DOCTYPE_" + tableName);
		// Each call appends a new token, so running it twice on one pallet gives two identical
		// entries.
		toks.add(toInject);
	}

	
	@Override
	public String getName() {
		return DocumentTypeTokenInjectionProcessor.class.getName();
	}

	public UnigramParser getUnigramParser() {
		return unigramParser;
	}

	public void setUnigramParser(UnigramParser unigramParser) {
		this.unigramParser = unigramParser;
	}

}
