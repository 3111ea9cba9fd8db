package coldfusion.debugger.events;

/**
 * Reports a debugger failure, such as a breakpoint that could not be set, to the session.
 */
public class CFExceptionEvent extends CFDebugEvent {

	private Exception exception;

	/**
	 * No thread or line is set; only the exception travels.
	 */
	public CFExceptionEvent(Exception exception) {
		this.exception = exception;
	}

	public Exception getException() {
		return exception;
	}
}
