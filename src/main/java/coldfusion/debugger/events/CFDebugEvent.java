package coldfusion.debugger.events;

import java.util.HashMap;
import java.util.List;

/**
 * A debugger event queued to a session. The location parts are unset for events that happen on
 * no thread, and the scopes, watch values, threads and traces are filled in only for the events
 * that stop a thread.
 */
public class CFDebugEvent {

	private String threadName;
	private String sourcePath;
	private int lineNumber;
	/**
	 * Keyed by scope name; the tests read a URL variable from the scope held under "URL".
	 */
	private HashMap scopes;
	private HashMap watchVariables;
	private List vmThreads;
	// index 0 holds the Java trace text, index 1 the CF trace
	private Object[] javaStackTrace;

	public CFDebugEvent() {
	}

	public CFDebugEvent(String threadName, String sourcePath, int lineNumber) {
		this.threadName = threadName;
		this.sourcePath = sourcePath;
		this.lineNumber = lineNumber;
	}

	public String getThreadName() {
		return threadName;
	}

	public String getSourcePath() {
		return sourcePath;
	}

	public int getLineNumber() {
		return lineNumber;
	}

	public HashMap getScopes() {
		return scopes;
	}

	public void setScopes(HashMap scopes) {
		this.scopes = scopes;
	}

	public HashMap getWatchVariables() {
		return watchVariables;
	}

	public void setWatchVariables(HashMap watchVariables) {
		this.watchVariables = watchVariables;
	}

	public List getVmThreads() {
		return vmThreads;
	}

	public void setVmThreads(List vmThreads) {
		this.vmThreads = vmThreads;
	}

	/**
	 * Returns the array itself, so a caller that writes to it changes this event's traces.
	 */
	public Object[] getJavaStackTrace() {
		return javaStackTrace;
	}

	public void setJavaStackTrace(Object[] javaStackTrace) {
		this.javaStackTrace = javaStackTrace;
	}
}
