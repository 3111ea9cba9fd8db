/*
 * Holds the line debugger settings in one shared instance and, on standalone servers, keeps the
 * jdwp agent flags in bin/jvm.config in step with them. setDebuggingSettings loads the port,
 * enabled flag and session limit from a ConfigMap, and getDebuggingSettings writes them back out.
 * getDebuggerPort later reconciles the stored port with the address found in jvm.config. The
 * setters raise a restart flag when the session limit or port differs from what was loaded.
 * Starting and stopping the debugger process goes through DebuggerLaunchHelper.
 */
package coldfusion.debug;

import coldfusion.debugger.rds.handler.DebuggerLaunchHelper;
import coldfusion.runtime.Cast;
import coldfusion.server.ConfigMap;
import coldfusion.server.RuntimeService;
import coldfusion.server.ServiceException;
import coldfusion.server.ServiceFactory;
import coldfusion.server.j2ee.JvmConfigUtils;
import coldfusion.util.OrderedProperties;

import jakarta.servlet.ServletContext;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Iterator;

public class LineDebuggerConfig {

	// Key names for line debugger properties
	public static final String KEY_DEBUGGER_PORT			= "LINE_DEBUGGER_PORT";
	public static final String KEY_DEBUGGER_ENABLED			= "LINE_DEBUGGER_ENABLED";
	public static final String KEY_MAX_DEBUG_SESSIONS		= "MAX_DEBUG_SESSIONS";

	public static final int DEFAULT_DEBUGGER_PORT = 5005;
	/**
	 * Built eagerly at class load; the constructor probes port 5005 by binding a socket, so
	 * loading this class already touches the network.
	 */
	private static LineDebuggerConfig debuggerConfig = new LineDebuggerConfig();
	/**
	 * Computed once at class load; every jvm.config read or write below is skipped unless the
	 * license service reports server type 1.
	 */
	private static boolean isStandalone = ServiceFactory.getLicenseService().getServerType() == 1;

	private int debuggerPort;
	private String cfRootDir = null;
	private String ctxRoot = null;
	private boolean debuggerEnabled = false;
	private int maxDebugSessions = 5;
	private boolean serverNeedRestart = false;
	/**
	 * Stays -1 until setDebuggingSettings reads MAX_DEBUG_SESSIONS, so before that any session
	 * change counts as needing a restart.
	 */
	private int maxSessionsAtLoad = -1;
	/**
	 * False forces the next getDebuggerPort call to re-read jvm.config once; setDebuggingSettings
	 * resets it.
	 */
	private boolean portConflictResolved = false;
	/**
	 * Cache of the port found in jvm.config on the first successful read, guarded by the flag
	 * below.
	 */
	private int debuggerPortInJvmConfigAtLoad = -1;
	private boolean debuggerPortReadFromJvmConfigAtLoad = false;

	private LineDebuggerConfig() {
		debuggerPort = getDefaultDebuggerPort();
	}

	public static LineDebuggerConfig getInstance() {
		return debuggerConfig;
	}

	/**
	 * Caches the root directory only once it is found; if the runtime service is unavailable it
	 * returns null uncached, so later calls try again.
	 */
	public String getCFRootDir() throws Exception {
		if ( cfRootDir != null ) return cfRootDir;
		RuntimeService runtimeSvc = null;
		try {
			runtimeSvc = ServiceFactory.getRuntimeService();
		}
		catch (Exception e) {
		}
		if (runtimeSvc == null) return null;

		cfRootDir = runtimeSvc.getRootDir();
	    return cfRootDir;
	}

