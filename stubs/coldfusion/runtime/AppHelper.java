/*
 * Stand-in for the host server's AppHelper: the settings of the application the current request
 * runs in.
 */
package coldfusion.runtime;

import java.util.Map;

public class AppHelper {

	private static final ThreadLocal settings = new ThreadLocal();

	/** Sets this thread's application settings; null clears them. */
	public static void setApplicationSettings(Map m) {
		settings.set(m);
	}

	/** Returns the named setting of this thread's application, or null when none are set. */
	public static Object getApplicationSetting(String name) {
		Map m = (Map) settings.get();
		return m == null ? null : m.get(name);
	}
}
