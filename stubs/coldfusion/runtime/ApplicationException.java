/*
 * Stand-in for the host server's ApplicationException: an unchecked error raised by page code or
 * the runtime.
 */
package coldfusion.runtime;

public class ApplicationException extends RuntimeException {

	public ApplicationException(String message) {
		super(message);
	}
}
