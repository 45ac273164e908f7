/*
 * Base of the connectors. The constructor starts an Apache MINA SSHD client with the configured
 * server key verifier, then connects, adds the password and key identities and authenticates, each
 * step bounded by the connection timeout; failures are mapped to specific SshClientException
 * subclasses. Subclasses open channels through openChannel, read them with readOutput, which
 * answers expect expressions and enforces a deadline, and send input with writeLine. The same
 * session also serves SCP or SFTP file transfer, chosen by the configuration, and direct-tcpip
 * tunnels. close stops the client that owns the session.
 */
package com.daldatix.server.utils.ssh;

import com.daldatix.ssh.CommandExecutionException;
import com.daldatix.ssh.CommandExecutionIOException;
import com.daldatix.ssh.CommandExecutionTimeoutException;
import com.daldatix.ssh.FileAttributes;
import com.daldatix.ssh.FileTransferProtocol;
import com.daldatix.ssh.InteractiveSshCommandResponseGenerator;
import com.daldatix.ssh.RemoteChannel;
import com.daldatix.ssh.SshClientException;
import com.daldatix.ssh.SshClientOpenConnectionException;
import com.daldatix.ssh.SshConnectionTimeoutException;
import com.daldatix.ssh.SshHostkeyVerificationFailureException;
import com.daldatix.ssh.shell.ExpectExpression;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.util.List;
import java.util.concurrent.TimeoutException;
import java.util.function.Predicate;
import java.util.regex.Matcher;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.channel.ChannelDirectTcpip;
import org.apache.sshd.client.channel.ClientChannel;
import org.apache.sshd.client.channel.PtyCapableChannelSession;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.NamedResource;
import org.apache.sshd.common.SshConstants;
import org.apache.sshd.common.SshException;
import org.apache.sshd.common.channel.ChannelPipedInputStream;
import org.apache.sshd.common.config.keys.FilePasswordProvider;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.util.net.SshdSocketAddress;
import org.apache.sshd.common.util.security.SecurityUtils;
import org.apache.sshd.scp.client.ScpClient;
import org.apache.sshd.scp.client.ScpClientCreator;
import org.apache.sshd.scp.common.helpers.ScpTimestampCommandDetails;
import org.apache.sshd.sftp.client.SftpClientFactory;

/**
 * One logged-in SSH session to a device. The constructor connects and logs in, so a connector that
 * exists is connected; subclasses run commands over the session.
 */
public abstract class SshConnector {

	protected final SshConnectionConfig config;

	/**
	 * Set once by the constructor; subclasses open all their channels on it.
	 */
	protected final ClientSession session;

	/**
	 * Owned by this connector; close and a failed constructor stop it.
	 */
	private final SshClient client;

	protected SshConnector(final SshConnectionConfig config) throws SshClientException {
		this.config = config;
		this.client = SshClient.setUpDefaultClient();
		// The verifier is installed before start and connect, so it is in place when the server
		// key arrives.
		client.setServerKeyVerifier(config.serverKeyVerifier());
		client.start();
		try {
			// connect and getSession wait at most connectionTimeout ms; the session is not yet
			// authenticated at this point.
			session = client.connect(config.username(), config.host(), config.port()).verify(config.connectionTimeout()).getSession();
			if (config.password() != null)
				session.addPasswordIdentity(config.password());
			// The key text is parsed into key pairs, using the passphrase for an encrypted key,
			// and every pair found is added; a password may have been added as well.
			if (config.key() != null)
				for (final KeyPair keyPair : SecurityUtils.loadKeyPairIdentities(null, NamedResource.ofName("key"),
						new ByteArrayInputStream(config.key().getBytes(StandardCharsets.UTF_8)), FilePasswordProvider.of(config.passphrase())))
					session.addPublicKeyIdentity(keyPair);
			session.auth().verify(config.connectionTimeout());
		} catch (IOException | GeneralSecurityException e) {
			// Stopping the client here leaves no started client behind once the constructor
			// throws.
			client.stop();
			throw connectFailure(e);
		}
	}

