/*
 * Thrown by connect when the server's key matches no configured host key.
 */
package com.daldatix.ssh;

public class SshHostkeyVerificationFailureException extends SshClientException {

	public SshHostkeyVerificationFailureException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
