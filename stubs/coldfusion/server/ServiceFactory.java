/*
 * Stand-in for the host server's ServiceFactory: the registry of the services the host set up.
 */
package coldfusion.server;

public class ServiceFactory {

	private static volatile RuntimeService runtimeService;
	private static volatile LicenseService licenseService;
	private static volatile DebuggingService debuggingService;

	/** Thrown when a service is asked for before the host registered it. */
	public static class ServiceNotAvailableException extends RuntimeException {
		public ServiceNotAvailableException(String message) {
			super(message);
		}
	}

	public static RuntimeService getRuntimeService() {
		RuntimeService s = runtimeService;
		if (s == null) {
			throw new ServiceNotAvailableException("The runtime service is not available");
		}
		return s;
	}

	public static void setRuntimeService(RuntimeService s) {
		runtimeService = s;
	}

	/** Returns the license service; a standalone one (type 1) is made when none was set. */
	public static synchronized LicenseService getLicenseService() {
		if (licenseService == null) {
			licenseService = new LicenseService();
		}
		return licenseService;
	}

	public static synchronized void setLicenseService(LicenseService s) {
		licenseService = s;
	}

	/** Returns the debugging service the host registered, or null. */
	public static DebuggingService getDebuggingService() {
		return debuggingService;
	}

	public static void setDebuggingService(DebuggingService s) {
		debuggingService = s;
	}
}
