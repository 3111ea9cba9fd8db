/*
 * Integration tests for launching the separate debugger program. The first drives the debugging
 * service over a copied root through start, restart and stop, and checks that each launch issues a
 * new token. The second points java.home at a fake java that never writes output and checks that
 * launchDebugger gives up.
 */
package coldfusion.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import coldfusion.debugger.rds.handler.DebuggerLaunchHelper;
import coldfusion.server.RuntimeService;
import coldfusion.server.ServiceFactory;
import coldfusion.server.StandInHost;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

/**
 * The debugging service launches the debugger program from a copy of target/cfroot.
 */
public class DebuggerLaunchIT {

	@Test
	public void debuggerStartsRestartsAndStops() throws Exception {
		File root = StandInHost.copyRoot();
		RuntimeService runtime = new RuntimeService();
		runtime.setRootDir(root.getPath());
		ServiceFactory.setRuntimeService(runtime);
		DebuggingServiceImpl service = new DebuggingServiceImpl(new File(root, "lib/neo-debug.xml"));
		service.start();
		DebuggerLaunchHelper helper = DebuggerLaunchHelper.getInstance();

		service.startDebugger();
		assertTrue(service.isLineDebuggerRunning());
		int port = helper.startDebugger();
		String token = helper.getDebugToken();
		// An unknown command sent with the right token reaches the RDS manager and comes back as
		// an error answer starting "-1:".
		assertTrue(StandInHost.post(port, token, "DBG_NOSUCH").startsWith("-1:"));

		service.restartDebugger();
		StandInHost.waitForPort(port, false);
		int newPort = helper.startDebugger();
		// The old token is refused with 403 after the restart, so each launch must issue its own
		// token.
		assertEquals("HTTP 403", StandInHost.post(newPort, token, "DBG_NOSUCH"));
		assertTrue(StandInHost.post(newPort, helper.getDebugToken(), "DBG_NOSUCH").startsWith("-1:"));

		service.stopLineDebugger();
		assertFalse(service.isLineDebuggerRunning());
		StandInHost.waitForPort(newPort, false);
	}

	@Test
	public void launchGivesUpOnADebuggerThatWritesNothing() throws Exception {
		Path jdk = Files.createTempDirectory("jdk");
		// The fake java is a shell script that sleeps for 60 seconds and prints nothing.
		File java = Files.writeString(Files.createDirectory(jdk.resolve("bin")).resolve("java"), "#!/bin/sh\nexec sleep 60\n").toFile();
		java.setExecutable(true);
		String javaHome = System.getProperty("java.home");
		System.setProperty("java.home", jdk.toString());
		try {
			long start = System.currentTimeMillis();
			assertEquals(-1, DebuggerLaunchHelper.getInstance().launchDebugger(jdk.toString(), null, 5005, 0, "localhost", 1));
			// The launch must report -1 within 30 seconds, well before the fake program's
			// 60-second sleep would end.
			assertTrue(System.currentTimeMillis() - start < 30000);
		} finally {
			// java.home is restored in finally so a failed assertion cannot leave later tests
			// pointing at the fake JDK.
			System.setProperty("java.home", javaHome);
		}
	}
}
