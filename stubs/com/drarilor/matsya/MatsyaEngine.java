package com.drarilor.matsya;

/**
 * Stand-in for the Matsya engine's static helpers, with only what the SNMP module calls.
 */
public class MatsyaEngine {

	/**
	 * Tags are found in the lowercased query and the value is cut from the original at the same
	 * place, so values keep their case. Null when the tag is absent.
	 */
	public static String extractXMLValue(String query, String lowerCaseQuery, String tag) {
		String open = "<" + tag + ">";
		int start = lowerCaseQuery.indexOf(open);
		if (start < 0) {
			return null;
		}
		start += open.length();
		int end = lowerCaseQuery.indexOf("</" + tag + ">", start);
		if (end < 0) {
			return null;
		}
		return query.substring(start, end);
	}

	public static boolean getDebugMode() {
		return Boolean.getBoolean("matsya.debug");
	}

	public static void debug(String message) {
		if (getDebugMode()) {
			System.err.println(message);
		}
	}

	/**
	 * The engine turns a stored password into the one to use here; this stand-in stores passwords
	 * as given.
	 */
	public static String f2(String password) {
		return password;
	}
}
