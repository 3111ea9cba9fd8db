/*
 * Runs debugger commands sent over RDS against a CFJVMDebugManager. handleRequest takes the
 * session id from metadata slot 1 and a WDDX-encoded Vector of command maps from slot 2, then
 * hands each map in order to executeCommand, which dispatches on its COMMAND string to one helper.
 * Helpers pull their arguments out of the map with remove, so the map loses those keys. Query
 * commands each append a WDDX-encoded Vector to the response metadata. The first Throwable stops
 * the remaining commands and becomes the response error.
 */
package coldfusion.debugger.rds.handler;

import coldfusion.debugger.CFDebuggerLogger;
import coldfusion.debugger.CFJVMDebugManager;
import coldfusion.debugger.events.CFDebugEvent;
import coldfusion.debugger.events.CFStepEvent;
import coldfusion.rds.RdsRequest;
import coldfusion.rds.RdsResponse;
import coldfusion.rds.WddxUtils;
import coldfusion.security.ESAPIUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class DebugCommandHandler {

	/**
	 * Step depth codes passed to dbgMgr.step; the SYNC_* commands map onto them in executeCommand,
	 * e.g. SYNC_STEP_IN becomes depth 1.
	 */
	public static final int STEP_INTO = 1;
	public static final int STEP_OVER = 2;
	public static final int STEP_OUT = 3;
	
	/**
	 * Values matched against the COMMAND key of each command map; STEPOVER holds the text
	 * "STEP_OVER" and is unrelated to the int constant STEP_OVER.
	 */
	public static final String SET_BREAKPOINT = "SET_BREAKPOINT";
	public static final String UNSET_BREAKPOINT = "UNSET_BREAKPOINT";
	public static final String STEPOVER = "STEP_OVER";
	public static final String STEP_IN = "STEP_IN";
	public static final String STEPOUT = "STEP_OUT";
	public static final String CONTINUE = "CONTINUE";
	public static final String SET_SCOPE_FILTER = "SET_SCOPE_FILTER";
	public static final String SET_VARIABLE_VALUE = "SET_VARIABLE_VALUE";
	public static final String GET_CF_VARIABLES = "GET_CF_VARIABLES";
	public static final String GET_SINGLE_CF_VARIABLE = "GET_SINGLE_CF_VARIABLE";
	public static final String SET_WATCH_VARIABLES = "SET_WATCH_VARIABLES";
	public static final String UNSET_ALL_BREAKPOINTS = "UNSET_ALL_BREAKPOINTS";
	public static final String GET_OUTPUT = "GET_OUTPUT";
	public static final String SYNC_STEP_OVER = "SYNC_STEP_OVER";
	public static final String SYNC_STEP_IN = "SYNC_STEP_IN";
	public static final String SYNC_STEP_OUT = "SYNC_STEP_OUT";
	public static final String GLOBAL_BREAK_ON_EXCEPTION = "GLOBAL_BREAK_ON_EXCEPTION";
	public static final String SESSION_BREAK_ON_EXCEPTION = "SESSION_BREAK_ON_EXCEPTION";

	/**
	 * Returns 1 whether the commands succeed or fail; success or failure is reported only through
	 * resp.
	 */
	public static int handleRequest(RdsRequest req, RdsResponse resp, CFJVMDebugManager dbgMgr) {
		CFDebuggerLogger.log(req);

		String sessionId = req.getMetaString(1);
		String wddxString = req.getMetaString(2);

		try {
			// A payload that is not a Vector, or an element that is not a Map, fails its cast and
			// ends up as the response error below.
			Vector objs = (Vector) WddxUtils.readObject(wddxString);
			Iterator it = objs.iterator();

			while (it.hasNext()) {

				Map commandStruct = (Map) it.next();
				// Commands run in list order, and the effects of commands that finished before a
				// failing one are kept.
				executeCommand(sessionId, commandStruct, resp, dbgMgr);
			}

		} catch (Throwable e) {
			// The catch surrounds the whole loop, so one failing command skips every command after
			// it.
			resp.setError(e);
		}

		CFDebuggerLogger.log(resp);

		return 1;
	}

	public static void executeCommand(String sessionId, Map commandStruct, RdsResponse resp, CFJVMDebugManager dbgMgr)
			throws Throwable {
		// A map without a COMMAND key gives a null string, and switching on null throws
		// NullPointerException.
		String commandType = (String) commandStruct.get("COMMAND");
		switch (commandType) {
		case SET_BREAKPOINT:
			setBreakPoint(sessionId, commandStruct, dbgMgr);
			break;
		case UNSET_BREAKPOINT:
			unsetBreakPoint(sessionId, commandStruct, dbgMgr);
			break;
		case STEPOVER:
			stepOver(sessionId, commandStruct, dbgMgr);
			break;
		case STEP_IN:
			stepInto(sessionId, commandStruct, dbgMgr);
			break;
		case STEPOUT:
			stepOut(sessionId, commandStruct, dbgMgr);
			break;
		case CONTINUE:
			continueExecution(sessionId, commandStruct, dbgMgr);
			break;
		case SET_SCOPE_FILTER:
			setScopeFilter(sessionId, commandStruct, dbgMgr);
			break;
		case SET_VARIABLE_VALUE:
			setCFVariableValue(sessionId, commandStruct, dbgMgr);
			break;
		case GET_CF_VARIABLES:
			getCFVariables(sessionId, commandStruct, dbgMgr, resp);
			break;
		case GET_SINGLE_CF_VARIABLE:
			getSingleCFVariable(sessionId, commandStruct, dbgMgr, resp);
			break;
		case SET_WATCH_VARIABLES:
			setWatchVariableNames(sessionId, commandStruct, dbgMgr);
			break;
		case UNSET_ALL_BREAKPOINTS:
			unsetAllBreakpoints(sessionId, dbgMgr);
			break;
		case GET_OUTPUT:
			getCFOutput(sessionId, commandStruct, dbgMgr, resp);
			break;
		case SYNC_STEP_OVER:
			syncStep(sessionId, commandStruct, dbgMgr, STEP_OVER, resp);
			break;
		case SYNC_STEP_IN:
			syncStep(sessionId, commandStruct, dbgMgr, STEP_INTO, resp);
			break;
		case SYNC_STEP_OUT:
			syncStep(sessionId, commandStruct, dbgMgr, STEP_OUT, resp);
			break;
		case GLOBAL_BREAK_ON_EXCEPTION:
			setGlobalBreakOnException(commandStruct, dbgMgr, resp);
			break;
		case SESSION_BREAK_ON_EXCEPTION:
			setSessionBreakOnException(sessionId, commandStruct, dbgMgr, resp);
			break;
		default:
			// Unknown names are HTML-encoded into the exception message, which handleRequest then
			// places on the response.
			throw new NoSuchMethodException(ESAPIUtils.encodeForHTML(commandType, false));
		}
	}

	private static void setScopeFilter(String sessionId, Map commandStruct, CFJVMDebugManager dbgMgr) {
		String scopeNames = (String) commandStruct.remove("FILTER");
		dbgMgr.setScopeFilter(sessionId, scopeNames);
	}

	public static void setBreakPoint(String sessionId, Map commandStruct, CFJVMDebugManager dbgMgr) throws Throwable {
		String rdsFilePath = (String) commandStruct.remove("FILE");
		Double lineNum = (Double) commandStruct.remove("Y");
		dbgMgr.setBreakPoint(sessionId, rdsFilePath, lineNum.intValue());
	}

	public static void stepOver(String sessionId, Map commandStruct, CFJVMDebugManager dbgMgr) throws Throwable {
		String threadName = (String) commandStruct.remove("THREAD");
		dbgMgr.step(threadName, sessionId, STEP_OVER);
	}

	public static void stepInto(String sessionId, Map commandStruct, CFJVMDebugManager dbgMgr) throws Throwable {
		String threadName = (String) commandStruct.remove("THREAD");
		dbgMgr.step(threadName, sessionId, STEP_INTO);
	}

	public static void stepOut(String sessionId, Map commandStruct, CFJVMDebugManager dbgMgr) throws Throwable {
		String threadName = (String) commandStruct.remove("THREAD");
		dbgMgr.step(threadName, sessionId, STEP_OUT);
	}

	/**
	 * depth is one of STEP_INTO, STEP_OVER or STEP_OUT; the events this step produces are returned
	 * in the response instead of waiting for a later event poll.
	 */
	public static void syncStep(String sessionId, Map commandStruct, CFJVMDebugManager dbgMgr, int depth,
			RdsResponse resp) throws Throwable {
		String threadName = (String) commandStruct.remove("THREAD");
		ArrayList stepEvents = dbgMgr.step(threadName, sessionId, depth, true, 0L);
		// A null list means there is nothing to report, so no metadata is added.
		if (stepEvents == null)
			return;
		Vector vec = new Vector();
		Iterator it = stepEvents.iterator();
		while (it.hasNext()) {
			CFDebugEvent evt = (CFDebugEvent) it.next();
			// Only step events are kept. They are wrapped with DebugEventsHandler.wrapBasicEvent,
			// so they have the same map shape as polled events.
			if (evt instanceof CFStepEvent) {
				vec.add(DebugEventsHandler.wrapBasicEvent(evt));
			}
		}
		// If the list held no step event, the response gets no metadata at all rather than an
		// empty Vector.
		if (vec.size() == 0) {
			return;
		}
		String wddxString = WddxUtils.writeObject(vec);
		resp.addMetaData(wddxString);

	}

	private static void continueExecution(String sessionId, Map commandStruct, CFJVMDebugManager dbgMgr)
			throws Throwable {
		String threadName = (String) commandStruct.remove("THREAD");
		dbgMgr.resumeExecution(sessionId, threadName);
	}

	private static void setCFVariableValue(String sessionId, Map commandStruct, CFJVMDebugManager dbgMgr)
			throws Throwable {
		String threadName = (String) commandStruct.remove("THREAD");
		String varName = (String) commandStruct.remove("VARIABLE_NAME");
		String value = (String) commandStruct.remove("VARIABLE_VALUE");
		dbgMgr.setCFVariableValue(sessionId, threadName, varName, value);
	}

	private static void getCFVariables(String sessionId, Map commandStruct, CFJVMDebugManager dbgMgr, RdsResponse resp)
			throws Throwable {
		String threadName = (String) commandStruct.remove("THREAD");
		// The whole variables map becomes the single element of the Vector written to the
		// response.
		HashMap cfVars = dbgMgr.getCFVariables(sessionId, threadName);
		Vector vec = new Vector();
		vec.add(cfVars);
		String wddxString = WddxUtils.writeObject(vec);
		resp.addMetaData(wddxString);
	}

	private static void getSingleCFVariable(String sessionId, Map commandStruct, CFJVMDebugManager dbgMgr,
			RdsResponse resp) throws Throwable {
		String threadName = (String) commandStruct.remove("THREAD");
		String varName = (String) commandStruct.remove("VARIABLE_NAME");
		HashMap cfVars = dbgMgr.getSingleCFVariable(sessionId, threadName, varName);
		Vector vec = new Vector();
		vec.add(cfVars);
		String wddxString = WddxUtils.writeObject(vec);
		resp.addMetaData(wddxString);
	}

	private static void setWatchVariableNames(String sessionId, Map commandStruct, CFJVMDebugManager dbgMgr)
			throws Throwable {
		// Each WATCH entry is turned into a string with toString; a missing WATCH key fails on
		// size().
		Vector watchVarsObj = (Vector) commandStruct.remove("WATCH");
		String[] watchVars = new String[watchVarsObj.size()];
		for (int i = 0; i < watchVarsObj.size(); i++) {
			watchVars[i] = watchVarsObj.get(i).toString();
		}
		// Clears any keys left in the command map before the names are handed to the manager.
		commandStruct.clear();
		dbgMgr.setWatchVariables(sessionId, watchVars);
	}

	private static void unsetBreakPoint(String sessionId, Map commandStruct, CFJVMDebugManager dbgMgr)
			throws Throwable {
		String rdsFilePath = (String) commandStruct.remove("FILE");
		Double lineNum = (Double) commandStruct.remove("Y");
		dbgMgr.removeBreakpoint(sessionId, rdsFilePath, lineNum.intValue());
	}

	private static void unsetAllBreakpoints(String sessionId, CFJVMDebugManager dbgMgr) throws Throwable {
		dbgMgr.removeallBreakpoints(sessionId);
	}

	private static void getCFOutput(String sessionId, Map commandStruct, CFJVMDebugManager dbgMgr, RdsResponse resp)
			throws Throwable {
		String threadName = (String) commandStruct.remove("THREAD");
		// A missing BODY_ONLY means false; a present value must be a Boolean or the cast throws.
		Object obj = commandStruct.remove("BODY_ONLY");
		boolean bodyOnly = false;
		if (obj != null) {
			if ((Boolean) obj)
				bodyOnly = true;
		}
		String cfOutput = dbgMgr.getCFOutput(sessionId, threadName, bodyOnly);
		Vector vec = new Vector();
		HashMap outputMap = new HashMap();
		// The output text is returned under the key CF_OUTPUT in a one-element Vector.
		outputMap.put("CF_OUTPUT", cfOutput);
		vec.add(outputMap);
		String wddxString = WddxUtils.writeObject(vec);
		resp.addMetaData(wddxString);
	}

	private static void setSessionBreakOnException(String sessionId, Map commandStruct, CFJVMDebugManager dbgMgr,
			RdsResponse resp) throws Throwable {
		Object obj = commandStruct.remove("BREAK_ON_EXCEPTION");
		boolean doBreak = false;
		if (obj != null) {
			if ((Boolean) obj)
				doBreak = true;
		}
		// Session-scoped overload; setGlobalBreakOnException below calls the overload without a
		// session id.
		dbgMgr.setBreakOnException(sessionId, doBreak);
	}

	private static void setGlobalBreakOnException(Map commandStruct, CFJVMDebugManager dbgMgr, RdsResponse resp)
			throws Throwable {
		Object obj = commandStruct.remove("BREAK_ON_EXCEPTION");
		boolean doBreak = false;
		if (obj != null) {
			if ((Boolean) obj)
				doBreak = true;
		}
		dbgMgr.setBreakOnException(doBreak);
	}
}
