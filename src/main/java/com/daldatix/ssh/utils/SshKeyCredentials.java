package com.daldatix.ssh.utils;

/**
 * The key is the private key's text in a format Apache MINA SSHD parses, such as OpenSSH or PEM;
 * the passphrase is null for an unencrypted key.
 */
public record SshKeyCredentials(String username, String key, String passphrase) implements Credentials {
}
