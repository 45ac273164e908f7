package com.daldatix.ssh;

/**
 * Collects what a command writes, in the order it arrives.
 */
public class InteractiveSshCommandResponseGenerator {

	private final StringBuilder executionOutput = new StringBuilder();

	public void append(final String output) {
		executionOutput.append(output);
	}

	public String getExecutionOutput() {
		return executionOutput.toString();
	}
}
