/*
 * Starts the built jar in a child JVM for each case and compares its exit code and merged output
 * with the expected text, against the snmpd that TestAgent runs. The expected codes are 0 on
 * success, 1 on argument errors and 2 on failed requests.
 */
package com.drarilor.matsya.snmp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * Runs the packaged jar as its users do, against the test snmpd.
 */
@ExtendWith(TestAgent.class)
class SNMPCliMainIT {

	private static final String SYS_NAME = "1.3.6.1.2.1.1.5.0";

	/** The exit code, then standard output and error together. */
	private static String run(String... args) throws Exception {
		// Uses the same Java installation that runs the tests.
		String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		List<String> command = new ArrayList<>(Arrays.asList(java, "-jar", "target/matsya-module-snmpclient.jar"));
		command.addAll(Arrays.asList(args));
		// Error output is merged into the same stream and read to its end before waitFor, so
		// exception messages appear in the result.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// Trimmed, so a run that prints nothing gives "0\n", as in the v1 walk past the end.
		String output = new String(process.getInputStream().readAllBytes()).trim();
		return process.waitFor() + "\n" + output;
	}

	@Test
	void getOverV1AndV2c() throws Exception {
		assertEquals("0\nmatsya-test", run("-v1", "-host:127.0.0.1", "-community:public", "-get:" + SYS_NAME));
		// No host or community is given here, so this case expects the CLI's defaults to reach the
		// test agent.
		assertEquals("0\nmatsya-test", run("-v2c", "-get:" + SYS_NAME));
	}

	@Test
	void getNext() throws Exception {
		// "-v2" is expected to be accepted like "-v2c"; the answer is the object following
		// sysName.
		assertEquals("0\n1.3.6.1.2.1.1.6.0;test-lab", run("-v2", "-getNext:" + SYS_NAME));
	}

	@Test
	void walk() throws Exception {
		assertEquals("0\n1.3.6.1.4.1.2021.2.1.2.1;init\n1.3.6.1.4.1.2021.2.1.2.2;snmpd",
				run("-v2c", "-walk:1.3.6.1.4.1.2021.2.1.2"));
		// Past the agent's last object, v1 answers noSuchName: the walk ends empty.
		assertEquals("0\n", run("-v1", "-walk:1.3.6.1.9"));
	}

	@Test
	void v3() throws Exception {
		assertEquals("0\nmatsya-test", run("-v3", "-authType:MD5", "-username:md5user", "-password:md5password",
				"-privType:DES", "-privPassword:despassword", "-get:" + SYS_NAME));
		// Lower-case types and an empty context name are expected to work too.
		assertEquals("0\nmatsya-test", run("-v3", "-authType:sha", "-username:shauser", "-password:shapassword",
				"-privType:aes", "-privPassword:aespassword", "-contextName:", "-get:" + SYS_NAME));
		// A wrong password ends in exit code 2 with the text reportText derives from the agent's
		// usmStats report.
		assertEquals("2\nException: Agent report: wrong digest (authentication password)", run("-v3", "-authType:SHA",
				"-username:shauser", "-password:wrongpassword", "-get:" + SYS_NAME));
	}

	@Test
	void retryIntervals() throws Exception {
		// The agent ignores a community it doesn't know.
		String result = run("-v2c", "-community:unknown", "-retryIntervals:100,100", "-get:" + SYS_NAME);
		// Two sends of 100 ms each; only the start and end are checked because the message
		// contains the target address.
		assertTrue(result.startsWith("2\nException: ") && result.endsWith("timed out"), result);
	}

	@Test
	void argumentErrors() throws Exception {
		assertTrue(run("-h").startsWith("0\nUsage:\njava -jar matsya-module-snmpclient.jar -v1|-v2 "));
		assertTrue(run("-v2c").startsWith("1\nNo action specified."));
		assertTrue(run("-get:1").startsWith("1\nBad OID: 1"));
		// The trailing comma leaves an empty element, which shows in the message.
		assertTrue(run("-retryIntervals:500,", "-get:" + SYS_NAME).startsWith("1\nBad retryIntervals: [500, ]"));
		assertTrue(run("-v4", "-get:" + SYS_NAME).startsWith("1\nUnknown option: -v4"));
		assertTrue(run("-v3", "-authType:SHA1", "-get:" + SYS_NAME).startsWith("1\nInvalid authentication type: SHA1"));
		assertTrue(run("-v3", "-username:noauthuser", "-privType:DES", "-privPassword:despassword", "-get:" + SYS_NAME)
				.startsWith("1\nIllegal combination of arguments: "));
	}
}
