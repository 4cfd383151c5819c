/*
 * Converts the "tokens" list of ManasToken into the parallel arrays of a DocFeaturesWritable, one
 * slot per token in list order. The result is stored as "docfeatureswriteable". The field hash
 * becomes the feature hash, tf becomes the payload, and df becomes the second payload.
 */
package com.velronex.management.manas.indexer.featuregeneration.basic;

import com.velronex.management.manas.indexer.hadoop.io.DocFeaturesWritable;
import com.velronex.management.manas.shared.values.ManasToken;
import com.velronex.manas.analysis.pipeline.Component;
import com.velronex.manas.analysis.pipeline.Pallet;

import java.util.List;
import java.util.Map;

public class DocFeaturesWritableProcessor extends AbstractTokenParserProcessor {

	@Override
	public String getName() {
		return DocFeaturesWritableProcessor.class.getName();
	}

	@Override
	public void proccess(Pallet pallet) {
		Map<String, Component> components = pallet.getComponents();
		Component tokensComponents = components.get("tokens");
		List<ManasToken> allTokens = (List<ManasToken>) tokensComponents.getVal();

		int numFeatures = allTokens.size();
		long[] featureHashes = new long[numFeatures];
		long[] payloads = new long[numFeatures];
		long[] payloads2 = new long[numFeatures];
		String[] fields = new String[numFeatures];
		String[] src = new String[numFeatures];
		String[] tokens = new String[numFeatures];
		boolean[] passthrough = new boolean[numFeatures];
		String[] tokenType = new String[numFeatures];
		int i = 0;
		for (ManasToken sToken : allTokens) {
			// A field hash of 0 would later be read as the end marker by
			// ConsolidateDupDocFeatureProcessor.byHash.
			featureHashes[i] = sToken.getFieldHash();
			passthrough[i] = sToken.isPassThroughPayload();
			tokens[i] = sToken.getToken();
			// Passthrough tokens store tf scaled by one million, so a latitude tf of 37.77 from
			// GeoProcessor becomes about 37770000 and keeps its fraction as an integer. Other
			// tokens keep only the integer part of tf.
			if (sToken.isPassThroughPayload()) {
				payloads[i] = (int) (1E06 * sToken.getTf());
			} else {
				payloads[i] = (int) sToken.getTf();
			}
			payloads2[i] = (int) sToken.getDf();
			// A null type or source becomes "NA"; field may stay null.
			tokenType[i] = sToken.getTokenType() == null ? null : sToken.getTokenType().toString();
			if (tokenType[i] == null) {
				tokenType[i] = "NA";
			}
			src[i] = sToken.getSource();
			if (src[i] == null) {
				src[i] = "NA";
			}
			fields[i] = sToken.getField();
			i++;
		}
		DocFeaturesWritable docFeatures = new DocFeaturesWritable(
				featureHashes, 
				payloads, 
				payloads2, 
				tokens, 
				tokenType, 
				passthrough, 
				fields,
				src);
		// Replaces any existing "docfeatureswriteable" component.
		Component c = new Component();
		c.setName("docfeatureswriteable");
		c.setVal(docFeatures);
		components.put("docfeatureswriteable", c);
	}

}
