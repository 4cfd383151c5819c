/*
 * Merges the per-document feature arrays under "docfeatureswriteablesets" into one feature set
 * keyed by hash, and stores it as "docfeatureswriteable". byHash unpacks each input into
 * DocFeature records. Those records are then folded into one shared map. For a hash that is not
 * passthrough, the payloads are summed after each is scaled by its source's weight from
 * "docFeaturesSrcWts". For a passthrough hash, the latest payload replaces the earlier one.
 * toWritable then packs the merged records back into parallel arrays.
 */
package com.velronex.management.manas.indexer.featuregeneration.basic;

import com.velronex.management.manas.indexer.hadoop.io.DocFeaturesWritable;
import com.velronex.manas.analysis.pipeline.Component;
import com.velronex.manas.analysis.pipeline.Pallet;
import com.velronex.utility.logging.LogUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConsolidateDupDocFeatureProcessor extends
		AbstractTokenParserProcessor {
	private static final Logger logger = LogUtil.getLogger();

	/**
	 * Holds one slot of a DocFeaturesWritable's parallel arrays as a single record, so features
	 * can be keyed and merged by hash.
	 */
	public static class DocFeature {
		private long hash;
		private long payload;
		private long payload2;
		private String token;
		private String type;
		private String src;
		private boolean pass;
		private String field;
	}

	@Override
	public String getName() {
		return ConsolidateDupDocFeatureProcessor.class.getName();
	}

	@Override
	public void proccess(Pallet pallet) {
		Map<String, Component> components = pallet.getComponents();
		Component docFeaturesComponentSets = components
				.get("docfeatureswriteablesets");
		Collection<DocFeaturesWritable> docFeaturesList = (Collection<DocFeaturesWritable>) docFeaturesComponentSets.getVal();
		// A null collection ends the call early and writes no "docfeatureswriteable" component.
		if (docFeaturesList == null) {
			logger.log(Level.INFO, "docFeatureList is null!!");
			return;
		}
		Component docFeaturesSrcWtsComponent = components
				.get("docFeaturesSrcWts");
		Map<String, Double> docFeaturesSrcWts = (Map<String, Double>) docFeaturesSrcWtsComponent
				.getVal();
		// A null weight map is logged but does not stop the merge; every source then counts with
		// weight 1 below.
		if (docFeaturesSrcWts == null) {
			logger.log(Level.INFO, "docFeaturesSrcWts is null!!");
		}

		// Shared across all input documents: one DocFeature per hash. Its metadata, including the
		// passthrough flag, comes from the first document that carried that hash.
		Map<Long, DocFeature> mergedByHash = new HashMap<Long, DocFeature>();
		for (DocFeaturesWritable aDoc : docFeaturesList) {
			Map<Long, DocFeature> aDocFeatures = byHash(aDoc);
			for (Map.Entry<Long, DocFeature> e : aDocFeatures.entrySet()) {
				DocFeature dfeature = null;
				if (!mergedByHash.containsKey(e.getKey())) {
					dfeature = new DocFeature();
					mergedByHash.put(e.getKey(), dfeature);

					dfeature.src = e.getValue().src;
					dfeature.hash = e.getValue().hash;
					dfeature.token = e.getValue().token;
					dfeature.type = e.getValue().type;
					dfeature.pass = e.getValue().pass;
					dfeature.field = e.getValue().field;
					dfeature.payload2 = e.getValue().payload2;
				} else {
					dfeature = mergedByHash.get(e.getKey());
				}
				// The decision uses the first occurrence's pass flag, not the current entry's.
				if (!dfeature.pass) {
					// a missing or zero source weight counts as 1
					double srcWt = 0;
					if (e.getValue() != null && e.getValue().src != null
							&& docFeaturesSrcWts != null
							&& docFeaturesSrcWts.containsKey(e.getValue().src)) {
						srcWt = docFeaturesSrcWts.get(e.getValue().src);
					}
					if (srcWt == 0) {
						srcWt = 1;
					}
					// Example: two documents with the same hash and payloads 3 and 5, both with a
					// source weighted 2.0, merge to 6 + 10 = 16. The cast truncates each product,
					// so payload 3 at weight 0.5 adds 1.
					dfeature.payload += (long) (e.getValue().payload * srcWt);
				} else {
					// Passthrough payloads are not summed: the last document carrying the hash
					// wins.
					dfeature.payload = e.getValue().payload;
				}
			}
		}

		// Replaces any existing "docfeatureswriteable". Feature order follows HashMap iteration,
		// not input order.
		Component c = new Component();
		c.setName("docfeatureswriteable");
		c.setVal(toWritable(mergedByHash.values()));
		components.put("docfeatureswriteable", c);
	}

	/**
	 * Reads slots up to the length of the hash array, and expects every other array to be at least
	 * that long. If a hash repeats inside one document, the later slot replaces the earlier one in
	 * the map.
	 */
	private Map<Long, DocFeature> byHash(DocFeaturesWritable d) {
		Map<Long, DocFeature> byHash = new HashMap<Long, DocFeature>();
		for (int i = 0; i < d.getHashes().length; i++) {
			// A zero hash marks the end of the used slots, so scanning stops there.
			if (d.getHashes()[i] == 0)
				break;
			DocFeature f = new DocFeature();
			f.hash = d.getHashes()[i];
			f.payload = d.getPayloads()[i];
			f.payload2 = d.getPayloads2()[i];
			f.src = d.getSrc()[i];
			f.token = d.getTokens()[i];
			f.type = d.getTypes()[i];
			f.pass = d.getPassthroughs()[i];
			f.field = d.getFields()[i];
			byHash.put(f.hash, f);
		}
		return byHash;
	}

	/**
	 * Arrays are sized to the record count. If packing stops early at a zero hash, the remaining
	 * slots stay zero, false or null.
	 */
	private DocFeaturesWritable toWritable(Collection<DocFeature> ftrs) {
		int numFeatures = ftrs.size();
		long[] featureHashes = new long[numFeatures];
		long[] payloads = new long[numFeatures];
		long[] payloads2 = new long[numFeatures];
		String[] fields = new String[numFeatures];
		String[] src = new String[numFeatures];
		String[] tokens = new String[numFeatures];
		boolean[] passthrough = new boolean[numFeatures];
		String[] tokenType = new String[numFeatures];
		int i = 0;
		for (DocFeature sToken : ftrs) {
			if (sToken.hash == 0)
				break;
			featureHashes[i] = sToken.hash;
			passthrough[i] = sToken.pass;
			// Any token starting with "DOCTYPE" is written as passthrough, whatever its stored
			// flag.
			if (sToken.token.startsWith("DOCTYPE"))
				passthrough[i] = true;
			tokens[i] = sToken.token;

			payloads2[i] = (int) sToken.payload2;

			payloads[i] = sToken.payload;
			tokenType[i] = sToken.type;
			// Missing type and source become "NA", while field is copied as is and may be null.
			if (tokenType[i] == null) {
				tokenType[i] = "NA";
			}
			src[i] = sToken.src;
			if (src[i] == null) {
				src[i] = "NA";
			}
			fields[i] = sToken.field;
			i++;
		}
		DocFeaturesWritable docFeatures = new DocFeaturesWritable(
				featureHashes, payloads, payloads2, tokens, tokenType,
				passthrough, fields, src);
		return docFeatures;
	}

}
