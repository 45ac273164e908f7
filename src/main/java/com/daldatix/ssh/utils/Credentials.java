/*
 * Common type of both login kinds, which differ only beyond the username.
 */
package com.daldatix.ssh.utils;

public interface Credentials {

	String username();
}
