package com.daldatix.ssh;

import com.daldatix.ssh.shell.ExpectExpression;
import com.daldatix.ssh.shell.PromptMode;

import java.net.InetAddress;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs a client's commands one after another in one interactive shell on a pty, as network devices
 * need. One instance serves every client of a server, so it remembers per client whether the shell
 * was prepared.
 */
public class ShellExecutionMethod extends CommandExecutionMethod {

	private static final Logger logger = LoggerFactory.getLogger(ShellExecutionMethod.class);

	private final PromptMode promptMode;

	private final List<ExpectExpression> expectedExpressions;

	private final String terminateCommand;

	private final long timeout;

	private final Set<SshClient> preparedClients = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

	/**
	 * The terminate command, such as exit, may be null; the timeout in milliseconds bounds the proxy
	 * hop and the terminate command.
	 */
	public ShellExecutionMethod(final PromptMode promptMode, final List<ExpectExpression> expectedExpressions, final String terminateCommand,
			final long timeout) {
		super(Method.ShellExec, new PtyToUse(true, null));
		this.promptMode = promptMode;
		this.expectedExpressions = expectedExpressions;
		this.terminateCommand = terminateCommand;
		this.timeout = timeout;
	}

	public PromptMode getPromptMode() {
		return promptMode;
	}

	public List<ExpectExpression> getExpectedExpressions() {
		return expectedExpressions;
	}

	/**
	 * With proxy parameters the shell hops on to the target; null means the SSH server is the target.
	 */
	public void prepareShell(final PromptChangeableSshClient client, final InetAddress hostAddress, final ProxyParameters proxyParameters)
			throws SshClientException {
		if (proxyParameters != null) {
			logger.debug("prepareShell: " + hostAddress.getHostAddress() + ": running " + proxyParameters.command());
			client.changeShell(proxyParameters.command(), proxyParameters.expectExpressions(), timeout, proxyParameters.prompt());
		}
		preparedClients.add(client);
	}

	public void prepareForCommand(final PromptChangeableSshClient client, final InetAddress hostAddress, final String command)
			throws CommandPreparationException {
		if (preparedClients.contains(client))
			return;
		try {
			prepareShell(client, hostAddress, client.getConfiguration().getProxyParameters());
		} catch (SshClientException e) {
			throw new CommandPreparationException(hostAddress.getHostAddress() + ": cannot prepare the shell for " + command, e);
		}
	}

	/**
	 * Sends the terminate command, if there is one, so the shell logs out before its connection closes.
	 */
	public void terminateCommand(final SshClient client) throws SshClientException {
		preparedClients.remove(client);
		if (terminateCommand != null)
			client.doTerminateCommand(terminateCommand, timeout);
	}
}
