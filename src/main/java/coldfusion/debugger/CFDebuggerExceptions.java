package coldfusion.debugger;

/**
 * The exceptions the debugger reports to a session through CFExceptionEvent.
 */
public class CFDebuggerExceptions {

	/**
	 * Base of the breakpoint failures. actualBPLineNumber is -1 when no line was resolved, as in
	 * both subclasses.
	 */
	public static class SetBreakpointFailedException extends Exception {

		private String cfmlPath;
		private int requestedLineNum;
		private int actualBPLineNumber;

		public SetBreakpointFailedException(String message, String cfmlPath, int requestedLineNum, int actualBPLineNumber) {
			super(message);
			this.cfmlPath = cfmlPath;
			this.requestedLineNum = requestedLineNum;
			this.actualBPLineNumber = actualBPLineNumber;
		}

		public String getCfmlPath() {
			return cfmlPath;
		}

		public int getRequestedLineNum() {
			return requestedLineNum;
		}

		public int getActualBPLineNumber() {
			return actualBPLineNumber;
		}
	}

	/**
	 * The file has no code on or after the requested line.
	 */
	public static class InvalidBreakpointLocationException extends SetBreakpointFailedException {

		public InvalidBreakpointLocationException(String cfmlPath, int requestedLineNum) {
			super("No code on or after line " + requestedLineNum + " of " + cfmlPath, cfmlPath, requestedLineNum, -1);
		}
	}

	/**
	 * No class of the file is loaded yet; the breakpoint is set when one is.
	 */
	public static class UnresolvedBreakpointLocationException extends SetBreakpointFailedException {

		/**
		 * setBreakPoint still keeps such a breakpoint pending, so this reports a delay rather than
		 * a refusal.
		 */
		public UnresolvedBreakpointLocationException(String cfmlPath, int requestedLineNum) {
			super("No class of " + cfmlPath + " is loaded yet", cfmlPath, requestedLineNum, -1);
		}
	}
}
