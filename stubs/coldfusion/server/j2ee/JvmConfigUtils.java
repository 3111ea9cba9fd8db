/*
 * Stand-in for the host server's JvmConfigUtils: reads the server's bin/jvm.config.
 */
package coldfusion.server.j2ee;

import coldfusion.util.OrderedProperties;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class JvmConfigUtils {

	public static OrderedProperties getJVMConfig(String path) throws IOException {
		OrderedProperties props = new OrderedProperties();
		try (InputStream in = new FileInputStream(path)) {
			props.load(in);
		}
		return props;
	}

	/** Returns the java.args value, or "" when the file has none. */
	public static String getJavaArgs(String path) throws IOException {
		String args = getJVMConfig(path).getProperty("java.args");
		return args == null ? "" : args;
	}

	/** Adds the java.args words to list, after emptying it first when clear is true. */
	public static void getJavaArgsList(String path, List list, boolean clear) throws IOException {
		String args = getJavaArgs(path).trim();
		if (clear) {
			list.clear();
		}
		if (args.length() > 0) {
			for (String a : args.split("\\s+")) {
				list.add(a);
			}
		}
	}
}
