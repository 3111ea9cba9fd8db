package coldfusion.debugger.rds.handler;

import coldfusion.debugger.CFDebuggerLogger;
import coldfusion.debugger.CFJVMDebugManager;
import coldfusion.rds.RdsRequest;
import coldfusion.rds.RdsResponse;
import coldfusion.security.ESAPIUtils;

/**
 * Takes the IDE's RDS debugger requests and hands each to its handler. The debug manager, which
 * attaches to the server's JVM, is made at the first request that needs it.
 */
public class DebuggerRDSRequestManager {

	private String host;
	private String ctxRoot;
	private String canonicalCtxRoot;
	private int port;
	private String cfRoot;
	private int maxSessions;
	private CFJVMDebugManager dbgMgr = null;

	public DebuggerRDSRequestManager(String host, String ctxRoot, String canonicalCtxRoot, int port, String cfRoot,
			int maxSessions) {
		this.host = host;
		this.ctxRoot = ctxRoot;
		this.canonicalCtxRoot = canonicalCtxRoot;
		this.port = port;
		this.cfRoot = cfRoot;
		this.maxSessions = maxSessions;
	}

	/**
	 * Synchronized with close, so concurrent requests share one manager. After a close the next
	 * request that needs one makes a fresh one.
	 */
	private synchronized CFJVMDebugManager getDebugManager() throws Exception {
		if (dbgMgr == null) {
			dbgMgr = new CFJVMDebugManager(host, port, ctxRoot, canonicalCtxRoot, maxSessions);
		}
		return dbgMgr;
	}

	/**
	 * Dispatches on the first meta string: DBG_SERVER_INFO, DBG_START, DBG_STOP, DBG_REQUEST or
	 * DBG_EVENTS. Failures are answered as errors.
	 */
	public void processRequest(RdsRequest req, RdsResponse resp) {
		try {
			String command = req.getMetaString(0);
			if ("DBG_SERVER_INFO".equals(command)) {
				// Server info is answered without making the debug manager, so it needs no
				// attachment to the server's JVM.
				DebugServerHandler.handleServerInfoRequest(req, resp, port, host, cfRoot, ctxRoot, maxSessions);
			} else if ("DBG_START".equals(command)) {
				resp.addMetaData(getDebugManager().startSession());
			} else if ("DBG_STOP".equals(command)) {
				getDebugManager().stopSession(req.getMetaString(1));
			} else if ("DBG_REQUEST".equals(command)) {
				DebugCommandHandler.handleRequest(req, resp, getDebugManager());
			} else if ("DBG_EVENTS".equals(command)) {
				DebugEventsHandler.handleRequest(req, resp, getDebugManager());
			} else {
				// The unknown command is HTML-encoded before it is echoed in the error text.
				resp.setError(new IllegalArgumentException("Unknown debugger request " + ESAPIUtils.encodeForHTML(command, false)));
			}
		} catch (Exception e) {
			// Covers failures to attach when the manager is first made, not just handler failures.
			CFDebuggerLogger.log(e);
			resp.setError(e);
		}
	}

	/**
	 * Ends every session and lets go of the server's JVM; cfShuttingDown tells that the server
	 * itself is going away.
	 */
	public synchronized void close(boolean cfShuttingDown) {
		if (dbgMgr != null) {
			dbgMgr.close(cfShuttingDown);
			// Cleared so a later request builds a new manager instead of using the closed one.
			dbgMgr = null;
		}
	}
}
