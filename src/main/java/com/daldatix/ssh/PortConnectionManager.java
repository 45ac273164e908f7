package com.daldatix.ssh;

import java.net.InetAddress;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A pool of connected clients for one server port. Times are in milliseconds; a client is lent
 * only while it has at least graceOpenTime left of its maxOpenTime.
 */
public class PortConnectionManager {

	private static final Logger logger = LoggerFactory.getLogger(PortConnectionManager.class);

	private final InetAddress serverIp;

	private final int port;

	private final DaldatixSshClientFactory sshClientFactory;

	private final long maxOpenTime;

	private final long graceOpenTime;

	private int maxConcurrentSessions;

	/** Every client made and not yet closed, idle or lent, with the time it was opened. */
	private final Map<SshClient, Long> openSince = new HashMap<>();

	private final Deque<SshClient> idleClients = new ArrayDeque<>();

	public PortConnectionManager(final InetAddress serverIp, final int port, final int maxConcurrentSessions,
			final DaldatixSshClientFactory sshClientFactory, final long maxOpenTime, final long graceOpenTime) {
		this.serverIp = serverIp;
		this.port = port;
		this.maxConcurrentSessions = maxConcurrentSessions;
		this.sshClientFactory = sshClientFactory;
		this.maxOpenTime = maxOpenTime;
		this.graceOpenTime = graceOpenTime;
	}

	/**
	 * Gives null when maxConcurrentSessions clients are already lent.
	 */
	public SshClient getClient(final SshClientConfiguration configuration) throws SshClientException {
		final SshClient client;
		synchronized (this) {
			SshClient idle;
			while ((idle = idleClients.poll()) != null) {
				if (idle.getConfiguration().equals(configuration) && isUsable(idle, maxOpenTime - graceOpenTime))
					return idle;
				invalidateClient(idle);
			}
			if (openSince.size() >= maxConcurrentSessions)
				return null;
			client = sshClientFactory.create(serverIp, port, configuration);
			openSince.put(client, System.currentTimeMillis());
		}
		try {
			client.connect();
		} catch (SshClientException | RuntimeException e) {
			invalidateClient(client);
			throw e;
		}
		return client;
	}

	/**
	 * A null client is nothing to take back; a client this pool does not hold gives false.
	 */
	public synchronized boolean returnClient(final SshClient client) {
		if (client == null)
			return true;
		if (!openSince.containsKey(client))
			return false;
		if (isUsable(client, maxOpenTime))
			idleClients.push(client);
		else
			invalidateClient(client);
		return true;
	}

	public synchronized void invalidateClient(final SshClient client) {
		openSince.remove(client);
		idleClients.remove(client);
		client.disconnect();
	}

	public synchronized void setMaxConcurrentSessions(final int maxConcurrentSessions) {
		this.maxConcurrentSessions = maxConcurrentSessions;
	}

	/**
	 * Closes every client, idle or lent; a lent one keeps its place until it is returned.
	 */
	public synchronized void resetConnections() {
		logger.debug("resetting connections to " + serverIp.getHostAddress() + ":" + port);
		for (final SshClient client : new ArrayList<>(openSince.keySet()))
			client.disconnect();
		openSince.keySet().removeAll(idleClients);
		idleClients.clear();
	}

	/**
	 * Connects a client of its own and gives the server's SSH version string.
	 */
	public String checkConnectivity(final SshClientConfiguration configuration) throws SshClientException {
		final SshClient client = sshClientFactory.create(serverIp, port, configuration);
		try {
			client.connect();
			return client.getServerVersion();
		} finally {
			client.disconnect();
		}
	}

	private boolean isUsable(final SshClient client, final long openTimeLimit) {
		return client.isConnected() && System.currentTimeMillis() - openSince.get(client) < openTimeLimit;
	}
}
