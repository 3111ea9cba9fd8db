package coldfusion.debugger.events;

import java.util.Map;

/**
 * A thread stopped where a page threw, keeping the thrown exception's class and message.
 */
public class CFExceptionBreakpointEvent extends CFDebugEvent {

	// EXCEPTION_CLASS and EXCEPTION_MESSAGE of the exception the page threw
	private Map exceptionInfo;

	public CFExceptionBreakpointEvent(String threadName, String sourcePath, int lineNumber, Map exceptionInfo) {
		super(threadName, sourcePath, lineNumber);
		this.exceptionInfo = exceptionInfo;
	}

	public Map getExceptionInfo() {
		return exceptionInfo;
	}
}
