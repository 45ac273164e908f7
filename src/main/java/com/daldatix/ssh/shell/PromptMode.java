package com.daldatix.ssh.shell;

import java.util.regex.Pattern;

/**
 * The prompt must match the whole last line of the shell's output.
 */
public record PromptMode(Pattern prompt) {
}
