/*
 * Stand-in for the host application server: registers the host services, starts the debugging
 * service on <cfroot>/lib/neo-debug.xml, and serves on 127.0.0.1 RDS requests at
 * /CFIDE/main/ide.cfm and, on every other path, one stand-in template page.
 * Usage: StandInServer <cfroot> <httpPort>
 */
package coldfusion.server;

import coldfusion.debug.DebuggingServiceImpl;
import coldfusion.rds.RdsRequest;
import coldfusion.rds.RdsResponse;
import coldfusion.runtime.CFPage;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

/**
 * Registers the runtime, license and debugging services with ServiceFactory and starts the
 * debugger before Jetty accepts requests. The servlet hands its context to the debugger in init,
 * and builds the RDS request manager once, under a lock, on the first RDS post. Page requests copy
 * only the first value of each parameter into URL, and onCFRequestEnd runs after every page,
 * whether it fails or not.
 */
public class StandInServer {

	public static void main(String[] args) throws Exception {
		if (args.length != 2) {
			System.err.println("usage: StandInServer <cfroot> <httpPort>");
			System.exit(2);
		}
		final String cfRoot = new File(args[0]).getCanonicalPath();
		int port = Integer.parseInt(args[1]);

		RuntimeService runtime = new RuntimeService();
		runtime.setRootDir(cfRoot);
		ServiceFactory.setRuntimeService(runtime);
		ServiceFactory.setLicenseService(new LicenseService());

		final DebuggingService service = new DebuggingServiceImpl(new File(cfRoot, "lib/neo-debug.xml"));
		ServiceFactory.setDebuggingService(service);
		service.start();

		Server server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		connector.setPort(port);
		server.addConnector(connector);

		ServletContextHandler context = new ServletContextHandler();
		context.setContextPath("/");
		context.setBaseResourceAsPath(new File(cfRoot, "wwwroot").toPath());
		ServletHolder holder = new ServletHolder(new HostServlet(service, cfRoot));
		holder.setInitOrder(0);
		context.addServlet(holder, "/*");
		server.setHandler(context);
		server.start();
		System.err.println("StandInServer: serving " + cfRoot + " at http://127.0.0.1:" + port + "/");
		server.join();
	}

	static class HostServlet extends HttpServlet {
		private final DebuggingService service;
		private final String cfRoot;
		private Object requestManager;

		HostServlet(DebuggingService service, String cfRoot) {
			this.service = service;
			this.cfRoot = cfRoot;
		}

		public void init() {
			service.setContextRootForLineDebugger(getServletContext());
		}

		private synchronized Object requestManager() throws IOException {
			if (requestManager == null) {
				String ctxRoot = service.getContextRootForLineDebugger();
				String canonical = ctxRoot == null ? null : new File(ctxRoot).getCanonicalPath();
				requestManager = service.getDebuggerRDSRequestManager("localhost", ctxRoot, canonical,
						service.getDebuggerPort(), cfRoot, service.getMaxDebuggingSessions());
			}
			return requestManager;
		}

		protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			if ("POST".equals(req.getMethod()) && "/CFIDE/main/ide.cfm".equals(req.getRequestURI())) {
				rds(req, resp);
			} else {
				page(req, resp);
			}
		}

		private void rds(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			RdsResponse answer = new RdsResponse();
			try {
				String body = new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
				service.processRequest(requestManager(), new RdsRequest(body), answer);
			} catch (Exception e) {
				answer.setError(e);
			}
			resp.setContentType("text/plain; charset=UTF-8");
			resp.getWriter().write(answer.toString());
		}

		private void page(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			CFPage page = new pages.HelloPage();
			for (Iterator it = req.getParameterMap().entrySet().iterator(); it.hasNext();) {
				Map.Entry e = (Map.Entry) it.next();
				page.URL.put(e.getKey(), ((String[]) e.getValue())[0]);
			}
			try {
				page.runPage();
			} catch (Exception e) {
				resp.setStatus(500);
				resp.setContentType("text/plain; charset=UTF-8");
				resp.getWriter().write(String.valueOf(e.getMessage()));
				return;
			} finally {
				service.onCFRequestEnd();
			}
			resp.setContentType("text/html; charset=UTF-8");
			resp.getWriter().write(page.out.toString());
		}
	}
}
