/*
 * Holds the server's debugging configuration and each request thread's debugger state. load()
 * reads the settings, IP-list and line-debugger maps from a serialized Vector in the watched file,
 * and store() writes them back in the same layout. check(int) gates each kind of debug output on
 * three things: the global enabled flag, the thread's show-debug flag, and a named Boolean in
 * settings. reset(int) installs a fresh Debugger for the current thread. Line-debugger calls go to
 * the LineDebuggerConfig singleton, and CFBuilder sessions sit in an ip-keyed map locked on
 * itself. Switching the developer profile on and off saves and restores runtime settings through
 * devprof.properties, which sits beside the settings file.
 */
package coldfusion.debug;

import coldfusion.debug.buildersession.CFBuilderSession;
import coldfusion.debug.core.CFMLDebugger;
import coldfusion.debug.core.Debugger;
import coldfusion.debugger.rds.handler.DebuggerRDSRequestManager;
import coldfusion.log.CFLogs;
import coldfusion.rds.RdsRequest;
import coldfusion.rds.RdsResponse;
import coldfusion.runtime.AppHelper;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.Cast;
import coldfusion.server.ConfigMap;
import coldfusion.server.DebuggingService;
import coldfusion.server.RuntimeService;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;
import coldfusion.server.ServiceFactory;

import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * The settings and iplist maps are null until load() runs, so the settings accessors need load()
 * to have been called first.
 */
public class DebuggingServiceImpl extends ServiceBase implements DebuggingService {

    /**
     * Class.forName initializes the named class so its static initializers run. Only
     * ClassNotFoundException is swallowed, so an absent class leaves this class's own
     * initialization unaffected.
     */
    private static void load(String className) {
        try {
            Class.forName(className);
        } catch (ClassNotFoundException ignore) {}
    }

    static {
        // Load the optional debug helper classes; missing ones are ignored
        load("coldfusion.debug.DummyDeubgRequestHandler");
        load("coldfusion.debug.LineDebuggerHelper");
        // Both ThreadLocals are static, so every instance shares them, but each thread sees its
        // own Debugger and show-debug flag. Their declarations have no initializer, so these
        // assignments are not overwritten afterwards.
        debugger = new ThreadLocal();
        showDebug = new ThreadLocal();
    }

    /**
     * The file is kept for load(), for store() and for locating devprof.properties. The same file
     * is also handed to the inherited watch setup.
     */
    public DebuggingServiceImpl(File f) {
        file = f;
        setEnableWatch(true);

        setWatchFile(f);

    }

    /**
     * Serialized settings file; its parent directory also holds the devprof.properties snapshot.
     */
    private File file = null;
    private static ThreadLocal debugger;
    private static ThreadLocal showDebug;
    /**
     * Only getDebuggerPort() assigns this, recording a failed port lookup instead of throwing it.
     */
    private ServletException initException = null;

    /**
     * reset(int) zeroes debuggerStartTime, so the first call after a reset stamps the current
     * time. The result is the current thread's Debugger, or null when none was set or after
     * reset().
     */
    public Debugger getDebugger() {
        if (debuggerStartTime == 0) {
            debuggerStartTime = System.currentTimeMillis();
        }
        try {
            return (Debugger) debugger.get();
        } catch (Exception ex) {
            return null;
        }
    }

    public long getDebuggerStartTime() {
        return debuggerStartTime;
    }

    /**
     * Returns the live map rather than a copy, so writes through it change the settings directly.
     */
    public Map getSettings() {
        return settings;
    }

    @Override
    public boolean isEnabled() {
        return enable;
    }

    /**
     * Updates both the cached flag and the settings map, so store() persists the value and load()
     * restores it into the flag.
     */
    public void setEnabled(boolean b) {
        enable = b;
        settings.put("enabled", b ? Boolean.TRUE : Boolean.FALSE);
    }

    /**
     * An application-level enablerobustexception value, when present, overrides the administrator
     * setting. For example, an app value of "false" returns false even if robust_enabled is TRUE
     * in settings.
     */
    public boolean isRobustEnabled() {
        Object enablerobustexception = AppHelper.getApplicationSetting("enablerobustexception");
        if (enablerobustexception != null) {
            return Cast._boolean(enablerobustexception);
        }

        Boolean b = (Boolean) settings.get("robust_enabled");
        return b == null ? false : b.booleanValue();
    }

