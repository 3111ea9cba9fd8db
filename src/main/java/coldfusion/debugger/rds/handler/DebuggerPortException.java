/*
 * An ApplicationException that carries only a message and adds no state.
 */
package coldfusion.debugger.rds.handler;

import coldfusion.runtime.ApplicationException;

public class DebuggerPortException extends ApplicationException {

	public DebuggerPortException(String message) {
		super(message);
	}
}
