/*
 * Stand-in for the host server's LicenseService: only the server type (1 = standalone).
 */
package coldfusion.server;

public class LicenseService {

	private int serverType = 1;

	public int getServerType() {
		return serverType;
	}

	public void setServerType(int serverType) {
		this.serverType = serverType;
	}
}
