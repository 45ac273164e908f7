/*
 * Runs one command, taken from the program arguments, against a local DeviceStandIn and prints its
 * exit code and output. The device is opened with the same username and password that the SSH
 * configuration sends, and the configuration points at its port on the loopback address. A client
 * for command execution is borrowed from the connection manager, used once and handed back, and
 * the manager is cleaned up before the try block closes the device.
 */
package com.daldatix.example;

import com.daldatix.ssh.DefaultExecutionMethod;
import com.daldatix.ssh.FileTransferProtocol;
import com.daldatix.ssh.SshClient;
import com.daldatix.ssh.SshCommandResponse;
import com.daldatix.ssh.SshConfig;
import com.daldatix.ssh.SshConnectionManager;
import com.daldatix.ssh.utils.UsernamePasswordCredentials;
import com.daldatix.stubs.DeviceStandIn;

import java.net.InetAddress;
import java.util.List;

/**
 * Runs one command, given on the command line, on the device stand-in through SshConnectionManager.
 */
public class SshExample {

	public static void main(final String[] args) throws Exception {
		// With no arguments the command is uname -a; otherwise the arguments are joined with
		// single spaces, so the arguments df and -h give df -h.
		final String command = args.length > 0 ? String.join(" ", args) : "uname -a";
		try (DeviceStandIn device = new DeviceStandIn("monitor", "secret", null)) {
			final SshConfig config = new SshConfig(InetAddress.getLoopbackAddress(), device.getPort(),
					List.of(new UsernamePasswordCredentials("monitor", "secret")), FileTransferProtocol.SFTP, 10000, List.of());
			final SshConnectionManager manager = new SshConnectionManager(config, 2, 600000, 60000, 3, 1000, null);
			// DefaultExecutionMethod runs each command on an exec session of its own, without a
			// pty.
			manager.setCommandExecutionMethod(new DefaultExecutionMethod());
			final SshClient client = manager.getClient(SshConnectionManager.SshAction.EXECUTE_COMMAND);
			// SshClient timeouts are in milliseconds, so 30000L allows the command 30 seconds.
			final SshCommandResponse response = client.doCommand(command, 30000L);
			System.out.println("exit code: " + response.exitCode());
			System.out.print(response.output());
			manager.returnClient(client);
			manager.cleanup();
		}
	}
}
