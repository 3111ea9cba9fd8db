/*
 * Stand-in for the host server's Cast: the conversion of a template value to a boolean.
 */
package coldfusion.runtime;

public class Cast {

	/** Boolean, yes/no, true/false (any case) or a number, non-zero being true. */
	public static boolean _boolean(Object o) {
		if (o instanceof Boolean) {
			return ((Boolean) o).booleanValue();
		}
		if (o instanceof Number) {
			return ((Number) o).doubleValue() != 0;
		}
		if (o instanceof String) {
			String s = ((String) o).trim();
			if (s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("true")) {
				return true;
			}
			if (s.equalsIgnoreCase("no") || s.equalsIgnoreCase("false")) {
				return false;
			}
			try {
				return Double.parseDouble(s) != 0;
			} catch (NumberFormatException e) {
				// not a number either
			}
		}
		throw new ApplicationException("The value " + o + " cannot be converted to a boolean");
	}
}
