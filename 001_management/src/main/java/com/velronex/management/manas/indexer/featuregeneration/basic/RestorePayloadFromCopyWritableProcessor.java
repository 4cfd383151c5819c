package com.velronex.management.manas.indexer.featuregeneration.basic;

import com.velronex.management.manas.indexer.hadoop.io.DocFeaturesWritable;
import com.velronex.manas.analysis.pipeline.Component;
import com.velronex.manas.analysis.pipeline.Pallet;
import com.velronex.utility.logging.LogUtil;

import java.util.Map;
import java.util.logging.Logger;

public class RestorePayloadFromCopyWritableProcessor extends AbstractTokenParserProcessor {

	private static final Logger logger = LogUtil.getLogger();
	
	@Override
	public String getName() {
		return RestorePayloadFromCopyWritableProcessor.class.getName();
	}

	@Override
	public void proccess(Pallet pallet) {
		
		Map<String, Component> components = pallet.getComponents();
		// Fails with a NullPointerException if the main component is missing, unlike the copy
		// below.
		Component docFeaturesComponent = components.get("docfeatureswriteable");
		DocFeaturesWritable docFeatures = (DocFeaturesWritable) docFeaturesComponent.getVal();	

		Component docFeaturesCopyComponent = components.get("docfeatureswriteablecopy");
		// A missing copy logs a warning, then throws with no message.
		if(docFeaturesCopyComponent == null) {
			logger.warning("docfeatureswriteablecopy not set!");
			throw new RuntimeException();
		}
		
		DocFeaturesWritable docCopyFeatures = (DocFeaturesWritable) docFeaturesCopyComponent.getVal();
		
		// Copies payloads by position only, so index i in the copy must describe the same feature
		// as index i in the main arrays. The main arrays must be at least as long as the copy's
		// hashes. Hashes, tokens and other fields are left as they are.
		for(int i=0;i<docCopyFeatures.getHashes().length;i++) {
			//set payloads and payloads2 into main feature
			docFeatures.getPayloads()[i] = docCopyFeatures.getPayloads()[i];
			docFeatures.getPayloads2()[i] = docCopyFeatures.getPayloads2()[i];
		}
	}


	
	
}