    public boolean isDeveloperEnabled() {
        Boolean b = (Boolean) settings.get("developer_enabled");
        return b == null ? false : b.booleanValue();
    }

    /**
     * Reads only the administrator value and ignores any application override; setDeveloperEnabled
     * snapshots this value.
     */
    public boolean isRobustEnabledInAdministrator() {
        Boolean b = (Boolean) settings.get("robust_enabled");
        return b == null ? false : b.booleanValue();
    }

    public void setRobustEnabled(boolean b) {
        settings.put("robust_enabled", b ? Boolean.TRUE : Boolean.FALSE);
    }

    /**
     * Enabling first snapshots three values into devprof.properties: trusted cache, the
     * administrator robust flag and REST discovery. It then forces developer and robust on,
     * trusted cache off and REST discovery on. Disabling restores those values from the snapshot
     * when it exists, and otherwise falls back to fixed values. A failed snapshot write only logs
     * a warning; the profile is still switched on.
     */
    public void setDeveloperEnabled(boolean b) throws ServiceException {

        RuntimeService runtimeSvc = ServiceFactory.getRuntimeService();
        if (b) {

            FileOutputStream fileOut = null;
            try {
                Properties properties = new Properties();
                // Concatenating with "" stores "true" or "false", the form that
                // Boolean.parseBoolean reads back when the profile is disabled.
                properties.setProperty("istrustedcache", "" + runtimeSvc.isTrustedCache());
                properties.setProperty("robust_enabled", "" + this.isRobustEnabledInAdministrator());
                properties.setProperty("restdiscovery", "" + runtimeSvc.isAllowRestDiscovery());

                // The snapshot path is derived from the settings file's directory, so both
                // enabling and disabling find the same file.
                File devproffile = new File(
                        this.file.getParent() + File.separatorChar + "devprof.properties");
                fileOut = new FileOutputStream(devproffile);
                properties.store(fileOut, "Settings before dev profile was enabled.");
            }

            catch (FileNotFoundException e) {
                CFLogs.SERVER_LOG.warn(e.getLocalizedMessage());

            } catch (IOException e) {
                CFLogs.SERVER_LOG.warn(e.getLocalizedMessage());
            }

            finally {
                if (fileOut != null) {
                    try {
                        fileOut.close();

                    } catch (IOException e) {
                        CFLogs.SERVER_LOG.warn(e.getLocalizedMessage());
                    }
                }
            }

            // b is true inside this branch, so both keys become TRUE, trusted cache is turned off
            // and REST discovery is allowed.
            settings.put("developer_enabled", b ? Boolean.TRUE : Boolean.FALSE);
            settings.put("robust_enabled", b ? Boolean.TRUE : Boolean.FALSE);
            runtimeSvc.setTrustedCache(!b);
            runtimeSvc.setAllowRestDiscovery(b);

        }
        if (!b) {
            Properties prop = new Properties();
            InputStream input = null;
            File devProf = new File(this.file.getParent() + File.separatorChar + "devprof.properties");
            // With a snapshot present, each saved value is restored. A missing property parses as
            // false; for example, istrustedcache=true in the file turns trusted cache back on.
            if (devProf != null && devProf.exists()) {
                try {
                    input = new FileInputStream(devProf);
                    prop.load(input);
                    runtimeSvc.setTrustedCache(Boolean.parseBoolean(prop.getProperty("istrustedcache")));
                    runtimeSvc.setAllowRestDiscovery(Boolean.parseBoolean(prop.getProperty("restdiscovery")));
                    // robust_enabled goes back to its pre-profile administrator value rather than
                    // simply off. developer_enabled is written only if the file loaded without an
                    // IOException.
                    settings.put("robust_enabled", Boolean.parseBoolean(prop.getProperty("robust_enabled")));
                    settings.put("developer_enabled", b ? Boolean.TRUE : Boolean.FALSE);
                } catch (IOException ex) {
                    CFLogs.SERVER_LOG.warn(ex.getLocalizedMessage());
                } finally {
                    if (input != null) {
                        try {
                            input.close();
                        } catch (IOException e) {
                            CFLogs.SERVER_LOG.warn(e.getLocalizedMessage());
                        }
                    }
                }
            } else {
                // Without a snapshot, fixed values apply: developer and robust off, trusted cache
                // on, REST discovery off.
                settings.put("developer_enabled", b ? Boolean.TRUE : Boolean.FALSE);
                settings.put("robust_enabled", b ? Boolean.TRUE : Boolean.FALSE);
                runtimeSvc.setTrustedCache(!b);
                runtimeSvc.setAllowRestDiscovery(b);

            }

        }

    }

