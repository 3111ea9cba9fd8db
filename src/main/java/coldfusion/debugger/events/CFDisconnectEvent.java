package coldfusion.debugger.events;

/**
 * Queued to every session when the debuggee's VM disconnects.
 */
public class CFDisconnectEvent extends CFDebugEvent {
}
