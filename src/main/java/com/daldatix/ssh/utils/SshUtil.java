package com.daldatix.ssh.utils;

public final class SshUtil {

	private SshUtil() {
	}

	/**
	 * An unset option gives 0, which leaves the SSH library's default in place.
	 */
	public static int intOption(final Integer option) {
		return option == null ? 0 : option;
	}
}
