/*
 * Raised when the shell cannot be prepared for a command.
 */
package com.daldatix.ssh;

public class CommandPreparationException extends SshClientException {

	public CommandPreparationException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
