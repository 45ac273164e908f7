/*
 * Integration tests that run DaldatixSshClient against a DeviceStandIn SSH server on the loopback
 * address, started once for the class with a password and a generated EC user key. Each test
 * builds its settings through the configuration helper, connects, uses one feature and
 * disconnects. The features are exec commands, key login with expect answers, host key checks and
 * retries, a shell session behind a proxy hop, SCP and SFTP transfers, and TCP tunnelling.
 * startDevice must run before any test, and stopDevice closes the shared server afterwards.
 */
package com.daldatix.ssh;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daldatix.ssh.shell.ExpectExpression;
import com.daldatix.ssh.shell.PromptMode;
import com.daldatix.ssh.utils.Credentials;
import com.daldatix.ssh.utils.SshKeyCredentials;
import com.daldatix.ssh.utils.UsernamePasswordCredentials;
import com.daldatix.stubs.DeviceStandIn;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.config.keys.writer.openssh.OpenSSHKeyPairResourceWriter;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DaldatixSshClientTest {

	/**
	 * Matches the username and password the device is started with; SshConnectionManagerTest
	 * reuses it.
	 */
	static final UsernamePasswordCredentials PASSWORD = new UsernamePasswordCredentials("monitor", "secret");

	/**
	 * The device authorises the public half of this key, and the key login test writes the private
	 * half as OpenSSH text.
	 */
	static KeyPair userKey;

	static DeviceStandIn device;

	@BeforeAll
	static void startDevice() throws Exception {
		// The key is generated first because the device constructor needs its public half.
		userKey = generateKey();
		device = new DeviceStandIn("monitor", "secret", userKey.getPublic());
	}

	@AfterAll
	static void stopDevice() throws IOException {
		device.close();
	}

	/**
	 * A 256-bit EC pair; it is also used to make foreign host keys that the device never presents.
	 */
	static KeyPair generateKey() throws Exception {
		final KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
		generator.initialize(256);
		return generator.generateKeyPair();
	}

	static SshClientConfiguration configuration(final Credentials credentials, final CommandExecutionMethod method, final FileTransferProtocol protocol,
			final List<String> hostKeys, final long retries) {
		// Every client here uses a 5000 ms connect timeout, no proxy and a 200 ms sleep between
		// connect attempts.
		return new SshClientConfiguration(List.of(credentials), method, protocol, 5000, null, hostKeys, retries, 200);
	}

	static DaldatixSshClient connect(final SshClientConfiguration configuration) throws SshClientException {
		// The client returned is already connected, and the caller is expected to disconnect it.
		final DaldatixSshClient client = new DaldatixSshClient(InetAddress.getLoopbackAddress(), device.getPort(), configuration);
		client.connect();
		return client;
	}

	@Test
	void runsCommandOverExecSessionAndDisconnectsOnTimeout() throws Exception {
		final DaldatixSshClient client = connect(configuration(PASSWORD, new DefaultExecutionMethod(), null, null, 1));
		final List<SshClient> disconnected = new ArrayList<>();
		client.addDisconnectListener(disconnected::add);
		// Standard error is merged into the output after stdout, and the exit code comes from exit
		// 3.
		final SshCommandResponse response = client.doCommand("echo hi; echo oops >&2; exit 3", 5000L);
		assertEquals(3, response.exitCode());
		assertEquals("hi\noops\n", response.output());
		assertTrue(client.getServerVersion().startsWith("SSH-2.0-"));
		// A 300 ms limit on sleep 5 throws; the checks that follow show the timeout also drops the
		// connection and notifies the listener once, with this client.
		assertThrows(CommandExecutionTimeoutException.class, () -> client.doCommand("sleep 5", 300L));
		assertFalse(client.isConnected());
		assertEquals(List.of(client), disconnected);
	}

	@Test
	void logsInWithKeyAndAnswersExpectExpressions() throws Exception {
		final ByteArrayOutputStream key = new ByteArrayOutputStream();
		// A null options argument writes the key unencrypted, which is why the credentials below
		// pass a null passphrase.
		OpenSSHKeyPairResourceWriter.INSTANCE.writePrivateKey(userKey, "test", null, key);
		final DaldatixSshClient client = connect(configuration(new SshKeyCredentials("monitor", key.toString(), null), new DefaultExecutionMethod(), null,
				null, 1));
		// When the output matches "Name\? ", "bob" is sent as a line. An exec session has no echo,
		// so the answer itself does not appear in the output.
		final SshCommandResponse response = client.doCommand("printf 'Name? '; read n; echo hello $n", 5000L,
				List.of(new ExpectExpression(Pattern.compile("Name\\? "), "bob")));
		assertEquals("Name? hello bob\n", response.output());
		client.disconnect();
	}

	@Test
	void checksHostKeyAndRetriesClosedPort() throws Exception {
		final String foreignKey = PublicKeyEntry.toString(generateKey().getPublic()) + " other@host";
		final DaldatixSshClient client = connect(configuration(PASSWORD, new DefaultExecutionMethod(), null, null, 1));
		// This is the device's key as text; adding a comment to it below still matches, and one
		// matching entry among several is enough.
		final String deviceKey = client.getDeviceSshHostKey();
		client.disconnect();
		connect(configuration(PASSWORD, new DefaultExecutionMethod(), null, List.of(foreignKey, deviceKey + " device@test"), 1)).disconnect();
		// With only the foreign key allowed, connect is refused.
		assertThrows(SshHostkeyVerificationFailureException.class,
				() -> connect(configuration(PASSWORD, new DefaultExecutionMethod(), null, List.of(foreignKey), 1)));

		final int closedPort;
		// Binding port 0 and closing the socket at once yields a port that has just been free and
		// now has no listener.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		final DaldatixSshClient closed = new DaldatixSshClient(InetAddress.getLoopbackAddress(), closedPort,
				configuration(PASSWORD, new DefaultExecutionMethod(), null, null, 3));
		final long start = System.currentTimeMillis();
		assertThrows(SshClientOpenConnectionException.class, closed::connect);
		// Three attempts with two 200 ms sleeps between them give a lower bound of 2 × 200 = 400
		// ms.
		assertTrue(System.currentTimeMillis() - start >= 400, "three attempts with two sleeps of 200 ms");
	}

	@Test
	void runsCommandsInOneShellAndReconnectsWhenItEnds() throws Exception {
		// The prompt pattern accepts a line that ends in "$ " or "# ". The pattern must match the
		// whole last line.
		final ShellExecutionMethod shell = new ShellExecutionMethod(new PromptMode(Pattern.compile(".*[#$] ")), List.of(), "exit", 5000);
		// The proxy command starts an interactive sh whose prompt is "hop> ", so every later
		// command runs inside that hop.
		final ProxyParameters hop = new ProxyParameters("exec env PS1='hop> ' sh -i", List.of(), Pattern.compile("hop> "));
		final DaldatixSshClient client = connect(new SshClientConfiguration(List.of(PASSWORD), shell, null, 5000, hop, null, 1, 200));
		assertEquals("hop> ", client.getLastSeenPrompt());
		client.doCommand("cd /tmp", 5000L);
		// The cd above persists, which proves both commands share one shell; the echoed command
		// and the prompt are stripped from the output.
		assertEquals("/tmp\n", client.doCommand("pwd", 5000L).output());
		// Writing ? as the octal escape \077 keeps the echoed command line from matching the
		// pattern early. The pty echoes the answer, so "bob\n" appears, unlike in the exec test.
		assertEquals("Name? bob\nhello bob\n", client.doCommand("printf 'Name\\077 '; read n; echo hello $n", 5000L,
				List.of(new ExpectExpression(Pattern.compile("Name\\? "), "bob"))).output());
		// changeShell sends the command and then waits for the new prompt pattern, which becomes
		// the last seen prompt.
		client.changeShell("PS1='db> '", List.of(), 5000L, Pattern.compile("db> "));
		assertEquals("db> ", client.getLastSeenPrompt());
		assertEquals("three\n", client.doCommand("echo three", 5000L).output());
		// After exit ends the shell, the next command still gets output and the prompt is "hop> "
		// again, as right after connect.
		client.doTerminateCommand("exit", 5000L);
		assertEquals("back\n", client.doCommand("echo back", 5000L).output());
		assertEquals("hop> ", client.getLastSeenPrompt());
		client.disconnect();
	}

	@Test
	void copiesAndFetchesFilesOverScpAndSftp(@TempDir final Path local) throws Exception {
		// Both protocols must apply these rw-r----- permissions to the copied files.
		final FileAttributes attributes = new FileAttributes(PosixFilePermissions.fromString("rw-r-----"));
		// Each protocol gets its own directories, and first.txt and second.txt are rewritten with
		// the protocol name, so a file left over from the previous pass fails the content checks.
		for (final FileTransferProtocol protocol : FileTransferProtocol.values()) {
			final Path remote = Files.createDirectories(local.resolve("remote-" + protocol));
			final Path fetched = Files.createDirectories(local.resolve("fetched-" + protocol));
			final Path first = Files.writeString(local.resolve("first.txt"), "one " + protocol);
			final Path second = Files.writeString(local.resolve("second.txt"), "two " + protocol);
			final DaldatixSshClient client = connect(configuration(PASSWORD, new DefaultExecutionMethod(), protocol, null, 1));
			// The device runs on this machine, so the remote directory is a local temp path that
			// can be checked directly.
			client.copyFilesToServer(List.of(first.toString(), second.toString()), remote.toString(), attributes);
			assertEquals(attributes.permissions(), Files.getPosixFilePermissions(remote.resolve("second.txt")));
			// The argument order is the reverse of copyFilesToServer: the destination directory
			// comes first, then the remote paths.
			client.fetchFiles(fetched.toString(), List.of(remote.resolve("first.txt").toString(), remote.resolve("second.txt").toString()));
			assertEquals("two " + protocol, Files.readString(fetched.resolve("second.txt")));
			assertEquals("one " + protocol, Files.readString(fetched.resolve("first.txt")));
			client.disconnect();
		}
	}

	@Test
	void tunnelsBytesThroughRemoteChannel() throws Exception {
		// The echo server is bound to loopback with a backlog of 1. Its thread accepts one
		// connection, reads exactly 5 bytes and writes them back.
		try (ServerSocket echo = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			final Thread echoer = new Thread(() -> {
				try (Socket socket = echo.accept()) {
					socket.getOutputStream().write(socket.getInputStream().readNBytes(5));
				} catch (IOException e) {
					// Runnable cannot throw checked exceptions, so the IOException is wrapped.
					throw new RuntimeException(e);
				}
			});
			echoer.start();
			final DaldatixSshClient client = connect(configuration(PASSWORD, new DefaultExecutionMethod(), null, null, 1));
			// The target address is resolved on the device side, and try-with-resources closes the
			// channel before the thread is joined.
			try (RemoteChannel channel = client.getRemoteChannel("127.0.0.1", echo.getLocalPort())) {
				channel.outputStream().write("hello".getBytes());
				// readNBytes below blocks until 5 bytes arrive, so the written bytes must be
				// flushed out to the echo server first or the test could wait forever.
				channel.outputStream().flush();
				assertArrayEquals("hello".getBytes(), channel.inputStream().readNBytes(5));
			}
			echoer.join();
			client.disconnect();
		}
	}
}
