/*
 * Launches a separate JVM that runs the debugger's Jetty server, waits for it to report readiness,
 * and later asks it to close over HTTP. A single shared instance holds the child process, its port
 * and a per-launch token, and launchDebugger stores the settings that startDebugger and createArgs
 * then read. startDebugger picks a port, builds the command line with the classpath and token,
 * starts the process, and blocks up to fifteen seconds while a reader thread looks for the start
 * marker on the child's stdout. On success both output streams are drained into the debugger log,
 * and a JVM shutdown hook is registered once to stop the child.
 */
package coldfusion.debugger.rds.handler;

import coldfusion.bootstrap.ClassloaderHelper;
import coldfusion.debugger.CFDebuggerLogger;
import coldfusion.log.CFLogs;
import coldfusion.runtime.ApplicationException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;

public class DebuggerLaunchHelper {
    /**
     * The child JVM. Non-null means a launch was made and not yet stopped or found dead, and
     * startDebugger reuses it while it is still running.
     */
    Process debuggerProcess = null;
    boolean shutdownHookAdded = false;
    /**
     * Port the child's server was told to use. It is set to -1 while a launch is choosing one.
     */
    int serverPort = 0;
    String rootPath, cfHost, ctxRoot;
    int debugPort, cfPort, maxSessions;
    private String debugToken = null;

    /**
     * Guards the handoff between the waiting launcher thread and the stdout reader in
     * checkServerStarted.
     */
    private static final Object serverStartCheckMutex = new Object();
    static final String serverStartMsgMatch = "JETTY_SERVER_STARTED";
    static final long waitTimeForServerStart = 15 * 1000; // 15 sec
    /**
     * Written by the reader thread and read back by checkServerStarted after the wait.
     * startDebugger clears it before each launch.
     */
    boolean serverStarted = false;
    boolean traceDebugger = false;
    static String pathSep = System.getProperty("path.separator");

    private static final String tokenArgPrefix = "-Dcoldfusion.debugger.token=";


    private static DebuggerLaunchHelper instance = new DebuggerLaunchHelper();

    private DebuggerLaunchHelper() {
    }

    public static DebuggerLaunchHelper getInstance() {
        return instance;
    }

    // checks if debugger launched and sever started successfully
    private boolean checkServerStarted(final InputStream inStream, final InputStream errStream, long timeout) {
        // The reader thread looks only at the first stdout line, which must equal the marker after
        // trimming, so a child that prints anything else first counts as failed. An exception
        // while reading is thrown on that thread alone, so the caller only sees the wait run out
        // with serverStarted false.
        Thread th = new Thread() {
            @Override
            public void run() {
                String msgs;
                // The first line is read without the mutex, so a silent process cannot keep the
                // timed wait from returning, and stdout is left open for the output reader.
                try {
                    msgs = new BufferedReader(new InputStreamReader(inStream)).readLine();
                } catch (Exception e) {
                    CFDebuggerLogger.log(e);
                    serverStarted = false;
                    throw new DebuggerStartFailedException(e.getMessage());
                }
                // The reader cannot take the mutex until the launcher has entered wait and
                // released it, so notifyAll cannot fire before the wait begins and be lost.
                synchronized (serverStartCheckMutex) {
                    if (msgs != null && msgs.trim().equals(serverStartMsgMatch)) {
                        serverStarted = true;
                    }
                    serverStartCheckMutex.notifyAll();
                }
                // log error from error stream if any
                if (!serverStarted) {
                    String message = getErrorMessage(errStream);
                    CFDebuggerLogger.log(message);
                }
            }
        };
        // Starting the thread while holding the mutex is what makes that ordering hold. The wait
        // ends on notifyAll or after the timeout (15000 ms from startDebugger), and an interrupt
        // is swallowed and treated like a timeout.
        synchronized (serverStartCheckMutex) {
            th.start();
            try {
                serverStartCheckMutex.wait(timeout);
            } catch (InterruptedException e) {

            }
        }
        // Returns the field, not a local, because the reader thread writes it. If no notification
        // came, the field is still false.
        return this.serverStarted;
    }

