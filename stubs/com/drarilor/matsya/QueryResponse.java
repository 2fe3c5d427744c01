package com.drarilor.matsya;

/**
 * Stand-in for the Matsya engine's query response: collects what a processor appends.
 */
public class QueryResponse {

	private final StringBuilder content = new StringBuilder();

	public void append(String text) {
		content.append(text);
	}

	@Override
	public String toString() {
		return content.toString();
	}
}
