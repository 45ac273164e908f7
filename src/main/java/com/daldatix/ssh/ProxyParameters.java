package com.daldatix.ssh;

import com.daldatix.ssh.shell.ExpectExpression;

import java.util.List;
import java.util.regex.Pattern;

/**
 * How to reach the target from the SSH server's shell: the command to run there, the answers to its
 * questions and the target's prompt.
 */
public record ProxyParameters(String command, List<ExpectExpression> expectExpressions, Pattern prompt) {
}
