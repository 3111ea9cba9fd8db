/*
 * Event for a thread stopped after a step, with its thread, source path and line.
 */
package coldfusion.debugger.events;

public class CFStepEvent extends CFDebugEvent {

	public CFStepEvent(String threadName, String sourcePath, int lineNumber) {
		super(threadName, sourcePath, lineNumber);
	}
}
