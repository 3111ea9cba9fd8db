/*
 * Answers an RDS poll for debugger events for one session. handleRequest reads optional fetch
 * flags from the request, falls back to a shared default flag map, and asks the manager for
 * pending events. Each event becomes a map, labelled by its EVENT key, through the wrap methods,
 * and the maps are written to the response as one WDDX Vector. The wrap methods are public, and
 * DebugCommandHandler.syncStep reuses wrapBasicEvent for step events.
 */
package coldfusion.debugger.rds.handler;

import coldfusion.debugger.CFDebuggerExceptions;
import coldfusion.debugger.CFDebuggerLogger;
import coldfusion.debugger.CFJVMDebugManager;
import coldfusion.debugger.events.CFBreakpointEvent;
import coldfusion.debugger.events.CFBreakpointSetEvent;
import coldfusion.debugger.events.CFDebugEvent;
import coldfusion.debugger.events.CFDisconnectEvent;
import coldfusion.debugger.events.CFExceptionBreakpointEvent;
import coldfusion.debugger.events.CFExceptionEvent;
import coldfusion.debugger.events.CFStepEvent;
import coldfusion.rds.RdsRequest;
import coldfusion.rds.RdsResponse;
import coldfusion.rds.WddxUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class DebugEventsHandler {

	public final static int EVENT_TIMEOUT = 0;

	/**
	 * Built once and shared by every poll that sends no flags; it asks for scopes and the CF
	 * trace.
	 */
	private static Map defaultEventFlagMap = getDefaultFetchFlags();

	public static int handleRequest(RdsRequest req, RdsResponse resp, CFJVMDebugManager dbgMgr) {

		CFDebuggerLogger.log(req);

		String sessionId = req.getMetaString(1);
		int metaCount = req.getMetaCount();
		Map flagMap = null;

		// Flags are read from slot 2 only when the request carries more than two metadata entries.
		if (metaCount > 2) {
			String wddxString = req.getMetaString(2);

			try {
				Object obj = WddxUtils.readObject(wddxString);

				// A parse failure or a payload that is not a Map leaves flagMap null, so the
				// defaults are used.
				if (obj instanceof Map) {
					flagMap = (Map) obj;
				}
			} catch (Exception e) {
				// ignore exception and read default event flags
			}
		}

		// use default flag map if request did not send one
		if (flagMap == null) {
			flagMap = defaultEventFlagMap;
		}

		try {
			ArrayList evts = dbgMgr.getDebuggerEvents(sessionId, flagMap, EVENT_TIMEOUT);

			// A null or empty result means nothing happened during the poll, so no metadata is added
			// to the response.
			if (evts == null || evts.isEmpty()) {
				// no events occurred during polling interval
				return 0;
			}

			Vector vec = new Vector();
			Iterator it = evts.iterator();

			while (it.hasNext()) {
				CFDebugEvent evt = (CFDebugEvent) it.next();
				// Checks run in this order, so an event matching an earlier type is wrapped by
				// that branch; an event matching none of them is dropped.
				if (evt instanceof CFStepEvent || evt instanceof CFBreakpointEvent) {

					// adding the event as a map
					vec.add(wrapBasicEvent(evt));
				} else if (evt instanceof CFDisconnectEvent) {
					vec.add(wrapDisconnectEvent((CFDisconnectEvent) evt));
				} else if (evt instanceof CFExceptionEvent) {
					vec.add(wrapExceptionEvent((CFExceptionEvent) evt));
				} else if (evt instanceof CFBreakpointSetEvent) {
					vec.add(wrapBreakpointSetEvent((CFBreakpointSetEvent) evt));
				} else if (evt instanceof CFExceptionBreakpointEvent) {
					vec.add(wrapExceptionBreakpointEvent((CFExceptionBreakpointEvent) evt));
				}
			}

			// call handleRequest recursively if no events were collected
			if (vec.size() == 0) {
				// When every event was filtered out, the request is polled again and its answer is
				// the response.
				return handleRequest(req, resp, dbgMgr);
			}

			String wddxString = WddxUtils.writeObject(vec);
			resp.addMetaData(wddxString);

		} catch (Throwable e) {
			CFDebuggerLogger.log(e);
			// Errors are logged and reported with a fixed message, and the method still returns 1;
			// only an empty poll returns 0.
			resp.setError("Error getting debug events", e);
		}

		CFDebuggerLogger.log(resp);
		return 1;
	}

	private static Map getDefaultFetchFlags() {
		HashMap flagMap = new HashMap();
		flagMap.put("SCOPES", Boolean.TRUE);
		flagMap.put("CF_TRACE", Boolean.TRUE);

		return flagMap;
	}

	public static Map wrapBasicEvent(CFDebugEvent evt) {
		HashMap map = new HashMap();

		// Sets the EVENT label from the first matching type; an event matching none of them gets
		// no EVENT key.
		if (evt instanceof CFBreakpointEvent) {
			map.put("EVENT", "BREAKPOINT");
		} else if (evt instanceof CFStepEvent) {
			map.put("EVENT", "STEP");
		} else if (evt instanceof CFExceptionBreakpointEvent) {
			map.put("EVENT", "EXCEPTION_BREAKPOINT");
		}

		map.put("THREAD", evt.getThreadName());
		map.put("SOURCE", evt.getSourcePath());
		map.put("LINE", new Integer(evt.getLineNumber()));
		HashMap scopes = evt.getScopes();
		HashMap watchVars = evt.getWatchVariables();
		List threads = evt.getVmThreads();

		if (scopes != null) {
			map.put("SCOPES", scopes);
		}
		if (watchVars != null) {
			map.put("WATCH", watchVars);
		}

		if (threads != null) {
			map.put("THREADS", threads);
		}

		// Element 0 holds the Java trace and is added only when non-null; element 1 is always
		// copied as CF_TRACE, even if it is null.
		Object[] stackTrace = evt.getJavaStackTrace();

		if (stackTrace != null) {
			if (stackTrace[0] != null) {
				map.put("JAVA_TRACE", stackTrace[0]);
			}

			map.put("CF_TRACE", stackTrace[1]);
		}

		return map;
	}

	public static Map wrapDisconnectEvent(CFDisconnectEvent evt) {
		HashMap map = new HashMap();
		map.put("EVENT", "CF_DISCONNECT");
		return map;
	}

	public static Map wrapExceptionEvent(CFExceptionEvent evt) {
		HashMap map = new HashMap();
		map.put("EVENT", "CF_DEBUGGER_EXCEPTION");
		Exception expObj = evt.getException();
		// The two specific type names are reported only for exceptions that also pass this
		// SetBreakpointFailedException check; those exceptions also carry the path and line
		// numbers.
		if (expObj instanceof CFDebuggerExceptions.SetBreakpointFailedException) {
			CFDebuggerExceptions.SetBreakpointFailedException e = (CFDebuggerExceptions.SetBreakpointFailedException) expObj;
			if(expObj instanceof CFDebuggerExceptions.InvalidBreakpointLocationException){
				map.put("EXCEPTION_TYPE", "InvalidBreakpointLocationException");
			}else if(expObj instanceof CFDebuggerExceptions.UnresolvedBreakpointLocationException){
				map.put("EXCEPTION_TYPE", "UnresolvedBreakpointLocationException");
			}else{
				map.put("EXCEPTION_TYPE", "SetBreakpointFailedException");
			}
			map.put("CFML_PATH", e.getCfmlPath());
			map.put("REQ_LINE_NUM", new Integer(e.getRequestedLineNum()));
			map.put("ACTUAL_LINE_NUM", new Integer(e.getActualBPLineNumber()));
		}else{
			// Any other exception is labelled by its fully qualified class name and gets no path
			// or line keys.
			map.put("EXCEPTION_TYPE", expObj.getClass().getName());
		}
		map.put("ERROR", expObj.getMessage());
		return map;
	}

	public static Map wrapBreakpointSetEvent(CFBreakpointSetEvent evt) {
		HashMap map = new HashMap();
		map.put("EVENT", "CF_BREAKPOINT_SET");
		map.put("CFML_PATH", evt.getCfmlPath());
		map.put("REQ_LINE_NUM", new Integer(evt.getRequestedLineNum()));
		map.put("ACTUAL_LINE_NUM", new Integer(evt.getActualLinenumber()));
		return map;
	}

	public static Map wrapExceptionBreakpointEvent(CFExceptionBreakpointEvent evt) {
		// wrapping the basic event
		Map eventMap = wrapBasicEvent(evt);

		// add exception specific information to the map
		eventMap.put("EVENT", "EXCEPTION_BREAKPOINT");
		Map exceptionInfo = evt.getExceptionInfo();

		eventMap.put("EXCEPTION_CLASS", exceptionInfo.get("EXCEPTION_CLASS"));
		eventMap.put("EXCEPTION_MESSAGE", exceptionInfo.get("EXCEPTION_MESSAGE"));

		return eventMap;
	}
}
