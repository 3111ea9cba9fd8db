/*
 * Stand-in for the host server's ClassloaderHelper: the jars of the updates folder.
 */
package coldfusion.bootstrap;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ClassloaderHelper {

	/** Absolute paths of the .jar files in dir, sorted by name; empty when dir can't be listed. */
	public static List getFilePathsInUpdates(File dir) {
		List paths = new ArrayList();
		File[] files = dir.listFiles();
		if (files == null) {
			return paths;
		}
		Arrays.sort(files, (a, b) -> a.getName().compareTo(b.getName()));
		for (File f : files) {
			if (f.isFile() && f.getName().toLowerCase().endsWith(".jar")) {
				paths.add(f.getAbsolutePath());
			}
		}
		return paths;
	}
}
