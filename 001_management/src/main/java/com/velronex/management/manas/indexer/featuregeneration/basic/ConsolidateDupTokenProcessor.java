/*
 * Collapses the "tokens" list so each distinct token string appears once, counting repeats into
 * the kept token's term frequency. The deduplicated list is written back into the same component.
 */
package com.velronex.management.manas.indexer.featuregeneration.basic;

import com.velronex.management.manas.shared.values.ManasToken;
import com.velronex.manas.analysis.pipeline.Component;
import com.velronex.manas.analysis.pipeline.Pallet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ConsolidateDupTokenProcessor extends AbstractTokenParserProcessor {

	@Override
	public String getName() {
		return ConsolidateDupTokenProcessor.class.getName();
	}

	@Override
	public void proccess(Pallet pallet) {
		Map<String, Component> components = pallet.getComponents();
		Component tokens = components.get("tokens");
		List<ManasToken> toks = (List<ManasToken>) tokens.getVal();
		Map<String, ManasToken> uniqueToks = new HashMap<String, ManasToken>();
		for (Iterator<ManasToken> iter = toks.iterator(); iter.hasNext();) {
			ManasToken tok = iter.next();
			// The first token seen for a string is kept, and later duplicates are dropped along
			// with their field, source and flags.
			if (!uniqueToks.containsKey(tok.getToken())) {
				uniqueToks.put(tok.getToken(), tok);
			}
			ManasToken sToken = uniqueToks.get(tok.getToken());
			// Each occurrence, the first included, adds 1 to tf. A token seen three times with a
			// starting tf of 1 ends at 4. Passthrough tokens keep their tf.
			if (sToken.isPassThroughPayload() == false) {
				sToken.setTf(sToken.getTf() + 1);
			}
		}
		// Order of the new list follows HashMap iteration, not input order.
		tokens.setVal(new ArrayList<ManasToken>(uniqueToks.values()));
	}

}