	/**
	 * Walks the cause chain from the outer exception inward, testing each cause for a host key
	 * rejection, then a connection failure, then a timeout, and the first hit decides the result.
	 * For example, an IOException wrapping a ConnectException gives
	 * SshClientOpenConnectionException. When no cause matches, a plain SshClientException is
	 * returned.
	 */
	private SshClientException connectFailure(final Exception e) {
		final String target = config.host() + ":" + config.port();
		for (Throwable cause = e; cause != null; cause = cause.getCause()) {
			if (cause instanceof SshException && ((SshException) cause).getDisconnectCode() == SshConstants.SSH2_DISCONNECT_HOST_KEY_NOT_VERIFIABLE)
				return new SshHostkeyVerificationFailureException("host key of " + target + " is not allowed", e);
			if (cause instanceof ConnectException || cause instanceof NoRouteToHostException || cause instanceof UnknownHostException)
				return new SshClientOpenConnectionException("cannot connect to " + target, e);
			if (cause instanceof TimeoutException)
				return new SshConnectionTimeoutException("no answer from " + target + " within " + config.connectionTimeout() + " ms", e);
		}
		return new SshClientException("SSH login to " + target + " failed", e);
	}

	/**
	 * Gives the command's exit code, or null when it has none.
	 */
	public abstract Integer executeCommand(String command, Long timeout, InteractiveSshCommandResponseGenerator generator,
			List<ExpectExpression> expressions) throws CommandExecutionException;

	/**
	 * Opens a session channel as the configuration asks, with stderr merged into its output.
	 */
	protected <C extends PtyCapableChannelSession> C openChannel(final C channel) throws IOException {
		// The pty settings are set before open so that they apply when the channel opens.
		channel.setUsePty(config.usePty());
		// A value of 0 or less leaves the library's number of pty lines.
		if (config.ptyLines() > 0)
			channel.setPtyLines(config.ptyLines());
		// With stderr merged, callers read everything from the one stream returned by
		// getInvertedOut.
		channel.setRedirectErrorStream(true);
		channel.open().verify(config.connectionTimeout());
		return channel;
	}

	/**
	 * Reads the channel's output until done accepts it or the output ends; on the way each expect
	 * expression that matches output it has not answered yet is answered.
	 */
	protected String readOutput(final ClientChannel channel, final Reader reader, final List<ExpectExpression> expressions, final long timeout,
			final Predicate<CharSequence> done) throws CommandExecutionException {
		final String timedOut = "no end of output within " + timeout + " ms";
		// One absolute deadline covers the whole read; each read below gets only the time that
		// remains.
		final long deadline = System.currentTimeMillis() + timeout;
		final StringBuilder output = new StringBuilder();
		final char[] buffer = new char[8192];
		// The offset in output just after the last answered match. Searches start here, so text
		// that was already answered is not answered again; all expressions share it.
		int answered = 0;
		try {
			// done is tested before the first read, so a predicate that already accepts empty text
			// returns an empty string without reading.
			while (!done.test(output)) {
				final long remaining = deadline - System.currentTimeMillis();
				if (remaining <= 0)
					throw new CommandExecutionTimeoutException(timedOut, null);
				((ChannelPipedInputStream) channel.getInvertedOut()).setTimeout(remaining);
				final int count = reader.read(buffer);
				// End of stream ends the loop even when done never accepted the output.
				if (count < 0)
					break;
				output.append(buffer, 0, count);
				// After every chunk, each expression is searched from answered onward. A hit moves
				// answered forward, so a later expression in the same pass only sees text after
				// it. For example, output "Password: " with pattern Password: matches up to 9, the
				// response is sent and answered becomes 9.
				for (final ExpectExpression expression : expressions) {
					final Matcher matcher = expression.pattern().matcher(output);
					if (matcher.find(answered)) {
						answered = matcher.end();
						writeLine(channel, expression.response());
					}
				}
			}
		} catch (SocketException e) {
			// The channel's stream reports an elapsed read timeout this way.
			throw new CommandExecutionTimeoutException(timedOut, e);
		} catch (IOException e) {
			throw new CommandExecutionIOException("reading command output failed", e);
		}
		return output.toString();
	}

