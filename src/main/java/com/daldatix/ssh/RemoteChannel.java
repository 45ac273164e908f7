package com.daldatix.ssh;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A TCP stream tunnelled through the SSH connection; closing it closes only the tunnel.
 */
public record RemoteChannel(InputStream inputStream, OutputStream outputStream, Closeable channel) implements Closeable {

	@Override
	public void close() throws IOException {
		channel.close();
	}
}
