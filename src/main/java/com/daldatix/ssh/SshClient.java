/*
 * Declares what callers do with one server connection: run commands, send a terminate command,
 * copy files in both directions, open TCP tunnels and read details of the server. Each doCommand
 * overload has a doCommandWithoutPrepare counterpart that takes the same arguments.
 */
package com.daldatix.ssh;

import com.daldatix.ssh.shell.ExpectExpression;

import java.io.IOException;
import java.util.List;

/**
 * An SSH connection to one server; timeouts are in milliseconds.
 */
public interface SshClient {

	String getServerVersion();

	SshCommandResponse doCommand(String command, Long timeout) throws SshClientException;

	SshCommandResponse doCommand(String command, Long timeout, InteractiveSshCommandResponseGenerator handler) throws SshClientException;

	/**
	 * expExprList holds expect expressions, each answered with its response when its pattern
	 * appears in the output.
	 */
	SshCommandResponse doCommand(String command, Long timeout, List<ExpectExpression> expExprList) throws SshClientException;

	SshCommandResponse doCommand(String command, Long timeout, List<ExpectExpression> expExprList, InteractiveSshCommandResponseGenerator handler)
			throws SshClientException;

	SshCommandResponse doCommandWithoutPrepare(String command, Long timeout) throws SshClientException;

	SshCommandResponse doCommandWithoutPrepare(String command, Long timeout, InteractiveSshCommandResponseGenerator handler) throws SshClientException;

	SshCommandResponse doCommandWithoutPrepare(String command, Long timeout, List<ExpectExpression> expExprList) throws SshClientException;

	SshCommandResponse doCommandWithoutPrepare(String command, Long timeout, List<ExpectExpression> expExprList,
			InteractiveSshCommandResponseGenerator lineHandler) throws SshClientException;

	/**
	 * ShellExecutionMethod calls this with its terminate command so the shell logs out.
	 */
	void doTerminateCommand(String commandToSend, Long timeout) throws SshClientException;

	void copyFilesToServer(List<String> sourceLocalFiles, String remoteDir, FileAttributes attr) throws IOException;

	void fetchFiles(String destinationLocalDirectory, List<String> remoteFiles) throws IOException;

	/**
	 * PortConnectionManager connects a new client before lending it, disconnects it on
	 * invalidation, and reuses an idle client only while isConnected is true.
	 */
	void connect() throws SshClientException;

	boolean isConnected();

	void disconnect();

	void addDisconnectListener(SshClientDisconnectListener sshClientDisconnectListener);

	/**
	 * PortConnectionManager reuses an idle client only when this configuration equals the one
	 * asked for.
	 */
	SshClientConfiguration getConfiguration();

	String getCurrentlyExecutedCommand();

	String getLastSeenPrompt();

	RemoteChannel getRemoteChannel(String host, int port);

	String getDeviceSshHostKey();
}
