package com.velronex.manas.analysis.pipeline;

/**
 * A named value carried on a Pallet.
 */
public class Component {
	private String name;
	private Object val;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Object getVal() {
		return val;
	}

	public void setVal(Object val) {
		this.val = val;
	}
}
