/*
 * Stand-in for the host server's RuntimeService: the server root and two runtime switches.
 */
package coldfusion.server;

public class RuntimeService {

	private String rootDir;
	private boolean trustedCache;
	private boolean allowRestDiscovery;

	public String getRootDir() {
		return rootDir;
	}

	public void setRootDir(String rootDir) {
		this.rootDir = rootDir;
	}

	public boolean isTrustedCache() {
		return trustedCache;
	}

	public void setTrustedCache(boolean trustedCache) {
		this.trustedCache = trustedCache;
	}

	public boolean isAllowRestDiscovery() {
		return allowRestDiscovery;
	}

	public void setAllowRestDiscovery(boolean allowRestDiscovery) {
		this.allowRestDiscovery = allowRestDiscovery;
	}
}
