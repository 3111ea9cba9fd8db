/*
 * Attaches to a running JVM through JDI's socket connector and runs line-debugging sessions
 * against it. The constructor places a breakpoint on the request-end hook and a class-prepare
 * request for CFPage, then starts a daemon thread in eventLoop. eventLoop passes each JDI event to
 * handle. Class prepares resolve pending breakpoints or add exception requests. Breakpoint, step
 * and exception events keep the thread suspended, record it in the owning session's held map, fill
 * a CFDebugEvent and queue it. Callers start a session, set breakpoints, poll getDebuggerEvents,
 * inspect or change variables of a held thread, step or resume it, then stop the session. Each
 * request carries the KIND, SESSION and BP properties to route its events; Session state is
 * guarded by the Session's monitor, the session map by this, and debuggee invocations by
 * invokeLock.
 */
package coldfusion.debugger;

import coldfusion.debugger.events.CFBreakpointEvent;
import coldfusion.debugger.events.CFBreakpointSetEvent;
import coldfusion.debugger.events.CFDebugEvent;
import coldfusion.debugger.events.CFDisconnectEvent;
import coldfusion.debugger.events.CFExceptionBreakpointEvent;
import coldfusion.debugger.events.CFExceptionEvent;
import coldfusion.debugger.events.CFStepEvent;
import coldfusion.debugger.rds.handler.DebugCommandHandler;

import com.sun.jdi.AbsentInformationException;
import com.sun.jdi.ArrayReference;
import com.sun.jdi.ArrayType;
import com.sun.jdi.Bootstrap;
import com.sun.jdi.ClassType;
import com.sun.jdi.Field;
import com.sun.jdi.InvocationException;
import com.sun.jdi.Location;
import com.sun.jdi.Method;
import com.sun.jdi.ObjectCollectedException;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.PrimitiveValue;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.StackFrame;
import com.sun.jdi.StringReference;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.Value;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.VMDisconnectedException;
import com.sun.jdi.connect.AttachingConnector;
import com.sun.jdi.connect.Connector;
import com.sun.jdi.event.BreakpointEvent;
import com.sun.jdi.event.ClassPrepareEvent;
import com.sun.jdi.event.Event;
import com.sun.jdi.event.EventSet;
import com.sun.jdi.event.ExceptionEvent;
import com.sun.jdi.event.LocatableEvent;
import com.sun.jdi.event.StepEvent;
import com.sun.jdi.event.VMDeathEvent;
import com.sun.jdi.event.VMDisconnectEvent;
import com.sun.jdi.request.BreakpointRequest;
import com.sun.jdi.request.ClassPrepareRequest;
import com.sun.jdi.request.EventRequest;
import com.sun.jdi.request.EventRequestManager;
import com.sun.jdi.request.ExceptionRequest;
import com.sun.jdi.request.StepRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * The line debugger: a JDI debugger attached over JDWP to the host server's JVM. Page classes are
 * the debuggee's subclasses of coldfusion.runtime.CFPage; their Map fields VARIABLES and URL are the
 * scopes, their field out the output. Events go to per-session queues that the IDE polls.
 */
public class CFJVMDebugManager {

	/**
	 * A class counts as a page when this class is in its superclass chain (pageClassOf); exception
	 * requests and step filters use the loaded types of this name.
	 */
	private static final String PAGE_CLASS = "coldfusion.runtime.CFPage";
	/**
	 * Its onCFRequestEnd method gets a breakpoint of kind END; a hit tells requestEnded that the
	 * request on that thread is over.
	 */
	private static final String END_CLASS = "coldfusion.debug.DummyDeubgRequestHandler";
	/**
	 * Page fields read as scopes, in this order; they are also the only prefixes locate accepts in
	 * SCOPE.name. They are upper case so the upper-cased names from setScopeFilter can match them.
	 */
	private static final String[] SCOPES = { "VARIABLES", "URL" };

	// request properties
	private static final String KIND = "cfdbg.kind";
	/**
	 * Holds the owning Session object; stopSession compares it by identity to find the session's
	 * step requests.
	 */
	private static final String SESSION = "cfdbg.session";
	/**
	 * Holds the Bp that a breakpoint or class-prepare request was made for.
	 */
	private static final String BP = "cfdbg.bp";
	/**
	 * Breakpoint class-prepare requests use the kind "bp", which equals neither END nor PAGE, so
	 * they take the last branch of classPrepared.
	 */
	private static final String END = "end";
	private static final String PAGE = "page";

	private final VirtualMachine vm;
	private final EventRequestManager erm;
	/**
	 * A path that starts with ctxRoot is also tried with that prefix replaced by canonicalCtxRoot
	 * (see matches); with either one null, only the path itself is tried.
	 */
	private final String ctxRoot;
	private final String canonicalCtxRoot;
	/**
	 * Upper bound on open sessions, checked in startSession.
	 */
	private final int maxSessions;
	/**
	 * Session id -> Session in insertion order, guarded by this.
	 */
	private final Map sessions = new LinkedHashMap();
	/**
	 * Only ever incremented, so ids run 1, 2, 3 and a stopped session's id is never given out
	 * again.
	 */
	private int lastSessionId;
	// debuggee invocations run one at a time
	private final Object invokeLock = new Object();
	/**
	 * Volatile because synchronous step waiters read it while holding only the session's lock.
	 */
	private volatile boolean disconnected;

	/**
	 * All fields are guarded by synchronizing on the Session, whose monitor is also where
	 * getDebuggerEvents and synchronous steps wait.
	 */
	private static class Session {
		String id;
		/**
		 * Events queued for the IDE until getDebuggerEvents drains them.
		 */
		ArrayList events = new ArrayList();
		List bps = new ArrayList();
		// every file path the IDE named, to report locations the way it names them
		List paths = new ArrayList();
		/**
		 * Upper-case scope names to report; null reports every scope.
		 */
		Set scopeFilter;
		String[] watch = new String[0];
		/**
		 * While true, exceptionRequests holds one request per CFPage type seen so far.
		 */
		boolean breakOnException;
		List exceptionRequests = new ArrayList();
		// thread name -> ThreadReference, threads this session holds suspended
		Map held = new LinkedHashMap();
		// thread name -> Waiter of a synchronous step
		Map waiters = new HashMap();
		/**
		 * Set by stopSession; from then on queue drops events and the waiting loops return.
		 */
		boolean closed;
	}

