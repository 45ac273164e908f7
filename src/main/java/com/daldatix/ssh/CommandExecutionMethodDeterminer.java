package com.daldatix.ssh;

public interface CommandExecutionMethodDeterminer {

	/**
	 * Two determiners with the same key are the same determiner.
	 */
	String getDeterminer();

	/**
	 * Gives null when this determiner does not know the server behind the client.
	 */
	CommandExecutionMethod determineExecutionMethod(SshClient client) throws SshClientException;
}
