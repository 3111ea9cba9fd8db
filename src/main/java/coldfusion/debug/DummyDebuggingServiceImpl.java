package coldfusion.debug;

import coldfusion.debug.core.Debugger;
import coldfusion.rds.RdsRequest;
import coldfusion.rds.RdsResponse;
import coldfusion.server.ConfigMap;
import coldfusion.server.DebuggingService;
import coldfusion.server.ServiceException;
import coldfusion.server.ServiceListener;
import coldfusion.server.ServiceMetaData;

import jakarta.servlet.ServletContext;

import java.util.Map;

/**
 * A dummy implementation of the DebuggingService.
 */
public class DummyDebuggingServiceImpl implements DebuggingService {

	/**
	 * Every lifecycle method here is a no-op, so a caller that starts, stops or restarts this
	 * service observes no change in any value returned below.
	 */
	@Override
	public void start() throws ServiceException {
	}

	@Override
	public void stop() throws ServiceException {
	}
	/**
	 * Restarts the debugging service.
	 *
	 * @exception ServiceException if restart fails
	 */
	public void restart () throws ServiceException {
	}
	/**
	 * Returns the status of the debugging service; always reports status 4.
	 *
	 * @return debugging service status
	 */
	public int getStatus() {
		// The value is a fixed constant; setters and lifecycle calls never change it.
		return 4;
	}
	/**
	 * Returns the meta-data associated with the debugging service.
	 *
	 * @return service metadata
	 */
	public ServiceMetaData getMetaData() {
		// Callers receive null, not an empty object, for metadata, properties, maps, templates and
		// the debugger; anything that dereferences these results must check for null first.
		return null;
	}
	/**
	 * Returns a service property with the given name.
	 *
	 * @param name property name
	 *
	 * @return property value
	 */
	public Object getProperty( String name ) {
		return null;
	}
	/**
	 * Sets a service property with the given name and value.
	 *
	 * @param name property name
	 * @param value property value
	 */
	public void setProperty( String name, Object value ) {
	}
	/**
	 * Returns a map of resource bundle attributes.
	 *
	 * @return resource bundle info
	 */
	public Map getResourceBundle() {
		return null;
	}
	/**
	 * Adds a service listener to the debugging service.
	 *
	 * @param listener service listener to add
	 */
	public void addServiceListener( ServiceListener listener ) {
	}
	/**
	 * Returns an instance of the debugger.
	 *
	 * @return debugger instance
	 */
	public Debugger getDebugger() {
		return null;
	}
	/**
	 * Resets the debugger.
	 *
	 * @param type reset type
	 */
	public void reset( int type ) {
	}
	/**
	 * Resets the debugging service.
	 */
	public void reset() {
	}
	/**
	 * Returns time debugger started.
	 *
	 * @return time debugger started
	 */
	public long getDebuggerStartTime() {
		// Zero is returned because the debugger is never started here, so there is no start time
		// to report.
		return 0;
	}
	/**
	 * Returns debugging settings.
	 *
	 * @return debug settings
	 */
	public Map getSettings() {
		return null;
	}
	/**
	 * Returns debugging template.
	 *
	 * @return debugging template
	 */
	public String getDebugTemplate() {
		return null;
	}
	/**
	 * Returns an XML template.
	 *
	 * @return xml template
	 */
	public String getXMLTemplate() {
		return null;
	}
	/**
	 * Returns the list of IP addresses for the debugging service.
	 *
	 * @return list of IP addresses
	 */
	public Map getIplist() {
		return null;
	}
	/**
	 * Sets the list of IP addresses for the debugging service.
	 *
	 * @param iplist list of IP addresses
	 */
	public void setIplist( Map iplist ) {
	}
	/**
	 * Returns whether debugging output is shown.
	 *
	 * @return status of debugging output
	 */
	public boolean getShowdebug() {
		return false;
	}
	/**
	 * Enables/disables debugging output.
	 *
	 * @param b status of debugging output
	 */
	public void setShowdebug( boolean b ) {
	}
	/**
	 * Returns true if AJAX debugging is enabled.
	 *
	 * @return is AJAX debugging enabled
	 */
	public boolean isAjaxDebugEnabled() {
		return false;
	}
	/**
	 * Enables/disables AJAX debugging.
	 *
	 * @param b status of AJAX debugging
	 */
	public void setAjaxDebugEnabled( boolean b ) {
	}
	/**
	 * Returns true if debugging is enabled.
	 *
	 * @return enabled status
	 */
	 @Override
	public boolean isEnabled() {
		// Debugging always reports as disabled, whatever was passed to setEnabled, since the
		// setters keep no state.
		return false;
	}
	/**
	 * Enables/disables debugging.
	 *
	 * @param b enabled status
	 */
	public void setEnabled( boolean b ) {
	}
	/**
	 * Returns true if "robust debugging" is enabled.
	 *
	 * @return "robust debugging" status.
	 */
	public boolean isRobustEnabled() {
		return false;
	}
	/**
	 * Returns true if "robust debugging" is enabled in ColdFusion Administrator.
	 *
	 * @return "robust debugging" status in ColdFusion Administrator.
	 */
	public boolean isRobustEnabledInAdministrator() {
		return false;
	}
	/**
	 * Enables/disables "robust debugging".
	 *
	 * @param b "robust debugging" status
	 */
	public void setRobustEnabled( boolean b ) {
	}
	/**
	 * Returns true if the debugger is enabled for the given event.
	 *
	 * @param data event name
	 *
	 * @return is the debugger is enabled
	 */
	public boolean check( String data ) {
		return false;
	}

