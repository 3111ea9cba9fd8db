/*
 * Stand-in for the host server's CFPage: the list function the debugging service calls, and the
 * base class of template pages, whose scopes and output buffer the line debugger reads.
 */
package coldfusion.runtime;

import java.util.HashMap;
import java.util.Map;

public abstract class CFPage {

	public Map VARIABLES = new HashMap();
	public Map URL = new HashMap();
	public StringBuffer out = new StringBuffer();

	public abstract void runPage() throws Exception;

	/**
	 * Returns the 1-based position of value in the comma separated list, ignoring case, or 0.
	 */
	public static int ListFindNoCase(String list, String value) {
		String[] items = list.split(",");
		for (int i = 0; i < items.length; i++) {
			if (items[i].trim().equalsIgnoreCase(value)) {
				return i + 1;
			}
		}
		return 0;
	}
}
