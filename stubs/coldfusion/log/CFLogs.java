/*
 * Stand-in for the host server's CFLogs: the server log, written to standard error.
 */
package coldfusion.log;

public class CFLogs {

	public static final Log SERVER_LOG = new Log("server");

	public static class Log {
		private final String name;

		public Log(String name) {
			this.name = name;
		}

		private void write(String level, String message) {
			System.err.println("[" + name + "] " + level + " " + message);
		}

		public void info(String message) {
			write("INFO", message);
		}

		public void warn(String message) {
			write("WARN", message);
		}

		public void error(String message) {
			write("ERROR", message);
		}
	}
}
