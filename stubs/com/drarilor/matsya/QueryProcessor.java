package com.drarilor.matsya;

import java.util.Map;

/**
 * Stand-in for the Matsya engine's query processor contract: the engine clones a registered
 * processor, hands it queries and releases it. Only what the SNMP module calls is here.
 */
public interface QueryProcessor extends Cloneable {

	QueryProcessor clone() throws CloneNotSupportedException;

	void cancelQueryProcessing(Map<String, Object> context);

	void executeQuery(String query, QueryResponse response, Map<String, Object> context);

	String getVersion();

	void releaseRessources(Map<String, Object> context);
}
