/*
 * Checked SshClientException subtype that carries a message and its cause.
 */
package com.daldatix.ssh;

public class SshConnectionTimeoutException extends SshClientException {

	public SshConnectionTimeoutException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
