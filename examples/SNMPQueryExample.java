import com.drarilor.matsya.QueryResponse;
import com.drarilor.matsya.snmp.SNMPQueryProcessor;

import java.util.HashMap;

/**
 * Does the Matsya engine's part: hands the query given as argument to the SNMP query processor
 * and prints its response.
 */
public class SNMPQueryExample {

	public static void main(String[] args) {
		SNMPQueryProcessor processor = new SNMPQueryProcessor();
		QueryResponse response = new QueryResponse();
		processor.executeQuery(args[0], response, new HashMap<>());
		System.out.println(response);
		processor.releaseRessources(new HashMap<>());
	}
}