    /**
     * load() seeds TIMER as false, so the key is normally present; the stored value is unboxed
     * from Boolean.
     */
    public boolean isTimerEnabled(){
        if (settings.containsKey("TIMER")) {
            return (Boolean) settings.get("TIMER");
        } else {
            return false;
        }
	}

    public boolean isFlashFormCompileErrorsEnabled() {
        if (settings.containsKey("FLASHFORMCOMPILEERRORS")) {
            return (Boolean) settings.get("FLASHFORMCOMPILEERRORS");
        } else {
            return false;
        }
    }

    /**
     * A missing key or a non-Boolean value throws inside the try and yields false; for example,
     * check("Trace") with no Trace entry hits a null and returns false. Unlike check(int), this
     * ignores the enabled flag and the show-debug flag.
     */
    public boolean check(String event) {
        try {
            Boolean result = (Boolean) settings.get(event);
            return result.booleanValue();
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Each numeric category code maps to one settings key. Codes with no case, such as 6, 9 and 11
     * to 13, return false, and so does a missing key, through the caught exception. Example: for
     * type 3, with enabled true, Database TRUE and no setShowdebug call on this thread,
     * getShowdebug() defaults to true and the result is true.
     */
    @Override
    public boolean check(int type) {
        if (isEnabled() && getShowdebug()) {
            try {
                Boolean result;
                switch (type) {
                    case 1:
                        result = (Boolean) settings.get("Template");
                        return result.booleanValue();
                    case 2:
                        result = (Boolean) settings.get("ExecutionTime");
                        return result.booleanValue();
                    case 3:
                        result = (Boolean) settings.get("Database");
                        return result.booleanValue();
                    case 4:
                        result = (Boolean) settings.get("SqlQuery");
                        return result.booleanValue();
                    case 5:
                        result = (Boolean) settings.get("ObjectQuery");
                        return result.booleanValue();
                    case 7:
                        result = (Boolean) settings.get("Trace");
                        return result.booleanValue();
                    case 8:
                        result = (Boolean) settings.get("Exception");
                        return result.booleanValue();
                    case 10:
                        result = (Boolean) settings.get("LockWarning");
                        return result.booleanValue();
                    case 14:
                        // ORM SQL queries are always reported, regardless of the setting
                        result = (Boolean) settings.get("ORMSqlQuery");
                        return true;
                    case 100:
                        result = (Boolean) settings.get("Variables");
                        return result.booleanValue();
                    case 101:
                        result = (Boolean) settings.get("ApplicationVar");
                        return result.booleanValue();
                    case 102:
                        result = (Boolean) settings.get("CGIVar");
                        return result.booleanValue();
                    case 103:
                        result = (Boolean) settings.get("ClientVar");
                        return result.booleanValue();
                    case 104:
                        result = (Boolean) settings.get("CookieVar");
                        return result.booleanValue();
                    case 105:
                        result = (Boolean) settings.get("FormVar");
                        return result.booleanValue();
                    case 106:
                        result = (Boolean) settings.get("RequestVar");
                        return result.booleanValue();
                    case 107:
                        result = (Boolean) settings.get("ServerVar");
                        return result.booleanValue();
                    case 108:
                        result = (Boolean) settings.get("SessionVar");
                        return result.booleanValue();
                    case 109:
                        result = (Boolean) settings.get("URLVar");
                        return result.booleanValue();
                    case 200:
                        result = (Boolean) settings.get("Http");
                        return result.booleanValue();
                    default:
                        return false;
                }
            } catch (Exception ex) {
                return false;
            }
        }
        return false;

    }

    /**
     * A thread that never set the flag, or was cleared by reset(), counts as showing debug output.
     */
    public boolean getShowdebug() {
        Boolean b = (Boolean) showDebug.get();

        return b == null ? true : b.booleanValue();
    }

    /**
     * Only the application setting is consulted; when it is absent the result is false.
     */
    public boolean getShowAjaxDebug() {

        Object appCFCDebugSetting = AppHelper.getApplicationSetting("showajaxdebugoutput");
        if (appCFCDebugSetting != null && Cast._boolean(appCFCDebugSetting)) {
            return true;
        } else {
            return false;
        }
    }

    public void setShowdebug(boolean b) {
        showDebug.set(b ? Boolean.TRUE : Boolean.FALSE);
    }

    public boolean isAjaxDebugEnabled() {
        Boolean b = (Boolean) settings.get("ajax_enabled");
        return b == null ? false : b.booleanValue();
    }

    public void setAjaxDebugEnabled(boolean b) {
        settings.put("ajax_enabled", b ? Boolean.TRUE : Boolean.FALSE);
    }

    public boolean isValidIP(String ip) {

        Boolean ipPresentInAppSetting = isValidIPInAppSetting(ip);
        if (ipPresentInAppSetting != null) {
            return ipPresentInAppSetting;
        }

        if (iplist == null) {
            return true;
        } else if (ip == null) {
            return false;
        } else {

            String list = (String) iplist.get("iplist");

            if (list != null && list.length() > 0) {
                return CFPage.ListFindNoCase(list, ip) != 0;

            } else {
                return true;
            }
        }

    }
    /**
     * Returns three states. null means the application sets no list, so the caller falls back to
     * the administrator list. An empty app list allows every ip, and a non-empty one is searched
     * as a comma list ignoring case.
     */
    public Boolean isValidIPInAppSetting(String ip) {
        String ipListInAppSetting = (String) AppHelper.getApplicationSetting("debuggingipaddresses");
        if (ip == null) {
            return false;
        } else if (ipListInAppSetting == null) {
            return null; //setting not provided in app setting
        } else if (ipListInAppSetting.length() == 0) {
            return true;
        } else if (ipListInAppSetting.length() > 0) {
            return CFPage.ListFindNoCase(ipListInAppSetting, ip) != 0;
        }
        return false;

    }

    public Map getIplist() {
        return iplist;
    }

    /**
     * Merges the entries into the existing map instead of replacing it, so the map registered by
     * load() stays attached to this service.
     */
    public void setIplist(Map iplist) {
        this.iplist.putAll(iplist);
    }

    public String getDebugTemplate() {
        return (String) settings.get("debug_template");

    }

    public String getXMLTemplate() {
        return (String) settings.get("xml_template");

    }

    /**
     * The file holds a Vector: element 0 is settings, element 1 is iplist and an optional element
     * 2 is the line-debugger settings. A two-element file leaves lineDebugSettings at its previous
     * value, which is still passed to LineDebuggerConfig. Any failure is printed and rethrown as a
     * ServiceException.
     */
    public void load() throws ServiceException {

        try {
            Vector v = (Vector) deserialize(file);
            settings = (ConfigMap) v.elementAt(0);
            iplist = (ConfigMap) v.elementAt(1);
            if (v.size() > 2) {
                lineDebugSettings = (ConfigMap) v.elementAt(2);
            }
            LineDebuggerConfig.getInstance().setDebuggingSettings(lineDebugSettings);

        } catch (Exception ex) {
            ex.printStackTrace();
            throw new ServiceException(ex);
        }

        // The cached enable flag comes from the "enabled" entry, and anything other than a Boolean
        // there counts as disabled.
        Object o = settings.get("enabled");
        if (o != null && o instanceof Boolean) {
            enable = ((Boolean) o).booleanValue();
        } else {
            enable = false;
        }

        // TIMER and FLASHFORMCOMPILEERRORS are seeded as false, which their accessors rely on to
        // find a key. Both are put before the maps are initialized and this service is attached as
        // their listener.
        if (!getSettings().containsKey("TIMER")) {
            settings.put("TIMER", new Boolean(false));
        }

        if (!getSettings().containsKey("FLASHFORMCOMPILEERRORS")) {
            settings.put("FLASHFORMCOMPILEERRORS", new Boolean(false));
        }

        settings.init(this, "settings");
        iplist.init(this, "iplist");
        settings.setConfigMapListener(this);
        iplist.setConfigMapListener(this);

    }

    /**
     * Every store overload ends in the four-argument form; the variants without a broadcast flag
     * broadcast.
     */
    public void store() throws ServiceException {
        store(null, null, null, true);
    }

    public void store(boolean broadcast) throws ServiceException {
        store(null, null, null, broadcast);
    }

    public void store(Object key, Object value, Object oldValue) throws ServiceException {
        store(key, value, oldValue, true);
    }

    /**
     * Writes the same Vector layout that load() reads. The line-debugger settings are fetched
     * fresh from LineDebuggerConfig and left out when null, which produces a two-element Vector.
     * The change details and the broadcast flag go to the inherited serialize.
     */
    public void store(Object key, Object value, Object oldValue, boolean broadcast) throws ServiceException {
        Vector v = new Vector();
        v.addElement(settings);
        v.addElement(iplist);

        lineDebugSettings = LineDebuggerConfig.getInstance().getDebuggingSettings();
        if (lineDebugSettings != null) {
            v.addElement(lineDebugSettings);
        }

        serialize(v, file, broadcast, key, value, oldValue);
    }

    /**
     * Type 1 installs a CFMLDebugger, type 2 an AMFDebugger and any other value a CFMLDebugger.
     * The thread's show-debug flag is set to TRUE, and the start time is cleared so the next
     * getDebugger() call stamps it.
     */
    public void reset(int type) {
        Debugger d = null;
        switch (type) {
            case 1: {
                d = new CFMLDebugger();
                break;
            }
            case 2: {
                d = new AMFDebugger();
                break;
            }
            default: {
                d = new CFMLDebugger();
            }
        }
        debugger.set(d);
        showDebug.set(Boolean.TRUE);

        debuggerStartTime = 0;
    }

    /**
     * Clears both thread values: getDebugger() then returns null and getShowdebug() falls back to
     * true.
     */
    public void reset() {
        debugger.set(null);
        showDebug.set(null);
    }

    /**
     * Builds the settings metadata lazily on first use. The keys, types and formats lists are
     * parallel: the nth key pairs with the nth type and the nth formatter. For example,
     * template_highlight_minimum pairs with Number and NumberFormatter, and debug_template with
     * String. A new key needs an entry at the same position in all three lists.
     */
    public Map getResourceBundle() {
        if (rb == null) {
            rb = new HashMap();
            rb.put("settings.keys",
                    "developer_enabled,ajax_enabled,enabled,general,lockwarning,lockrelease,lockacquire,lockcreate,executiontime,template,database,sqlquery,objectquery,storedprocedure,variables,trace,exception,http,applicationvar,cgivar,clientvar,cookievar,formvar,requestvar,servervar,sessionvar,urlvar,template_highlight_minimum,debug_template,xml_template,robust_enabled,template_mode,timer,flashFormCompileErrors");
            rb.put("settings.types",
                    "java.lang.Boolean,java.lang.Boolean,java.lang.Boolean,java.lang.Boolean,java.lang.Boolean,java.lang.Boolean,java.lang.Boolean,java.lang.Boolean,java.lang.Boolean,java.lang.Boolean,java.lang.Boolean,java.lang.Boolean,java.lang.Boolean,java.lang.Boolean,java.lang.Boolean,java.lang.Boolean,java.lang.Boolean,java.lang.Boolean,java.lang.Boolean,java.lang.Boolean,java.lang.Boolean,java.lang.Boolean,java.lang.Boolean,java.lang.Boolean,java.lang.Boolean,java.lang.Boolean,java.lang.Boolean,java.lang.Number,java.lang.String,java.lang.String,java.lang.Boolean,java.lang.String,java.lang.Boolean,java.lang.Boolean");
            rb.put("settings.formats",
                    "coldfusion.server.BooleanFormatter,coldfusion.server.BooleanFormatter,coldfusion.server.BooleanFormatter,coldfusion.server.BooleanFormatter,coldfusion.server.BooleanFormatter,coldfusion.server.BooleanFormatter,coldfusion.server.BooleanFormatter,coldfusion.server.BooleanFormatter,coldfusion.server.BooleanFormatter,coldfusion.server.BooleanFormatter,coldfusion.server.BooleanFormatter,coldfusion.server.BooleanFormatter,coldfusion.server.BooleanFormatter,coldfusion.server.BooleanFormatter,coldfusion.server.BooleanFormatter,coldfusion.server.BooleanFormatter,coldfusion.server.BooleanFormatter,coldfusion.server.BooleanFormatter,coldfusion.server.BooleanFormatter,coldfusion.server.BooleanFormatter,coldfusion.server.BooleanFormatter,coldfusion.server.BooleanFormatter,coldfusion.server.BooleanFormatter,coldfusion.server.BooleanFormatter,coldfusion.server.BooleanFormatter,coldfusion.server.BooleanFormatter,coldfusion.server.BooleanFormatter,coldfusion.server.NumberFormatter,coldfusion.server.StringFormatter,coldfusion.server.StringFormatter,coldfusion.server.BooleanFormatter,coldfusion.server.StringFormatter,coldfusion.server.BooleanFormatter,coldfusion.server.BooleanFormatter");
            rb.put("iplist.keys", "iplist");
            rb.put("iplist.types", "java.lang.String");
            rb.put("iplist.formats", "coldfusion.server.StringFormatter");
        }
        return rb;
    }

    /**
     * Method isLineDebuggerEnabled.
     *
     * @return boolean
     */
    public boolean isLineDebuggerEnabled() {
        // No line-debugger state is kept here; every call reads the singleton.
        return LineDebuggerConfig.getInstance().isLineDebuggerEnabled();
    }

    /**
     * Method setLineDebuggerEnabled.
     *
     * @param enable
     */
    public void setLineDebuggerEnabled(boolean enable) throws ServiceException {
        // Any failure from the singleton is rethrown as a ServiceException, like the other
        // line-debugger setters and starters.
        try {
            LineDebuggerConfig.getInstance().setLineDebuggerEnabled(enable);
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    /**
     * Method getLineDebuggerPort.
     *
     * @return int
     */
    public int getLineDebuggerPort() throws ServiceException {
        try {
            // Failures propagate as a ServiceException, unlike getDebuggerPort(), which returns 0
            // instead.
            return LineDebuggerConfig.getInstance().getDebuggerPort();
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    /**
     * Method setLineDebuggerPort.
     *
     * @param portNum int
     */
    public void setLineDebuggerPort(int portNum) throws ServiceException {
        try {
            LineDebuggerConfig.getInstance().setDebuggerPort(portNum);
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    /**
     * Method getMaxDebuggingSessions.
     *
     * @return int
     */
    public int getMaxDebuggingSessions() {
        return LineDebuggerConfig.getInstance().getMaxDebuggingSessions();
    }

    /**
     * Method setMaxDebuggingSessions.
     *
     * @param maxSessions int
     */
    public void setMaxDebuggingSessions(int maxSessions) {
        LineDebuggerConfig.getInstance().setMaxDebuggingSessions(maxSessions);
    }

    /**
     * Method stopLineDebugger.
     */
    public void stopLineDebugger() {
        LineDebuggerConfig.getInstance().stopLineDebugger();
    }

    /**
     * Method isLineDebuggerRunning.
     *
     * @return boolean
     */
    public boolean isLineDebuggerRunning() {
        return LineDebuggerConfig.getInstance().isLineDebuggerRunning();
    }

    /**
     * Method startDebugger.
     */
    public void startDebugger() throws ServiceException {
        try {
            // Starting and restarting both delegate and wrap any exception as a ServiceException.
            LineDebuggerConfig.getInstance().startDebugger();
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    public void restartDebugger() throws ServiceException {
        try {
            LineDebuggerConfig.getInstance().restartDebugger();
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    /**
     * Returns the map cached by the last load() or store(), not a fresh value from
     * LineDebuggerConfig.
     */
    public Map getLineDebugSettings() {
        return lineDebugSettings;
    }

    /**
     * CFBuilder sessions are keyed by ip, and every method here synchronizes on this map before
     * touching it.
     */
    private HashMap<String, CFBuilderSession> listOfBuilderSessions = new HashMap<String, CFBuilderSession>();

    /**
     * Method getDebugJettyServerIpForFile.
     *
     * @param fileName
     * @return ip value of the CFBuilder session containing the file, or an empty string
     */
    public String getDebugJettyServerIpForFile(String fileName) {

        // The first session containing the file wins, in the map's unspecified iteration order; an
        // empty string means no session has it.
        synchronized (listOfBuilderSessions) {
            for (CFBuilderSession currentSession : listOfBuilderSessions.values()) {
                if (currentSession.isFileinThisSession(fileName)) {
                    return currentSession.getIp();
                }
            }
        }
        return "";
    }

    /**
     * Sessions are keyed by ip, so adding another session with the same ip replaces the map entry
     * and stops the replaced session's timer.
     * The timer is started before the session becomes visible to other callers.
     */
    public void addCFBuilderSession(String ip, Object session) {
        synchronized (listOfBuilderSessions) {
            ((CFBuilderSession) session).initializeTimer();
            CFBuilderSession replaced = listOfBuilderSessions.put(ip, (CFBuilderSession) session);
            // The identity check keeps re-adding the same object from shutting down the timer that
            // was just started for it.
            if (replaced != null && replaced != session) {
                replaced.shutDownTimer();
            }
        }
    }

    @Override
    public void removeCFBuilderSession(String ip) {
        // Stops the session's timer before dropping it; an unknown ip changes nothing.
        synchronized (listOfBuilderSessions) {
            CFBuilderSession session = listOfBuilderSessions.get(ip);
            if (session != null) {
                session.shutDownTimer();
            }
            listOfBuilderSessions.remove(ip);
        }
    }

    /**
     * Runs the same scan as getDebugJettyServerIpForFile but reports only whether a match exists.
     */
    public boolean isPresentinListOfFilesForDebug(String fileName) {
        synchronized (listOfBuilderSessions) {

            for (CFBuilderSession currentSession : listOfBuilderSessions.values()) {
                if (currentSession.isFileinThisSession(fileName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the live map, and the lock is held only for the return, so callers iterating it must
     * lock the map themselves to stay consistent with the other methods.
     */
    public HashMap<String, CFBuilderSession> getAllCFBuilderSessions() {
        synchronized (listOfBuilderSessions) {
            return this.listOfBuilderSessions;
        }
    }

    /**
     * Only creates the session; it is not tracked until passed to addCFBuilderSession.
     */
    public Object getCFBuilderSession(String debugServerIp, boolean isPGSession) {
        return new CFBuilderSession(debugServerIp, isPGSession);
    }

    public void addFoldertoCFBuilderSession(Object cfBuilderSession, String folderPath) {
        ((CFBuilderSession) cfBuilderSession).addFoldertoSession(folderPath);
    }

    public void setContextRootForLineDebugger(ServletContext ctxRoot) {
        LineDebuggerConfig.getInstance().setCtxRoot(ctxRoot);
    }

    public String getContextRootForLineDebugger() {
        return LineDebuggerConfig.getInstance().getCtxRoot();
    }

    public void setDebuggingSettings(ConfigMap lineDebuggingSettings) throws ServiceException {
        LineDebuggerConfig.getInstance().setDebuggingSettings(lineDebuggingSettings);
    }

    /**
     * On failure this returns 0 and records the message in initException instead of throwing.
     */
    public int getDebuggerPort() {
        int port = 0;
        try {
            port = LineDebuggerConfig.getInstance().getDebuggerPort();
        } catch (Exception e) {
            initException = new ServletException(e.getMessage());
        }

        return port;
    }

    /**
     * Request-end handling is delegated to the static helper class loaded by the static
     * initializer.
     */
    public void onCFRequestEnd() {
        DummyDeubgRequestHandler.onCFRequestEnd();
    }

    /**
     * Returned as Object; processRequest casts it back, so any reqMgr passed there must come from
     * this method.
     */
    public Object getDebuggerRDSRequestManager(String host, String ctxRoot, String canonicalCtxRoot, int port,
                                               String cfRoot, int maxSessions) {
        return new DebuggerRDSRequestManager(host, ctxRoot, canonicalCtxRoot, port, cfRoot, maxSessions);
    }

    public void processRequest(Object reqMgr, RdsRequest req, RdsResponse resp) {
        ((DebuggerRDSRequestManager) reqMgr).processRequest(req, resp);
    }

    /**
     * Cached copy of the "enabled" setting, kept in step by load() and setEnabled().
     */
    private boolean enable;
    /**
     * Instance-wide rather than per-thread, so a reset on one thread clears the start time for
     * every thread.
     */
    private long debuggerStartTime = 0;
    private ConfigMap settings = null;
    private ConfigMap iplist = null;
    private ConfigMap lineDebugSettings = null;

    /**
     * Both remaining queries are answered entirely by the LineDebuggerConfig singleton.
     */
    public boolean doesServerNeedRestart()
    {
        return LineDebuggerConfig.getInstance().doesServerNeedRestart();
    }

    public boolean showPortInUseWarning() throws Exception {
        return LineDebuggerConfig.getInstance().showPortInUseWarning();
    }
}
