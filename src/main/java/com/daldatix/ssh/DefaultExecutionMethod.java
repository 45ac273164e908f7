/*
 * Runs each command on its own exec session, without a pty.
 */
package com.daldatix.ssh;

public class DefaultExecutionMethod extends CommandExecutionMethod {

	public DefaultExecutionMethod() {
		super(Method.SessionExec, new PtyToUse(false, null));
	}
}
