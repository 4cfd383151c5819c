/*
 * Holds two values, fixed at construction, in final fields.
 */
package com.velronex.management.manas.data;

public class Pair<A, B> {
	private final A first;
	private final B second;

	public Pair(A first, B second) {
		this.first = first;
		this.second = second;
	}
}
