package com.daldatix.server.utils.ssh;

import com.daldatix.ssh.FileTransferProtocol;

/**
 * Either password or key is set; ptyLines 0 keeps the SSH library's default, and the connection
 * timeout is in milliseconds.
 */
public record SshConnectionConfig(String host, int port, String username, String password, String key, String passphrase,
		SshServerKeyVerifier serverKeyVerifier, boolean usePty, int ptyLines, long connectionTimeout, FileTransferProtocol fileTransferProtocol) {
}
