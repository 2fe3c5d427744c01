package com.drarilor.matsya.snmp;

import java.io.File;
import java.io.IOException;

import org.junit.jupiter.api.extension.AfterAllCallback;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * Starts Debian's snmpd with the project's test configuration for a test class, and stops it.
 */
class TestAgent implements BeforeAllCallback, AfterAllCallback {

	private Process snmpd;

	@Override
	public void beforeAll(ExtensionContext context) throws Exception {
		File dir = new File("target/snmpd");
		dir.mkdirs();
		ProcessBuilder builder = new ProcessBuilder("snmpd", "-f", "-C", "-c", "src/test/resources/snmpd.conf",
				"-Lf", new File(dir, "snmpd.log").getPath());
		// Engine ID and users are kept here rather than in the system's folder.
		builder.environment().put("SNMP_PERSISTENT_DIR", dir.getAbsolutePath());
		snmpd = builder.redirectErrorStream(true).redirectOutput(new File(dir, "snmpd.out")).start();
		for (int i=0; i<50; i++) {
			SNMPClient client = new SNMPClient("127.0.0.1", 161, 2, new int[] {100}, "public", "", "", "", "", "", "", null);
			try {
				client.get("1.3.6.1.2.1.1.5.0");
				return;
			} catch (IOException e) {
				// Not listening yet.
			} finally {
				client.freeResources();
			}
		}
		throw new IllegalStateException("snmpd did not answer, see target/snmpd/snmpd.log");
	}

	@Override
	public void afterAll(ExtensionContext context) throws InterruptedException {
		snmpd.destroy();
		snmpd.waitFor();
	}
}
