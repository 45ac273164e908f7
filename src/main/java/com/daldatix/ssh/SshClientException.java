/*
 * Checked base exception that carries a message and, optionally, the underlying cause.
 */
package com.daldatix.ssh;

public class SshClientException extends Exception {

	public SshClientException(final String message) {
		super(message);
	}

	public SshClientException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
