/*
 * Raised when a command's output does not end before its timeout.
 */
package com.daldatix.ssh;

public class CommandExecutionTimeoutException extends CommandExecutionException {

	public CommandExecutionTimeoutException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
