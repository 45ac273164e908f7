/*
 * Stand-in for a monitored device, for tests and the example only: Apache MINA SSHD's server on
 * 127.0.0.1 with a generated host key. It runs exec commands through /bin/sh -c, an interactive
 * /bin/sh -i shell on a pty, SCP, SFTP and TCP forwarding, for one user with a password or a public
 * key.
 */
package com.daldatix.stubs;

import java.io.Closeable;
import java.io.IOException;
import java.security.PublicKey;
import java.util.List;
import java.util.Map;

import org.apache.sshd.common.channel.PtyMode;
import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.command.CommandFactory;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.InvertedShellWrapper;
import org.apache.sshd.server.shell.ProcessShell;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.apache.sshd.scp.server.ScpCommandFactory;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

public class DeviceStandIn implements Closeable {

	private final SshServer server = SshServer.setUpDefaultServer();

	public DeviceStandIn(final String username, final String password, final PublicKey authorizedKey) throws IOException {
		server.setHost("127.0.0.1");
		server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		server.setPasswordAuthenticator((user, pass, session) -> username.equals(user) && pass.equals(password));
		server.setPublickeyAuthenticator((user, key, session) -> username.equals(user) && KeyUtils.compareKeys(key, authorizedKey));
		final CommandFactory shellCommands = (channel, command) -> new ProcessShellFactory(command, "/bin/sh", "-c", command).createShell(channel);
		server.setCommandFactory(new ScpCommandFactory.Builder().withDelegate(shellCommands).build());
		// script gives the shell a real pty, whose echo keeps its order with the output; the library's
		// emulated echo, switched off here, does not.
		server.setShellFactory(channel -> new InvertedShellWrapper(new ProcessShell("script", "-qfc", "/bin/sh -i", "/dev/null") {
			@Override
			protected Map<PtyMode, Integer> resolveShellTtyOptions(final Map<PtyMode, Integer> modes) {
				return Map.of();
			}
		}));
		server.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
		server.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
		server.start();
	}

	public int getPort() {
		return server.getPort();
	}

	@Override
	public void close() throws IOException {
		server.stop();
	}
}
