/*
 * Stand-in for the host server's ServiceListener: a type only.
 */
package coldfusion.server;

public interface ServiceListener {
}
