/*
 * Stand-in for the host server's ConfigMap: a settings map whose String keys match regardless of
 * case, and which reports every edit to its listener once one is set.
 */
package coldfusion.server;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ConfigMap extends HashMap {

	private Object owner;
	private String name;
	private ConfigMapListener listener;

	public void init(Object owner, String name) {
		this.owner = owner;
		this.name = name;
	}

	public void setConfigMapListener(ConfigMapListener l) {
		listener = l;
	}

	/** Returns the key as stored: a String key keeps the case it was first stored with. */
	private Object storedKey(Object key) {
		if (key instanceof String && !super.containsKey(key)) {
			for (Iterator it = keySet().iterator(); it.hasNext();) {
				Object k = it.next();
				if (k instanceof String && ((String) k).equalsIgnoreCase((String) key)) {
					return k;
				}
			}
		}
		return key;
	}

	public Object get(Object key) {
		return super.get(storedKey(key));
	}

	public boolean containsKey(Object key) {
		return super.containsKey(storedKey(key));
	}

	public Object remove(Object key) {
		return super.remove(storedKey(key));
	}

	public Object put(Object key, Object value) {
		key = storedKey(key);
		Object oldValue = super.put(key, value);
		if (listener != null) {
			try {
				listener.store(key, value, oldValue);
			} catch (ServiceException e) {
				throw new RuntimeException("Could not save " + (name == null ? "settings" : name), e);
			}
		}
		return oldValue;
	}

	public void putAll(Map m) {
		for (Iterator it = m.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			put(e.getKey(), e.getValue());
		}
	}
}
