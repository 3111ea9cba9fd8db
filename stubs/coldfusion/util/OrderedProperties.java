/*
 * Stand-in for the host server's OrderedProperties: key=value lines kept in file order, together
 * with their comment and blank lines, so a file can be edited and written back as it was.
 */
package coldfusion.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class OrderedProperties {

	/** One entry a line: a String[] {key, value} for a property, the line itself otherwise. */
	private List lines = new ArrayList();

	public void load(InputStream in) throws IOException {
		BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		String line;
		while ((line = r.readLine()) != null) {
			String t = line.trim();
			int eq = line.indexOf('=');
			if (t.length() == 0 || t.startsWith("#") || t.startsWith("!") || eq < 0) {
				lines.add(line);
			} else {
				lines.add(new String[] {line.substring(0, eq).trim(), line.substring(eq + 1).trim()});
			}
		}
	}

	private String[] find(String key) {
		for (int i = 0; i < lines.size(); i++) {
			if (lines.get(i) instanceof String[] && ((String[]) lines.get(i))[0].equals(key)) {
				return (String[]) lines.get(i);
			}
		}
		return null;
	}

	/** Returns the value of the first line with that key, or null. */
	public String getProperty(String key) {
		String[] p = find(key);
		return p == null ? null : p[1];
	}

	/** Replaces the value where the key stands, or adds the key at the end. */
	public void setProperty(String key, String value) {
		String[] p = find(key);
		if (p != null) {
			p[1] = value;
		} else {
			lines.add(new String[] {key, value});
		}
	}

	public void store(OutputStream out) throws IOException {
		Writer w = new OutputStreamWriter(out, StandardCharsets.UTF_8);
		for (int i = 0; i < lines.size(); i++) {
			Object o = lines.get(i);
			w.write(o instanceof String[] ? ((String[]) o)[0] + "=" + ((String[]) o)[1] : (String) o);
			w.write("\n");
		}
		w.flush();
	}
}
