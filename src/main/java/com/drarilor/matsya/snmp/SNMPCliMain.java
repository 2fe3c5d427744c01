/*
 * Runs one SNMP get, get-next or walk from the command line and prints the result. main parses the
 * arguments into local settings and checks the action, the OID and the retry intervals. For -v3 it
 * then normalises and checks the authentication and privacy options, prompting on the console for
 * missing passwords. It builds an SNMPClient on port 161, runs the chosen action and prints its
 * string result to standard output. Bad input prints a message and the usage text and exits with
 * status 1; other client failures exit with 2.
 */
package com.drarilor.matsya.snmp;

import java.io.Console;
import java.io.File;
import java.net.URISyntaxException;
import java.util.Arrays;

public class SNMPCliMain {

	private static final int ACTION_GET = 1;
	private static final int ACTION_GETNEXT = 2;
	private static final int ACTION_WALK = 3;

	/**
	 * Jar file name shown in the usage text. It is taken from the path of the code source
	 * location, with a fixed name used when that location is not a valid URI.
	 */
	private static final String JAR_NAME;
	static {
		String myName;
		try {
			File me = new File(SNMPCliMain.class.
					getProtectionDomain().getCodeSource().getLocation().toURI().getPath());
			myName = me.getName();
		} catch (URISyntaxException e) {
			myName = "matsya-module-snmpclient.jar";
		}
		JAR_NAME = myName;
	}

