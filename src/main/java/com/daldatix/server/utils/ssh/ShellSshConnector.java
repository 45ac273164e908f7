/*
 * Keeps one shell channel open for the connector's whole life and runs commands by writing each as
 * a line, then reading until the last line of output matches the current prompt. The constructor
 * opens the shell and reads up to the first prompt, closing the connection if either step fails,
 * so a built connector waits at a prompt. changePrompt replaces the prompt pattern for all later
 * reads, and the last line of each read is kept for getLastSeenPrompt. Expect expressions given at
 * construction are answered on every read, together with those given for each command.
 */
package com.daldatix.server.utils.ssh;

import com.daldatix.ssh.CommandExecutionChannelOpenException;
import com.daldatix.ssh.CommandExecutionException;
import com.daldatix.ssh.CommandExecutionIOException;
import com.daldatix.ssh.InteractiveSshCommandResponseGenerator;
import com.daldatix.ssh.SshClientException;
import com.daldatix.ssh.shell.ExpectExpression;
import com.daldatix.ssh.shell.PromptMode;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.sshd.client.channel.ChannelShell;
import org.apache.sshd.client.channel.ClientChannelEvent;

/**
 * Runs commands one after another in one interactive shell, reading each command's output up to the
 * next prompt; stderr is merged into the output.
 */
public class ShellSshConnector extends SshConnector {

	private final List<ExpectExpression> expectedExpressions;

	private final ChannelShell channel;

	private final Reader reader;

	private Pattern prompt;

	/**
	 * Each readUntilPrompt sets this to the last line read, before checking it against the prompt;
	 * it is empty only until the first read completes.
	 */
	private String lastSeenPrompt = "";

	public ShellSshConnector(final SshConnectionConfig config, final PromptMode promptMode, final List<ExpectExpression> expectedExpressions)
			throws SshClientException {
		super(config);
		this.expectedExpressions = expectedExpressions;
		this.prompt = promptMode.prompt();
		try {
			channel = openChannel(session.createShellChannel());
			reader = new InputStreamReader(channel.getInvertedOut(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			// Stopping the client keeps the session opened by the superclass constructor from
			// staying open when construction fails.
			close();
			throw new CommandExecutionChannelOpenException("cannot open a shell on " + config.host(), e);
		}
		try {
			// Waits up to the connection timeout for the first prompt, answering login questions
			// from expectedExpressions; a shell that ends first raises
			// CommandExecutionIOException.
			readUntilPrompt(config.connectionTimeout(), expectedExpressions);
		} catch (CommandExecutionException e) {
			close();
			throw e;
		}
	}

	/**
	 * The output given back leaves out the echoed command line and the prompt; the exit code is null.
	 */
	@Override
	public Integer executeCommand(final String command, final Long timeout, final InteractiveSshCommandResponseGenerator generator,
			final List<ExpectExpression> expressions) throws CommandExecutionException {
		send(command);
		// Dropping carriage returns turns a pty's CRLF line ends into plain newlines.
		String output = readUntilPrompt(timeout, Stream.concat(expectedExpressions.stream(), expressions.stream()).toList()).replace("\r", "");
		// Cutting after the last newline removes the prompt, which readUntilPrompt leaves as the
		// final line; for example "show\nline1\nhost> " becomes "show\nline1\n".
		output = output.substring(0, output.lastIndexOf('\n') + 1);
		// A pty echoes the command line, so a first line that starts with the command is removed;
		// continuing the example, "show\nline1\n" becomes "line1\n".
		if (output.startsWith(command))
			output = output.substring(output.indexOf('\n') + 1);
		generator.append(output);
		return null;
	}

	/**
	 * Runs the command and waits for newPrompt, which is the shell's prompt from then on.
	 */
	public void changePrompt(final String command, final Long timeout, final Pattern newPrompt, final InteractiveSshCommandResponseGenerator generator,
			final List<ExpectExpression> expressions) throws CommandExecutionException {
		// The prompt is switched before the command is sent, so the read inside executeCommand
		// stops at newPrompt rather than the old prompt; if newPrompt never appears, the pattern
		// stays changed anyway.
		prompt = newPrompt;
		executeCommand(command, timeout, generator, expressions);
	}

	/**
	 * Sends the command and waits up to the timeout for the shell to end, without waiting for a prompt.
	 */
	public void terminateCommand(final String command, final Long timeout) throws CommandExecutionException {
		// A closed channel means the shell has already ended, so nothing is sent.
		if (!channel.isOpen())
			return;
		send(command);
		// Returns on the close or when the timeout passes, whichever comes first.
		channel.waitFor(EnumSet.of(ClientChannelEvent.CLOSED), timeout);
	}

	public String getLastSeenPrompt() {
		return lastSeenPrompt;
	}

	private void send(final String line) throws CommandExecutionIOException {
		try {
			writeLine(channel, line);
		} catch (IOException e) {
			throw new CommandExecutionIOException("cannot send " + line, e);
		}
	}

	private String readUntilPrompt(final long timeout, final List<ExpectExpression> expressions) throws CommandExecutionException {
		// The predicate sees all output read so far and accepts once the text after the last line
		// break matches the whole prompt; with the pattern .*> the output "ok\nrouter>" stops the
		// read.
		final String output = readOutput(channel, reader, expressions, timeout, text -> prompt.matcher(lastLine(text)).matches());
		lastSeenPrompt = lastLine(output);
		// A last line that does not match means readOutput stopped because the stream ended, so
		// the shell is reported as ended.
		if (!prompt.matcher(lastSeenPrompt).matches())
			throw new CommandExecutionIOException("the shell ended", null);
		return output;
	}

	/**
	 * Walks back from the end to the nearest CR or LF and returns what follows it; text ending in
	 * a line break gives an empty string, and text with none gives the whole text.
	 */
	private static String lastLine(final CharSequence text) {
		int start = text.length();
		while (start > 0 && text.charAt(start - 1) != '\n' && text.charAt(start - 1) != '\r')
			start--;
		return text.subSequence(start, text.length()).toString();
	}
}
