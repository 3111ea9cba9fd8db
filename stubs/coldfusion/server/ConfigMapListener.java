/*
 * Stand-in for the host server's ConfigMapListener: told of every edit of a ConfigMap.
 */
package coldfusion.server;

public interface ConfigMapListener {

	void store(Object key, Object value, Object oldValue) throws ServiceException;
}
