/*
 * Raised when sending input or reading output of a command fails.
 */
package com.daldatix.ssh;

public class CommandExecutionIOException extends CommandExecutionException {

	public CommandExecutionIOException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
