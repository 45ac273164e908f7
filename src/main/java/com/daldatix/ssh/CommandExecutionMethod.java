package com.daldatix.ssh;

/**
 * How commands run on a server: each on its own exec session, or one after another in one shell.
 */
public abstract class CommandExecutionMethod {

	public enum Method {
		ShellExec,
		SessionExec
	}

	/**
	 * ptyLines may be null for the SSH library's default.
	 */
	public record PtyToUse(boolean ptyToUse, Integer ptyLines) {
	}

	private final Method method;

	private final PtyToUse ptyToUse;

	protected CommandExecutionMethod(final Method method, final PtyToUse ptyToUse) {
		this.method = method;
		this.ptyToUse = ptyToUse;
	}

	public Method getMethod() {
		return method;
	}

	public PtyToUse getPtyToUse() {
		return ptyToUse;
	}
}
