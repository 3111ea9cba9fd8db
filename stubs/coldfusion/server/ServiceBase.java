/*
 * Stand-in for the host server's ServiceBase: the life cycle of a service whose settings live in
 * a WDDX file.
 */
package coldfusion.server;

import coldfusion.rds.WddxUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

public abstract class ServiceBase implements ConfigMapListener {

	/** The service's resource bundle, built by the service on first use. */
	protected Map rb;

	private boolean enableWatch;
	private File watchFile;

	public void start() throws ServiceException {
		load();
	}

	public void stop() throws ServiceException {
	}

	public abstract void load() throws ServiceException;

	public void setEnableWatch(boolean enableWatch) {
		this.enableWatch = enableWatch;
	}

	public void setWatchFile(File watchFile) {
		this.watchFile = watchFile;
	}

	/** Reads the WDDX file back into objects (structs as ConfigMap, arrays as Vector). */
	protected Object deserialize(File file) throws ServiceException {
		try {
			return WddxUtils.readObject(Files.readString(file.toPath(), StandardCharsets.UTF_8));
		} catch (IOException | RuntimeException e) {
			throw new ServiceException(e);
		}
	}

	/**
	 * Writes obj to the file as WDDX. The key and values name the edit that caused the save;
	 * broadcast would send it to the cluster, which the stand-in has not.
	 */
	protected synchronized void serialize(Object obj, File file, boolean broadcast, Object key, Object value,
			Object oldValue) throws ServiceException {
		try {
			Files.writeString(file.toPath(), WddxUtils.writeObject(obj), StandardCharsets.UTF_8);
		} catch (IOException | RuntimeException e) {
			throw new ServiceException(e);
		}
	}
}
