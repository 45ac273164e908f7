/*
 * Holds the POSIX permissions applied to files copied to a server.
 */
package com.daldatix.ssh;

import java.nio.file.attribute.PosixFilePermission;
import java.util.Set;

public record FileAttributes(Set<PosixFilePermission> permissions) {
}
