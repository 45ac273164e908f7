/*
 * Unchecked, so callers need not declare it; SshConnectionManager throws it from getClient once
 * cleanup has run.
 */
package com.daldatix.ssh;

public class SshInternalErrorException extends RuntimeException {

	public SshInternalErrorException(final String message) {
		super(message);
	}

	public SshInternalErrorException(final String message, final Throwable cause) {
		super(message, cause);
	}

	public SshInternalErrorException(final Throwable cause) {
		super(cause);
	}
}
