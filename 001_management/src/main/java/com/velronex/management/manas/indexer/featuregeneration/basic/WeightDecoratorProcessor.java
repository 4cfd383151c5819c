/*
 * Multiplies every payload of every DocFeaturesWritable in the "docfeatureswriteablesets"
 * collection by 1000 in place; second payloads are left unchanged.
 */
package com.velronex.management.manas.indexer.featuregeneration.basic;

import com.velronex.management.manas.indexer.hadoop.io.DocFeaturesWritable;
import com.velronex.manas.analysis.pipeline.Component;
import com.velronex.manas.analysis.pipeline.Pallet;
import com.velronex.utility.logging.LogUtil;

import java.util.Collection;
import java.util.Map;
import java.util.logging.Logger;

public class WeightDecoratorProcessor extends AbstractTokenParserProcessor {

	private static final Logger logger = LogUtil.getLogger();
	
	@Override
	public String getName() {
		return WeightDecoratorProcessor.class.getName();
	}

	@Override
	public void proccess(Pallet pallet) {
		Map<String, Component> components = pallet.getComponents();
		Component docFeaturesComponentSets = components.get("docfeatureswriteablesets");
		
		Collection<DocFeaturesWritable> docFeaturesList=(Collection<DocFeaturesWritable>)docFeaturesComponentSets.getVal();
		
		
		for(DocFeaturesWritable doc:docFeaturesList) {
			// The product is computed as a double and cast back, so 2500 becomes 2500000,
			// fractions are truncated, and a result beyond the long range clamps to Long.MAX_VALUE
			// or Long.MIN_VALUE. A second call on the same pallet scales by a million in total.
			for(int i=0;i<doc.getPayloads().length;i++)
			doc.getPayloads()[i] = (long)(doc.getPayloads()[i]*1e3);
		}
		
	}

	
}