	/**
	 * Appends a newline and flushes at once, so the remote side gets the whole line without
	 * waiting for more input.
	 */
	protected static void writeLine(final ClientChannel channel, final String line) throws IOException {
		channel.getInvertedIn().write((line + "\n").getBytes(StandardCharsets.UTF_8));
		channel.getInvertedIn().flush();
	}

	public String getServerVersion() {
		return session.getServerVersion();
	}

	/**
	 * The server's key as an OpenSSH public key line.
	 */
	public String getDeviceSshHostKey() {
		return PublicKeyEntry.toString(session.getServerKey());
	}

	public void copyFilesToServer(final List<String> sourceLocalFiles, final String remoteDir, final FileAttributes attr) throws IOException {
		// SCP sends each file into remoteDir under its local file name. With attr, the file is
		// read into memory and sent with the given permissions and with the local modification
		// time as both timestamps.
		if (config.fileTransferProtocol() == FileTransferProtocol.SCP) {
			final ScpClient scp = ScpClientCreator.instance().createScpClient(session);
			for (final String file : sourceLocalFiles) {
				final Path local = Paths.get(file);
				final String remote = remoteDir + "/" + local.getFileName();
				if (attr == null)
					scp.upload(local, remote);
				else {
					// With a time, SCP asks the server to keep the permissions too.
					final FileTime modified = Files.getLastModifiedTime(local);
					scp.upload(Files.readAllBytes(local), remote, attr.permissions(), new ScpTimestampCommandDetails(modified, modified));
				}
			}
			return;
		}
		// Any protocol other than SCP goes through SFTP; the SFTP file system is closed after the
		// loop.
		try (FileSystem sftp = SftpClientFactory.instance().createSftpFileSystem(session)) {
			for (final String file : sourceLocalFiles) {
				final Path remote = sftp.getPath(remoteDir, Paths.get(file).getFileName().toString());
				Files.copy(Paths.get(file), remote, StandardCopyOption.REPLACE_EXISTING);
				// The permissions are set after the copy and replace whatever the copy left.
				if (attr != null)
					Files.setPosixFilePermissions(remote, attr.permissions());
			}
		}
	}

	public void fetchFiles(final String destinationLocalDirectory, final List<String> remoteFiles) throws IOException {
		if (config.fileTransferProtocol() == FileTransferProtocol.SCP) {
			final ScpClient scp = ScpClientCreator.instance().createScpClient(session);
			for (final String remote : remoteFiles)
				scp.download(remote, Paths.get(destinationLocalDirectory, Paths.get(remote).getFileName().toString()));
			return;
		}
		try (FileSystem sftp = SftpClientFactory.instance().createSftpFileSystem(session)) {
			// Each file lands under its remote file name, and REPLACE_EXISTING means that two
			// remote files with the same name leave only the later one locally.
			for (final String remote : remoteFiles)
				Files.copy(sftp.getPath(remote), Paths.get(destinationLocalDirectory, Paths.get(remote).getFileName().toString()),
						StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/**
	 * Opens a TCP stream from the SSH server to host:port (direct-tcpip).
	 */
	public RemoteChannel getRemoteChannel(final String host, final int port) {
		try {
			// The originator given is localhost, and the server opens the connection to host:port
			// from its own side.
			final ChannelDirectTcpip channel = session.createDirectTcpipChannel(SshdSocketAddress.LOCALHOST_ADDRESS, new SshdSocketAddress(host, port));
			channel.open().verify(config.connectionTimeout());
			return new RemoteChannel(channel.getInvertedOut(), channel.getInvertedIn(), channel);
		} catch (IOException e) {
			// The IOException is wrapped in an unchecked exception because the method declares
			// none.
			throw new UncheckedIOException("cannot open a channel to " + host + ":" + port, e);
		}
	}

	public void close() {
		client.stop();
	}
}
