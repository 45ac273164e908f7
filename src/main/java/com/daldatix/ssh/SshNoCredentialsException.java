/*
 * Checked failure whose message is fixed and says no credentials are configured.
 */
package com.daldatix.ssh;

public class SshNoCredentialsException extends SshClientException {

	public SshNoCredentialsException() {
		super("No SSH credentials configured");
	}
}