	public static void main(String[] args) {

		// Parse command line arguments
		int snmpVersion = 1;
		String hostname = "localhost";
		String community = "public";
		String oid = null;
		int action = 0;

		// SNMPv3 authentication (optional) : authType="", "MD5" or "SHA"
		String authType = "";
		String authUsername = "";
		String authPassword = "";

		// SNMPv3 privacy (optional) : privType="", "DES" or "AES"
		String privType = "";
		String privPassword = "";
		String contextName = "";

		SNMPClient client = null;
		String[] retryIntervalsStrings = null;
		int[] retryIntervals = null;

		// Options are matched on the lower-cased argument, and each prefix is compared in its
		// lower-case form. Values are cut from the original argument, so hosts, communities and
		// passwords keep their case. Later options overwrite earlier ones: with -get:1.3 -walk:1.4
		// the walk on 1.4 runs.
		for (int i=0; i<args.length; i++) {
			String option = args[i];
			String lCaseOption = args[i].toLowerCase();
			if (lCaseOption.equals("-?") || lCaseOption.equals("/?") || lCaseOption.equals("-help") ||
					lCaseOption.equals("/help") || lCaseOption.equals("-h") || lCaseOption.equals("/h")) {
				usage();
				System.exit(0);
			} else if (lCaseOption.equals("-v1")) {
				snmpVersion = 1;
			} else if (lCaseOption.equals("-v2") || lCaseOption.equalsIgnoreCase("-v2c")) {
				snmpVersion = 2;
			} else if (lCaseOption.equals("-v3")) {
				snmpVersion = 3;
			} else if (lCaseOption.startsWith("-host:")) {
				hostname = option.substring("-host:".length());
			} else if (lCaseOption.startsWith("-community:")) {
				community = option.substring("-community:".length());
			} else if (lCaseOption.startsWith("-authType:".toLowerCase())) {
				// Auth and privacy types are upper-cased, so -authType:md5 matches the MD5 check
				// below.
				authType = option.substring("-authType:".length()).toUpperCase();
			} else if (lCaseOption.startsWith("-username:")) {
				authUsername = option.substring("-username:".length());
			} else if (lCaseOption.startsWith("-password:")) {
				authPassword = option.substring("-password:".length());
			} else if (lCaseOption.startsWith("-privType:".toLowerCase())) {
				privType = option.substring("-privType:".length()).toUpperCase();
			} else if (lCaseOption.startsWith("-privPassword:".toLowerCase())) {
				privPassword = option.substring("-privPassword:".length());
			} else if (lCaseOption.startsWith("-contextName:".toLowerCase())) {
				contextName = option.substring("-contextName:".length());
			} else if (lCaseOption.startsWith("-retryIntervals:".toLowerCase())) {
				// With a limit of 50 the split keeps at most 50 entries; any further commas stay
				// in the last entry, which then fails to parse.
				retryIntervalsStrings = option.substring("-retryIntervals:".length()).split(",", 50);
			} else if (lCaseOption.startsWith("-get:")) {
				action = ACTION_GET;
				oid = option.substring("-get:".length());
			} else if (lCaseOption.startsWith("-getNext:".toLowerCase())) {
				action = ACTION_GETNEXT;
				oid = option.substring("-getNext:".length());
			} else if (lCaseOption.startsWith("-walk:")) {
				action = ACTION_WALK;
				oid = option.substring("-walk:".length());
			} else {
				System.err.println("Unknown option: " + option + "\n");
				usage();
				System.exit(1);
			}
		}

		if (action == 0) {
			System.err.println("No action specified.\n");
			usage();
			System.exit(1);
		}
		// oid is set here because every action option sets it. The OID must be at least three
		// characters of only digits and dots: 1.3 passes, while 1. and 1.3.x fail.
		if (oid.length() < 3 || !oid.matches("^[0-9\\.]+$")) {
			System.err.println("Bad OID: " + oid + "\n");
			usage();
			System.exit(1);
		}

		// Parse retry intervals if available
		try {
			// Each entry is trimmed, so "500, 1000" gives {500, 1000}. A zero, negative or
			// non-numeric entry goes to the catch and exits. So does an empty value, which splits
			// into one empty string. Without the option retryIntervals stays null.
			if (retryIntervalsStrings != null) {
				retryIntervals = new int[retryIntervalsStrings.length];
				for (int i=0; i<retryIntervalsStrings.length; i++) {
					retryIntervals[i] = Integer.parseInt(retryIntervalsStrings[i].trim());
					if (retryIntervals[i] < 1) {
						throw new NumberFormatException("Retry intervals must be greater than zero");
					}
				}
			}
		} catch (NumberFormatException e) {
			System.err.println("Bad retryIntervals: " + Arrays.toString(retryIntervalsStrings) + "\n");
			usage();
			System.exit(1);
		}

		if (snmpVersion == 3) {
			// Authentication
			if (authType.equals("NONE")) {
				authType = "";
			}
			if (privType.equals("NONE")) {
				privType = "";
			}
			if (!authType.equals("MD5") && !authType.equals("SHA") && ! authType.isEmpty()) {
				System.err.println("Invalid authentication type: " + authType + "\n");
				usage();
				System.exit(1);
			}
			if (!authType.isEmpty()) {
				if (authUsername.isEmpty()) {
					System.err.println("Username is required for authentication type " + authType + "\n");
					usage();
					System.exit(1);
				}
				// When no password was given, the user is prompted if a console is attached;
				// without a console the password stays empty.
				if (authPassword.isEmpty()) {
					Console console = System.console();
					if (console != null) {
						authPassword = new String(console.readPassword(authUsername + "'s password: "));
					}
				}
			}
			// Privacy
			if (!privType.equals("DES") && !privType.equals("AES") && !privType.isEmpty()) {
				System.err.println("Invalid privacy type: " + privType + "\n");
				usage();
				System.exit(1);
			}
			// For privacy, a password still empty after the optional prompt ends the run with
			// status 1.
			if (!privType.isEmpty() && privPassword.isEmpty()) {
				Console console = System.console();
				if (console != null) {
					privPassword = new String(console.readPassword("Privacy password: "));
				}
				if (privPassword.isEmpty()) {
					System.err.println("Privacy password is required for privacy type " + privType + "\n");
					usage();
					System.exit(1);
				}
			}
		}

		try {
			// The port is always 161 here, and the final null is the context ID, which this tool
			// never sets.
			client = new SNMPClient(hostname, 161, snmpVersion, retryIntervals, community, authType, authUsername, authPassword,
					privType, privPassword, contextName, null);
			String result = "";
			if (action == ACTION_GET) {
				result = client.get(oid);
			} else if (action == ACTION_GETNEXT) {
				result = client.getNext(oid);
			} else if (action == ACTION_WALK) {
				result = client.walk(oid);
			} else {
				// Exits with status 3 for any action value not handled by the branches above.
				System.err.println("Unknown action.");
				System.exit(3);
			}
			System.out.println(result);
		} catch (IllegalArgumentException e) {
			// IllegalArgumentException and IllegalStateException from the client count as usage
			// errors and exit with 1. Any other exception exits with 2 without the usage text.
			System.err.println("Illegal Argument: " + e.getMessage() + "\n");
			usage();
			System.exit(1);
			return;
		} catch (IllegalStateException e) {
			System.err.println("Illegal combination of arguments: " + e.getMessage() + "\n");
			usage();
			System.exit(1);
			return;
		} catch (Exception e) {
			System.err.println("Exception: " + e.getMessage());
			System.exit(2);
			return;
		} finally {
			if (client != null) {
				client.freeResources();
			}
		}
		System.exit(0);
	}


	/**
	 * Prints the help text to standard output, while the error messages in main go to standard
	 * error.
	 */
	private static void usage() {
		System.out.println("Usage:");
		System.out.println("java -jar " + JAR_NAME + " -v1|-v2 [-host:<hostname>] [-community:<community>] " + "[-retryIntervals:<retryIntervals>] <action>");
		System.out.println("java -jar " + JAR_NAME + " -v3 [-host:<hostname>] " +
				"[-authType:<none|MD5|SHA> -username:<username> -password:<password>] " +
				"[-privType:<none|DES|AES> -privpassword:<privpassword>] " +
				"[-contextName:<contextName>] " +
				"[-retryIntervals:<retryIntervals>] <action>");
		System.out.println();
		System.out.println("Where <action> can be:");
		System.out.println("-get:<OID>");
		System.out.println("-getNext:<OID>");
		System.out.println("-walk:<OID>");
		System.out.println();
		System.out.println("and <retryIntervals> is a comma-separated list of retry intervals in milliseconds. Default is: 500,1000,2000,5000,5000.");
		System.out.println();
	}
}
