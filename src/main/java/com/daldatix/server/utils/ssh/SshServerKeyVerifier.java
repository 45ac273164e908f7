package com.daldatix.server.utils.ssh;

import java.net.SocketAddress;
import java.security.PublicKey;
import java.util.List;

import org.apache.sshd.client.keyverifier.ServerKeyVerifier;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.config.keys.PublicKeyEntry;

/**
 * Accepts a server key only when it stands among the allowed keys, given as OpenSSH public key lines
 * whose trailing comments are ignored; no allowed keys means any key is accepted.
 */
public class SshServerKeyVerifier implements ServerKeyVerifier {

	private final List<String> allowedHostKeys;

	public SshServerKeyVerifier(final List<String> allowedHostKeys) {
		this.allowedHostKeys = allowedHostKeys;
	}

	@Override
	public boolean verifyServerKey(final ClientSession clientSession, final SocketAddress remoteAddress, final PublicKey serverKey) {
		if (allowedHostKeys == null || allowedHostKeys.isEmpty())
			return true;
		final String serverKeyLine = PublicKeyEntry.toString(serverKey) + " ";
		return allowedHostKeys.stream().anyMatch(allowed -> (allowed.trim() + " ").startsWith(serverKeyLine));
	}
}
