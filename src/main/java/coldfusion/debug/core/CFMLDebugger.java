package coldfusion.debug.core;

/**
 * Collects the debug information of a CFML page request.
 */
public class CFMLDebugger implements Debugger {
}
