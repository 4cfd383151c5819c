/*
 * Trims the document's feature arrays held in the "docfeatureswriteable" component. Features are
 * unpacked into DocFeature records, sorted by payload from highest to lowest, filtered, and packed
 * into a new DocFeaturesWritable that replaces the component's value. Pass-through features always
 * survive, while the rest are cut to a top-payload window with stop words dropped inside it. The
 * output keeps the sorted order, not the input order.
 */
package com.velronex.management.manas.indexer.featuregeneration.basic;

import com.velronex.management.manas.indexer.hadoop.StopWords;
import com.velronex.management.manas.indexer.hadoop.io.DocFeaturesWritable;
import com.velronex.manas.analysis.pipeline.Component;
import com.velronex.manas.analysis.pipeline.Pallet;
import com.velronex.utility.logging.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * stopwords on
 */
public class ReduceFeaturesWritableProcessor extends AbstractTokenParserProcessor {

	private static final Logger logger = LogUtil.getLogger();
	private final int NUM_FEATURES = 150;
	
	@Override
	public String getName() {
		return this.getClass().getName();
	}

	@Override
	public void proccess(Pallet pallet) {
		
		Map<String, Component> components = pallet.getComponents();
		Component docFeaturesComponent = components.get("docfeatureswriteable");
		DocFeaturesWritable docFeatures = (DocFeaturesWritable) docFeaturesComponent.getVal();	

		//1. reduce features
		List<DocFeature> ftrs = DocFeature.docFeatures(docFeatures);
		List<DocFeature> ftrsClean = new ArrayList<ReduceFeaturesWritableProcessor.DocFeature>();
		// Sorts by descending payload; Collections.sort is stable, so features with equal payloads
		// keep their original relative order.
		Collections.sort(ftrs, new Comparator<DocFeature>() {

			@Override
			public int compare(DocFeature o1, DocFeature o2) {
				return Long.compare(o2.payload, o1.payload);
			}
		});

		int i = 0;
		for(DocFeature dc:ftrs) {
			if(dc.passthrough) {
				ftrsClean.add(dc);
				continue;
			}
			// The counter is tested before it increments, so features at sorted positions 0
			// through 150 (151 of them) pass. It also advances for stop words, so a dropped stop
			// word still uses up a slot instead of letting a lower one in.
			if(i++>NUM_FEATURES) continue;
			
			// DOCTYPE_ tokens inside the window are kept even if they would match a stop word.
			if(dc.token.startsWith("DOCTYPE_")) {
				ftrsClean.add(dc);
				continue;
			}	
			
			if(StopWords.isStopWord(dc.token.toLowerCase())) continue;
			ftrsClean.add(dc);
		}
		
		
		ftrs = ftrsClean;
		
		//2. recreate payload
		DocFeaturesWritable reducedDoc = new DocFeaturesWritable(ftrs.size());
		for(int  j=0;j<ftrs.size();j++) {
			DocFeature ftr = ftrs.get(j);
			
			reducedDoc.getFields()[j]=ftr.field; 
			reducedDoc.getHashes()[j]=ftr.hash;
			reducedDoc.getPassthroughs()[j]=ftr.passthrough;
			reducedDoc.getPayloads()[j]=ftr.payload;
			reducedDoc.getPayloads2()[j]=ftr.payload2;
			reducedDoc.getSrc()[j]=ftr.src;
			reducedDoc.getTokens()[j]=ftr.token;
			reducedDoc.getTypes()[j]=ftr.type;
		}
	
		//3. set it back in component map 
		docFeaturesComponent.setVal(reducedDoc);
		
	}

	public static class DocFeature {
		public long hash;
		public long payload;
		public long payload2;
		public String token;
		public String type;
		public String src;
		public String field;
		public boolean passthrough;
	
		/**
		 * Reads by index up to the length of the fields array, so every other parallel array must
		 * be at least that long.
		 */
		public static List<DocFeature> docFeatures(DocFeaturesWritable d) {
			List<DocFeature> fs = new ArrayList<DocFeature>();
			for(int i=0;i<d.getFields().length;i++) {
				DocFeature f = new DocFeature(d.getHashes()[i], d.getPayloads()[i],d.getPayloads2()[i], d.getTokens()[i], d.getTypes()[i], d.getSrc()[i], d.getFields()[i], d.getPassthroughs()[i]);
				fs.add(f);
			}
			
			return fs;
		}
		
		public DocFeature(long hash, long payload, long payload2, String token,
				String type, String src, String field, boolean passthrough) {
			super();
			this.hash = hash;
			this.payload = payload;
			this.payload2 = payload2;
			this.token = token;
			this.type = type;
			this.src = src;
			this.field = field;
			this.passthrough = passthrough;
		}

		@Override
		public String toString() {
			return "token: "+token+" hash:"+hash+" payload:"+payload;
		}
	}	
}
