/*
 * Stand-in for the host server's DebuggingService interface: the methods that both
 * coldfusion.debug.DebuggingServiceImpl and DummyDebuggingServiceImpl define.
 */
package coldfusion.server;

import coldfusion.debug.core.Debugger;
import coldfusion.rds.RdsRequest;
import coldfusion.rds.RdsResponse;

import jakarta.servlet.ServletContext;

import java.util.Map;

public interface DebuggingService {

	void start() throws ServiceException;
	void stop() throws ServiceException;
	Map getResourceBundle();
	Debugger getDebugger();
	void reset(int type);
	void reset();
	long getDebuggerStartTime();
	Map getSettings();
	String getDebugTemplate();
	String getXMLTemplate();
	Map getIplist();
	void setIplist(Map iplist);
	boolean getShowdebug();
	void setShowdebug(boolean b);
	boolean getShowAjaxDebug();
	boolean isAjaxDebugEnabled();
	void setAjaxDebugEnabled(boolean b);
	boolean isEnabled();
	void setEnabled(boolean b);
	boolean isRobustEnabled();
	boolean isRobustEnabledInAdministrator();
	void setRobustEnabled(boolean b);
	boolean isDeveloperEnabled();
	void setDeveloperEnabled(boolean b) throws ServiceException;
	boolean check(String event);
	boolean check(int type);
	boolean isValidIP(String ip);
	Boolean isValidIPInAppSetting(String ip);
	boolean isTimerEnabled();
	boolean isFlashFormCompileErrorsEnabled();
	boolean isLineDebuggerEnabled();
	void setLineDebuggerEnabled(boolean enable) throws ServiceException;
	int getLineDebuggerPort() throws ServiceException;
	void setLineDebuggerPort(int portNum) throws ServiceException;
	int getMaxDebuggingSessions();
	void setMaxDebuggingSessions(int maxSessions);
	void stopLineDebugger();
	boolean isLineDebuggerRunning();
	void startDebugger() throws ServiceException;
	void restartDebugger() throws ServiceException;
	Map getLineDebugSettings();
	boolean isPresentinListOfFilesForDebug(String fileName);
	String getDebugJettyServerIpForFile(String fileName);
	void addCFBuilderSession(String ip, Object session);
	void removeCFBuilderSession(String ip);
	Object getCFBuilderSession(String ip, boolean isPGSession);
	void addFoldertoCFBuilderSession(Object cfBuilderSession, String folderPath);
	void setContextRootForLineDebugger(ServletContext ctxRoot);
	String getContextRootForLineDebugger();
	void setDebuggingSettings(ConfigMap lineDebuggingSettings) throws ServiceException;
	int getDebuggerPort();
	void onCFRequestEnd();
	Object getDebuggerRDSRequestManager(String host, String ctxRoot, String canonicalCtxRoot, int port,
			String cfRoot, int maxSessions);
	void processRequest(Object reqMgr, RdsRequest req, RdsResponse resp);
	boolean doesServerNeedRestart();
	boolean showPortInUseWarning() throws Exception;
}
