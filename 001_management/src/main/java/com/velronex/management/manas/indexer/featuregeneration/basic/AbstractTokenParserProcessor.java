/*
 * Shared base for the pipeline processors, holding one settable set of field names that subclasses
 * such as GeoProcessor and NGramProcessor check before handling a field.
 */
package com.velronex.management.manas.indexer.featuregeneration.basic;

import com.velronex.manas.analysis.pipeline.Processor;

import java.util.Set;

public abstract class AbstractTokenParserProcessor implements Processor {
	public Set<String> fieldsToProcess;
	
	public Set<String> getFieldsToProcess() {
		return fieldsToProcess;
	}

	public void setFieldsToProcess(Set<String> fieldsToProcess) {
		this.fieldsToProcess = fieldsToProcess;
	}
}
