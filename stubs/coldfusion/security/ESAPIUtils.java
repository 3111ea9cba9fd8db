/*
 * Stand-in for the host server's ESAPIUtils: HTML encoding done here, without a library.
 */
package coldfusion.security;

public class ESAPIUtils {

	/** Escapes & < > " ' ; null stays null. The flag is part of the host's signature only. */
	public static String encodeForHTML(String s, boolean canonicalize) {
		if (s == null) {
			return null;
		}
		StringBuilder b = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': b.append("&amp;"); break;
				case '<': b.append("&lt;"); break;
				case '>': b.append("&gt;"); break;
				case '"': b.append("&quot;"); break;
				case '\'': b.append("&#x27;"); break;
				default: b.append(c);
			}
		}
		return b.toString();
	}
}
