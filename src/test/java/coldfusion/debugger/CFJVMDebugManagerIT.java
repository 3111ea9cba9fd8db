package coldfusion.debugger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import coldfusion.debugger.rds.handler.DebuggerRDSRequestManager;
import coldfusion.rds.RdsRequest;
import coldfusion.rds.RdsResponse;
import coldfusion.rds.WddxUtils;
import coldfusion.server.StandInHost;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The JDI debugger against the stand-in host (JDWP on a free port), driven through
 * DebuggerRDSRequestManager with RDS requests as an IDE sends them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CFJVMDebugManagerIT {

	/**
	 * The path is absolute because breakpoint events report SOURCE as this exact string.
	 */
	private static final String PAGE = new File("stubs/pages/HelloPage.java").getAbsolutePath();

	private static StandInHost host;
	private static DebuggerRDSRequestManager manager;

	private final ExecutorService pool = Executors.newCachedThreadPool();
	private final List pending = new ArrayList();
	private String session;

	@BeforeClass
	public static void startHost() throws Exception {
		host = new StandInHost();
		// the first page request loads pages.HelloPage
		assertTrue(StandInHost.get(url("name=Warm"), null).contains("Hello Warm 3"));
		String webRoot = new File(host.root, "wwwroot").getPath();
		// The manager gets the web root and its canonical form, the host's JDWP port, the host
		// root and a limit of 5 sessions.
		manager = new DebuggerRDSRequestManager("localhost", webRoot, new File(webRoot).getCanonicalPath(),
				host.jdwpPort, host.root.getPath(), 5);
	}

	@AfterClass
	public static void stopHost() throws Exception {
		if (manager != null) {
			// Passing true tells the manager the server itself is going away.
			manager.close(true);
		}
		if (host != null) {
			host.stop();
		}
	}

	@Before
	public void startSession() {
		session = meta(call("DBG_START"));
	}

	@After
	public void stopSession() {
		call("DBG_STOP", session);
		pool.shutdownNow();
	}

	private static String url(String query) {
		return "http://127.0.0.1:" + host.httpPort + "/hello.cfm?" + query;
	}

	private static String call(String... metas) {
		RdsResponse resp = new RdsResponse();
		// Builds an RDS body from the meta strings and returns the serialized answer, in which an
		// error starts with "-1:".
		manager.processRequest(new RdsRequest(StandInHost.rds(metas)), resp);
		return resp.toString();
	}

	private static String meta(String answer) {
		assertFalse(answer, answer.startsWith("-1:"));
		// Fails on an error answer and otherwise returns the first meta string. That string can be
		// null when nothing is returned, which request and await both check.
		return new RdsRequest(answer).getMetaString(0);
	}

	private static Map cmd(Object... keysAndValues) {
		Map command = new HashMap();
		command.put("COMMAND", keysAndValues[0]);
		// The first argument is the command and the rest are key-value pairs; cmd("STEP_OVER",
		// "THREAD", t) gives {COMMAND=STEP_OVER, THREAD=t}. An unpaired trailing key makes
		// keysAndValues[i + 1] go out of bounds.
		for (int i = 1; i < keysAndValues.length; i += 2) {
			command.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return command;
	}

	/** Sends the commands as one DBG_REQUEST; returns the first struct of the answer, or null. */
	private Map request(Map... commands) {
		String answer = meta(call("DBG_REQUEST", session, WddxUtils.writeObject(new Vector(Arrays.asList(commands)))));
		return answer == null ? null : (Map) ((Vector) WddxUtils.readObject(answer)).get(0);
	}

	/** Polls DBG_EVENTS until an event of that kind is queued; other events stay pending. */
	private Map await(String event) throws Exception {
		// A 30-second deadline, after which the test fails and lists what was pending.
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			// The pending list is searched first, so events from an earlier DBG_EVENTS batch are
			// found before polling again.
			for (Iterator it = pending.iterator(); it.hasNext();) {
				Map e = (Map) it.next();
				if (event.equals(e.get("EVENT"))) {
					it.remove();
					return e;
				}
			}
			String events = meta(call("DBG_EVENTS", session));
			if (events == null) {
				// A null answer means no event is queued, so the loop waits 100 ms before polling
				// again.
				Thread.sleep(100);
			} else {
				pending.addAll((Vector) WddxUtils.readObject(events));
			}
		}
		fail("No " + event + " event; got " + pending);
		return null;
	}

	private Future<String> page(String query) {
		// Pages run on the pool so the test thread can drive the debugger while a request is
		// stopped.
		return pool.submit(() -> StandInHost.get(url(query), null));
	}

	private Map syncStepOver(String thread, double expectedLine) {
		// SYNC_STEP_OVER returns the step event in its own answer rather than through DBG_EVENTS.
		// The expected line is a double because WDDX numbers are read back as Double.
		Map step = request(cmd("SYNC_STEP_OVER", "THREAD", thread));
		assertEquals("STEP", step.get("EVENT"));
		assertEquals(expectedLine, step.get("LINE"));
		return step;
	}

	@Test
	public void aBreakpointStepsVariablesOutputAndContinue() throws Exception {
		request(cmd("SET_BREAKPOINT", "FILE", PAGE, "Y", 16.0), cmd("SET_WATCH_VARIABLES", "WATCH", new Vector(List.of("name"))));
		assertEquals(16.0, await("CF_BREAKPOINT_SET").get("ACTUAL_LINE_NUM"));
		Future<String> response = page("name=Ann");

		Map hit = await("BREAKPOINT");
		String thread = (String) hit.get("THREAD");
		assertEquals(PAGE, hit.get("SOURCE"));
		assertEquals(16.0, hit.get("LINE"));
		// SCOPES maps each scope name to its variables, and the URL scope holds the query
		// parameter.
		assertEquals("Ann", ((Map) ((Map) hit.get("SCOPES")).get("URL")).get("name"));
		assertEquals("Ann", ((Map) hit.get("WATCH")).get("name"));
		assertEquals(List.of(thread), hit.get("THREADS"));
		// The response cannot be done while its thread is stopped at the breakpoint.
		assertFalse(response.isDone());

		request(cmd("STEP_OVER", "THREAD", thread));
		Map step = await("STEP");
		assertEquals(thread, step.get("THREAD"));
		assertEquals(18.0, step.get("LINE"));
		syncStepOver(thread, 19);

		// The variable is found as variables.NAME and set as Name, and the watch on name then
		// shows the new value, so these lookups ignore case.
		assertEquals("Ann", request(cmd("GET_SINGLE_CF_VARIABLE", "THREAD", thread, "VARIABLE_NAME", "variables.NAME"))
				.get("variables.NAME"));
		request(cmd("SET_VARIABLE_VALUE", "THREAD", thread, "VARIABLE_NAME", "Name", "VARIABLE_VALUE", "Bob"));
		assertEquals("Bob", ((Map) syncStepOver(thread, 20).get("WATCH")).get("name"));
		syncStepOver(thread, 18);
		assertEquals("<p>Hello Bob 1</p>", request(cmd("GET_OUTPUT", "THREAD", thread, "BODY_ONLY", true)).get("CF_OUTPUT"));
		assertEquals("<html><body><p>Hello Bob 1</p>", request(cmd("GET_OUTPUT", "THREAD", thread)).get("CF_OUTPUT"));

		// Breakpoints are removed before continuing so the remaining passes run without stopping;
		// the final output shows the third pass.
		request(cmd("UNSET_ALL_BREAKPOINTS"), cmd("CONTINUE", "THREAD", thread));
		assertTrue(response.get(30, TimeUnit.SECONDS).endsWith("<p>Hello Bob 3</p></body></html>"));
	}

	@Test
	public void bBreakpointLinesMoveToCodeOrFail() throws Exception {
		request(cmd("SET_BREAKPOINT", "FILE", "HelloPage.java", "Y", 17.0),
				cmd("SET_BREAKPOINT", "FILE", "/any/dir/HelloPage.java", "Y", 100.0));
		Map set = await("CF_BREAKPOINT_SET");
		assertEquals(17.0, set.get("REQ_LINE_NUM"));
		assertEquals(18.0, set.get("ACTUAL_LINE_NUM"));
		Map invalid = await("CF_DEBUGGER_EXCEPTION");
		assertEquals("InvalidBreakpointLocationException", invalid.get("EXCEPTION_TYPE"));
		assertEquals(100.0, invalid.get("REQ_LINE_NUM"));
	}

	@Test
	public void cBreakOnExceptionStopsAtTheThrow() throws Exception {
		// Break on exception is a per-session switch, so only this session stops on the throw.
		request(cmd("SESSION_BREAK_ON_EXCEPTION", "BREAK_ON_EXCEPTION", true));
		Future<String> response = page("fail=1");
		Map hit = await("EXCEPTION_BREAKPOINT");
		assertEquals("coldfusion.runtime.ApplicationException", hit.get("EXCEPTION_CLASS"));
		assertEquals("The page failed as asked", hit.get("EXCEPTION_MESSAGE"));
		assertEquals(23.0, hit.get("LINE"));
		request(cmd("CONTINUE", "THREAD", hit.get("THREAD")));
		// After continuing, the exception carries on and the page answers with HTTP 500.
		assertEquals("HTTP 500", response.get(30, TimeUnit.SECONDS));
	}

	@Test
	public void zHostEndQueuesDisconnect() throws Exception {
		// Stopping the host's JVM queues CF_DISCONNECT. This test must run last because the host
		// is gone afterwards.
		host.stop();
		assertEquals("CF_DISCONNECT", await("CF_DISCONNECT").get("EVENT"));
	}
}