    /**
     * Like the String overload, this returns false for every input, so no event ever enables the
     * debugger.
     */
    @Override
    public boolean check(int data) {
        return false;
    }
	/**
	 * Returns true if an IP is allowed for debugging.
	 *
	 * @param ip requester's IP address
	 *
	 * @return is IP allowed
	 */
	public boolean isValidIP( String ip ) {
		// Every address is rejected, so no requester is allowed debugging output.
		return false;
	}

	/**
	 * The boxed result is null, not false; unboxing it directly throws a NullPointerException.
	 */
	public Boolean isValidIPInAppSetting(String ip) {
		return null;
	}
	/**
	 * Returns true if the timer is enabled.
	 *
	 * @return is timer enabled
	 */
	public boolean isTimerEnabled() {
		return false;
	}
	/**
	 * Returns true if FlashForm Debugging is enabled.
	 *
	 * @return is FlashForm Debugging enabled
	 */
	public boolean isFlashFormCompileErrorsEnabled() {
		return false;
	}
	/**
	 * Returns true if line level debugger is enabled
	 */
	public boolean isLineDebuggerEnabled() {
		return false;
	}
	/**
	 * Enables/disables line level debugger.
	 *
	 * @param enable status of line level debugging
	 */
	public void setLineDebuggerEnabled( boolean enable ) throws ServiceException {

	}
   /**
	 * Get port number of internally running jdwp debugger
	 */
	public int getLineDebuggerPort() throws ServiceException {
		// Zero is returned regardless of any port passed to setLineDebuggerPort.
		return 0;
	}

	/**
	 * Set port number of internally running jdwp debugger.
	 *
	 * @param portnum port number of debugger
	 */
	public void setLineDebuggerPort( int portnum ) throws ServiceException {
	}
	/**
	 * Returns Max number of concurrent debugging sessions.
	 */
    public int getMaxDebuggingSessions() {
		// Zero sessions are reported, independent of setMaxDebuggingSessions.
		return 0;
	}
    /**
	 * Sets max number of concurrent debugging sessions.
	 *
	 * @param maxSessions max number of sessions
	 */
	public void setMaxDebuggingSessions( int maxSessions ) {
	}
    /**
	 * Stops line level debugger.
	 */
	public void stopLineDebugger() {
	}
    /**
	 * True if debugger is running.
	 */
    public boolean isLineDebuggerRunning() {
		return false;
	}
    /**
	 * Start debugger
	 */
	public void startDebugger() throws ServiceException {
	}
    /**
	 * Restart debugger
	 */
	public void restartDebugger() throws ServiceException {
	}

	/**
	 * Returns a map of Line Debugger settings.
	 *
	 * @return line debugger info
	 */
	public Map getLineDebugSettings() {
		return null;
	}

	/**
	 * Returns a boolean value showing if the Ajax debugging is to be shown or not.
	 *
	 * @return Ajax debugging info
	 */
	public boolean getShowAjaxDebug() {
		return false;
	}

	/**
	 * Returns a boolean value showing if a particular file is present in List Of Files
	 * To Debug.
	 *
	 * @return whether the file is in the list
	 */
	public boolean isPresentinListOfFilesForDebug(String fileName) {
		return false;
	}

	/**
	 * Returns the IP address of the JETTY Server used for Ajax debug of this File
	 *
	 * @return server IP address
	 */
	public String getDebugJettyServerIpForFile(String fileName) {
		return null;
	}

	public void addCFBuilderSession(String ip, Object session) {
	}
    @Override
	public void removeCFBuilderSession(String ip) {
	}

	/**
	 * Returns the Developer settings
	 *
	 * @return whether developer mode is enabled
	 */
	public boolean isDeveloperEnabled() {
		return false;
	}

	public void setDeveloperEnabled(boolean isDeveloperEnabled) {
	}

    /**
     * No session is ever stored, so this returns null even after addCFBuilderSession for the same
     * ip.
     */
    public Object getCFBuilderSession(String ip, boolean isPGSession) {
    	return null;
    }

    public void addFoldertoCFBuilderSession(Object cfBuilderSession,String folderPath){

    }

    public void setContextRootForLineDebugger(ServletContext ctxRoot){

    }
	public String getContextRootForLineDebugger(){
		return null;
	}
	public void setDebuggingSettings(ConfigMap lineDebuggingSettings) throws ServiceException{

	}

	public int getDebuggerPort() {
		return 0;
	}

	public void onCFRequestEnd() {

	}

	/**
	 * Null is returned, and processRequest ignores whatever manager it is handed.
	 */
	public Object getDebuggerRDSRequestManager(String host, String ctxRoot, String canonicalCtxRoot, int port, String cfRoot, int maxSessions) {
		return null;
	}

	public void processRequest(Object requestManager, RdsRequest rdsReq, RdsResponse rdsResp) {
	}


	/**
	 * False here also means showPortInUseWarning never warns, since this service holds no port.
	 */
	public boolean doesServerNeedRestart() {
		return false;
	}

	public boolean showPortInUseWarning() throws Exception {
		return false;
	}
}
