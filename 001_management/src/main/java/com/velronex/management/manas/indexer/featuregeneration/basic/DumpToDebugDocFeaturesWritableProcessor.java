/*
 * Logs the toString of the "docfeatureswriteable" value at INFO level and changes nothing in the
 * pallet.
 */
package com.velronex.management.manas.indexer.featuregeneration.basic;

import com.velronex.management.manas.indexer.hadoop.io.DocFeaturesWritable;
import com.velronex.manas.analysis.pipeline.Component;
import com.velronex.manas.analysis.pipeline.Pallet;
import com.velronex.utility.logging.LogUtil;

import java.util.Map;
import java.util.logging.Logger;

public class DumpToDebugDocFeaturesWritableProcessor extends
		AbstractTokenParserProcessor {
	private static final Logger logger = LogUtil.getLogger();

	@Override
	public String getName() {
		return DumpToDebugDocFeaturesWritableProcessor.class.getName();
	}

	@Override
	public void proccess(Pallet pallet) {
		Map<String, Component> components = pallet.getComponents();
		Component docFeaturesComponent = components
				.get("docfeatureswriteable");
		// Casts without a check; an earlier processor must have stored the component.
		DocFeaturesWritable docFeatures = (DocFeaturesWritable) docFeaturesComponent
				.getVal();
		logger.info(docFeatures.toString());

	}

}
