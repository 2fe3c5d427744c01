/*
 * Builds one snmp4j session from the constructor arguments: a community target for v1 or v2c, or a
 * USM user and user target for v3. Every public query (get, getWithDetails, getNext, walk, table)
 * goes through request, which builds a plain or scoped PDU, sends it once per retry interval and
 * turns the answer into an SnmpResult, a null end-of-view marker or an IOException. walk and table
 * go through subtree, which chains GETNEXT requests from a root until an answer leaves that root.
 * The shared target's timeout is reset before each send, and the session stays open until
 * freeResources closes it.
 */
package com.drarilor.matsya.snmp;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.SNMP4JSettings;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.UserTarget;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityModels;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.SMIConstants;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * Synchronous SNMP v1, v2c or v3 client on one UDP session. Each request is sent once per retry
 * interval, waiting that many milliseconds for the answer, until one is answered.
 */
public class SNMPClient {

	/**
	 * Milliseconds, used when the constructor gets null: five sends, waiting
	 * 500+1000+2000+5000+5000 = 13500 ms in all before request throws "timed out".
	 */
	private static final int[] DEFAULT_RETRY_INTERVALS = {500, 1000, 2000, 5000, 5000};

	// What the usmStats counters (1.3.6.1.6.3.15.1.1.<n>.0) in a v3 report mean, by <n>.
	private static final String[] USM_REPORTS = {"", "unsupported security level", "not in time window",
			"unknown user name", "unknown engine ID", "wrong digest (authentication password)",
			"decryption error (privacy password)"};

	static {
		// snmp4j 3.x no longer registers these by default.
		SecurityProtocols protocols = SecurityProtocols.getInstance();
		protocols.addAuthenticationProtocol(new AuthMD5());
		protocols.addAuthenticationProtocol(new AuthSHA());
		protocols.addPrivacyProtocol(new PrivDES());
		protocols.addPrivacyProtocol(new PrivAES128());
		// Agents answer a wrong password with an unauthenticated report; take it rather than time out.
		SNMP4JSettings.setReportSecurityLevelStrategy(SNMP4JSettings.ReportSecurityLevelStrategy.noAuthNoPrivIfNeeded);
	}

	/**
	 * Not final because freeResources sets it to null, which is how a repeated freeResources call
	 * knows there is nothing left to close.
	 */
	private Snmp snmp;
	/**
	 * A CommunityTarget for v1/v2c or a UserTarget for v3; request checks which one it is to
	 * choose between a plain PDU and a ScopedPDU.
	 */
	private final Target<UdpAddress> target;
	private final int[] retryIntervals;
	/**
	 * Used only for v3, copied into every ScopedPDU; a null contextID leaves the PDU's context
	 * engine ID unset.
	 */
	private final String contextName;
	private final byte[] contextID;

