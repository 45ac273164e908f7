package com.daldatix.ssh;

import com.daldatix.ssh.shell.ExpectExpression;

import java.util.List;
import java.util.regex.Pattern;

public interface PromptChangeableSshClient extends SshClient {

	/**
	 * Runs the command and waits for newPrompt, which is the shell's prompt from then on.
	 */
	void changeShell(String commandToSend, List<ExpectExpression> expExprList, Long timeout, Pattern newPrompt) throws SshClientException;
}
