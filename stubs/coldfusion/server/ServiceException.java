/*
 * Stand-in for the host server's ServiceException: the checked failure of a host service.
 */
package coldfusion.server;

public class ServiceException extends Exception {

	public ServiceException(Throwable cause) {
		super(cause);
	}

	public ServiceException(String message) {
		super(message);
	}
}
