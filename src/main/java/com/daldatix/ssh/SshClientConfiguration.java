/*
 * Immutable settings that a DaldatixSshClient is built from, covering credentials, how commands
 * run, the file transfer protocol, the connect timeout, an optional proxy hop, accepted host keys
 * and the connect retry policy. The get-prefixed methods only return the record components. The
 * tests treat the retry count as the total number of attempts, so 3 gives two sleeps between them.
 */
package com.daldatix.ssh;

import com.daldatix.ssh.utils.Credentials;

import java.util.List;

/**
 * Timeouts and sleeps are in milliseconds; a null or empty host key list accepts any server key.
 */
public record SshClientConfiguration(List<Credentials> credentials, CommandExecutionMethod commandExecutionMethod,
		FileTransferProtocol fileTransferProtocol, long connectionTimeout, ProxyParameters proxyParameters, List<String> hostKeys,
		long numberOfConnectionRetries, long sleepBetweenConnectRetries) {

	public List<Credentials> getCredentials() {
		return credentials;
	}

	public CommandExecutionMethod getCommandExecutionMethod() {
		return commandExecutionMethod;
	}

	public FileTransferProtocol getFileTransferProtocol() {
		return fileTransferProtocol;
	}

	public long getConnectionTimeout() {
		return connectionTimeout;
	}

	public ProxyParameters getProxyParameters() {
		return proxyParameters;
	}

	public List<String> getHostKeys() {
		return hostKeys;
	}

	public long getNumberOfConnectionRetries() {
		return numberOfConnectionRetries;
	}

	public long getSleepBetweenConnectRetries() {
		return sleepBetweenConnectRetries;
	}
}
