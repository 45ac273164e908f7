/*
 * Password login credentials, one of the two Credentials kinds.
 */
package com.daldatix.ssh.utils;

public record UsernamePasswordCredentials(String username, String password) implements Credentials {
}