	/**
	 * One requested breakpoint: line as requested, actual as first resolved (-1 until then), the
	 * JDI requests at actual in each matching class, and prepare while the file had no loaded
	 * class when it was set.
	 */
	private static class Bp {
		String path;
		int line;
		int actual = -1;
		List requests = new ArrayList();
		ClassPrepareRequest prepare;
	}

	/**
	 * Collects the events of one thread during a synchronous step, taking them in place of the
	 * session queue; ended is set when that thread's request ends.
	 */
	private static class Waiter {
		ArrayList events = new ArrayList();
		boolean ended;
	}

	/**
	 * Throws if no socket attaching connector exists or the attach fails; every other member needs
	 * vm and erm set here.
	 */
	public CFJVMDebugManager(String host, int port, String ctxRoot, String canonicalCtxRoot, int maxSessions)
			throws Exception {
		this.ctxRoot = ctxRoot;
		this.canonicalCtxRoot = canonicalCtxRoot;
		this.maxSessions = maxSessions;
		AttachingConnector connector = null;
		// The last connector named com.sun.jdi.SocketAttach is used.
		for (Iterator it = Bootstrap.virtualMachineManager().attachingConnectors().iterator(); it.hasNext();) {
			AttachingConnector c = (AttachingConnector) it.next();
			if (c.name().equals("com.sun.jdi.SocketAttach")) {
				connector = c;
			}
		}
		if (connector == null) {
			throw new Exception("No JDI socket attaching connector");
		}
		Map args = connector.defaultArguments();
		((Connector.Argument) args.get("hostname")).setValue(host);
		((Connector.Argument) args.get("port")).setValue(String.valueOf(port));
		// The 15000 ms attach timeout is set only when the connector offers that argument.
		if (args.get("timeout") != null) {
			((Connector.Argument) args.get("timeout")).setValue("15000");
		}
		vm = connector.attach(args);
		erm = vm.eventRequestManager();
		CFDebuggerLogger.log("Attached to " + vm.name() + " " + vm.version() + " at " + host + ":" + port);

		// With the hook class not loaded yet, a class-prepare request waits for it and
		// classPrepared then sets the hook; otherwise each loaded copy (one per class loader) gets
		// its hook now.
		List ends = vm.classesByName(END_CLASS);
		if (ends.isEmpty()) {
			classPrepareRequest(END_CLASS, END, null, null);
		}
		for (Iterator it = ends.iterator(); it.hasNext();) {
			setEndHook((ReferenceType) it.next());
		}
		// stays: every loader of CFPage gets the exception requests
		classPrepareRequest(PAGE_CLASS, PAGE, null, null);

		// Started after the requests exist; daemon so it doesn't keep the process alive.
		Thread t = new Thread(this::eventLoop, "CFJVMDebugManager events");
		t.setDaemon(true);
		t.start();
	}

	// ---- sessions

	public String startSession() throws Exception {
		// The session is built outside the lock; only the limit check, id and insertion run under
		// this.
		Session s = new Session();
		synchronized (this) {
			// With maxSessions 2 and two open sessions, a third call throws here and lastSessionId
			// stays unchanged.
			if (sessions.size() >= maxSessions) {
				throw new Exception("The maximum number of debug sessions (" + maxSessions + ") is reached");
			}
			s.id = String.valueOf(++lastSessionId);
			sessions.put(s.id, s);
		}
		CFDebuggerLogger.log("Debug session " + s.id + " started");
		return s.id;
	}

	/**
	 * Removing the session first makes any later lookup by its id throw; the JDI cleanup runs
	 * outside both locks on copies of its lists.
	 */
	public void stopSession(String sessionId) throws Exception {
		Session s;
		synchronized (this) {
			s = (Session) sessions.remove(sessionId);
		}
		if (s == null) {
			throw unknown(sessionId);
		}
		List bps, held, exReqs;
		synchronized (s) {
			// Wakes getDebuggerEvents and synchronous steps waiting on s; both loops test closed.
			s.closed = true;
			s.notifyAll();
			bps = new ArrayList(s.bps);
			held = new ArrayList(s.held.values());
			exReqs = new ArrayList(s.exceptionRequests);
			s.bps.clear();
			s.exceptionRequests.clear();
		}
		try {
			for (Iterator it = bps.iterator(); it.hasNext();) {
				deleteBp((Bp) it.next());
			}
			erm.deleteEventRequests(exReqs);
			// Copied because entries are deleted while iterating; only step requests whose SESSION
			// is this very session go.
			for (Iterator it = new ArrayList(erm.stepRequests()).iterator(); it.hasNext();) {
				StepRequest r = (StepRequest) it.next();
				if (r.getProperty(SESSION) == s) {
					erm.deleteEventRequest(r);
				}
			}
			// Each held thread is removed from every session's held map and resumed once.
			for (Iterator it = held.iterator(); it.hasNext();) {
				release(s, (ThreadReference) it.next());
			}
		} catch (VMDisconnectedException e) {
			CFDebuggerLogger.log("Session " + sessionId + " ended after the VM disconnected");
		}
		CFDebuggerLogger.log("Debug session " + sessionId + " stopped");
	}

	/**
	 * With cfShuttingDown true, sessions aren't stopped one by one and held threads aren't
	 * released first; only the VM connection is disposed. Dispose errors are logged only outside
	 * shutdown and before a disconnect.
	 */
	public void close(boolean cfShuttingDown) {
		if (!cfShuttingDown) {
			List ids;
			synchronized (this) {
				ids = new ArrayList(sessions.keySet());
			}
			for (Iterator it = ids.iterator(); it.hasNext();) {
				try {
					stopSession((String) it.next());
				} catch (Exception e) {
					CFDebuggerLogger.log(e);
				}
			}
		}
		try {
			vm.dispose();
		} catch (Exception e) {
			if (!cfShuttingDown && !disconnected) {
				CFDebuggerLogger.log(e);
			}
		}
	}

