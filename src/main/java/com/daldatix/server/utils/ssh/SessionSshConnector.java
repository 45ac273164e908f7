/*
 * Runs each command on a fresh exec channel of the shared session, opened with the configured pty
 * settings. All output is read until the stream ends, appended to the generator, and then the
 * command's exit status is returned. A channel that cannot be opened raises
 * CommandExecutionChannelOpenException, and a failed read raises CommandExecutionIOException.
 */
package com.daldatix.server.utils.ssh;

import com.daldatix.ssh.CommandExecutionChannelOpenException;
import com.daldatix.ssh.CommandExecutionException;
import com.daldatix.ssh.CommandExecutionIOException;
import com.daldatix.ssh.InteractiveSshCommandResponseGenerator;
import com.daldatix.ssh.SshClientException;
import com.daldatix.ssh.shell.ExpectExpression;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.List;

import org.apache.sshd.client.channel.ChannelExec;
import org.apache.sshd.client.channel.ClientChannelEvent;

/**
 * Runs each command on an exec channel of its own, with stderr merged into the output.
 */
public class SessionSshConnector extends SshConnector {

	public SessionSshConnector(final SshConnectionConfig config) throws SshClientException {
		super(config);
	}

	@Override
	public Integer executeCommand(final String command, final Long timeout, final InteractiveSshCommandResponseGenerator generator,
			final List<ExpectExpression> expressions) throws CommandExecutionException {
		final ChannelExec channel;
		try {
			channel = openChannel(session.createExecChannel(command));
		} catch (IOException | RuntimeException e) {
			throw new CommandExecutionChannelOpenException("cannot open an exec channel for " + command, e);
		}
		// The try-with-resources closes the reader and the channel once the exit status is read,
		// and also when reading fails.
		try (channel; Reader reader = new InputStreamReader(channel.getInvertedOut(), StandardCharsets.UTF_8)) {
			// The done predicate never accepts, so reading goes on until the stream ends or the
			// timeout passes; expect expressions are still answered as they match.
			generator.append(readOutput(channel, reader, expressions, timeout, output -> false));
			// This waits up to the connection timeout, not the command timeout, for the exit
			// status or the close; the output has already ended here.
			channel.waitFor(EnumSet.of(ClientChannelEvent.EXIT_STATUS, ClientChannelEvent.CLOSED), config.connectionTimeout());
			return channel.getExitStatus();
		} catch (IOException e) {
			throw new CommandExecutionIOException("command " + command + " failed", e);
		}
	}
}
