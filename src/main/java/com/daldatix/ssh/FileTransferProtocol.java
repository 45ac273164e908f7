/*
 * Names the two ways files are copied: SCP or SFTP.
 */
package com.daldatix.ssh;

public enum FileTransferProtocol {
	SCP,
	SFTP
}
