/*
 * Passes the feature arrays of "docfeatureswriteable", together with the per-type document totals
 * from "docTotalByType", to the injected WeightCalculator's weightAndNormalize. It stores no
 * component of its own. setWtCalculator must be called before proccess.
 */
package com.velronex.management.manas.indexer.featuregeneration.basic;

import com.velronex.management.manas.indexer.hadoop.io.DocFeaturesWritable;
import com.velronex.manas.analysis.pipeline.Component;
import com.velronex.manas.analysis.pipeline.Pallet;
import com.velronex.manas.analysis.semanticanalysis.weightcalculator.WeightCalculator;
import com.velronex.utility.logging.LogUtil;

import java.io.IOException;
import java.util.Map;
import java.util.logging.Logger;

public class CosineWeightTokenProcessor extends AbstractTokenParserProcessor {
	private static final Logger logger = LogUtil.getLogger();

	private WeightCalculator wtCalculator;

	@Override
	public String getName() {
		return CosineWeightTokenProcessor.class.getName();
	}

	@Override
	public void proccess(Pallet pallet) {
		Map<String, Component> components = pallet.getComponents();
		Component docFeaturesComponent = components
				.get("docfeatureswriteable");
		DocFeaturesWritable docFeatures = (DocFeaturesWritable) docFeaturesComponent.getVal();
		
		Component docTotalByType = components.get("docTotalByType");
		// Read as Map<String, Long>; NGramProcessor creates this component and puts the NGRAM
		// total into it.
		Map<String, Long> totalDocsByType = (Map<String, Long>) docTotalByType.getVal();
	
		long[] payloads = docFeatures.getPayloads();
		// tfs holds the payloads converted to float in a new array, so payload 7 becomes 7.0f. The
		// original payloads array is also passed in the same call.
		float[] tfs = new float[payloads.length];
		for (int i = 0; i < payloads.length; i++) {
			tfs[i] = payloads[i];
		}
		StringBuffer debugInfo = new StringBuffer();
		try {
			wtCalculator.weightAndNormalize(docFeatures.getHashes(), 
					docFeatures.getPayloads(), 
					docFeatures.getTokens(), 
					docFeatures.getPassthroughs(), 
					tfs, 
					docFeatures.getPayloads2(), 
					docFeatures.getTypes(), 
					totalDocsByType,
					debugInfo);
		} catch (IOException e) {
			logger.warning("Error:");
			// An IOException from the calculator is rethrown unchecked, which stops this
			// processor.
			throw new RuntimeException(e);
		}
	}

	public WeightCalculator getWtCalculator() {
		return wtCalculator;
	}

	public void setWtCalculator(WeightCalculator wtCalculator) {
		this.wtCalculator = wtCalculator;
	}

}
