package com.velronex.manas.analysis.pipeline;

import java.util.List;

/**
 * Runs its processors over a pallet, in list order.
 */
public class Pipeline {
	private final List<Processor> processors;

	public Pipeline(List<Processor> processors) {
		this.processors = processors;
	}

	public void excecute(Pallet pallet) {
		for (Processor processor : processors) {
			processor.proccess(pallet);
		}
	}
}
