/*
 * Stand-in for the host server's ServiceMetaData: a type only.
 */
package coldfusion.server;

public class ServiceMetaData {
}
