/*
 * Raised when a channel for running a command cannot be opened.
 */
package com.daldatix.ssh;

public class CommandExecutionChannelOpenException extends CommandExecutionException {

	public CommandExecutionChannelOpenException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
