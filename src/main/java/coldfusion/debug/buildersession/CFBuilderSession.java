package coldfusion.debug.buildersession;

import coldfusion.debug.DebuggingServiceImpl;
import coldfusion.server.DebuggingService;
import coldfusion.server.ServiceFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * An IDE's debugging session on this server: the IDE's ip and the folders whose files it
 * debugs. The session ends by itself once its lifetime has passed.
 */
public class CFBuilderSession {

	// milliseconds a session lives after initializeTimer
	static long sessionLifetime = 8 * 60 * 60 * 1000L;

	private String ip;
	private boolean isPGSession;
	/**
	 * Absolute paths as added, guarded by this; duplicates are kept.
	 */
	private List folders = new ArrayList();
	private Timer timer = null;

	public CFBuilderSession(String ip, boolean isPGSession) {
		this.ip = ip;
		this.isPGSession = isPGSession;
	}

	public String getIp() {
		return ip;
	}

	public synchronized void addFoldertoSession(String folderPath) {
		folders.add(new File(folderPath).getAbsolutePath());
	}

	public synchronized boolean isFileinThisSession(String fileName) {
		String path = new File(fileName).getAbsolutePath();
		for (int i = 0; i < folders.size(); i++) {
			String folder = (String) folders.get(i);
			// A separator is appended so that folder /a/b does not claim /a/bc/x.cfm. A folder
			// that already ends in one is used as is.
			if (path.startsWith(folder.endsWith(File.separator) ? folder : folder + File.separator)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Starts the timer that removes this session from the debugging service when its lifetime
	 * is over, unless another session has taken its ip by then.
	 */
	public synchronized void initializeTimer() {
		// Restarting cancels the pending removal, so each session has at most one timer.
		shutDownTimer();
		// A daemon thread, so a pending removal never keeps the JVM running.
		timer = new Timer("CFBuilderSession " + ip, true);
		timer.schedule(new TimerTask() {
			public void run() {
				DebuggingService service = ServiceFactory.getDebuggingService();
				if (!(service instanceof DebuggingServiceImpl)) {
					return;
				}
				Map sessions = ((DebuggingServiceImpl) service).getAllCFBuilderSessions();
				// Checked under the map's lock so that this timer never removes a newer session
				// registered under the same ip.
				synchronized (sessions) {
					if (sessions.get(ip) == CFBuilderSession.this) {
						service.removeCFBuilderSession(ip);
					}
				}
			}
		}, sessionLifetime);
	}

	public synchronized void shutDownTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}
}
