package coldfusion.debugger.server.jetty;

import coldfusion.debugger.CFDebuggerLogger;
import coldfusion.debugger.rds.RdsFrontEndServlet;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

/*
 * This is The Java application to run Jetty server.
 */
public class CFJettyDebugServer {

    // Default maximum number of concurrent debug sessions
    public static final int DEFAULT_MAX_DEBUG_SESSIONS = 5;
    
    // Property to set a shared token for debug authentication
    public static final String DEBUG_TOKEN_PROP = "coldfusion.debugger.token";

    // Property to set which host the HTTP listeners bind to.
    public static final String BIND_HOST_PROP = "coldfusion.debugger.bindhost";
    // Loopback by default; set -Dcoldfusion.debugger.bindhost to bind elsewhere.
    public static final String DEFAULT_BIND_HOST = "127.0.0.1";

    @SuppressWarnings("static-access")
    public static void main(String[] args) throws Exception {
        
        if (args == null || args.length == 0) {
            System.err.println("Please specify debugger host and the port and optionally server port");
            // Exits with status 0 even though this is a usage error.
            System.exit(0);
        }

        String debugHost = null;
        String strDebugPort = null;
        String strServerPort = null;
        String strMaxDebugSessions = null;
        String ctxRoot = null;
        String canonicalCtxRoot = null;
        int debugPort = -1;
        int serverPort = 8090;

        // Arguments are positional: one argument is only the debug port, and each extra argument
        // adds, in order, server port, max sessions, context root and canonical context root. Six
        // or more arguments fall to the last branch and anything past the sixth is ignored.
        if(args.length == 1){
            strDebugPort = args[0];
        } else if(args.length == 2){
            debugHost = args[0];
            strDebugPort = args[1];
        } else if(args.length == 3){
            debugHost = args[0];
            strDebugPort = args[1];
            strServerPort = args[2];
        } else if(args.length == 4){
            debugHost = args[0];
            strDebugPort = args[1];
            strServerPort = args[2];
            strMaxDebugSessions = args[3];
        } else if(args.length == 5){
        		debugHost = args[0];
        		strDebugPort = args[1];
        		strServerPort = args[2];
        		strMaxDebugSessions = args[3];
        		ctxRoot = args[4];
        } else{
            debugHost = args[0];
            strDebugPort = args[1];
            strServerPort = args[2];
            strMaxDebugSessions = args[3];
            ctxRoot = args[4];
            canonicalCtxRoot = args[5];
        }

        try {
            // The debug port is required, so an unparsable value ends the process.
            debugPort = Integer.parseInt(strDebugPort);
        } catch (NumberFormatException ne) {
            CFDebuggerLogger.log(ne);
            System.exit(0);
        }

        // Server port is optional; keep the default when it is not given
        if (strServerPort != null) {
            try {
                serverPort = Integer.parseInt(strServerPort);
            } catch (NumberFormatException ne) {
                CFDebuggerLogger.log("Please specify valid server port number");
                System.exit(0);
            }
        }
        
     // Max debug session value is optional
        try{
            if(strMaxDebugSessions != null) {
                // Parsed only to check the value: on failure a message is printed and the original
                // string is still passed on to the servlet unchanged.
                Integer.parseInt(strMaxDebugSessions);
            }else {
                strMaxDebugSessions = String.valueOf(DEFAULT_MAX_DEBUG_SESSIONS);
            }
        } catch (NumberFormatException nfe) {
            System.out.println("Invalid argument value for max debug sessions. Expecting integer value.");
        }

        Server server = new Server();

        //Add the connector to the server
        ServerConnector serverConnector = new ServerConnector(server);
        serverConnector.setPort(serverPort);
        // Defaults to loopback so the debug endpoint is not reachable from other hosts unless the
        // bind host property is set.
        serverConnector.setHost(resolveBindHost());
        // Idle timeout is in milliseconds; 90000000 ms is 25 hours, so idle debug connections are
        // effectively never dropped.
        serverConnector.setIdleTimeout(90000000);
        server.addConnector(serverConnector);

        //Create the ServletContextHandler for servlet context(s) - one per web app
        ServletContextHandler contextHandler = new ServletContextHandler(ServletContextHandler.SESSIONS);

        //Map the context at the root path
        contextHandler.setContextPath("/");

        //Create the servlet
        ServletHolder servletHolder = new ServletHolder("coldfusion.debugger.rds.RdsFrontEndServlet", RdsFrontEndServlet.class);
        //Add the servlet mapping with the context
        contextHandler.addServlet(servletHolder, "/CFIDE/main/ide.cfm");

        //Add the context handler to the server
        server.setHandler(contextHandler);

        String traceValue = System.getProperty("DEBUGGER_TRACE");


        //Add initialization parameters if they're passed in.
        if(debugHost != null) {
            servletHolder.setInitParameter("DEBUG_HOST", debugHost);
        }

        // The parse above leaves -1 only when it fails, and that path exits, so this skips only
        // zero or negative ports given explicitly.
        if(debugPort > 0) {
            servletHolder.setInitParameter("DEBUG_PORT", String.valueOf(debugPort));
        }

        if(strMaxDebugSessions != null) {
            servletHolder.setInitParameter("MAX_DEBUG_SESSIONS", strMaxDebugSessions);
        }

        if(ctxRoot != null) {
            servletHolder.setInitParameter("CTX_ROOT", ctxRoot);
        }

        if(canonicalCtxRoot != null) {
            servletHolder.setInitParameter("CANONICAL_CTX_ROOT", canonicalCtxRoot);
        }
        
        // Set unconditionally, so the DEBUGGER_TRACE init parameter is null when the system
        // property is absent.
        servletHolder.setInitParameter("DEBUGGER_TRACE", traceValue);

        // Pass through the debug auth token if set via system property
        String debugToken = System.getProperty(DEBUG_TOKEN_PROP);
        if(debugToken != null) {
            servletHolder.setInitParameter("DEBUG_TOKEN", debugToken);
        }


        // All init parameters must be set before start, because the servlet reads them when it is
        // initialised.
        server.start();
        if (server.isStarted()) {
            // This exact marker goes to stdout once the connector is listening.
            System.out.println("JETTY_SERVER_STARTED");
        }
        // Blocks the main thread until the server stops, keeping the process alive.
        server.join();

    }

    /**
     * Returns the host the HTTP listeners bind to, resolved from
     * {@link #BIND_HOST_PROP} or {@link #DEFAULT_BIND_HOST} if unset.
     */
    static String resolveBindHost() {
        String bindHost = System.getProperty(BIND_HOST_PROP, DEFAULT_BIND_HOST);
        // A blank property would otherwise bind to an empty host, so it falls back to loopback as
        // well.
        if(bindHost.trim().isEmpty()) {
            bindHost = DEFAULT_BIND_HOST;
        }
        return bindHost.trim();
    }
}
