/*
 * Runs commands, file transfers and port channels against one host over SSH, through a connector
 * built for the configured execution method: an interactive shell or a per-command session. The
 * connector field is the only connection state: non-null means connected, and disconnect clears it
 * and then notifies every registered listener. connect builds the connector with a bounded number
 * of attempts. Every doCommand overload funnels into one protected method that can ask the shell
 * method to prepare, then executes, and on a channel or I/O failure reconnects and retries once.
 * Most failures drop the connection before the exception leaves.
 */
package com.daldatix.ssh;

import com.daldatix.server.utils.ssh.SessionSshConnector;
import com.daldatix.server.utils.ssh.ShellSshConnector;
import com.daldatix.server.utils.ssh.SshConnectionConfig;
import com.daldatix.server.utils.ssh.SshConnector;
import com.daldatix.server.utils.ssh.SshServerKeyVerifier;
import com.daldatix.ssh.shell.ExpectExpression;
import com.daldatix.ssh.utils.Credentials;
import com.daldatix.ssh.utils.SshKeyCredentials;
import com.daldatix.ssh.utils.SshUtil;
import com.daldatix.ssh.utils.UsernamePasswordCredentials;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DaldatixSshClient implements SshClient, PromptChangeableSshClient {

	private static final Logger logger = LoggerFactory.getLogger(DaldatixSshClient.class);

	private static final int MAX_OUTPUT_SIZE = 100;

	private final InetAddress hostAddress;

	private final int port;

	private final SshClientConfiguration configuration;

	private SshConnector sshConnector;

	/**
	 * Notified in registration order on every disconnect call, whether or not a connection was
	 * open.
	 */
	private final List<SshClientDisconnectListener> sshClientDisconnectListeners;

    private String currentlyExecutedCommand;
	public DaldatixSshClient(final InetAddress ip, int port, final SshClientConfiguration configuration) {
		this.hostAddress = ip;
		this.port = port;
		this.configuration = configuration;

		this.sshClientDisconnectListeners = new LinkedList<SshClientDisconnectListener>();
	}	

	@Override
	public String getServerVersion() {
		try {
		    connect();
			return sshConnector.getServerVersion();
		} catch (Exception e) {
			return "UNKNOWN";
		}
	}

	/**
	 * Must run only while disconnected, which connect ensures by calling it only then. For shell
	 * execution the connector is assigned before prepareShell, so the preparation can call back
	 * into this client as connected. If preparation fails, disconnect clears the connector again,
	 * so a later attempt does not hit the non-null check.
	 */
	private void initSshConnector() throws SshClientException {
		if (sshConnector != null)
			throw new SshInternalErrorException("sshConnector is not null");
		if (configuration.getCommandExecutionMethod() == null)
			throw new SshInternalErrorException("Command Execution method is null");
		final CommandExecutionMethod.Method methodToUse = configuration.getCommandExecutionMethod().getMethod();
		SshConnectionConfig clientConfig = createConnectionConfig(configuration);

		switch (methodToUse) {
		case ShellExec:
			final ShellExecutionMethod shellExecution = (ShellExecutionMethod) configuration.getCommandExecutionMethod();
			sshConnector = new ShellSshConnector(clientConfig, shellExecution.getPromptMode(), shellExecution.getExpectedExpressions());
			try {
				shellExecution.prepareShell(this, hostAddress, configuration.getProxyParameters());
			} catch (Exception e) {
				disconnect();
				throw e;
			}
			break;

		case SessionExec:
			sshConnector = new SessionSshConnector(clientConfig);
			break;

		default:
			throw new SshInternalErrorException("Unsupported command exec method: "
					+ configuration.getCommandExecutionMethod().getClass().getName());
		}

	}

	@Override
	public SshCommandResponse doCommand(String command, Long timeout) throws SshClientException {
		return doCommand(command, timeout, new InteractiveSshCommandResponseGenerator());
	}

	@Override
	public SshCommandResponse doCommand(String command, Long timeout, InteractiveSshCommandResponseGenerator handler) throws SshClientException {
		return doCommand(command, timeout, null, handler);
	}

	@Override
	public SshCommandResponse doCommand(String command, Long timeout, List<ExpectExpression> expExprList) throws SshClientException {
		return doCommand(command, timeout, expExprList, new InteractiveSshCommandResponseGenerator());
	}

	@Override
	public SshCommandResponse doCommand(String command, Long timeout, List<ExpectExpression> expExprList, InteractiveSshCommandResponseGenerator handler) throws SshClientException {
		// Each public doCommand overload ends here with shell preparation on and one retry
		// allowed. The WithoutPrepare family reaches the same method with preparation off.
		return doCommand(command, timeout, expExprList, true, handler, 1);
	}

	@Override
	public SshCommandResponse doCommandWithoutPrepare(String command, Long timeout) throws SshClientException {
		return doCommandWithoutPrepare(command, timeout, new InteractiveSshCommandResponseGenerator());
	}

	@Override
	public SshCommandResponse doCommandWithoutPrepare(String command, Long timeout, InteractiveSshCommandResponseGenerator handler) throws SshClientException {
		return doCommandWithoutPrepare(command, timeout, null, handler);
	}

	@Override
	public SshCommandResponse doCommandWithoutPrepare(String command, Long timeout, List<ExpectExpression> expExprList) throws SshClientException {
		return doCommandWithoutPrepare(command, timeout, expExprList, new InteractiveSshCommandResponseGenerator());
	}

	@Override
	public SshCommandResponse doCommandWithoutPrepare(String command, Long timeout, List<ExpectExpression> expExprList,
			InteractiveSshCommandResponseGenerator lineHandler) throws SshClientException {
		return doCommand(command, timeout, expExprList, false, lineHandler, 1);
	}

	/**
	 * Needs shell execution, because the connector is cast to ShellSshConnector. An execution
	 * failure drops the connection, and the error is rethrown wrapped.
	 */
	@Override
	public void doTerminateCommand(String commandToSend, Long timeout) throws SshClientException {
		try {
			((ShellSshConnector) sshConnector).terminateCommand(commandToSend, timeout);
		} catch (CommandExecutionException ceio) {
			disconnect();
			throw new SshInternalErrorException("Unknown SSH error", ceio);
		}
	}

	@Override
	public void changeShell(String commandToSend, List<ExpectExpression> expExprList, Long timeout, Pattern newPrompt) throws SshClientException {
		logger.debug("changeShell: " + hostAddress.getHostAddress() + ": running " + commandToSend);
		if (!isConnected())
			throw new SshInternalErrorException("changeShell: " + hostAddress.getHostAddress() + ": Cannot execute a command when not connected.");

		// Also needs the shell connector. It passes a fresh response generator, so the output of
		// the prompt-changing command is never handed back to the caller.
		try {
			((ShellSshConnector) sshConnector).changePrompt(commandToSend, timeout, newPrompt, new InteractiveSshCommandResponseGenerator(), expExprList);
		} catch (CommandExecutionException ceio) {
			disconnect();
			throw new SshInternalErrorException("Unknown SSH error", ceio);
		}
	}

	protected SshCommandResponse doCommand(String command, Long timeout, List<ExpectExpression> expExprList, boolean prepareShell,
			InteractiveSshCommandResponseGenerator interactiveCmdResponse, int triesLeft) throws SshClientException {

		// Taken before preparation, so the traced duration also covers the preparation step.
		long startTime = System.currentTimeMillis();
		if (interactiveCmdResponse == null)
			throw new SshInternalErrorException("interactive command response should never be null");
		if (!isConnected())
			throw new SshInternalErrorException("doCommand: " + hostAddress.getHostAddress()
					+ ": Cannot execute a command when not connected.");

		// Make sure the prepare method was invoked.
		try {
			// Only shell execution has a preparation step, so for session execution the flag has
			// no effect. A CommandPreparationException drops the connection, and the caller must
			// connect again before the next command.
			if (prepareShell)
				if (configuration.getCommandExecutionMethod() instanceof ShellExecutionMethod) {
					final ShellExecutionMethod shellExecution = (ShellExecutionMethod) configuration.getCommandExecutionMethod();
					shellExecution.prepareForCommand(this, hostAddress, command);
				}
		} catch (CommandPreparationException cpe) {
			logger.error("doCommand: " + hostAddress.getHostAddress() + "preparation for command error");
			disconnect();
			throw new SshInternalErrorException("preparation for command error " + cpe.getMessage());
		}

		final Integer commandExecutionResult;

		String commandOutput;
		// Set after the checks and the preparation and cleared in finally, so it names the command
		// only while its execution is under way.
		currentlyExecutedCommand = command;
		try {
			// A null expectation list is replaced with an empty one, so the connector never
			// receives null.
			commandExecutionResult = sshConnector.executeCommand(command, timeout, interactiveCmdResponse, expExprList != null ? expExprList
					: new ArrayList<ExpectExpression>());

			commandOutput = interactiveCmdResponse.getExecutionOutput();
		} catch (CommandExecutionTimeoutException cete) {
			disconnect();
			throw cete;
		} catch (CommandExecutionChannelOpenException | CommandExecutionIOException ceio) {
			// With the starting count of 1, a first channel or I/O failure reconnects and repeats
			// the whole call with 0 tries left, preparation included when requested. A second
			// failure disconnects and rethrows.
			if (triesLeft > 0) {
				logger.debug("doCommand: " + hostAddress.getHostAddress() + ": failed with: " + ceio.getMessage() + " retries left: " + triesLeft, ceio);
				reConnect();
				return doCommand(command, timeout, expExprList, prepareShell, interactiveCmdResponse, triesLeft - 1);
			} else {
				logger.error("doCommand: " + hostAddress.getHostAddress() + " No more tries to execute command: " + command + " failing");
				disconnect();
				throw ceio;
			}
		} catch (Exception e) {
			disconnect();
			throw new SshInternalErrorException("Unknown SSH error", e);
		} finally {
		    currentlyExecutedCommand = null;
		}

		if (logger.isTraceEnabled()) {
			long endTime = System.currentTimeMillis();
			logger.trace("doCommand: " + hostAddress.getHostAddress() + ":  received for command \"" + command + "\" within: " + (endTime - startTime)
					+ "ms  ---->> " + commandOutput);
		}

		return new SshCommandResponse(commandExecutionResult, commandOutput);
	}

	private String truncateOutput(String commandOutput) {
		if (commandOutput.length() <= MAX_OUTPUT_SIZE)
			return commandOutput;
		else
			return commandOutput.substring(0, Math.min(MAX_OUTPUT_SIZE, commandOutput.length())) + " ... <truncated>";
	}

	/**
	 * Uses only the first configured credential. Key credentials fill key and passphrase and leave
	 * password null. Any other credential is treated as username and password, leaving key and
	 * passphrase null. An empty list fails before any connection attempt.
	 */
	private SshConnectionConfig createConnectionConfig(SshClientConfiguration clientConfiguration) throws SshNoCredentialsException {
		if (clientConfiguration.getCredentials().isEmpty()) {
			throw new SshNoCredentialsException();
		}

		String username;
		String password = null;
		String key = null;
		String passphrase = null;

		Credentials creds = clientConfiguration.getCredentials().get(0);

		if (creds instanceof SshKeyCredentials) {
			username = creds.username();
			SshKeyCredentials kc = (SshKeyCredentials) creds;
			key = kc.key();
			passphrase = kc.passphrase();
		} else {
			username = creds.username();
			UsernamePasswordCredentials upc = (UsernamePasswordCredentials) creds;
			password = upc.password();
		}

		CommandExecutionMethod commandExecutionMethod = clientConfiguration.getCommandExecutionMethod();
		// The host key verifier is built from the configured host keys, and the pty settings come
		// from the execution method.
		return new SshConnectionConfig(hostAddress.getHostAddress(), port, username, password, key, passphrase, new SshServerKeyVerifier(
				clientConfiguration.getHostKeys()), commandExecutionMethod.getPtyToUse().ptyToUse(), SshUtil.intOption(commandExecutionMethod.getPtyToUse()
				.ptyLines()), clientConfiguration.getConnectionTimeout(), clientConfiguration.getFileTransferProtocol());
	}

	@Override
	public void copyFilesToServer(final List<String> sourceLocalFiles, String remoteDir, final FileAttributes attr) throws IOException {
		// Delegates directly to the connector, so an open connection is required.
		sshConnector.copyFilesToServer(sourceLocalFiles, remoteDir, attr);
	}

	@Override
	public void fetchFiles(String destinationLocalDirectory, List<String> remoteFiles) throws IOException {
		sshConnector.fetchFiles(destinationLocalDirectory, remoteFiles);
	}

	@Override
	public void connect() throws SshClientException {
		if (!isConnected())
		{
			// A configured count below 1 still gives one attempt. With 3 configured, the sequence
			// is attempt, sleep, attempt, sleep, attempt. An open failure or timeout on the third
			// attempt is rethrown, while any other exception ends the loop at once.
			long numberOfLeftConnectRetries = configuration.getNumberOfConnectionRetries();
			if (numberOfLeftConnectRetries < 1) numberOfLeftConnectRetries = 1;
			while (numberOfLeftConnectRetries > 0) {
				numberOfLeftConnectRetries--;
				try {
					initSshConnector();
					if (isConnected()) {
						// The difference is the number of attempts used, so the restore message
						// appears only when the second or a later attempt succeeds. For example,
						// with 3 configured and success on the second attempt, 3 - 1 = 2.
						if (configuration.getNumberOfConnectionRetries() - numberOfLeftConnectRetries > 1) {
							logger.debug("SSH connection to (" + hostAddress.getHostAddress() + ":" + port + ") Successfully restored after "
									+ (configuration.getNumberOfConnectionRetries() - numberOfLeftConnectRetries) + " attempts ");
						}
						break;
					}
				} catch (SshClientOpenConnectionException | SshConnectionTimeoutException ex) {
					if (numberOfLeftConnectRetries == 0) {
						logger.warn(
								"Error during init SSH connector (" + hostAddress.getHostAddress() + ":" + port + ") failed after "
										+ configuration.getNumberOfConnectionRetries() + " retries");
						throw ex;
					} else {
						logger.debug(
								"Error during init SSH connector (" + hostAddress.getHostAddress() + ":" + port + ") retrying in "
										+ configuration.getSleepBetweenConnectRetries() + " ms");
					}
				} catch (Exception ex) {
					logger.warn("Error during init SSH connector (" + hostAddress.getHostAddress() + ":" + port + ") failed after "
							+ configuration.getNumberOfConnectionRetries() + " retries");
					throw ex;
				}
				try {
					Thread.sleep(configuration.getSleepBetweenConnectRetries());
				} catch (InterruptedException e) {
					// Restores the interrupt flag before turning the interruption into a
					// connection failure.
					Thread.currentThread().interrupt();
					throw new SshClientOpenConnectionException("SSH connect to (" + hostAddress.getHostAddress() + ":" + port + ") interrupted", e);
				}
				logger.error("Retrying SSH connect to (" + hostAddress.getHostAddress() + ":" + port + "), left attempts " + numberOfLeftConnectRetries);
			}
		}
	}

	@Override
	public boolean isConnected() {
		return sshConnector != null;
	}

	@Override
	public void disconnect() {
		// Repeated calls close nothing further, but the listeners are told on every call.
		if (isConnected()) {
			logger.debug("disconnecting from: " + hostAddress.getHostAddress());
			// The shell termination step runs before close, so it can still use the open
			// connection.
			terminateCommand();
			sshConnector.close();
			sshConnector = null;
		}
		for (SshClientDisconnectListener sshClientDisconnectListener : sshClientDisconnectListeners) {
			sshClientDisconnectListener.onClientDisconnect(this);
		}
	}

	/**
	 * Only shell execution has a termination step. Its failures are logged at debug level and
	 * swallowed, so disconnect always goes on to close.
	 */
	private void terminateCommand() {
		final CommandExecutionMethod.Method methodToUse = configuration.getCommandExecutionMethod().getMethod();
		try {
			switch (methodToUse) {
			case ShellExec:
				final ShellExecutionMethod shellExecution = (ShellExecutionMethod) configuration.getCommandExecutionMethod();
				shellExecution.terminateCommand(this);
				break;
			default:
				break;
			}
		} catch (Exception e) {
			logger.debug("Failed to execute pre-close command", e);
		}
	}

	/**
	 * disconnect comes first because connect does nothing while connected. Listeners are notified
	 * of this disconnect too.
	 */
	private void reConnect() throws SshClientException {
		logger.debug("reconnecting to: " + hostAddress.getHostAddress());
		disconnect();
		connect();
	}

	@Override
	public void addDisconnectListener(SshClientDisconnectListener sshClientDisconnectListener) {
		this.sshClientDisconnectListeners.add(sshClientDisconnectListener);
	}

	@Override
	public SshClientConfiguration getConfiguration() {
		return configuration;
	}

    @Override
    public String getCurrentlyExecutedCommand() {
        return this.currentlyExecutedCommand;
    }

	@Override
	public String getLastSeenPrompt() {
		if (sshConnector instanceof ShellSshConnector)
			return ((ShellSshConnector) sshConnector).getLastSeenPrompt();
		else
			return "";
	}

	@Override
	public RemoteChannel getRemoteChannel(String host, int port) {
		if (isConnected())
			return sshConnector.getRemoteChannel(host, port);
		else
			return null;
	}

	@Override
	public String getDeviceSshHostKey() {
		if (!isConnected())
			throw new SshInternalErrorException("getDeviceSshHostKey: " + hostAddress.getHostAddress() + ": Cannot get device SSH host key when not connected.");
		return sshConnector.getDeviceSshHostKey();
	}

	@Override
	public String toString() {
		return "DaldatixSshClient{" + "hostAddress=" + hostAddress + ", port=" + port + '}';
	}

	public InetAddress getHostAddress() {
		return hostAddress;
	}

	public int getPort() {
		return port;
	}
}
