package coldfusion.server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/**
 * Test helper: a copy of target/cfroot whose host JVM listens for JDWP on a free port, started with
 * stubs/bin/cfserver, and the HTTP calls the tests make to the host and the debugger program.
 */
public class StandInHost {

	public final File root;
	/**
	 * freePort releases the port before returning, so a port is only known to be free at the
	 * moment it is asked for.
	 */
	public final int httpPort = freePort();
	public final int jdwpPort = freePort();
	public final Process process;

	public StandInHost() throws Exception {
		root = copyRoot();
		File jvmConfig = new File(root, "bin/jvm.config");
		// Only a jvm.config holding "address=5005" is retargeted. Without that text the replace
		// changes nothing and the host ignores jdwpPort.
		String config = Files.readString(jvmConfig.toPath()).replace("address=5005", "address=" + jdwpPort);
		Files.writeString(jvmConfig.toPath(), config);
		// The script path is relative, so the tests must run from the project root. All host
		// output goes to host.log inside the copy.
		process = new ProcessBuilder("stubs/bin/cfserver", root.getPath(), String.valueOf(httpPort))
				.redirectErrorStream(true).redirectOutput(new File(root, "host.log")).start();
		// The constructor returns only once the host accepts HTTP connections, or throws after
		// about 30 seconds.
		waitForPort(httpPort, true);
	}

	public static File copyRoot() throws IOException {
		// The system property cfroot overrides the default source folder.
		Path from = Path.of(System.getProperty("cfroot", "target/cfroot"));
		Path to = Files.createTempDirectory("cfroot");
		try (Stream<Path> paths = Files.walk(from)) {
			// Files.walk lists a directory before its contents, so each folder exists before files
			// are copied into it. The root itself relativizes to "" and maps onto the temp folder.
			for (Path p : (Iterable<Path>) paths::iterator) {
				Path target = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(target);
				} else {
					Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		// Canonical, so paths built from root, such as the test's lib classpath, are absolute and
		// free of symlinks.
		return to.toFile().getCanonicalFile();
	}

	public void stop() throws InterruptedException {
		process.destroy();
		process.waitFor();
	}

	public static int freePort() {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Waits up to 30 seconds for the port to accept connections (up) or to refuse them.
	 */
	public static void waitForPort(int port, boolean up) throws InterruptedException {
		// 300 tries of 100 ms give about 30 seconds, plus the time each connect attempt takes.
		for (int i = 0; i < 300; i++) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				if (up) {
					return;
				}
			} catch (IOException e) {
				if (!up) {
					return;
				}
			}
			Thread.sleep(100);
		}
		throw new IllegalStateException("port " + port + (up ? " never opened" : " never closed"));
	}

	/**
	 * Frames the meta strings as an RDS request body.
	 */
	public static String rds(String... metas) {
		// For example, rds("DBG_START") gives "1:STR:9:DBG_START". The length counts characters,
		// not the UTF-8 bytes sent.
		StringBuilder body = new StringBuilder(metas.length + ":");
		for (String meta : metas) {
			body.append("STR:").append(meta.length()).append(':').append(meta);
		}
		return body.toString();
	}

	/**
	 * Posts an RDS request to the ide.cfm of the server on that port; answers "HTTP <status>" when
	 * the status is not 200.
	 */
	public static String post(int port, String token, String... metas) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/CFIDE/main/ide.cfm").openConnection();
		conn.setDoOutput(true);
		if (token != null) {
			conn.setRequestProperty("X-Debug-Token", token);
		}
		try (OutputStream out = conn.getOutputStream()) {
			out.write(rds(metas).getBytes(StandardCharsets.UTF_8));
		}
		// The status is read before getInputStream, because that call throws IOException on an
		// error status. A 403 therefore comes back as the string "HTTP 403".
		if (conn.getResponseCode() != 200) {
			return "HTTP " + conn.getResponseCode();
		}
		try (InputStream in = conn.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	public static String get(String url, String token) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		if (token != null) {
			conn.setRequestProperty("X-Debug-Token", token);
		}
		if (conn.getResponseCode() != 200) {
			return "HTTP " + conn.getResponseCode();
		}
		try (InputStream in = conn.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
