package com.daldatix.ssh.shell;

import java.util.regex.Pattern;

/**
 * When a command's output matches the pattern, the response is sent to it as one line.
 */
public record ExpectExpression(Pattern pattern, String response) {
}
