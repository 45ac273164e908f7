/*
 * Hands out and takes back SSH clients for one server configuration through a port connection
 * pool, after working out once how commands should be run on that server. Each call to getClient
 * and checkConnectivity first runs determineCommandExecutionMethod. That method borrows a probe
 * client built with the default execution method and no proxy. It asks the registered determiners
 * in turn, then invalidates the probe. The determiner list is static, so every instance shares it.
 * After cleanup clears the running flag, getPortConnectionManager throws, so getting clients fails
 * and returnClient only resets connections.
 */
package com.daldatix.ssh;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SshConnectionManager {

	public enum SshAction {
		FILE_TRANSFER,
		EXECUTE_COMMAND,
		CHECK_CONNECTION,
		GET_PROXY_SOCKET,
	};

	private final static Logger logger = LoggerFactory.getLogger(SshConnectionManager.class);

	/**
	 * Shared by all instances; determiners are consulted in the order they were registered.
	 */
	private final static List<CommandExecutionMethodDeterminer> serversCommandExecMethods = new ArrayList<>();

	private final SshConfig owner;
	private final PortConnectionManager portConnectionManager;
	private CommandExecutionMethod commandExecutionMethod;
	private int maxConcurrentSessions;
	private final ProxyParameters proxyParameters;
	/**
	 * Starts true and is set false only by cleanup; nothing sets it back.
	 */
	private boolean running;
	private long numberOfConnectionRetries;
	private long sleepBetweenConnectRetries;

	public SshConnectionManager(SshConfig owner, int maxConcurrentSessions,
			long maxOpenTime, long graceOpenTime,
			long numberOfConnectionRetries, long sleepBetweenConnectRetries, ProxyParameters proxyParameters) {
		final DaldatixSshClientFactory sshClientFactory = new DaldatixSshClientFactory();
		this.maxConcurrentSessions = maxConcurrentSessions;
		this.portConnectionManager = new PortConnectionManager(owner.getServerIp(),
				owner.getBaseSshPort(), maxConcurrentSessions, sshClientFactory, maxOpenTime, graceOpenTime);
		this.proxyParameters = proxyParameters;
		this.owner = owner;
		this.running = true;
		this.numberOfConnectionRetries = numberOfConnectionRetries;
		this.sleepBetweenConnectRetries = sleepBetweenConnectRetries;
	}

	/**
	 * Builds a fresh configuration on every call, so it reflects the current execution method,
	 * which is still null if no determiner has matched yet.
	 */
	public SshClientConfiguration getClientConfiguration() {
		return new SshClientConfiguration(
				owner.getCredentials(), this.commandExecutionMethod,
				owner.getFileTransferProtocol(),
				owner.getConnectionTimeout(), proxyParameters,
				owner.getAllowedHostKeys(), numberOfConnectionRetries, sleepBetweenConnectRetries);
	}

	private String getManagerAndVerifyConnectivity()
			throws SshClientException {
		this.determineCommandExecutionMethod();
		final PortConnectionManager manager = this.getPortConnectionManager();
		if (manager == null) {
			throw new SshInternalErrorException("connection manager is not ready!");
		}
		return manager.checkConnectivity(this.getClientConfiguration());
	}

	public String checkConnectivity() throws SshClientException {
		return getManagerAndVerifyConnectivity();
	}

	// Remember to return client using returnClient
	public SshClient getClient(SshAction action) throws SshClientException {
		this.determineCommandExecutionMethod();
		final PortConnectionManager manager = this.getPortConnectionManager();
		if (manager == null) {
			throw new SshInternalErrorException("could not setup new port manager");
		}
		final SshClient client = getClient(manager, getClientConfiguration());
		// A client that came back unconnected is handed back to the pool before throwing, so its
		// slot is not lost; a null client is passed to the caller unchanged.
		if (client != null && ! client.isConnected()) {
			manager.returnClient(client);
			throw new SshInternalErrorException("could not get ssh client to to connect for " + action.toString());
		}
		return client;
	}

	public void returnClient(SshClient client) {
		if (this.running) {
			final PortConnectionManager manager = this.getPortConnectionManager();
			if (manager == null) {
				throw new SshInternalErrorException("Port manager is not ready! for " + owner.getServerIp().getHostAddress());
			}
			if (! manager.returnClient(client)) {
				throw new SshInternalErrorException("error returning client");
			}
		} else {
			cleanup();
		}
	}

	/**
	 * Determiners are keyed by getDeterminer(): an equal key with an equal determiner is logged as
	 * already present, and an equal key with a different determiner is rejected with an error log.
	 * Only a new key is appended.
	 */
	public static void registerSshServerCommandExecutionMethodDeterminer(CommandExecutionMethodDeterminer determiner) {
		for (final CommandExecutionMethodDeterminer entry : serversCommandExecMethods) {
			if (entry.getDeterminer().equals(determiner.getDeterminer())) {
				if (entry.equals(determiner)) {
					logger.info("determiner for " + determiner.getDeterminer().toString() + " already exists.");
					return;
				}
				logger.error("can't add command execution method due to existing determiner " + entry.getDeterminer().toString());
				return;
			}
		}
		serversCommandExecMethods.add(determiner);
	}
	
	/**
	 * Only a host key verification failure yields false; other client exceptions propagate. The
	 * finally block hands back whatever getClient produced, which is still null if getClient
	 * threw.
	 */
	public boolean isHostKeyOkay() throws SshClientException {
		SshClient determineClient = null;
		try {
			determineClient = getClient(SshAction.CHECK_CONNECTION);
		} catch (final SshHostkeyVerificationFailureException hkVerEx) {
			return false;
		} finally {
			returnClient(determineClient);
		}
		 return true;
	}

	private SshClient getClient(PortConnectionManager manager, SshClientConfiguration clientConfiguration) throws SshClientException {
		return manager.getClient(clientConfiguration);
	}

	private synchronized void determineCommandExecutionMethod()
			throws SshClientException {
		// Once a method is found, the probe never runs again. If no determiner matched, the field
		// stays null and the next call probes again.
		if (this.commandExecutionMethod != null) {
			return;
		}
		final PortConnectionManager manager = this.getPortConnectionManager();
		SshClient determineClient = this.getClient(manager, new SshClientConfiguration(owner.getCredentials(),
						new DefaultExecutionMethod(),
						owner.getFileTransferProtocol(),
						owner.getConnectionTimeout(),
						null, owner.getAllowedHostKeys(),
						numberOfConnectionRetries, sleepBetweenConnectRetries)
		);
		if (determineClient == null) {
			throw new RuntimeException("unable to obtain client to determine command execution method");
		}
		try {
			logger.info("Found SSH server: "
					+ determineClient.getServerVersion());

			for (final CommandExecutionMethodDeterminer entry : serversCommandExecMethods) {
				// The first non-null result wins and ends the loop; later determiners are not
				// asked.
				this.commandExecutionMethod = entry.determineExecutionMethod(determineClient);
				if (this.commandExecutionMethod != null) {
					return;
				}
			}
		} finally {
			// The probe was built with the default method, so it is invalidated instead of
			// returned to the pool. This runs even when a determiner throws.
			manager.invalidateClient(determineClient);
		}
	}

	public void setCommandExecutionMethod(CommandExecutionMethod newMethod) {
		if (newMethod == null) {
			throw new SshInternalErrorException("setting Command Execution Method to null is forbidden");
		}
		this.commandExecutionMethod = newMethod;
	}

	public CommandExecutionMethod getCommandExecutionMethod() {
		try {
			this.determineCommandExecutionMethod();
		} catch (final SshClientException sce) {
			throw new SshInternalErrorException(sce);
		}
		// Still null after determination means no registered determiner recognised the server.
		if (this.commandExecutionMethod == null) {
			throw new SshInternalErrorException("command execution method is not set");
		}
		return this.commandExecutionMethod;
	}
	
	public boolean isSameConfig(SshConfig other) {
		return owner.equals(other);
	}

	public boolean updateMaxConnectionCount(int newMaxActive) {
		// Lowering the limit from 10 to 4 gives true and resets every pooled connection. Raising
		// it from 4 to 10 only changes the limit and keeps existing connections.
		final boolean reducedConnections = newMaxActive < this.maxConcurrentSessions;
		this.maxConcurrentSessions = newMaxActive;
		this.portConnectionManager.setMaxConcurrentSessions(newMaxActive);
		if (reducedConnections) {
			this.resetConnections();
		}
		return reducedConnections;
	}

	public void resetConnections() {
		this.portConnectionManager.resetConnections();
	}

	/**
	 * Connections are reset before running is cleared, while the pool is still reachable here.
	 */
	public void cleanup() {
		this.portConnectionManager.resetConnections();
		this.running = false;
	}

	private PortConnectionManager getPortConnectionManager() {
		if (this.running) {
			return this.portConnectionManager;
		} else {
			throw new SshInternalErrorException("server " + owner.getServerIp().getHostAddress() + " is set not to be monitored. (cleaning up?)");
		}
	}
}
