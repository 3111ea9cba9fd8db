package coldfusion.debug.core;

/**
 * The debug information collected for one request; DebuggingServiceImpl keeps one per thread.
 */
public interface Debugger {
}
