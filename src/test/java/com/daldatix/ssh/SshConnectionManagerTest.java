/*
 * Tests SshConnectionManager, which lends connected SshClient objects for one SshConfig that
 * points at a DeviceStandIn accepting only a password login. The tests cover how a command
 * execution method is chosen through a registered determiner, the pool limit and reuse, closing on
 * cleanup, replacing clients that have been open too long, and the host key check. Each manager is
 * built through the manager helper and must be cleaned up by the test.
 */
package com.daldatix.ssh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daldatix.ssh.SshConnectionManager.SshAction;
import com.daldatix.ssh.shell.PromptMode;
import com.daldatix.stubs.DeviceStandIn;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SshConnectionManagerTest {

	static DeviceStandIn device;

	@BeforeAll
	static void startDevice() throws IOException {
		// A null authorised key leaves password login as the only way in.
		device = new DeviceStandIn("monitor", "secret", null);
	}

	@AfterAll
	static void stopDevice() throws IOException {
		device.close();
	}

	/**
	 * The fixed constructor arguments give a pool that lends one client at a time, as the pool
	 * test shows; maxOpenTime is the only setting that varies.
	 */
	static SshConnectionManager manager(final List<String> allowedHostKeys, final long maxOpenTime) {
		final SshConfig config = new SshConfig(InetAddress.getLoopbackAddress(), device.getPort(), List.of(DaldatixSshClientTest.PASSWORD),
				FileTransferProtocol.SFTP, 5000, allowedHostKeys);
		return new SshConnectionManager(config, 1, maxOpenTime, 1000, 1, 100, null);
	}

	@Test
	void registeredDeterminerChoosesMethodForClients() throws Exception {
		final ShellExecutionMethod shell = new ShellExecutionMethod(new PromptMode(Pattern.compile(".*[#$] ")), List.of(), "exit", 5000);
		// The determiner is registered through a static method before the manager is built. It
		// picks the shell method only when the server version contains APACHE-SSHD and otherwise
		// returns null.
		SshConnectionManager.registerSshServerCommandExecutionMethodDeterminer(new CommandExecutionMethodDeterminer() {
			@Override
			public String getDeterminer() {
				return "apache-sshd";
			}

			@Override
			public CommandExecutionMethod determineExecutionMethod(final SshClient client) {
				return client.getServerVersion().contains("APACHE-SSHD") ? shell : null;
			}
		});
		final SshConnectionManager manager = manager(null, 600000);
		// checkConnectivity returns the server's version string.
		assertTrue(manager.checkConnectivity().startsWith("SSH-2.0-"));
		assertSame(shell, manager.getCommandExecutionMethod());
		final SshClient client = manager.getClient(SshAction.EXECUTE_COMMAND);
		final SshCommandResponse response = client.doCommand("echo hi", 5000L);
		// The shell method reports no exit code, so the expected response has a null code.
		assertEquals(new SshCommandResponse(null, "hi\n"), response);
		manager.returnClient(client);
		assertTrue(manager.isHostKeyOkay());
		manager.cleanup();
	}

	@Test
	void poolLendsUpToItsLimitAndReusesReturnedClients() throws Exception {
		final SshConnectionManager manager = manager(null, 600000);
		manager.setCommandExecutionMethod(new DefaultExecutionMethod());
		final SshClient client = manager.getClient(SshAction.EXECUTE_COMMAND);
		// With one client already lent, the next request returns null instead of waiting.
		assertNull(manager.getClient(SshAction.EXECUTE_COMMAND));
		manager.returnClient(client);
		// A returned client is lent again as the same object.
		assertSame(client, manager.getClient(SshAction.EXECUTE_COMMAND));
		manager.cleanup();
		assertFalse(client.isConnected());
		// After cleanup the lent client is disconnected, and any further request throws.
		assertThrows(SshInternalErrorException.class, () -> manager.getClient(SshAction.EXECUTE_COMMAND));

		// A maximum open time of 0 makes a client too old as soon as it is returned, so
		// returnClient disconnects it and the next request gets a new client.
		final SshConnectionManager shortLived = manager(null, 0);
		shortLived.setCommandExecutionMethod(new DefaultExecutionMethod());
		final SshClient expired = shortLived.getClient(SshAction.EXECUTE_COMMAND);
		shortLived.returnClient(expired);
		assertFalse(expired.isConnected());
		assertNotSame(expired, shortLived.getClient(SshAction.EXECUTE_COMMAND));
		shortLived.cleanup();
	}

	@Test
	void hostKeyIsNotOkayForForeignKey() throws Exception {
		final String foreignKey = PublicKeyEntry.toString(DaldatixSshClientTest.generateKey().getPublic());
		// When only a foreign key is allowed, the check returns false instead of throwing.
		assertFalse(manager(List.of(foreignKey), 600000).isHostKeyOkay());
	}
}
