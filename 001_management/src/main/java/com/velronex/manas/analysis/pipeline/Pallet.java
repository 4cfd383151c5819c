package com.velronex.manas.analysis.pipeline;

import java.util.Map;

/**
 * The components that travel through a Pipeline, keyed by name.
 */
public class Pallet {
	private Map<String, Component> components;

	public Map<String, Component> getComponents() {
		return components;
	}

	public void setComponents(Map<String, Component> components) {
		this.components = components;
	}
}