	/**
	 * version 2 means v2c. community is read only for versions 1 and 2, the auth, privacy and
	 * context arguments only for 3, with "" meaning no authentication or no privacy. The host is
	 * resolved here, so an unknown host fails with UnknownHostException, an IOException, before
	 * any socket is opened.
	 */
	public SNMPClient(String host, int port, int version, int[] retryIntervals, String community,
			String authType, String authUsername, String authPassword,
			String privType, String privPassword, String contextName, byte[] contextID) throws IOException {
		this.retryIntervals = (retryIntervals == null) ? DEFAULT_RETRY_INTERVALS : retryIntervals;
		this.contextName = contextName;
		this.contextID = contextID;
		UdpAddress address = new UdpAddress(InetAddress.getByName(host), port);
		UsmUser user = null;
		if (version == 1 || version == 2) {
			CommunityTarget<UdpAddress> communityTarget = new CommunityTarget<>(address, new OctetString(community));
			communityTarget.setVersion(version == 1 ? SnmpConstants.version1 : SnmpConstants.version2c);
			target = communityTarget;
		} else if (version == 3) {
			OID authProtocol = authProtocol(authType);
			OID privProtocol = privProtocol(privType);
			int securityLevel;
			// USM privacy keys are derived only when there is authentication, so privacy without
			// authentication is rejected rather than turned into a lower level.
			if (authProtocol == null) {
				if (privProtocol != null) {
					throw new IllegalStateException("Privacy " + privType + " needs an authentication type");
				}
				securityLevel = SecurityLevel.NOAUTH_NOPRIV;
			} else {
				// For example, authType "SHA" with privType "" gives AUTH_NOPRIV, and "SHA" with
				// "AES" gives AUTH_PRIV.
				securityLevel = (privProtocol == null) ? SecurityLevel.AUTH_NOPRIV : SecurityLevel.AUTH_PRIV;
			}
			OctetString userName = new OctetString(authUsername);
			// A password is passed only when its protocol is set, so a password given without a
			// type is ignored.
			user = new UsmUser(userName, authProtocol, (authProtocol == null) ? null : new OctetString(authPassword),
					privProtocol, (privProtocol == null) ? null : new OctetString(privPassword));
			UserTarget<UdpAddress> userTarget = new UserTarget<>();
			userTarget.setAddress(address);
			userTarget.setVersion(SnmpConstants.version3);
			userTarget.setSecurityLevel(securityLevel);
			userTarget.setSecurityName(userName);
			target = userTarget;
		} else {
			throw new IllegalArgumentException("Unsupported SNMP version: " + version);
		}
		// Retries are ours, one send per interval.
		target.setRetries(0);

		// Responses reach send only once listen has started the transport, so listen has to stay
		// the last step, after the security models are in place.
		snmp = new Snmp(new DefaultUdpTransportMapping());
		if (user != null) {
			// A USM of this session's own rather than snmp4j's global one, so clients don't share users.
			MPv3 mpv3 = (MPv3) snmp.getMessageProcessingModel(MPv3.ID);
			// The USM uses the session's own local engine ID, with 0 engine boots.
			USM usm = new USM(SecurityProtocols.getInstance(), new OctetString(mpv3.getLocalEngineID()), 0);
			usm.addUser(user);
			mpv3.setSecurityModels(new SecurityModels().addSecurityModel(usm));
		}
		snmp.listen();
	}

	/**
	 * Matches exactly and is case-sensitive; any other non-empty value throws.
	 */
	private static OID authProtocol(String authType) {
		if (authType.isEmpty()) {
			return null;
		} else if (authType.equals("MD5")) {
			return AuthMD5.ID;
		} else if (authType.equals("SHA")) {
			return AuthSHA.ID;
		}
		throw new IllegalArgumentException("Unknown authentication type: " + authType);
	}

	private static OID privProtocol(String privType) {
		if (privType.isEmpty()) {
			return null;
		} else if (privType.equals("DES")) {
			return PrivDES.ID;
		} else if (privType.equals("AES")) {
			return PrivAES128.ID;
		}
		throw new IllegalArgumentException("Unknown privacy type: " + privType);
	}

	public String get(String oid) throws IOException {
		// request returns null only for GETNEXT, so a GET always yields a value here or throws.
		return request(PDU.GET, oid).value;
	}

	public String getWithDetails(String oid) throws IOException {
		SnmpResult result = request(PDU.GET, oid);
		// For example "1.3.6.1.2.1.1.6.0;test-lab;OCTET STRING": the answered OID, the value and
		// its SMI syntax name.
		return result.oid + ";" + result.value + ";" + result.type;
	}

	public String getNext(String oid) throws IOException {
		SnmpResult result = request(PDU.GETNEXT, oid);
		if (result == null) {
			throw new IOException("End of MIB view after " + oid);
		}
		// The OID returned is the next object's, not the one asked for.
		return result.oid + ";" + result.value;
	}

	public String walk(String oid) throws IOException {
		List<String> lines = new ArrayList<>();
		for (SnmpResult result : subtree(new OID(oid))) {
			lines.add(result.oid + ";" + result.value);
		}
		// An empty subtree gives the empty string.
		return String.join("\n", lines);
	}

	/**
	 * Rows in index order, holding the chosen columns' values in the order given, "" where a row
	 * lacks one.
	 */
	public List<List<String>> table(String rootOID, String[] columns) throws IOException {
		// Keyed by the row index as an OID, which compares subidentifier by subidentifier, so
		// index 2 sorts before 10 whatever order the cells arrive in.
		TreeMap<OID, List<String>> rows = new TreeMap<>();
		for (int i=0; i<columns.length; i++) {
			// Checked after trimming, so " 2" is accepted and "a" throws before any request is
			// sent.
			if (!columns[i].trim().matches("^[0-9]+$")) {
				throw new IllegalArgumentException("Column is not a number: " + columns[i]);
			}
			OID column = new OID(rootOID + "." + columns[i].trim());
			for (SnmpResult cell : subtree(column)) {
				// The index is what follows the column OID: a cell at <root>.2.7 in column "2"
				// lands in row 7. A new row starts with "" in every column, so a row that only
				// some columns reach keeps "" in the others.
				List<String> row = rows.computeIfAbsent(new OID(cell.oid).getSuffix(column),
						index -> new ArrayList<>(Collections.nCopies(columns.length, "")));
				row.set(i, cell.value);
			}
		}
		return new ArrayList<>(rows.values());
	}

