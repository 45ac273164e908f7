/*
 * Checks the date and datetime functions that DaldatixJawkExtension adds to Jawk. Each test runs a
 * one-line BEGIN script through Awk with user extensions enabled and compares what print writes.
 */
package daldatix.collector.jawk.ext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;

import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.sentrysoftware.jawk.Awk;
import org.sentrysoftware.jawk.jrt.IllegalAwkArgumentException;
import org.sentrysoftware.jawk.util.AwkSettings;
import org.sentrysoftware.jawk.util.ScriptSource;

class DaldatixJawkExtensionTest {

	@BeforeAll
	static void loadExtensionInUtc() {
		// Awk finds the extension class through this property, so it must be set before any script
		// runs.
		System.setProperty("jawk.extensions", DaldatixJawkExtension.class.getName());
		// Setting UTC as the default zone keeps the epoch second results independent of the
		// machine's zone.
		DateTimeZone.setDefault(DateTimeZone.UTC);
	}

	static String run(final String script) throws Exception {
		final AwkSettings settings = new AwkSettings();
		// Without this flag, the extension named in the property is not loaded.
		settings.setUserExtensions(true);
		settings.addScriptSource(new ScriptSource(ScriptSource.DESCRIPTION_COMMAND_LINE_SCRIPT, new StringReader(script), false));
		final ByteArrayOutputStream output = new ByteArrayOutputStream();
		// The print stream flushes itself, so the captured output is complete once invoke returns.
		settings.setOutputStream(new PrintStream(output, true));
		new Awk().invoke(settings);
		return output.toString();
	}

	@Test
	void givesEpochSecondsOfDatesInScripts() throws Exception {
		// date(1970, 1, " 2 ") accepts a padded string as the day and gives one day, 86400.
		// datetime with 0 h, 1 min and 5.9 s gives 60 + 5 = 65, so the fraction is dropped.
		assertEquals("86400 65\n", run("BEGIN { print date(1970, 1, \" 2 \"), datetime(1970, 1, 1, 0, 1, 5.9) }"));
		// A call with only year and month is rejected as an illegal argument.
		assertThrows(IllegalAwkArgumentException.class, () -> run("BEGIN { print date(1970, 1) }"));
	}
}
