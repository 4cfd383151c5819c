/*
 * Copies the "docfeatureswriteable" value through DocFeaturesWritable.DocFeaturesWritableFactory
 * and stores the result under "docfeatureswriteablecopy". The hash-array length is logged before
 * and after the copy.
 */
package com.velronex.management.manas.indexer.featuregeneration.basic;

import com.velronex.management.manas.indexer.hadoop.io.DocFeaturesWritable;
import com.velronex.manas.analysis.pipeline.Component;
import com.velronex.manas.analysis.pipeline.Pallet;
import com.velronex.utility.logging.LogUtil;

import java.util.Map;
import java.util.logging.Logger;

public class CopyDocFreqWritableProcessor extends AbstractTokenParserProcessor {
	private static final Logger logger = LogUtil.getLogger();

	@Override
	public String getName() {
		return CopyDocFreqWritableProcessor.class.getName();
	}

	@Override
	public void proccess(Pallet pallet) {
		Map<String, Component> components = pallet.getComponents();
		Component docFeaturesComponent = components
				.get("docfeatureswriteable");
		// Expects an earlier processor, such as DocFeaturesWritableProcessor or
		// ConsolidateDupDocFeatureProcessor, to have stored this component. The value is cast
		// without a check.
		DocFeaturesWritable docFeatures = (DocFeaturesWritable) docFeaturesComponent
				.getVal();
		logger.info("Before copy:" + docFeatures.getHashes().length);
		DocFeaturesWritable docFeaturesCopy = DocFeaturesWritable
				.DocFeaturesWritableFactory(docFeatures);
		logger.info("After copy:" + docFeaturesCopy.getHashes().length);
		Component c = new Component();
		c.setName("docfeatureswriteablecopy");
		c.setVal(docFeaturesCopy);
		// Any earlier "docfeatureswriteablecopy" is replaced.
		components.put("docfeatureswriteablecopy", c);
	}

}
