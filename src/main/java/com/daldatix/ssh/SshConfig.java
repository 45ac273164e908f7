package com.daldatix.ssh;

import com.daldatix.ssh.utils.Credentials;

import java.net.InetAddress;
import java.util.List;

/**
 * One monitored server as SshConnectionManager reaches it; allowed host keys are OpenSSH public key
 * lines, and none means any key is accepted.
 */
public record SshConfig(InetAddress serverIp, int baseSshPort, List<Credentials> credentials, FileTransferProtocol fileTransferProtocol,
		long connectionTimeout, List<String> allowedHostKeys) {

	public InetAddress getServerIp() {
		return serverIp;
	}

	public int getBaseSshPort() {
		return baseSshPort;
	}

	public List<Credentials> getCredentials() {
		return credentials;
	}

	public FileTransferProtocol getFileTransferProtocol() {
		return fileTransferProtocol;
	}

	public long getConnectionTimeout() {
		return connectionTimeout;
	}

	public List<String> getAllowedHostKeys() {
		return allowedHostKeys;
	}
}
