package coldfusion.debug;

import coldfusion.debug.core.Debugger;

/**
 * Collects the debug information of an AMF (Flash remoting) request.
 */
public class AMFDebugger implements Debugger {
}
