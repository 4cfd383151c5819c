package com.velronex.management.manas.indexer.featuregeneration.basic;

import com.velronex.management.manas.indexer.hadoop.io.DocFeaturesWritable;
import com.velronex.manas.analysis.pipeline.Component;
import com.velronex.manas.analysis.pipeline.Pallet;
import com.velronex.utility.logging.LogUtil;

import java.util.HashMap;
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
		
		// The main arrays may have been reordered and shortened since the copy was taken, so each
		// payload goes back to the main feature with the same hash. Features absent from the copy,
		// hashes, tokens and other fields are left as they are.
		Map<Long, Integer> copyIndexByHash = new HashMap<Long, Integer>();
		for(int i=0;i<docCopyFeatures.getHashes().length;i++) {
			copyIndexByHash.put(docCopyFeatures.getHashes()[i], i);
		}
		for(int i=0;i<docFeatures.getHashes().length;i++) {
			Integer c = copyIndexByHash.get(docFeatures.getHashes()[i]);
			if(c == null) continue;
			//set payloads and payloads2 into main feature
			docFeatures.getPayloads()[i] = docCopyFeatures.getPayloads()[c];
			docFeatures.getPayloads2()[i] = docCopyFeatures.getPayloads2()[c];
		}
	}


	
	
}
