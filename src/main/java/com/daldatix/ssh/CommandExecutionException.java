/*
 * Base of the errors raised while a command runs over SSH.
 */
package com.daldatix.ssh;

public class CommandExecutionException extends SshClientException {

	public CommandExecutionException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
