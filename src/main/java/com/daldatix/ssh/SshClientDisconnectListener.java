/*
 * Callback that a client fires when its connection is dropped.
 */
package com.daldatix.ssh;

public interface SshClientDisconnectListener {

	void onClientDisconnect(SshClient client);
}
