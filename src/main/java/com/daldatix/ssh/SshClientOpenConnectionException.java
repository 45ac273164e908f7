/*
 * Checked failure of connect, raised after all connect attempts have failed.
 */
package com.daldatix.ssh;

public class SshClientOpenConnectionException extends SshClientException {

	public SshClientOpenConnectionException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
