package coldfusion.debugger;

/**
 * Trace log of the debugger. It writes to standard error only: the launcher reads the debugger
 * program's first line of standard output for its start marker.
 */
public class CFDebuggerLogger {

	private static boolean enabled = false;

	public static void setEnabled(boolean b) {
		enabled = b;
	}

	public static void log(Object o) {
		if (!enabled) {
			return;
		}
		// printStackTrace() also writes to standard error, so standard output stays free for the
		// start marker.
		if (o instanceof Throwable) {
			((Throwable) o).printStackTrace();
		} else {
			System.err.println("[debugger] " + o);
		}
	}
}