	private List<SnmpResult> subtree(OID root) throws IOException {
		List<SnmpResult> results = new ArrayList<>();
		SnmpResult result = request(PDU.GETNEXT, root.toDottedString());
		// Stops at the first answer outside root or at the end of the view (null), so a root past
		// the agent's last object gives an empty list; each GETNEXT starts from the previous
		// answer's OID.
		while (result != null && new OID(result.oid).startsWith(root)) {
			results.add(result);
			result = request(PDU.GETNEXT, result.oid);
		}
		return results;
	}

	/**
	 * Sends one request for one OID. For GETNEXT, null means there is no next object (v1's
	 * noSuchName, v2's endOfMibView); every other answer that holds no value throws.
	 */
	private SnmpResult request(int type, String oid) throws IOException {
		PDU pdu;
		// v3 needs a ScopedPDU to carry the context name and engine ID.
		if (target instanceof UserTarget) {
			ScopedPDU scopedPDU = new ScopedPDU();
			scopedPDU.setContextName(new OctetString(contextName));
			if (contextID != null) {
				scopedPDU.setContextEngineID(new OctetString(contextID));
			}
			pdu = scopedPDU;
		} else {
			pdu = new PDU();
		}
		pdu.setType(type);
		pdu.add(new VariableBinding(new OID(oid)));

		// The constructor sets the target's own retries to 0, so each interval is one send with
		// that timeout, and a null response moves on to the next interval. With {100, 100} that is
		// two sends of 100 ms each before the timeout exception; an empty array sends nothing and
		// throws it at once.
		for (int interval : retryIntervals) {
			target.setTimeout(interval);
			PDU response = snmp.send(pdu, target).getResponse();
			if (response == null) {
				continue;
			}
			// Because of the report strategy set in the static block, a USM report comes back as a
			// response here and is turned into readable text.
			if (response.getType() == PDU.REPORT) {
				throw new IOException("Agent report: " + reportText(response.get(0)));
			}
			// v1 marks the end of the view with a noSuchName error status and v2 with an
			// endOfMibView value; both end a GETNEXT with null, while for a GET the noSuchName
			// status falls through to the throw below.
			if (type == PDU.GETNEXT && response.getErrorStatus() == PDU.noSuchName) {
				return null;
			}
			if (response.getErrorStatus() != PDU.noError) {
				throw new IOException(response.getErrorStatusText() + " (" + oid + ")");
			}
			VariableBinding binding = response.get(0);
			// Other exception values throw with the OID, for example "noSuchObject
			// (1.3.6.1.2.1.1.99.0)".
			if (binding.getVariable().isException()) {
				if (type == PDU.GETNEXT && binding.getVariable().getSyntax() == SMIConstants.EXCEPTION_END_OF_MIB_VIEW) {
					return null;
				}
				throw new IOException(binding.getVariable() + " (" + oid + ")");
			}
			SnmpResult result = new SnmpResult();
			result.oid = binding.getOid().toDottedString();
			result.value = binding.getVariable().toString();
			result.type = binding.getVariable().getSyntaxString();
			return result;
		}
		throw new IOException("Request to " + target.getAddress() + " timed out");
	}

	private static String reportText(VariableBinding binding) {
		OID oid = binding.getOid();
		OID usmStats = new OID("1.3.6.1.6.3.15.1.1");
		// Needs exactly two more subidentifiers, <n> and 0, with <n> inside the table:
		// 1.3.6.1.6.3.15.1.1.5.0 gives entry 5, "wrong digest (authentication password)". Any
		// other report is shown as the raw binding.
		if (oid.startsWith(usmStats) && oid.size() == usmStats.size() + 2 && oid.get(usmStats.size()) < USM_REPORTS.length) {
			return USM_REPORTS[oid.get(usmStats.size())];
		}
		return binding.toString();
	}

	public void freeResources() {
		// Called again by callers that already freed it, so the second call does nothing.
		if (snmp != null) {
			try {
				snmp.close();
			} catch (IOException e) {
				// Closing is all that is left to do.
			}
			snmp = null;
		}
	}
}
