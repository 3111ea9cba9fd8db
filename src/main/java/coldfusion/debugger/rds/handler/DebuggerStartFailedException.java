/*
 * An ApplicationException that carries only a message and adds no state of its own.
 */
package coldfusion.debugger.rds.handler;

import coldfusion.runtime.ApplicationException;

public class DebuggerStartFailedException extends ApplicationException {

	public DebuggerStartFailedException(String message) {
		super(message);
	}
}
