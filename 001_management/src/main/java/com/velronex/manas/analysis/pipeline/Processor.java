package com.velronex.manas.analysis.pipeline;

/**
 * One stage of a Pipeline: reads and writes the components of a Pallet.
 */
public interface Processor {

	String getName();

	void proccess(Pallet pallet);
}
