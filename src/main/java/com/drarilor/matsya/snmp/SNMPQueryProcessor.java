/*
 * Runs SNMP queries whose text carries XML-style tags for host, port, version, credentials, query
 * type and OIDs. executeQuery first parses those tags into the instance's fields, then validates
 * and normalises them. It then builds an SNMPClient, runs the requested operation and appends to
 * the response a first line of SUCCESS or ERROR, followed by the result or the error text. Fields
 * keep their values between calls on the same instance, so a tag missing from one query leaves the
 * value from an earlier query in place. TABLE results are flattened into semicolon-separated rows.
 */
package com.drarilor.matsya.snmp;

import com.drarilor.matsya.MatsyaEngine;
import com.drarilor.matsya.QueryProcessor;
import com.drarilor.matsya.QueryResponse;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class SNMPQueryProcessor implements QueryProcessor {

	public static final String STATUS_SUCCESS = "SUCCESS";
	public static final String STATUS_ERROR = "ERROR";

	// SNMP Client
	private SNMPClient snmpClient = null;

	// Client common
	private String host = "";
	private int port = 161;
	private String community = "";
	private int version = 1;

	// Query type and OIDs
	private String queryType;
	private String OID = "";
	private String rootOID = "";
	private String selectColumns = "";
	/**
	 * Built from selectColumns by validateProperties, and only for TABLE queries.
	 */
	private String selectColumnArray[];

	// Security (SNMPv3)
	private String authType = "";
	private String authUsername = "";
	private String authPassword = "";
	private String privacyType = "";
	private String privacyPassword = "";
	private String contextName = "";
	/**
	 * Raw bytes of the contextid tag in the platform default charset; null until that tag has been
	 * seen.
	 */
	private byte[] contextID;

	/**
	 * Stays null unless a retryintervals tag with a non-empty value was parsed.
	 */
	private int[] retryIntervals = null;


	@Override
	public QueryProcessor clone() throws CloneNotSupportedException {
		// Object.clone makes a shallow copy, so the clone shares the array fields and any existing
		// snmpClient with this instance until they are reassigned.
		return (QueryProcessor) super.clone();
	}

	@Override
	public void cancelQueryProcessing(Map<String, Object> context) {
		// N/A
	}


	@Override
	public void executeQuery(String query, QueryResponse response, Map<String, Object> context) {
		// Validation runs only after a successful parse. Either failure gives just ERROR and "Bad
		// query", with no further detail.
		if (!parseQueryAndSetProperties(query) || !validateProperties()) {
			response.append(STATUS_ERROR + "\nBad query");
			return;
		}

		if (MatsyaEngine.getDebugMode()) {
			MatsyaEngine.debug("SNMP: Instantiating an SNMP Client for host=" + host +
					", port=" + port +
					", version=" + version +
					", community=" + community +
					", authType=" + authType +
					", authUsername=" + authUsername +
					", authPassword=" + (authPassword.isEmpty() ? "" : "********") +
					", privacyType=" + privacyType +
					", privacyPassword=" + (privacyPassword.isEmpty() ? "" : "********") +
					", contextName=" + contextName +
					", contextID=" + contextID +
					", retryIntervals=" + Arrays.toString(retryIntervals));
		}

		String clientResponse = "";

		try {
			MatsyaEngine.debug("SNMP: Initializing the client");

			// Both passwords go through MatsyaEngine.f2 before they reach the client; the other
			// settings are passed as validated.
			snmpClient =
					new SNMPClient(host, port, version, retryIntervals,
							community,
							authType, authUsername, MatsyaEngine.f2(authPassword),
							privacyType, MatsyaEngine.f2(privacyPassword),
							contextName, contextID);

			// validateProperties accepts only these five types, so exactly one branch runs.
			if (queryType.equals("GET")) {
				MatsyaEngine.debug("SNMP: Get " + OID);
				clientResponse = snmpClient.get(OID);
			} else if (queryType.equals("GETWITHDETAILS")) {	// Get with SNMP type
				MatsyaEngine.debug("SNMP: GetWithDetails " + OID);
				clientResponse = snmpClient.getWithDetails(OID);
			} else if (queryType.equals("GETNEXT")) {
				MatsyaEngine.debug("SNMP: GetNext " + OID);
				clientResponse = snmpClient.getNext(OID);
			} else if (queryType.equals("WALK")) {
				MatsyaEngine.debug("SNMP: Walk " + OID);
				clientResponse = snmpClient.walk(OID);
			} else if (queryType.equals("TABLE")) {
				MatsyaEngine.debug("SNMP: Table " + rootOID + ", columns=" + selectColumns);
				clientResponse = listToCSVString(snmpClient.table(rootOID, selectColumnArray));
			}

			response.append(STATUS_SUCCESS + "\n" + clientResponse);
		} catch (IllegalArgumentException e) {
			// Every failure still puts ERROR on the first line, followed by the exception text, so
			// callers can tell the outcome from the first line alone.
			response.append(STATUS_ERROR + "\nIllegal Argument Exception: " + e.getMessage());
			return;
		} catch (IllegalStateException e) {
			response.append(STATUS_ERROR + "\nIllegal State Exception: " + e.getMessage());
			return;
		} catch (Exception e) {
			response.append(STATUS_ERROR + "\n" + e.getMessage());
			return;
		} finally {
			// snmpClient is not cleared here, so a later releaseRessources calls freeResources on
			// the same client again.
			if (snmpClient != null) {
				snmpClient.freeResources();
			}
		}

	}

	/**
	 * Copies each tag found in the query into its field and leaves the fields of absent tags
	 * unchanged. A non-numeric port or version, or a bad retry interval, returns false. Fields
	 * assigned before the failing tag keep their new values.
	 */
	private boolean parseQueryAndSetProperties(String query) {
		String xmlValue;
		String lowerCaseQuery = query.toLowerCase();
		// A NumberFormatException stops parsing and makes the query a bad one.
		try {
			if ((xmlValue = MatsyaEngine.extractXMLValue(query, lowerCaseQuery, "host")) != null) {
				host = xmlValue;
			}
			if ((xmlValue = MatsyaEngine.extractXMLValue(query, lowerCaseQuery, "port")) != null) {
				port = Integer.parseInt(xmlValue);
			}
			if ((xmlValue = MatsyaEngine.extractXMLValue(query, lowerCaseQuery, "community")) != null) {
				community = xmlValue;
			}
			if ((xmlValue = MatsyaEngine.extractXMLValue(query, lowerCaseQuery, "version")) != null) {
				version = Integer.parseInt(xmlValue);
			}
			if (((xmlValue = MatsyaEngine.extractXMLValue(query, lowerCaseQuery, "retryintervals")) != null) && !xmlValue.isEmpty()) {
				// Same rules as the command line: up to 50 comma-separated entries, each trimmed
				// and at least 1. For example, "500,1000, 2000" gives {500, 1000, 2000}.
				String[] retryIntervalsStrings = xmlValue.split(",", 50);
				// Built aside so a bad entry keeps the intervals from before.
				int[] intervals = new int[retryIntervalsStrings.length];
				for (int i=0; i<retryIntervalsStrings.length; i++) {
					intervals[i] = Integer.parseInt(retryIntervalsStrings[i].trim());
					if (intervals[i] < 1) {
						throw new NumberFormatException("Retry intervals must be greater than zero");
					}
				}
				retryIntervals = intervals;
			}
			if ((xmlValue = MatsyaEngine.extractXMLValue(query, lowerCaseQuery, "querytype")) != null) {
				// The query type and the select columns are upper-cased, so "walk" matches WALK.
				queryType = xmlValue.toUpperCase();
			}
			if ((xmlValue = MatsyaEngine.extractXMLValue(query, lowerCaseQuery, "oid")) != null) {
				OID = xmlValue;
			}
			if ((xmlValue = MatsyaEngine.extractXMLValue(query, lowerCaseQuery, "rootoid")) != null) {
				rootOID = xmlValue;
			}
			if ((xmlValue = MatsyaEngine.extractXMLValue(query, lowerCaseQuery, "selectcolumns")) != null) {
				selectColumns = xmlValue.toUpperCase();
			}
			if ((xmlValue = MatsyaEngine.extractXMLValue(query, lowerCaseQuery, "authtype")) != null) {
				authType = xmlValue;
			}
			if ((xmlValue = MatsyaEngine.extractXMLValue(query, lowerCaseQuery, "authusername")) != null) {
				authUsername = xmlValue;
			}
			if ((xmlValue = MatsyaEngine.extractXMLValue(query, lowerCaseQuery, "privacytype")) != null) {
				privacyType = xmlValue;
			}
			if ((xmlValue = MatsyaEngine.extractXMLValue(query, lowerCaseQuery, "privacypassword")) != null) {
				privacyPassword = xmlValue;
			}
			if ((xmlValue = MatsyaEngine.extractXMLValue(query, lowerCaseQuery, "authpassword")) != null) {
				authPassword = xmlValue;
			}
			if ((xmlValue = MatsyaEngine.extractXMLValue(query, lowerCaseQuery, "contextname")) != null) {
				contextName = xmlValue;
			}
			if ((xmlValue = MatsyaEngine.extractXMLValue(query, lowerCaseQuery, "contextid")) != null) {
				contextID = xmlValue.getBytes();
			}
		} catch (NumberFormatException e) {
			return false;
		}
		return true;
	}

	/**
	 * Checks the parsed fields and normalises them in place: security types are upper-cased or
	 * cleared, and a leading dot is removed from the OID. Any exception returns false, such as
	 * queryType still being null because no querytype tag was ever given.
	 */
	private boolean validateProperties() {
		try {
			if (host.isEmpty()) {
				return false;
			}
			// Versions 1 and 2 need a community, version 3 uses the security fields, and any other
			// number is rejected.
			if (version == 1 || version == 2) {
				if (community.isEmpty()) {
					return false;
				}
			} else if (version == 3) {
				// Authentication
				authType = authType.toUpperCase();
				if (authType.equals("MD5") || authType.equals("SHA")) {
					if (authUsername.isEmpty() || authPassword.isEmpty()) {
						return false;
					}
				} else {
					// Any type other than MD5 or SHA, including empty or NONE, turns
					// authentication off and clears the password; the username is kept.
					authType = "";
					authPassword = "";
				}
				// Privacy
				privacyType = privacyType.toUpperCase();
				if (privacyType.equals("DES") || privacyType.equals("AES")) {
					if (privacyPassword.isEmpty()) {
						return false;
					}
				} else {
					// Likewise, any privacy type other than DES or AES turns privacy off and
					// clears its password.
					privacyType = "";
					privacyPassword = "";
				}
			} else {
				return false;
			}
			// Methods specific validation
			if (queryType.equals("GET") || queryType.equals("GETNEXT") || queryType.equals("WALK") || queryType.equals("GETWITHDETAILS")) {
				if (OID.isEmpty()) {
					return false;
				}
				if (OID.startsWith(".")) {
					OID = OID.substring(1);
				}
			} else if (queryType.equals("TABLE")) {
				if (rootOID.isEmpty() || selectColumns.isEmpty()) {
					return false;
				}
				if (rootOID.startsWith(".")) {
					rootOID = rootOID.substring(1);
				}
				// Keeps at most 256 column names; any further commas stay in the last name.
				selectColumnArray = selectColumns.split(",", 256);
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	@Override
	public String getVersion() {
		return "2.0";
	}

	@Override
	public void releaseRessources(Map<String, Object> context) {
		if (snmpClient != null) {
			snmpClient.freeResources();
		}
	}

	/**
	 * Each row's cells are joined with ";" and the row ends with ";\n", and trim drops the final
	 * newline. For example, [[a, b], [c]] gives "a;b;\nc;", and an empty list gives an empty
	 * string.
	 */
	private String listToCSVString(List<List<String>> data) {
		StringBuilder csv = new StringBuilder();
		for (List<String> dataElt : data) {
			csv.append(String.join(";", dataElt)).append(";\n");
		}
		return csv.toString().trim();
	}

}