	/**
	 * Rebuilds java.args without any argument starting with -Xdebug or -Xrunjdwp, keeping the
	 * others in order, each followed by a space.
	 */
	private void removeDebuggerSettingsInJvmConfig() throws Exception {
		if ( !isStandalone ) return;

		String fileSep = System.getProperty("file.separator");
	    String cfRootDir = getCFRootDir();
	    if (cfRootDir == null) return;

	    String jvmConfigPath = cfRootDir + fileSep + "bin" + fileSep + "jvm.config";
	    ArrayList args = new ArrayList();
	    JvmConfigUtils.getJavaArgsList(jvmConfigPath, args, false);

	    StringBuffer newArgsBuf = new StringBuffer(200);
	    Iterator it = args.iterator();
	    while ( it.hasNext()) {
	    	String arg = it.next().toString().trim();
	    	if (!arg.startsWith("-Xdebug") &&
			    !arg.startsWith("-Xrunjdwp") ) {
	    		newArgsBuf.append(arg + " ");
	    	}
	    }
	    OrderedProperties props = JvmConfigUtils.getJVMConfig( jvmConfigPath );
		props.setProperty( "java.args", newArgsBuf.toString() );
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream( jvmConfigPath );
			props.store( fos );
			fos.close();
		} finally {
			if ( fos != null ) {
				fos.close();
			}
		}
	}

	private void setDebuggerPortInJvmConfig(int portnum) throws Exception {
		if ( !isStandalone ) return;

		String fileSep = System.getProperty("file.separator");
	    String cfRootDir = getCFRootDir();
	    if (cfRootDir == null) return;

	    String jvmConfigPath = cfRootDir + fileSep + "bin" + fileSep + "jvm.config";
	    ArrayList args = new ArrayList();
	    JvmConfigUtils.getJavaArgsList(jvmConfigPath, args, false);

	    StringBuffer newArgsBuf = new StringBuffer(200);
	    Iterator it = args.iterator();
	    while ( it.hasNext()) {
	    	String arg = it.next().toString().trim();
	    	if (!arg.startsWith("-Xdebug") &&
			    !arg.startsWith("-Xrunjdwp") ) {
	    		newArgsBuf.append(arg + " ");
	    	}
	    }
	    // Old agent flags were stripped above, so repeated calls replace rather than pile up; port
	    // 5005 gives "-Xdebug -Xrunjdwp:transport=dt_socket,server=y,suspend=n,address=5005 "
	    // followed by the kept arguments.
	    String newArgs = "-Xdebug -Xrunjdwp:transport=dt_socket,server=y,suspend=n,address="+portnum + " " + newArgsBuf.toString();
	    OrderedProperties props = JvmConfigUtils.getJVMConfig( jvmConfigPath );
		props.setProperty( "java.args", newArgs );
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream( jvmConfigPath );
			props.store( fos );
			fos.close();
		} finally {
			if ( fos != null ) {
				fos.close();
			}
		}
	}


	/**
	 * Resolves once per load. If jvm.config gives no port and none is stored, the default is used;
	 * a positive jvm.config port overrides the stored one; -1 keeps the stored port. Example:
	 * settings 5006 and jvm.config 5010 returns 5010.
	 */
	public int getDebuggerPort() throws Exception {
		if (debuggerPort <= 0 || !portConflictResolved) {
			int tempDebuggerPort = getDebuggerPortHelper();
			if (tempDebuggerPort < 0 && debuggerPort <= 0) { // no more resolutions, simply set default
				debuggerPort = getDefaultDebuggerPort();
			} else if (tempDebuggerPort > 0) {  // positive value
				debuggerPort = tempDebuggerPort;
			} // negative value, default to earlier port
			portConflictResolved = true;
		}
		return debuggerPort;
	}

	/**
	 * A restart is not needed only when the session limit equals the loaded value and, on
	 * standalone servers, the port equals the one in jvm.config at load. jvm.config is rewritten
	 * before the field is stored.
	 */
	public void setDebuggerPort(int port) throws Exception {
		// check if this has to be set in jvm.config or not
		if ( maxDebugSessions == maxSessionsAtLoad &&
			(!isStandalone || (getDebuggerPortAtLoadFromJvmConfig() == port)) ) {
			setServerNeedRestart(false);
		} else {
			setServerNeedRestart(true);
		}

		setDebuggerPortInJvmConfig(port);
		debuggerPort = port;
	}


	/**
	 * Finds "address=" after -Xrunjdwp and reads up to the next whitespace: "address=5005
	 * -Xmx512m" gives 5005. A missing flag, a missing address or a non-numeric value such as
	 * "host:5005" returns -1.
	 */
	private int getDebuggerPort( String rootDir ) throws Exception {
		String fileSep = System.getProperty("file.separator");
	    String jvmConfigPath = rootDir + fileSep + "bin" + fileSep + "jvm.config";
	    String jvmArgs = JvmConfigUtils.getJavaArgs( jvmConfigPath );
	    int index = jvmArgs.indexOf( "-Xrunjdwp" );
	    if ( index == -1 ) return -1;

	    index = jvmArgs.indexOf( "address=", index );
	    if ( index == -1 ) return -1;

	    StringBuffer portStr = new StringBuffer();
	    for (int i = index + 8; i < jvmArgs.length(); i++) {
			char c = jvmArgs.charAt(i);
			if (Character.isWhitespace(c)) {
				break;
			}
			portStr.append(c);
		}
	    try {
	    	return Integer.parseInt(portStr.toString());
	    }
	    catch(NumberFormatException e) {
	    	return -1;
	    }
	}

	/**
	 * A null root directory or an exception returns -1 without caching, so a later call can still
	 * read the file.
	 */
	private int getDebuggerPortAtLoadFromJvmConfig() {
		if (!isStandalone) return -1;

		if (debuggerPortReadFromJvmConfigAtLoad) {
			return debuggerPortInJvmConfigAtLoad;
		}

		try {
			if (getCFRootDir() == null) return -1;
			debuggerPortInJvmConfigAtLoad = getDebuggerPortHelper();
			debuggerPortReadFromJvmConfigAtLoad = true;
			return debuggerPortInJvmConfigAtLoad;
		}
		catch (Exception e) {
			return -1;
		}

	}

	/**
	 * Returns -1 when not standalone or when no root directory is known.
	 */
	private int getDebuggerPortHelper() throws Exception {
		int port = -1;

	    String cfRootDir = getCFRootDir();
	    if ( isStandalone && cfRootDir != null ) {
	    	// In multi instance, we won't have cf root directory
	    	// Skip reading of the file in this case
	    	port = getDebuggerPort( cfRootDir );
	    }
	    return port;
	}

	public boolean isLineDebuggerEnabled() {
		return debuggerEnabled;
	}

	/**
	 * Enables/disables line level debugger.
	 *
	 * @param isEnabled status of line level debugging
	 */
	public void setLineDebuggerEnabled(boolean isEnabled) throws Exception {
		debuggerEnabled = isEnabled;
		DebuggerLaunchHelper dbgHelper = DebuggerLaunchHelper.getInstance();
		// Disabling stops any running process and strips the agent flags; enabling writes nothing
		// here, since the port reaches jvm.config only through setDebuggerPort.
		if ( !debuggerEnabled ) {
			if ( dbgHelper.isDebugProcessRunning() ) {
				dbgHelper.stopDebugger();
			}

			// Remove the debugger port setting from jvm.config to avoid use of
			// unwanted debugger flags.
			removeDebuggerSettingsInJvmConfig();
		}
	}

	/**
	 * Reads the jvm.config port before applying the map so the two can be compared. Values are
	 * parsed as doubles and truncated, so "5005.0" becomes 5005.
	 */
	public void setDebuggingSettings(ConfigMap lineDebuggingSettings) throws ServiceException {
		Object tmpObj = null;

		int portInJvmConfigAtLoad = -1;
		try {
			portInJvmConfigAtLoad = getDebuggerPortAtLoadFromJvmConfig();
		}
		catch (ServiceFactory.ServiceNotAvailableException sne) {
			// This port of 0 is replaced by the default at the end unless the map supplies a port.
			debuggerPort = 0;
		}
		catch (Exception e) {
			throw new ServiceException(e);
		}

		portConflictResolved = false;
		if (lineDebuggingSettings != null) {
			try {
				if ((tmpObj = lineDebuggingSettings.get(KEY_DEBUGGER_PORT)) != null) {
					debuggerPort = (int) Double.parseDouble(tmpObj.toString());
					// On standalone servers a map port that differs from jvm.config leaves the
					// conflict open, so getDebuggerPort later prefers the jvm.config port.
					if (debuggerPort != portInJvmConfigAtLoad) {
						if (isStandalone) {
							portConflictResolved = false;
						}
						else {
							// Multi instance: simply set the debugger port
							portConflictResolved = true;
						}
					}
					else {
						portConflictResolved = true;
					}
				}
				if ((tmpObj = lineDebuggingSettings.get(KEY_DEBUGGER_ENABLED)) != null) {
					debuggerEnabled = Cast._boolean(tmpObj.toString());
				}
				// max debugging sessions
				if ((tmpObj = lineDebuggingSettings.get(KEY_MAX_DEBUG_SESSIONS)) != null) {
					// Sets the baseline too, so the restart checks compare against this loaded
					// value.
					maxSessionsAtLoad = maxDebugSessions = (int) Double.parseDouble(tmpObj.toString());
				}
			} catch (Exception e) {
				throw new ServiceException(e);
			}
		}

		// Fall back to the default port if no valid port was set
		if (debuggerPort <= 0) {
			debuggerPort = getDefaultDebuggerPort();
		}
	}

	public ConfigMap getDebuggingSettings() {
		ConfigMap lineDebuggingSettings = new ConfigMap();

		// A port that is not positive is left out of the map.
		if (debuggerPort > 0 ) {
			lineDebuggingSettings.put(KEY_DEBUGGER_PORT, new Integer(debuggerPort));
		}
		lineDebuggingSettings.put(KEY_DEBUGGER_ENABLED, debuggerEnabled? Boolean.TRUE: Boolean.FALSE);
		lineDebuggingSettings.put(KEY_MAX_DEBUG_SESSIONS, new Integer(maxDebugSessions));

		return lineDebuggingSettings;
	}

	public int getMaxDebuggingSessions() {
		return maxDebugSessions;
	}

	/**
	 * Uses the same restart rule as setDebuggerPort but checks the stored port; jvm.config is not
	 * touched, since the session limit goes to the debugger at launch.
	 */
	public void setMaxDebuggingSessions( int maxSessions ) {
		// check if this has to be set in jvm.config or not
		if ( (maxSessionsAtLoad == maxSessions) &&
			(!isStandalone || getDebuggerPortAtLoadFromJvmConfig() == debuggerPort) ) {
			setServerNeedRestart(false);
		} else {
			// Doesn't need to set in jvm config,
			// Everything would be passed as debugger parameter during launch

			// Something is changed, needs restart
			setServerNeedRestart(true);
		}
		maxDebugSessions = maxSessions;
	}

	public void stopLineDebugger() {
		DebuggerLaunchHelper.getInstance().stopDebugger();
	}

	/**
	 * Does nothing if the process already runs; getDebuggerPort here may trigger the one-time
	 * jvm.config reconciliation.
	 */
	public void startDebugger() throws Exception {
		DebuggerLaunchHelper helper = DebuggerLaunchHelper.getInstance();
		if (helper.isDebugProcessRunning()) return;

		helper.launchDebugger(getCFRootDir(),getCtxRoot(), getDebuggerPort(), 0, "localhost",  getMaxDebuggingSessions() );
	}

	public void restartDebugger() throws Exception {
		DebuggerLaunchHelper helper = DebuggerLaunchHelper.getInstance();
		if (helper.isDebugProcessRunning()) {
			helper.stopDebugger();
		}
		helper.launchDebugger(getCFRootDir(),getCtxRoot(), getDebuggerPort(), 0, "localhost", getMaxDebuggingSessions() );
	}

    public boolean isLineDebuggerRunning() {
    	DebuggerLaunchHelper helper = DebuggerLaunchHelper.getInstance();
    	if (helper.isDebugProcessRunning()) {
    		return true;
    	}
    	return false;
	}

	public boolean doesServerNeedRestart() {
		return serverNeedRestart;
	}

	public void setServerNeedRestart(boolean serverNeedRestart) {
		this.serverNeedRestart = serverNeedRestart;
	}

	public String getCtxRoot() {
		return ctxRoot;
	}

	/**
	 * Trims one trailing "." and then one trailing separator: with "/" as separator, "/opt/app/."
	 * becomes "/opt/app". A null argument throws, which the ServletContext overload catches.
	 */
	public void setCtxRoot(String ctxRoot) {
		if(ctxRoot.endsWith(".")){
			int index = ctxRoot.lastIndexOf('.');
			ctxRoot = ctxRoot.substring(0, index);
		}
		String fileSep = System.getProperty("file.separator");
		if(ctxRoot.endsWith(fileSep)){
			int index = ctxRoot.lastIndexOf(fileSep);
			ctxRoot = ctxRoot.substring(0, index);
		}
		this.ctxRoot = ctxRoot;
	}

	public void setCtxRoot(ServletContext ctx) {
		try {
			setCtxRoot(ctx.getRealPath("/"));
		} catch (Throwable t) {
			// getRealPath may fail or return null; leave the context root unset
		}
	}

	/**
	 * Under a security manager the bind runs in doPrivileged; if that action throws, the port is
	 * reported free.
	 */
	private synchronized boolean isPortFree(final int portNum){
		if ( System.getSecurityManager() == null ) {
    		return isPortFreeHelper(portNum);
    	}

    	try {
			return ((Boolean) AccessController.doPrivileged(
				new PrivilegedExceptionAction () {
					public Object run() throws Exception {
						return isPortFreeHelper(portNum) ? Boolean.TRUE : Boolean.FALSE;
					}
				})).booleanValue();
		}
        catch( PrivilegedActionException ex ) {
        }
		return true;
	}

	private boolean isPortFreeHelper(int portNum) {
		// A successful bind to the wildcard address means nothing else holds the port;
		// try-with-resources releases it at once.
		try (ServerSocket soc = new ServerSocket()) {
			InetSocketAddress socAddress = new InetSocketAddress(portNum);
			soc.bind(socAddress);
			return true;
		}catch (IOException ie){
			return false;
		}
	}

	/**
	 * Returns 5005 if it binds; otherwise a free port from DebuggerLaunchHelper, or 5005 if that
	 * call throws.
	 */
	private  int getDefaultDebuggerPort() {
		// Prefer the standard debugger port when it is free
		if (isPortFree(DEFAULT_DEBUGGER_PORT)) return DEFAULT_DEBUGGER_PORT;

		try {
			return DebuggerLaunchHelper.getFreeSocketPort();
		}
		catch(Throwable t) {
		}

		// In the worst case fall back to the standard port
		return DEFAULT_DEBUGGER_PORT;
	}

	public boolean showPortInUseWarning() throws Exception {
		// No warning when the current port matches the one in jvm.config at load; otherwise it
		// warns only if the port cannot be bound.
		if ( getDebuggerPort() == getDebuggerPortAtLoadFromJvmConfig()) {
			return false;
		}
		return !isPortFree(getDebuggerPort());
	}
}
