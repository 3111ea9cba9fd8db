/*
 * Runs the debugger program over real HTTP and checks its RDS front end. One StandInHost is
 * started for the whole class and stopped after all tests. The first test starts
 * CFJettyDebugServer as its own JVM with a fixed token. It checks token refusal, the session
 * limit, error answers and shutdown by CLOSE. The second test uses the debugger the host launches
 * itself, whose port and token come from DBG_SERVER_INFO.
 */
package coldfusion.debugger.rds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import coldfusion.debugger.server.jetty.CFJettyDebugServer;
import coldfusion.rds.RdsRequest;
import coldfusion.rds.WddxUtils;
import coldfusion.server.StandInHost;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class RdsFrontEndIT {

	/**
	 * Shared by both tests and stopped only after the last one.
	 */
	private static StandInHost host;

	@BeforeClass
	public static void startHost() throws Exception {
		host = new StandInHost();
	}

	@AfterClass
	public static void stopHost() throws Exception {
		host.stop();
	}

	/**
	 * An error answer starts with "-1:", a negative item count that RdsRequest rejects by
	 * throwing, so a bare call also asserts that the answer was not an error.
	 */
	private static String meta(String answer) {
		return new RdsRequest(answer).getMetaString(0);
	}

	/**
	 * Builds a WDDX array holding one struct with a COMMAND key; the notArray case below sends a
	 * bare string instead.
	 */
	private static String command(String name) {
		Map command = new HashMap();
		command.put("COMMAND", name);
		Vector commands = new Vector();
		commands.add(command);
		return WddxUtils.writeObject(commands);
	}

	@Test
	public void debuggerProgramServesSessionsBehindItsTokenUntilClosed() throws Exception {
		String lib = host.root.getPath() + "/lib/";
		int port = StandInHost.freePort();
		// Standard error is discarded, and standard output is read only for the startup line.
		Process debugger = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", lib + "*:" + lib + "etc/*",
				"-D" + CFJettyDebugServer.DEBUG_TOKEN_PROP + "=secret", CFJettyDebugServer.class.getName(),
				"localhost", String.valueOf(host.jdwpPort), String.valueOf(port), "2")
				.redirectError(ProcessBuilder.Redirect.DISCARD).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(debugger.getInputStream()));
		// Blocks until the program prints its first line, so no request is posted before the
		// server listens.
		assertEquals("JETTY_SERVER_STARTED", out.readLine());

		assertEquals("HTTP 403", StandInHost.post(port, null, "DBG_START"));
		assertEquals("HTTP 403", StandInHost.post(port, "wrong", "DBG_START"));
		String session = meta(StandInHost.post(port, "secret", "DBG_START"));
		meta(StandInHost.post(port, "secret", "DBG_START"));
		// Two starts succeed, and the third is refused with an error frame.
		assertTrue(StandInHost.post(port, "secret", "DBG_START").startsWith("-1:"));

		String unknown = StandInHost.post(port, "secret", "DBG_REQUEST", session, command("<b>"));
		// The unknown command name comes back in the error HTML-escaped.
		assertTrue(unknown, unknown.startsWith("-1:") && unknown.contains("&lt;b&gt;"));
		String notArray = StandInHost.post(port, "secret", "DBG_REQUEST", session, WddxUtils.writeObject("SET_BREAKPOINT"));
		assertTrue(notArray, notArray.startsWith("-1:"));

		String closed = StandInHost.get("http://127.0.0.1:" + port + "/CFIDE/main/ide.cfm?cmd=CLOSE&cfshutdown=false", "secret");
		assertEquals("CLOSED", closed);
		// The JVM must exit once CLOSE is answered.
		assertTrue(debugger.waitFor(20, TimeUnit.SECONDS));
	}

	@Test
	public void hostLaunchesTheDebuggerOnServerInfo() throws Exception {
		// Numbers in WDDX read as Double, hence the cast through Number.
		Map info = (Map) ((List) WddxUtils.readObject(meta(StandInHost.post(host.httpPort, null, "DBG_SERVER_INFO")))).get(0);
		int port = ((Number) info.get("DEBUG_SERVER_PORT")).intValue();
		String token = (String) info.get("DEBUG_TOKEN");

		// An unknown command still gets 403 without a token, so the token is checked before the
		// command is looked up.
		assertEquals("HTTP 403", StandInHost.post(port, null, "DBG_NOSUCH"));
		String answer = StandInHost.post(port, token, "DBG_NOSUCH");
		assertTrue(answer, answer.startsWith("-1:") && answer.contains("DBG_NOSUCH"));
	}
}
