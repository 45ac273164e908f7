package com.daldatix.ssh;

/**
 * The exit code is null when the shell execution method ran the command, since a shell reports none.
 */
public record SshCommandResponse(Integer exitCode, String output) {
}
