/*
 * Event for a thread stopped at a breakpoint, with its thread, source path and line.
 */
package coldfusion.debugger.events;

public class CFBreakpointEvent extends CFDebugEvent {

	public CFBreakpointEvent(String threadName, String sourcePath, int lineNumber) {
		super(threadName, sourcePath, lineNumber);
	}
}