    private static String getErrorMessage(InputStream errStream) {
        String msgs;
        StringBuilder message = new StringBuilder();
        // try-with-resources closes the child's stderr. ready() avoids blocking when nothing is
        // buffered, so an empty stream yields an empty string. Once ready, lines are joined with
        // no separator until end of stream.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(errStream))) {
            if (reader.ready()) {
                while ((msgs = reader.readLine()) != null)
                    message.append(msgs);
            }
        } catch (IOException e) {
            message.append(e.getMessage());
        }
        return message.toString();
    }

    private void readInputStream(final InputStream inStream) {
        // Each stream gets its own thread that copies every line to the debugger log until end of
        // stream, so the child does not stall on a full output pipe.
        Thread th = new Thread() {
            @Override
            public void run() {
                BufferedReader rd = new BufferedReader(new InputStreamReader(inStream));
                String msgs = null;
                try {
                    while ((msgs = rd.readLine()) != null) {
                        CFDebuggerLogger.log("New VM : " + msgs);
                    }
                } catch (Exception e) {
                    CFDebuggerLogger.log(e);
                }
            }
        };
        th.start();
    }

    /**
     * Stores the settings that createArgs reads later, then delegates. If a child is still
     * running, the new settings are kept but the existing port is returned without relaunching.
     */
    public synchronized int launchDebugger(String rootPath, String ctxRoot, int debugPort, int cfPort, String cfHost,
            int maxSessions) throws Exception {
        this.rootPath = rootPath;
        this.debugPort = debugPort;
        this.cfPort = cfPort;
        this.cfHost = cfHost;
        this.maxSessions = maxSessions;
        this.ctxRoot = ctxRoot;

        return startDebugger();
    }

    public static synchronized int getFreeSocketPort() throws Throwable {
        return getFreeSocketPort(0);
    }

    /**
     * Binding port 0 lets the operating system pick an unused port. Any other value succeeds only
     * if that port is free; otherwise the bind throws. The socket is closed again so the child can
     * bind the same number.
     */
    public static synchronized int getFreeSocketPort(final int portToTry) throws Throwable {

        if (System.getSecurityManager() == null) {
            ServerSocket soc = new ServerSocket(portToTry);
            final int serverPort = soc.getLocalPort();
            soc.close();
            return serverPort;
        }
        // Under a security manager the bind runs as a privileged action, and the wrapped checked
        // exception is unwrapped so callers see the original cause.
        try {
            return (Integer) AccessController.doPrivileged(new PrivilegedExceptionAction() {
                @Override
                public Object run() throws Exception {
                    ServerSocket soc = new ServerSocket(portToTry);
                    final int serverPort = soc.getLocalPort();
                    soc.close();
                    return new Integer(serverPort);
                }
            });

        } catch (PrivilegedActionException ex) {
            throw ex.getException();
        }
    }

    private synchronized Process executeDebuggerStartCommand(final String[] startCommand) throws Throwable {
        if (System.getSecurityManager() == null) {
            return Runtime.getRuntime().exec(startCommand);
        }
        // Starts the process with the same privileged pattern as getFreeSocketPort.
        try {
            return (Process) AccessController.doPrivileged(new PrivilegedExceptionAction() {
                @Override
                public Object run() throws Exception {
                    return Runtime.getRuntime().exec(startCommand);
                }
            });

        } catch (PrivilegedActionException ex) {
            throw ex.getException();
        }
    }

    public synchronized int startDebugger() throws Exception {
        // exitValue throws while the process is still running, so that path returns the current
        // port and leaves the running debugger in place. Only an exited process is discarded
        // before relaunching.
        if (debuggerProcess != null) {
            try {
                debuggerProcess.exitValue();
            } catch (Throwable tse) {
                return serverPort;
            }
            debuggerProcess = null;
        }

        serverPort = -1;

        // Generate a random token for shutdown authentication
        byte[] tokenBytes = new byte[32];
        // A fresh token is made for every launch and must exist before createArgs, which passes it
        // to the child. The 32 random bytes encode to 43 URL-safe characters without padding.
        new SecureRandom().nextBytes(tokenBytes);
        debugToken = Base64.getUrlEncoder().withoutPadding().encodeToString(tokenBytes);

        try {
            // Check if user specified a specific port via system property
            int userSpecifiedPort = 0;
            // A non-numeric DEBUGGER_SERVER_PORT raises NumberFormatException inside this try, so
            // it surfaces as DebuggerPortException, just like a failed bind. Without the property
            // the port is 0, meaning any free port.
            String userPortString = System.getProperty("DEBUGGER_SERVER_PORT");
            if (userPortString != null) {
                userSpecifiedPort = Integer.valueOf(userPortString);
            }
            
            // Get a free port (or try to bind to the user-specified port)
            serverPort = getFreeSocketPort(userSpecifiedPort);
        } catch (Throwable t) {
            CFDebuggerLogger.log(t);
            throw new DebuggerPortException(t.getMessage());
        }

        String[] execPath = createArgs(rootPath, ctxRoot, debugPort, serverPort, cfPort, cfHost, maxSessions);

        try {
            // Cleared before the reader thread starts, so a result left from an earlier launch
            // cannot be mistaken for this one.
            this.serverStarted = false;
            try {
                this.debuggerProcess = executeDebuggerStartCommand(execPath);
            } catch (Throwable t) {
                CFDebuggerLogger.log(t);
                throw new DebuggerStartFailedException(t.getMessage());
            }
            InputStream errStream = debuggerProcess.getErrorStream();
            InputStream inStream = debuggerProcess.getInputStream();

            // This local shadows the field and takes the value returned by checkServerStarted.
            boolean serverStarted = false;
            ApplicationException startException = null;
            try {
                serverStarted = checkServerStarted(inStream, errStream, waitTimeForServerStart);
                if (serverStarted) {
                    CFLogs.SERVER_LOG.info("ColdFusion debugger is listening at port " + serverPort);
                } else {
                	CFLogs.SERVER_LOG.error(
                            "Failed to start ColdFusion debugger at port " + serverPort);
                }
            } catch (ApplicationException e) {
                CFLogs.SERVER_LOG.error(e.getMessage());
                startException = e;
            }

            // could not start debugger..throw exception
            if (!serverStarted) {
                // On failure the child is destroyed and forgotten, so the next startDebugger call
                // launches anew. An ApplicationException from the check is rethrown; otherwise -1
                // tells the caller the launch failed.
                if (this.debuggerProcess != null)
                    this.debuggerProcess.destroy();
                this.debuggerProcess = null;

                CFDebuggerLogger.log("Failed to launch debugger using following command ..." + "\n"
                        + stringArrayToString(execPath));

                if (startException != null) {
                    throw startException;
                }
                return -1;
            } else {
                // Server has been started, read all output by debugger & log it
                readInputStream(errStream);
                // Draining starts only after the start check has consumed the first line, so the
                // marker line never reaches the log.
                readInputStream(inStream);

                // Adding the same hook thread twice makes Runtime throw, so the flag prevents a
                // second registration on a later relaunch.
                if (!this.shutdownHookAdded) {
                    Runtime.getRuntime().addShutdownHook(this.shutDownHandlerThread);
                    this.shutdownHookAdded = true;
                }
            }

        } catch (Exception e) {
            CFDebuggerLogger.log(e);
            throw e;
        }

        return this.serverPort;
    }

    /**
     * Builds the command text for the failure log with arguments separated by spaces. A token
     * argument such as -Dcoldfusion.debugger.token=abc becomes -Dcoldfusion.debugger.token=***.
     */
    private String stringArrayToString(String[] strArray) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < strArray.length; i++) {
            String arg = strArray[i];
            // keep the debug token out of the log
            if (arg != null && arg.startsWith(tokenArgPrefix)) {
                arg = tokenArgPrefix + "***";
            }
            buf.append(arg);
            buf.append(" ");
        }
        return buf.toString().trim();
    }

    public synchronized void stopDebugger() {
        stopDebugger(false);
    }

    /**
     * Asks the debugger to close via HTTP on localhost, sending the launch token in X-Debug-Token.
     * A failed request is logged and the process destroyed; the process reference is cleared either way.
     */
    public synchronized void stopDebugger(boolean cfShuttingDown) {
        if (debuggerProcess == null) {
            return;
        }
        try {
            // Opening the input stream is what sends the GET, and the body is ignored. cfshutdown
            // is true only when the shutdown hook makes the call.
            String strUrl = "http://localhost:" + serverPort + "/CFIDE/main/ide.cfm?cmd=CLOSE&cfshutdown=" + (cfShuttingDown ? "true" : "false");
            URL url = new URL(strUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            if (debugToken != null) {
                conn.setRequestProperty("X-Debug-Token", debugToken);
            }
            InputStream is = conn.getInputStream();
            is.close();

        } catch (Exception e) {
            CFDebuggerLogger.log(e);
            // If the request fails, the child is killed instead. In both cases the reference is
            // cleared below, so isDebugProcessRunning reports false afterwards.
            debuggerProcess.destroy();
        }
        
        CFLogs.SERVER_LOG.info("ColdFusion debugger is stopped");
        debuggerProcess = null;
    }

    /*
     * Create debugger launch command
     *
     */
    private String[] createArgs(String rootPath,
            String ctxRoot,
            int debugPort,
            int serverPort,
            int cfPort,
            String cfHost,
            int maxSessions) {
        // For rootPath /cf on a Unix system, cfLibPath is /cf/lib/ and debuggerLibPath is
        // /cf/lib/etc/.
        String fileSep = System.getProperty("file.separator");
        String javaHome = System.getProperty("java.home");
        String javaPath = javaHome + fileSep + "bin" + fileSep + "java";
        ArrayList args = new ArrayList();

        String cfLibPath = rootPath + fileSep + "lib" + fileSep;//cf lib dir
        String cfUpdatesFolderPath = cfLibPath + fileSep + "updates" + fileSep;
        String debuggerLibPath = cfLibPath + "etc" + fileSep; // cf/lib/etc dir

        // jar Files and class path
        StringBuffer cpBuf = new StringBuffer(cfLibPath);
        // Classpath order decides which copy of a class wins: tools.jar comes first, then patch
        // jars from the updates folder, then cfusion.jar, so updates load ahead of the main jar.
        cpBuf.append("tools.jar");
        cpBuf.append(pathSep);
        addUpdatesFolderToClassPath(cpBuf, cfUpdatesFolderPath, pathSep);
        cpBuf.append(cfLibPath);
        cpBuf.append("cfusion.jar");
        cpBuf.append(pathSep);

        try {
            // Adds log4j, jetty and debugger jars from lib and from the bundles folders two levels
            // above it. An IOException from canonicalizing skips the remaining folders but keeps
            // what was already added.
            cpBuf = appendJarsToCP(cfLibPath, cpBuf);
            cpBuf = appendJarsToCP(new File(cfLibPath + "../../bundles/repo/").getCanonicalPath() + File.separatorChar, cpBuf);
            cpBuf = appendJarsToCP(new File(cfLibPath + "../../bundles/").getCanonicalPath() + File.separatorChar, cpBuf);
        } catch (IOException e) {
            CFDebuggerLogger.log(e);
        }

        // xml apis
        cpBuf.append(cfLibPath).append("xercesImpl.jar").append(pathSep);
        cpBuf.append(cfLibPath).append("xml-apis.jar").append(pathSep);

        // Both possible locations of the bootstrap jar are listed, and the JVM ignores a classpath
        // entry that does not exist.
        cpBuf.append(cfLibPath).append("../wwwroot/WEB-INF/lib/cfmx_bootstrap.jar").append(pathSep);
        cpBuf.append(cfLibPath).append("../../lib/cfmx_bootstrap.jar").append(pathSep);

        cpBuf.append(cfLibPath).append("guava.jar").append(pathSep);
        cpBuf.append(cfLibPath).append("failureaccess.jar").append(pathSep);

        try {
            // A failure here stops the later entries in this block from being added, but the
            // launch continues.
            cpBuf.append(new File(debuggerLibPath + "jakarta.servlet-api-6.0.0.jar").getCanonicalPath()).append(pathSep);
            cpBuf.append(new File(cfLibPath + "slf4j-api.jar").getCanonicalPath()).append(pathSep);
            cpBuf.append(new File(cfLibPath + "slf4j-reload4j.jar").getCanonicalPath()).append(pathSep);
        } catch (Exception e) {
            CFDebuggerLogger.log(e);
        }

        String mainClass = "coldfusion.debugger.server.jetty.CFJettyDebugServer";
        // The blank default trims to empty below and so never becomes an argument.
        String traceOption = " ";
        String traceValue = System.getProperty("DEBUGGER_TRACE");

        // Only a case-insensitive "true" adds the trace flag. traceDebugger is never reset here,
        // so once set it keeps debugger logging on for later launches too.
        if (traceValue != null && traceValue.toLowerCase().equals("true")) {
            traceOption = "-DDEBUGGER_TRACE=true";
            traceDebugger = true;
        }

        // enable or disable debugger in debug log
        CFDebuggerLogger.setEnabled(traceDebugger);

        args.add(javaPath);
        args.add("-cp");
        args.add(cpBuf.toString().trim());

        if (traceOption != null && traceOption.trim().length() > 0) {
            args.add(traceOption);
        }
        // Pass the debug token as a system property
        args.add(tokenArgPrefix + debugToken);
        // Everything after the main class is positional for the child: host, debug port, server
        // port, max sessions, then the context root and its canonical form when they can be given.
        args.add(mainClass.trim()); //Class
        args.add(cfHost);
        args.add(String.valueOf(debugPort));
        args.add(String.valueOf(serverPort));
        args.add(String.valueOf(maxSessions));

        String canonicalCtxRoot = null;

        // With a null ctxRoot both are omitted. If the path does not exist or cannot be
        // canonicalized, only the raw value is passed.
        if (ctxRoot != null) {
            args.add(ctxRoot);
            File ctxRootFile = new File(ctxRoot);
            if (ctxRootFile.exists()) {
                try {
                    canonicalCtxRoot = ctxRootFile.getCanonicalPath();
                } catch (IOException e) {
                }
            }

            if (canonicalCtxRoot != null) {
                args.add(canonicalCtxRoot);
            }
        }

        return (String[]) args.toArray(new String[args.size()]);
    }

    private void addUpdatesFolderToClassPath(StringBuffer cpBuf, String folderPath, String pathSeparator) {
        File updatesDir = new File(folderPath);
        // A missing updates folder adds nothing. Otherwise each path from ClassloaderHelper is
        // appended in the order it returns them.
        if (!updatesDir.exists() || !updatesDir.isDirectory()) {
            return;
        }
        List filePathsCpList = ClassloaderHelper.getFilePathsInUpdates(updatesDir);
        for (Iterator it = filePathsCpList.iterator(); it.hasNext();) {
            cpBuf.append(it.next());
            cpBuf.append(pathSeparator);
        }
    }

    private StringBuffer appendJarsToCP(String cfJarsPath, StringBuffer cpBuf) {
        List<String> jarsToInclude = getAllJarsToInclude(cfJarsPath);
        // Each entry is the directory prefix plus the bare file name, so cfJarsPath must end with
        // a separator, as every caller here ensures.
        if (jarsToInclude != null && !jarsToInclude.isEmpty()) {
            for (String jarToInclude : jarsToInclude) {
                cpBuf.append(cfJarsPath);
                cpBuf.append(jarToInclude);
                cpBuf.append(pathSep);
            }
        }

        return cpBuf;
    }

    private List<String> getAllJarsToInclude(String cfLibPath) {
        File libDir = new File(cfLibPath);
        String[] fileNames = libDir.list();

        // list returns null when the directory is missing or unreadable, and appendJarsToCP treats
        // that as nothing to add.
        if (fileNames == null) {
            return null;
        }

        List<String> jars = new ArrayList<String>();
        for (int i = 0; i < fileNames.length; i++) {
            // For example, jetty-server.jar is kept, while jetty.txt and slf4j-api.jar are not.
            // The order follows File.list, which is unspecified.
            if ((fileNames[i].startsWith("log4j") || fileNames[i].startsWith("jetty") || fileNames[i].startsWith("debugger")) && fileNames[i].endsWith(".jar")) {
                jars.add(fileNames[i]);
            }
        }

        return jars;
    }

    /**
     * Created with the instance and registered by startDebugger. At JVM exit it stops the child
     * with cfshutdown=true, waiting for the lock if a launch or stop is in progress.
     */
    Thread shutDownHandlerThread = new Thread() {
        @Override
        public void run() {
            // signal debugger to shutdown first
            stopDebugger(true);
        }
    };

    /**
     * Reports only whether a reference is held, not whether the process is alive, and it reads the
     * field without taking the lock.
     */
    public boolean isDebugProcessRunning() {
        if (debuggerProcess != null)
            return true;
        return false;
    }

    /**
     * Token of the most recent launch, or null before the first one.
     */
    public synchronized String getDebugToken() {
        return debugToken;
    }
}