	/**
	 * Throws IllegalArgumentException for an id not in the map, so every public call with a
	 * stopped or wrong id fails here.
	 */
	private synchronized Session session(String id) {
		Session s = (Session) sessions.get(id);
		if (s == null) {
			throw unknown(id);
		}
		return s;
	}

	private static IllegalArgumentException unknown(String id) {
		return new IllegalArgumentException("Unknown debug session " + id);
	}

	/**
	 * A snapshot, so callers can lock each Session without holding this.
	 */
	private synchronized List allSessions() {
		return new ArrayList(sessions.values());
	}

	// ---- events

	public ArrayList getDebuggerEvents(String sessionId, Map flagMap, int timeout) throws Exception {
		// Waits up to timeout ms for events and then drains all of them; timeout <= 0 doesn't
		// wait. Returns null when none came. With timeout 5000 and an event queued after 1 s,
		// queue's notifyAll wakes the wait, the loop sees the event and the list is returned.
		Session s = session(sessionId);
		ArrayList events;
		synchronized (s) {
			long end = System.currentTimeMillis() + timeout;
			while (timeout > 0 && s.events.isEmpty() && !s.closed) {
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					break;
				}
				s.wait(left);
			}
			if (s.events.isEmpty()) {
				return null;
			}
			events = new ArrayList(s.events);
			s.events.clear();
		}
		// A missing flag counts as true, so a null flagMap keeps scopes and full traces.
		boolean scopes = flag(flagMap, "SCOPES");
		boolean cfTrace = flag(flagMap, "CF_TRACE");
		for (Iterator it = events.iterator(); it.hasNext();) {
			CFDebugEvent e = (CFDebugEvent) it.next();
			if (!scopes) {
				e.setScopes(null);
			}
			Object[] trace = e.getJavaStackTrace();
			// Without CF_TRACE only the Java trace text at index 0 stays and the CFML frame list
			// is dropped; the events themselves are changed.
			if (!cfTrace && trace != null) {
				e.setJavaStackTrace(new Object[] { trace[0], null });
			}
		}
		return events;
	}

	/**
	 * A Boolean value is used as is and a missing key is true; any other value is false only for
	 * the text "false" or "no" in any case, so "NO" gives false and "0" gives true.
	 */
	private static boolean flag(Map flags, String name) {
		Object v = flags == null ? null : flags.get(name);
		if (v instanceof Boolean) {
			return ((Boolean) v).booleanValue();
		}
		return v == null || !(v.toString().equalsIgnoreCase("false") || v.toString().equalsIgnoreCase("no"));
	}

	/**
	 * An event of a thread whose synchronous step is waiting goes to that Waiter; all others go to
	 * the session queue. notifyAll wakes either kind of waiter.
	 */
	private void queue(Session s, CFDebugEvent e) {
		synchronized (s) {
			if (s.closed) {
				return;
			}
			Waiter w = e.getThreadName() == null ? null : (Waiter) s.waiters.get(e.getThreadName());
			if (w != null) {
				w.events.add(e);
			} else {
				s.events.add(e);
			}
			s.notifyAll();
		}
	}

	/**
	 * Runs until the VM disconnects or the thread is interrupted, then tells every session through
	 * disconnected.
	 */
	private void eventLoop() {
		try {
			while (true) {
				EventSet set = vm.eventQueue().remove();
				List events = new ArrayList(set);
				// step events first: a breakpoint at the same place then adds nothing
				events.sort((a, b) -> (a instanceof StepEvent ? 0 : 1) - (b instanceof StepEvent ? 0 : 1));
				Set reported = new HashSet();
				// One handler leaving a thread held keeps the whole set suspended; that thread
				// resumes later through release.
				boolean hold = false;
				for (Iterator it = events.iterator(); it.hasNext();) {
					Event ev = (Event) it.next();
					if (ev instanceof VMDisconnectEvent || ev instanceof VMDeathEvent) {
						disconnected();
						continue;
					}
					try {
						hold |= handle(ev, reported);
					} catch (VMDisconnectedException e) {
						throw e;
					} catch (Exception e) {
						CFDebuggerLogger.log(e);
					}
				}
				if (!hold) {
					set.resume();
				}
			}
		} catch (VMDisconnectedException e) {
			CFDebuggerLogger.log("The debuggee VM disconnected");
		} catch (InterruptedException e) {
			CFDebuggerLogger.log(e);
		}
		disconnected();
	}

	/**
	 * Runs once: the first call under this sets the flag and queues one CFDisconnectEvent to each
	 * session.
	 */
	private void disconnected() {
		synchronized (this) {
			if (disconnected) {
				return;
			}
			disconnected = true;
		}
		for (Iterator it = allSessions().iterator(); it.hasNext();) {
			Session s = (Session) it.next();
			queue(s, new CFDisconnectEvent());
		}
	}

	/** Handles one event; true when it leaves the thread suspended. */
	private boolean handle(Event ev, Set reported) throws Exception {
		// Events with no request behind them are passed over and let the set resume.
		EventRequest r = ev.request();
		if (r == null) {
			return false;
		}
		if (ev instanceof ClassPrepareEvent) {
			classPrepared((ClassPrepareEvent) ev);
			return false;
		}
		if (ev instanceof StepEvent) {
			// A step request is deleted as soon as it fires, so each step stops once; startStep
			// makes a new one.
			erm.deleteEventRequest(r);
		}
		ThreadReference t = ((LocatableEvent) ev).thread();
		// The request-end hook never holds the thread: its steps are dropped and its waiters
		// woken.
		if (END.equals(r.getProperty(KIND))) {
			requestEnded(t);
			return false;
		}
		Session s = (Session) r.getProperty(SESSION);
		// An event of a closed session, or of a request without a session, lets the thread run on.
		if (s == null || s.closed) {
			return false;
		}
		// Keyed on session id and thread unique id; a second event for the same pair in this set
		// returns true because the first already holds the thread.
		if (!reported.add(s.id + "\n" + t.uniqueID())) {
			return true;
		}
		Location loc = ((LocatableEvent) ev).location();
		CFDebugEvent e;
		HashMap info = null;
		if (ev instanceof BreakpointEvent) {
			// Reports the path as the IDE gave it to setBreakPoint and the line actually hit.
			e = new CFBreakpointEvent(t.name(), ((Bp) r.getProperty(BP)).path, loc.lineNumber());
		} else if (ev instanceof StepEvent) {
			e = new CFStepEvent(t.name(), sourceOf(s, loc), loc.lineNumber());
		} else if (ev instanceof ExceptionEvent) {
			info = new HashMap();
			info.put("EXCEPTION_CLASS", ((ExceptionEvent) ev).exception().referenceType().name());
			e = new CFExceptionBreakpointEvent(t.name(), sourceOf(s, loc), loc.lineNumber(), info);
		} else {
			return false;
		}
		// Recorded before fill so the event's thread list includes this thread.
		synchronized (s) {
			s.held.put(t.name(), t);
		}
		fill(s, t, e);
		if (info != null) {
			String message = "";
			try {
				// getMessage runs in the debuggee on the suspended thread; on failure the message
				// stays "".
				synchronized (invokeLock) {
					message = text(t, invoke(t, ((ExceptionEvent) ev).exception(), "getMessage", "()Ljava/lang/String;"));
				}
			} catch (Exception x) {
				CFDebuggerLogger.log(x);
			}
			info.put("EXCEPTION_MESSAGE", message);
		}
		queue(s, e);
		// The thread stays suspended until a step, resume or stopSession releases it.
		return true;
	}

	private void classPrepared(ClassPrepareEvent ev) {
		ReferenceType type = ev.referenceType();
		EventRequest r = ev.request();
		Object kind = r.getProperty(KIND);
		if (END.equals(kind)) {
			setEndHook(type);
			erm.deleteEventRequest(r);
		} else if (PAGE.equals(kind)) {
			// Each newly loaded CFPage type, such as a copy from another class loader, gets an
			// exception request in every session that breaks on exceptions; the PAGE request is
			// kept for later loads.
			for (Iterator it = allSessions().iterator(); it.hasNext();) {
				Session s = (Session) it.next();
				synchronized (s) {
					if (s.breakOnException && !s.closed) {
						s.exceptionRequests.add(exceptionRequest(s, type));
					}
				}
			}
		} else {
			Session s = (Session) r.getProperty(SESSION);
			Bp bp = (Bp) r.getProperty(BP);
			// The source-name filter of the request checks only the file name, so the full path is
			// checked again here.
			if (s == null || s.closed || !matches(type, bp.path)) {
				return;
			}
			// Only the first resolution of a pending breakpoint queues CFBreakpointSetEvent; later
			// classes of the same file just add requests.
			boolean first = bp.actual < 0;
			int line = resolve(s, bp, Collections.singletonList(type));
			CFDebuggerLogger.log("Class " + type.name() + " loaded: breakpoint " + bp.path + ":" + bp.line + " at " + line);
			if (line >= 0 && first) {
				queue(s, new CFBreakpointSetEvent(bp.path, bp.line, line));
			}
		}
	}

	/**
	 * Dropping the thread's steps stops a pending step from pausing in the next request on the
	 * same thread; waiters of that thread name in any session are marked ended and woken.
	 */
	private void requestEnded(ThreadReference t) {
		deleteSteps(t);
		String name = t.name();
		for (Iterator it = allSessions().iterator(); it.hasNext();) {
			Session s = (Session) it.next();
			synchronized (s) {
				Waiter w = (Waiter) s.waiters.get(name);
				if (w != null) {
					w.ended = true;
					s.notifyAll();
				}
			}
		}
	}

	/**
	 * One breakpoint per onCFRequestEnd method with a location; only the ending thread pauses, and
	 * eventLoop resumes it.
	 */
	private void setEndHook(ReferenceType type) {
		for (Iterator it = type.methodsByName("onCFRequestEnd").iterator(); it.hasNext();) {
			Location loc = ((Method) it.next()).location();
			if (loc != null) {
				BreakpointRequest r = erm.createBreakpointRequest(loc);
				r.putProperty(KIND, END);
				r.setSuspendPolicy(EventRequest.SUSPEND_EVENT_THREAD);
				r.enable();
			}
		}
	}

	/**
	 * With className null it filters by source name, e.g. "C:\site\a.cfm" gives "*a.cfm"; s and bp
	 * may be null properties.
	 */
	private ClassPrepareRequest classPrepareRequest(String className, String kind, Session s, Bp bp) {
		ClassPrepareRequest r = erm.createClassPrepareRequest();
		if (className != null) {
			r.addClassFilter(className);
		} else {
			r.addSourceNameFilter("*" + fileName(norm(bp.path)));
		}
		r.putProperty(KIND, kind);
		r.putProperty(SESSION, s);
		r.putProperty(BP, bp);
		r.setSuspendPolicy(EventRequest.SUSPEND_EVENT_THREAD);
		r.enable();
		return r;
	}

	/** Fills a stopping event while its thread is suspended: traces, scopes, watch values, threads. */
	private void fill(Session s, ThreadReference t, CFDebugEvent e) {
		// Failures are logged and the event is still queued with what was filled; the thread list
		// is always set.
		try {
			synchronized (invokeLock) {
				StringBuilder java = new StringBuilder();
				Vector cf = new Vector();
				ObjectReference page = null;
				// Frames run from the top, so page becomes the nearest page frame's this, and cf
				// gets a SOURCE/LINE map for each page frame.
				for (Iterator it = t.frames().iterator(); it.hasNext();) {
					StackFrame f = (StackFrame) it.next();
					Location l = f.location();
					java.append("\tat ").append(l.declaringType().name()).append('.').append(l.method().name())
							.append('(').append(sourceName(l)).append(':').append(l.lineNumber()).append(")\n");
					if (isPage(l.declaringType())) {
						HashMap frame = new HashMap();
						frame.put("SOURCE", sourceOf(s, l));
						frame.put("LINE", Integer.valueOf(l.lineNumber()));
						cf.add(frame);
						if (page == null) {
							page = f.thisObject();
						}
					}
				}
				// The trace is {Java stack text, Vector of {SOURCE, LINE}}; getDebuggerEvents may
				// trim it.
				e.setJavaStackTrace(new Object[] { java.toString(), cf });
				if (page != null) {
					e.setScopes(scopes(s, t, page));
					String[] watch;
					// setWatchVariables replaces the array rather than changing it, so reading the
					// reference under the lock is enough.
					synchronized (s) {
						watch = s.watch;
					}
					HashMap values = new HashMap();
					for (int i = 0; i < watch.length; i++) {
						try {
							Object[] var = locate(t, page, watch[i]);
							// Names not defined are left out of the map, and a failing name is
							// logged and skipped.
							if (var[1] != null) {
								values.put(watch[i], text(t, invoke(t, (ObjectReference) var[0], "get",
										"(Ljava/lang/Object;)Ljava/lang/Object;", (Value) var[1])));
							}
						} catch (Exception x) {
							CFDebuggerLogger.log(x);
						}
					}
					e.setWatchVariables(values);
				}
			}
		} catch (Exception x) {
			CFDebuggerLogger.log(x);
		}
		synchronized (s) {
			// Names of every thread this session holds, the current one included.
			e.setVmThreads(new ArrayList(s.held.keySet()));
		}
	}

	// ---- breakpoints

	public void setBreakPoint(String sessionId, String filePath, int line) throws Exception {
		// An earlier breakpoint on the same requested line of this file is dropped first,
		// comparing only the requested line. Without a loaded class the bp waits on a
		// class-prepare request and an unresolved event is queued; with no code at or after the
		// line an invalid event is queued and the bp is not kept.
		Session s = session(sessionId);
		removeBps(s, filePath, line, true);
		Bp bp = new Bp();
		bp.path = filePath;
		bp.line = line;
		synchronized (s) {
			// Remembered so sourceOf reports locations in this file under this spelling.
			if (!s.paths.contains(filePath)) {
				s.paths.add(filePath);
			}
		}
		List types = typesOf(filePath);
		if (types.isEmpty()) {
			bp.prepare = classPrepareRequest(null, "bp", s, bp);
			synchronized (s) {
				s.bps.add(bp);
			}
			queue(s, new CFExceptionEvent(new CFDebuggerExceptions.UnresolvedBreakpointLocationException(filePath, line)));
			return;
		}
		int actual = resolve(s, bp, types);
		if (actual < 0) {
			queue(s, new CFExceptionEvent(new CFDebuggerExceptions.InvalidBreakpointLocationException(filePath, line)));
			return;
		}
		synchronized (s) {
			s.bps.add(bp);
		}
		queue(s, new CFBreakpointSetEvent(filePath, line, actual));
	}

	/**
	 * Matches the requested or the resolved line, so the IDE may name either one.
	 */
	public void removeBreakpoint(String sessionId, String filePath, int line) throws Exception {
		removeBps(session(sessionId), filePath, line, false);
	}

	public void removeallBreakpoints(String sessionId) throws Exception {
		Session s = session(sessionId);
		List bps;
		synchronized (s) {
			bps = new ArrayList(s.bps);
			s.bps.clear();
		}
		for (Iterator it = bps.iterator(); it.hasNext();) {
			deleteBp((Bp) it.next());
		}
	}

	private void removeBps(Session s, String filePath, int line, boolean requestedOnly) {
		List gone = new ArrayList();
		synchronized (s) {
			for (Iterator it = s.bps.iterator(); it.hasNext();) {
				Bp bp = (Bp) it.next();
				// Paths are compared after norm, so backslashes and slashes match, but case still
				// counts.
				if (norm(bp.path).equals(norm(filePath)) && (bp.line == line || (!requestedOnly && bp.actual == line))) {
					it.remove();
					gone.add(bp);
				}
			}
		}
		// The JDI requests are deleted outside the session lock.
		for (Iterator it = gone.iterator(); it.hasNext();) {
			deleteBp((Bp) it.next());
		}
	}

	private void deleteBp(Bp bp) {
		// Clears the breakpoint requests and, for a pending bp, its class-prepare request.
		erm.deleteEventRequests(bp.requests);
		if (bp.prepare != null) {
			erm.deleteEventRequest(bp.prepare);
		}
	}

	/** Sets bp on the first line at or after the requested one with code in these types; -1 when none. */
	private int resolve(Session s, Bp bp, List types) {
		int best = -1;
		for (Iterator it = types.iterator(); it.hasNext();) {
			try {
				for (Iterator ls = ((ReferenceType) it.next()).allLineLocations().iterator(); ls.hasNext();) {
					int n = ((Location) ls.next()).lineNumber();
					if (n >= bp.line && (best < 0 || n < best)) {
						best = n;
					}
				}
			} catch (AbsentInformationException e) {
				// no line numbers in that class
			}
		}
		if (best < 0) {
			return -1;
		}
		for (Iterator it = types.iterator(); it.hasNext();) {
			try {
				for (Iterator ls = ((ReferenceType) it.next()).locationsOfLine(best).iterator(); ls.hasNext();) {
					BreakpointRequest r = erm.createBreakpointRequest((Location) ls.next());
					r.putProperty(SESSION, s);
					r.putProperty(BP, bp);
					r.setSuspendPolicy(EventRequest.SUSPEND_EVENT_THREAD);
					r.enable();
					bp.requests.add(r);
				}
			} catch (AbsentInformationException e) {
				// no line numbers in that class
			}
		}
		// actual keeps the first resolution; a later class's own best is returned but not stored.
		if (bp.actual < 0) {
			bp.actual = best;
		}
		return best;
	}

	/** The loaded, prepared classes of the file. */
	private List typesOf(String path) {
		List types = new ArrayList();
		// Scans every loaded class; arrays have no source, and only prepared classes are taken.
		for (Iterator it = vm.allClasses().iterator(); it.hasNext();) {
			ReferenceType t = (ReferenceType) it.next();
			if (t.isPrepared() && !(t instanceof ArrayType) && matches(t, path)) {
				types.add(t);
			}
		}
		return types;
	}

	/**
	 * A type matches when its normalized source name equals the path or its ctxRoot-mapped form;
	 * with ctxRoot "C:/wwwroot" and canonicalCtxRoot "D:/real/wwwroot", "C:/wwwroot/a/b.cfm" also
	 * tries "D:/real/wwwroot/a/b.cfm". Equal file names alone decide only when the source name
	 * holds no '/'; otherwise the default stratum's source paths must match.
	 */
	private boolean matches(ReferenceType t, String path) {
		String source;
		try {
			source = norm(t.sourceName());
		} catch (AbsentInformationException e) {
			return false;
		}
		List paths = new ArrayList();
		paths.add(norm(path));
		if (ctxRoot != null && canonicalCtxRoot != null && norm(path).startsWith(norm(ctxRoot))) {
			paths.add(norm(canonicalCtxRoot) + norm(path).substring(norm(ctxRoot).length()));
		}
		if (paths.contains(source)) {
			return true;
		}
		for (Iterator it = paths.iterator(); it.hasNext();) {
			if (fileName((String) it.next()).equals(fileName(source))) {
				// Here a class from another directory with the same file name also matches.
				if (source.indexOf('/') < 0) {
					return true;
				}
				try {
					for (Iterator sp = t.sourcePaths(null).iterator(); sp.hasNext();) {
						if (paths.contains(norm((String) sp.next()))) {
							return true;
						}
					}
				} catch (AbsentInformationException e) {
					return false;
				}
			}
		}
		return false;
	}

	private static String norm(String path) {
		// Turns null into "", so a type without a path never equals a real one.
		return path == null ? "" : path.replace('\\', '/');
	}

	private static String fileName(String path) {
		// The text after the last '/', or the whole string when there is none.
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/** The location's file as the session's IDE named it, else the class's source path. */
	private String sourceOf(Session s, Location loc) {
		List paths;
		synchronized (s) {
			paths = new ArrayList(s.paths);
		}
		for (Iterator it = paths.iterator(); it.hasNext();) {
			String path = (String) it.next();
			if (matches(loc.declaringType(), path)) {
				return path;
			}
		}
		try {
			return loc.sourcePath();
		} catch (AbsentInformationException e) {
			return loc.declaringType().name();
		}
	}

	/**
	 * Used only for the Java trace text; a class without source information prints "Unknown
	 * Source".
	 */
	private static String sourceName(Location l) {
		try {
			return l.sourceName();
		} catch (AbsentInformationException e) {
			return "Unknown Source";
		}
	}

	// ---- execution

	public void step(String threadName, String sessionId, int depth) throws Exception {
		// Starts the step and returns at once; the stop arrives later in the session queue.
		Session s = session(sessionId);
		startStep(s, heldThread(s, threadName), depth);
	}

	/** With sync, waits (timeout ms, 0 = no limit) and returns the thread's resulting events. */
	public ArrayList step(String threadName, String sessionId, int depth, boolean sync, long timeout) throws Exception {
		Session s = session(sessionId);
		ThreadReference t = heldThread(s, threadName);
		if (!sync) {
			startStep(s, t, depth);
			return new ArrayList();
		}
		String name = t.name();
		// Registered before the step starts, so an event that comes at once lands in the Waiter
		// and not in the session queue.
		Waiter w = new Waiter();
		synchronized (s) {
			s.waiters.put(name, w);
		}
		try {
			startStep(s, t, depth);
			long end = System.currentTimeMillis() + timeout;
			synchronized (s) {
				while (w.events.isEmpty() && !w.ended && !s.closed && !disconnected) {
					// With timeout 0, left stays 0 and wait(0) has no time limit until a notify.
					long left = timeout > 0 ? end - System.currentTimeMillis() : 0;
					if (timeout > 0 && left <= 0) {
						break;
					}
					s.wait(left);
				}
				// Empty when the wait timed out, the request ended, the session closed or the VM
				// disconnected.
				return new ArrayList(w.events);
			}
		} finally {
			synchronized (s) {
				// Removes only its own Waiter, leaving one a newer synchronous step on the same
				// thread name put there.
				if (s.waiters.get(name) == w) {
					s.waiters.remove(name);
				}
			}
		}
	}

	/**
	 * An unknown depth throws before anything changes. Older steps of the thread are deleted
	 * before the new one is made; the class filter keeps the stop in that CFPage type or its
	 * subclasses. The request exists before release resumes the thread.
	 */
	private void startStep(Session s, ThreadReference t, int depth) {
		int jdiDepth;
		if (depth == DebugCommandHandler.STEP_INTO) {
			jdiDepth = StepRequest.STEP_INTO;
		} else if (depth == DebugCommandHandler.STEP_OVER) {
			jdiDepth = StepRequest.STEP_OVER;
		} else if (depth == DebugCommandHandler.STEP_OUT) {
			jdiDepth = StepRequest.STEP_OUT;
		} else {
			throw new IllegalArgumentException("Bad step depth " + depth);
		}
		deleteSteps(t);
		StepRequest r = erm.createStepRequest(t, StepRequest.STEP_LINE, jdiDepth);
		ReferenceType pageType = pageTypeOf(t);
		if (pageType != null) {
			r.addClassFilter(pageType);
		}
		r.putProperty(SESSION, s);
		r.setSuspendPolicy(EventRequest.SUSPEND_EVENT_THREAD);
		r.enable();
		release(s, t);
	}

	public void resumeExecution(String sessionId, String threadName) throws Exception {
		// Pending steps are cleared so the thread runs on to its next breakpoint or the end of the
		// request.
		Session s = session(sessionId);
		ThreadReference t = heldThread(s, threadName);
		deleteSteps(t);
		release(s, t);
	}

	private void deleteSteps(ThreadReference t) {
		// Copied because requests are deleted while iterating.
		for (Iterator it = new ArrayList(erm.stepRequests()).iterator(); it.hasNext();) {
			StepRequest r = (StepRequest) it.next();
			if (r.thread().equals(t)) {
				erm.deleteEventRequest(r);
			}
		}
	}

	/** A thread the session holds; a null name stands for the only one it holds. */
	private ThreadReference heldThread(Session s, String threadName) {
		synchronized (s) {
			// With held {"req-1"} a null name gives that thread; with two held threads a null name
			// throws.
			ThreadReference t = (ThreadReference) s.held.get(threadName);
			if (t == null && threadName == null && s.held.size() == 1) {
				t = (ThreadReference) s.held.values().iterator().next();
			}
			if (t == null) {
				throw new IllegalStateException("Thread " + threadName + " is not suspended in debug session " + s.id);
			}
			return t;
		}
	}

	/** Lets a held thread go: no session holds it any more, and it resumes. */
	private void release(Session s, ThreadReference t) {
		List all = allSessions();
		// s is added because stopSession has already removed it from the map. A thread no session
		// holds is not resumed again.
		all.add(s);
		boolean held = false;
		for (Iterator it = all.iterator(); it.hasNext();) {
			Session x = (Session) it.next();
			synchronized (x) {
				if (t.equals(x.held.get(t.name()))) {
					x.held.remove(t.name());
					held = true;
				}
			}
		}
		if (held) {
			t.resume();
		}
	}

	public void setBreakOnException(String sessionId, boolean b) throws Exception {
		setBreakOnException(session(sessionId), b);
	}

	/**
	 * Applies the setting to each open session.
	 */
	public void setBreakOnException(boolean b) throws Exception {
		for (Iterator it = allSessions().iterator(); it.hasNext();) {
			setBreakOnException((Session) it.next(), b);
		}
	}

	private void setBreakOnException(Session s, boolean b) {
		synchronized (s) {
			s.breakOnException = b;
			// Turning on makes requests only when none exist, one per CFPage type loaded now;
			// types loaded later get theirs in classPrepared.
			if (!b) {
				erm.deleteEventRequests(s.exceptionRequests);
				s.exceptionRequests.clear();
			} else if (s.exceptionRequests.isEmpty()) {
				for (Iterator it = vm.classesByName(PAGE_CLASS).iterator(); it.hasNext();) {
					s.exceptionRequests.add(exceptionRequest(s, (ReferenceType) it.next()));
				}
			}
		}
	}

	private ExceptionRequest exceptionRequest(Session s, ReferenceType pageType) {
		// No exception type means every exception, caught or not; the filter keeps only those
		// raised in that CFPage type or its subclasses.
		ExceptionRequest r = erm.createExceptionRequest(null, true, true);
		r.addClassFilter(pageType);
		r.putProperty(SESSION, s);
		r.setSuspendPolicy(EventRequest.SUSPEND_EVENT_THREAD);
		r.enable();
		return r;
	}

	// ---- variables and output

	public void setScopeFilter(String sessionId, String scopeNames) {
		// Comma-separated names are trimmed and upper-cased, so " url , ,variables" gives {URL,
		// VARIABLES}; null or blank text gives null, which reports every scope.
		Set filter = null;
		if (scopeNames != null && scopeNames.trim().length() > 0) {
			filter = new HashSet();
			String[] names = scopeNames.split(",");
			for (int i = 0; i < names.length; i++) {
				if (names[i].trim().length() > 0) {
					filter.add(names[i].trim().toUpperCase());
				}
			}
		}
		Session s = session(sessionId);
		synchronized (s) {
			s.scopeFilter = filter;
		}
	}

	public void setWatchVariables(String sessionId, String[] names) throws Exception {
		Session s = session(sessionId);
		synchronized (s) {
			// A copy, so later changes to the caller's array don't reach the session.
			s.watch = names == null ? new String[0] : (String[]) names.clone();
		}
	}

	public HashMap getCFVariables(String sessionId, String threadName) throws Exception {
		Session s = session(sessionId);
		ThreadReference t = heldThread(s, threadName);
		synchronized (invokeLock) {
			// Needs a page frame on the held thread, else pageObject throws.
			return scopes(s, t, pageObject(t));
		}
	}

	public HashMap getSingleCFVariable(String sessionId, String threadName, String varName) throws Exception {
		Session s = session(sessionId);
		ThreadReference t = heldThread(s, threadName);
		synchronized (invokeLock) {
			Object[] var = locate(t, pageObject(t), varName);
			// An undefined name throws rather than returning an empty map.
			if (var[1] == null) {
				throw new Exception("Variable " + varName + " is not defined");
			}
			HashMap result = new HashMap();
			result.put(varName, text(t, invoke(t, (ObjectReference) var[0], "get", "(Ljava/lang/Object;)Ljava/lang/Object;",
					(Value) var[1])));
			return result;
		}
	}

	public void setCFVariableValue(String sessionId, String threadName, String varName, String value) throws Exception {
		Session s = session(sessionId);
		ThreadReference t = heldThread(s, threadName);
		synchronized (invokeLock) {
			Object[] var = locate(t, pageObject(t), varName);
			// An existing key is reused as stored, keeping its case; an absent name is put as the
			// text after the scope prefix. New mirrors are kept from collection until put returns,
			// and a collected mirror retries up to 3 attempts before the exception escapes. A null
			// value puts a null.
			for (int attempt = 1;; attempt++) {
				StringReference key = null;
				StringReference val = null;
				try {
					if (var[1] == null) {
						key = vm.mirrorOf((String) var[2]);
						key.disableCollection();
					}
					if (value != null) {
						val = vm.mirrorOf(value);
						val.disableCollection();
					}
					invoke(t, (ObjectReference) var[0], "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;",
							key != null ? key : (Value) var[1], val);
					return;
				} catch (ObjectCollectedException e) {
					if (attempt == 3) {
						throw e;
					}
				} finally {
					enableCollection(key);
					enableCollection(val);
				}
			}
		}
	}

	private static void enableCollection(ObjectReference o) {
		// Also runs when the object is already collected, which it ignores.
		try {
			if (o != null) {
				o.enableCollection();
			}
		} catch (ObjectCollectedException e) {
			// gone already
		}
	}

	public String getCFOutput(String sessionId, String threadName, boolean bodyOnly) throws Exception {
		Session s = session(sessionId);
		ThreadReference t = heldThread(s, threadName);
		String out;
		synchronized (invokeLock) {
			ObjectReference page = pageObject(t);
			Field f = page.referenceType().fieldByName("out");
			// A page type without a field named out gives "".
			out = f == null ? "" : text(t, page.getValue(f));
		}
		if (bodyOnly) {
			// Matched in lower case, so with "<html><BODY class=x>hi</body>" the text is "hi";
			// without "</body>" it runs to the end, and without "<body" the whole output returns.
			String lower = out.toLowerCase();
			int start = lower.indexOf("<body");
			if (start >= 0 && lower.indexOf('>', start) >= 0) {
				int from = lower.indexOf('>', start) + 1;
				int to = lower.indexOf("</body>", from);
				out = out.substring(from, to < 0 ? out.length() : to);
			}
		}
		return out;
	}

	/** The scopes of the page as {SCOPE: {name: value}}, per the session's scope filter. */
	private HashMap scopes(Session s, ThreadReference t, ObjectReference page) throws Exception {
		Set filter;
		synchronized (s) {
			filter = s.scopeFilter;
		}
		HashMap scopes = new HashMap();
		// Scopes left out by the filter or missing from the page are skipped; each key and value
		// is turned to text in the debuggee.
		for (int i = 0; i < SCOPES.length; i++) {
			ObjectReference map = scopeMap(page, SCOPES[i]);
			if (map == null || (filter != null && !filter.contains(SCOPES[i]))) {
				continue;
			}
			HashMap values = new HashMap();
			for (Iterator it = keys(t, map).iterator(); it.hasNext();) {
				Value key = (Value) it.next();
				values.put(text(t, key), text(t, invoke(t, map, "get", "(Ljava/lang/Object;)Ljava/lang/Object;", key)));
			}
			scopes.put(SCOPES[i], values);
		}
		return scopes;
	}

	/** The page object of the thread: this of the nearest frame in a page class. */
	private ObjectReference pageObject(ThreadReference t) throws Exception {
		for (Iterator it = t.frames().iterator(); it.hasNext();) {
			StackFrame f = (StackFrame) it.next();
			// Frames without this, such as static methods, are passed over.
			if (isPage(f.location().declaringType()) && f.thisObject() != null) {
				return f.thisObject();
			}
		}
		throw new IllegalStateException("Thread " + t.name() + " is not in a page");
	}

	/**
	 * Non-class types, such as interfaces and arrays, never count as pages.
	 */
	private static boolean isPage(ReferenceType type) {
		return pageClassOf(type) != null;
	}

	/**
	 * Walks the superclass chain and returns the CFPage type itself, which is specific to the
	 * class loader that loaded it.
	 */
	private static ClassType pageClassOf(ReferenceType type) {
		if (type instanceof ClassType) {
			for (ClassType c = (ClassType) type; c != null; c = c.superclass()) {
				if (c.name().equals(PAGE_CLASS)) {
					return c;
				}
			}
		}
		return null;
	}

	/** The CFPage type of the page the thread is in, else any loaded CFPage. */
	private ReferenceType pageTypeOf(ThreadReference t) {
		try {
			// Frame errors are logged and fall back to the first loaded CFPage; with none loaded,
			// null leaves the step unfiltered.
			for (Iterator it = t.frames().iterator(); it.hasNext();) {
				ClassType c = pageClassOf(((StackFrame) it.next()).location().declaringType());
				if (c != null) {
					return c;
				}
			}
		} catch (Exception e) {
			CFDebuggerLogger.log(e);
		}
		List types = vm.classesByName(PAGE_CLASS);
		return types.isEmpty() ? null : (ReferenceType) types.get(0);
	}

	/**
	 * Null when the field is missing or holds null.
	 */
	private static ObjectReference scopeMap(ObjectReference page, String scope) {
		Field f = page.referenceType().fieldByName(scope);
		Value v = f == null ? null : page.getValue(f);
		return v instanceof ObjectReference ? (ObjectReference) v : null;
	}

	/**
	 * Finds a variable: SCOPE.name or a bare name in VARIABLES, case-insensitively. Returns {the scope's
	 * map, the key as stored or null when absent, the name}.
	 */
	private Object[] locate(ThreadReference t, ObjectReference page, String varName) throws Exception {
		// Only a known scope prefix is split off: "url.id" gives URL and "id", while "foo.bar"
		// stays in VARIABLES as the name "foo.bar". Each key is turned to text in the debuggee to
		// compare.
		String scope = "VARIABLES";
		String name = varName == null ? "" : varName.trim();
		int dot = name.indexOf('.');
		if (dot > 0) {
			for (int i = 0; i < SCOPES.length; i++) {
				if (SCOPES[i].equalsIgnoreCase(name.substring(0, dot))) {
					scope = SCOPES[i];
					name = name.substring(dot + 1);
					break;
				}
			}
		}
		ObjectReference map = scopeMap(page, scope);
		if (map == null) {
			throw new Exception("The page has no scope " + scope);
		}
		for (Iterator it = keys(t, map).iterator(); it.hasNext();) {
			Value key = (Value) it.next();
			if (text(t, key).equalsIgnoreCase(name)) {
				return new Object[] { map, key, name };
			}
		}
		return new Object[] { map, null, name };
	}

	/**
	 * The keys as a snapshot array, taken through keySet() and toArray() run in the debuggee.
	 */
	private List keys(ThreadReference t, ObjectReference map) throws Exception {
		Value set = invoke(t, map, "keySet", "()Ljava/util/Set;");
		Value array = invoke(t, (ObjectReference) set, "toArray", "()[Ljava/lang/Object;");
		return ((ArrayReference) array).getValues();
	}

	/**
	 * Looks the method up on the object's runtime class; INVOKE_SINGLE_THREADED lets only t run
	 * during the call, which needs t suspended by an event.
	 */
	private Value invoke(ThreadReference t, ObjectReference o, String name, String signature, Value... args)
			throws Exception {
		Method m = ((ClassType) o.referenceType()).concreteMethodByName(name, signature);
		if (m == null) {
			throw new Exception("No method " + name + signature + " in " + o.referenceType().name());
		}
		return o.invokeMethod(t, m, Arrays.asList(args), ObjectReference.INVOKE_SINGLE_THREADED);
	}

	/** A value as text: strings as they are, other objects by their toString() in the debuggee. */
	private String text(ThreadReference t, Value v) {
		// null gives "" and primitives and arrays use the mirror's text; when toString fails, the
		// result is "[type name]", logged unless toString itself threw in the debuggee.
		if (v == null) {
			return "";
		}
		if (v instanceof StringReference) {
			return ((StringReference) v).value();
		}
		if (v instanceof PrimitiveValue || v instanceof ArrayReference) {
			return v.toString();
		}
		try {
			return text(t, invoke(t, (ObjectReference) v, "toString", "()Ljava/lang/String;"));
		} catch (InvocationException e) {
			return "[" + v.type().name() + "]";
		} catch (Exception e) {
			CFDebuggerLogger.log(e);
			return "[" + v.type().name() + "]";
		}
	}
}
