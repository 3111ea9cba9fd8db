/*
 * Builds one DebuggerRDSRequestManager from the servlet's init parameters and hands it every
 * request that passes the optional token check. A CLOSE command closes the manager and then ends
 * the JVM. Every other request has its UTF-8 body parsed as an RDS request, and the RDS response
 * is written back as text. Processing failures are logged and sent inside the RDS response, not as
 * an HTTP error status.
 */
package coldfusion.debugger.rds;

import coldfusion.debugger.CFDebuggerLogger;
import coldfusion.debugger.rds.handler.DebuggerRDSRequestManager;
import coldfusion.debugger.server.jetty.CFJettyDebugServer;
import coldfusion.rds.RdsRequest;
import coldfusion.rds.RdsResponse;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * The debugger program's RDS endpoint: an RDS request in the body, the RDS response back.
 * ?cmd=CLOSE&cfshutdown=true|false closes the debugger and ends the process.
 */
public class RdsFrontEndServlet extends HttpServlet {

	private DebuggerRDSRequestManager requestManager;
	private String debugToken;

	@Override
	public void init() throws ServletException {
		String host = getInitParameter("DEBUG_HOST");
		if (host == null) {
			host = "localhost";
		}
		// A missing or non-numeric DEBUG_PORT gives -1.
		int port = intParameter("DEBUG_PORT", -1);
		int maxSessions = intParameter("MAX_DEBUG_SESSIONS", CFJettyDebugServer.DEFAULT_MAX_DEBUG_SESSIONS);
		// Only the exact value "true", in any case, turns tracing on; a missing parameter leaves
		// it off.
		CFDebuggerLogger.setEnabled("true".equalsIgnoreCase(getInitParameter("DEBUGGER_TRACE")));
		debugToken = getInitParameter("DEBUG_TOKEN");
		requestManager = new DebuggerRDSRequestManager(host, getInitParameter("CTX_ROOT"),
				getInitParameter("CANONICAL_CTX_ROOT"), port, null, maxSessions);
	}

	/**
	 * Integer.parseInt(null) throws NumberFormatException, so an absent parameter and a malformed
	 * one both fall back to the default.
	 */
	private int intParameter(String name, int defaultValue) {
		try {
			return Integer.parseInt(getInitParameter(name));
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// The check applies only when DEBUG_TOKEN is configured. A request without the header
		// passes null to equals, which gives false, so it is refused with 403.
		if (debugToken != null && !debugToken.equals(request.getHeader("X-Debug-Token"))) {
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}
		response.setContentType("text/plain; charset=UTF-8");
		// only a GET is asked for its parameters: on a POST that would read the RDS body as a form
		if ("GET".equals(request.getMethod()) && "CLOSE".equals(request.getParameter("cmd"))) {
			requestManager.close(Boolean.parseBoolean(request.getParameter("cfshutdown")));
			response.getWriter().write("CLOSED");
			// The buffer is flushed so the client receives CLOSED before the exit starts on its
			// own thread.
			response.flushBuffer();
			new Thread() {
				@Override
				public void run() {
					System.exit(0);
				}
			}.start();
			return;
		}
		RdsResponse rdsResponse = new RdsResponse();
		try {
			String body = new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			requestManager.processRequest(new RdsRequest(body), rdsResponse);
		} catch (Exception e) {
			CFDebuggerLogger.log(e);
			// The error goes into the RDS body, so the HTTP status stays at the servlet default of
			// 200.
			rdsResponse.setError(e);
		}
		response.getWriter().write(rdsResponse.toString());
	}
}
