/*
 * Plain mutable holder for one OID with its value and type.
 */
package com.drarilor.matsya.snmp;

public class SnmpResult {

	public String oid = "";
	public String value = "";
	public String type = "";
}
