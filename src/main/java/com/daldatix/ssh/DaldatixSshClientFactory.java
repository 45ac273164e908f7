/*
 * Builds a new DaldatixSshClient for an address, port and configuration on each call.
 */
package com.daldatix.ssh;

import java.net.InetAddress;

public class DaldatixSshClientFactory {

	public SshClient create(final InetAddress ip, final int port, final SshClientConfiguration configuration) {
		return new DaldatixSshClient(ip, port, configuration);
	}
}
