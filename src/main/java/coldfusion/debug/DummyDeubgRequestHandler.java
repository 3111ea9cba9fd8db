package coldfusion.debug;

/**
 * The host calls onCFRequestEnd at the end of every request. The line debugger sets a breakpoint
 * on it to learn that the request on that thread has ended, so the body stays empty.
 */
public class DummyDeubgRequestHandler {

	/**
	 * The debugger finds this class and method by name, so renaming either loses the
	 * end-of-request hook.
	 */
	public static void onCFRequestEnd() {
	}
}
