/*
 * Sends XML-tagged queries to SNMPQueryProcessor the way the engine does and checks the response
 * text, a SUCCESS or ERROR line followed by the result or message, against TestAgent's snmpd. Most
 * tests build a new processor for each query through query() and release it straight away. The
 * errors test also reuses one processor across good and bad queries, and engineCalls goes through
 * clone and the QueryProcessor interface.
 */
package com.drarilor.matsya.snmp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import com.drarilor.matsya.QueryProcessor;
import com.drarilor.matsya.QueryResponse;

/**
 * Hands queries to the processor as the engine does, against the test snmpd.
 */
@ExtendWith(TestAgent.class)
class SNMPQueryProcessorTest {

	/**
	 * Tag snippets that tests join into a full query; the leading dot in GET_SYS_NAME's OID is
	 * expected to be accepted.
	 */
	private static final String V2C = "<host>localhost</host><community>public</community><version>2</version>";
	private static final String GET_SYS_NAME = "<querytype>GET</querytype><oid>.1.3.6.1.2.1.1.5.0</oid>";

	/**
	 * JUnit makes a new test instance for each test method, so each test starts with an empty
	 * context.
	 */
	private final Map<String, Object> context = new HashMap<>();

	private String query(String query) {
		SNMPQueryProcessor processor = new SNMPQueryProcessor();
		QueryResponse response = new QueryResponse();
		processor.executeQuery(query, response, context);
		// Released after every query so no SNMP session stays open between queries.
		processor.releaseRessources(context);
		return response.toString();
	}

	@Test
	void get() {
		assertEquals("SUCCESS\nmatsya-test", query(V2C + GET_SYS_NAME));
	}

	@Test
	void getWithDetails() {
		assertEquals("SUCCESS\n1.3.6.1.2.1.1.6.0;test-lab;OCTET STRING",
				query(V2C + "<querytype>getWithDetails</querytype><oid>1.3.6.1.2.1.1.6.0</oid>"));
	}

	@Test
	void getNext() {
		assertEquals("SUCCESS\n1.3.6.1.2.1.1.6.0;test-lab", query(V2C + "<querytype>GETNEXT</querytype><oid>1.3.6.1.2.1.1.5.0</oid>"));
	}

	@Test
	void walk() {
		assertEquals("SUCCESS\n1.3.6.1.4.1.2021.2.1.2.1;init\n1.3.6.1.4.1.2021.2.1.2.2;snmpd",
				query(V2C + "<querytype>WALK</querytype><oid>1.3.6.1.4.1.2021.2.1.2</oid>"));
	}

	@Test
	void table() {
		assertEquals("SUCCESS\n1;init;\n2;snmpd;",
				query(V2C + "<querytype>TABLE</querytype><rootoid>.1.3.6.1.4.1.2021.2.1</rootoid><selectcolumns>1,2</selectcolumns>"));
	}

	@Test
	void v3() {
		assertEquals("SUCCESS\nmatsya-test", query("<host>localhost</host><version>3</version><authtype>md5</authtype>"
				+ "<authusername>md5user</authusername><authpassword>md5password</authpassword><privacytype>des</privacytype>"
				+ "<privacypassword>despassword</privacypassword><contextname></contextname>" + GET_SYS_NAME));
	}

	@Test
	void errors() {
		// A missing oid and an unsupported query type both answer "Bad query".
		assertEquals("ERROR\nBad query", query(V2C + "<querytype>GET</querytype>"));
		assertEquals("ERROR\nBad query", query(V2C + "<querytype>SET</querytype><oid>1.3.6.1.2.1.1.5.0</oid>"));
		// On a reused processor, a bad number neither runs the earlier query's values nor leaves
		// zeroed retry intervals behind.
		SNMPQueryProcessor processor = new SNMPQueryProcessor();
		// A good query, a non-numeric port, a non-numeric retry interval, then a good query again,
		// which must still succeed.
		for (String tags : new String[] {"", "<port>abc</port>", "<retryintervals>x,100</retryintervals>", ""}) {
			QueryResponse response = new QueryResponse();
			processor.executeQuery(V2C + tags + GET_SYS_NAME, response, context);
			assertEquals(tags.isEmpty() ? "SUCCESS\nmatsya-test" : "ERROR\nBad query", response.toString());
		}
		processor.releaseRessources(context);
		// The agent's noSuchObject value comes back as request's message, with the OID.
		assertEquals("ERROR\nnoSuchObject (1.3.6.1.2.1.1.99.0)", query(V2C + "<querytype>GET</querytype><oid>1.3.6.1.2.1.1.99.0</oid>"));
		String timeout = query("<host>localhost</host><community>unknown</community><version>2</version>"
				+ "<retryintervals>100,100</retryintervals>" + GET_SYS_NAME);
		// Matched with a pattern because the message contains the resolved address.
		assertTrue(timeout.matches("ERROR\nRequest to .* timed out"), timeout);
		// The column given as "a" is expected to appear as "A" in the message.
		assertEquals("ERROR\nIllegal Argument Exception: Column is not a number: A",
				query(V2C + "<querytype>TABLE</querytype><rootoid>1.3.6.1.4.1.2021.2.1</rootoid><selectcolumns>1,a</selectcolumns>"));
		// Privacy without authentication fails in the SNMPClient constructor, reported as an
		// Illegal State Exception.
		assertTrue(query("<host>localhost</host><version>3</version><authusername>noauthuser</authusername><privacytype>DES</privacytype>"
				+ "<privacypassword>despassword</privacypassword>" + GET_SYS_NAME).startsWith("ERROR\nIllegal State Exception: "));
	}

	@Test
	void engineCalls() throws Exception {
		// Goes through clone and the interface, as the engine does with a registered processor.
		QueryProcessor processor = new SNMPQueryProcessor().clone();
		assertEquals("2.0", processor.getVersion());
		QueryResponse response = new QueryResponse();
		PrintStream stderr = System.err;
		ByteArrayOutputStream debug = new ByteArrayOutputStream();
		// Debug output goes to stderr only while the property is set; the finally restores both,
		// so other tests run without it.
		System.setProperty("matsya.debug", "true");
		System.setErr(new PrintStream(debug, true));
		try {
			processor.executeQuery(V2C + GET_SYS_NAME, response, context);
		} finally {
			System.setErr(stderr);
			System.clearProperty("matsya.debug");
		}
		// Called after the query has finished, to check that cancelling then and releasing
		// afterwards leave the response as it was.
		processor.cancelQueryProcessing(context);
		processor.releaseRessources(context);
		assertEquals("SUCCESS\nmatsya-test", response.toString());
		assertTrue(debug.toString().contains("SNMP: Get 1.3.6.1.2.1.1.5.0"), debug.toString());
	}
}
