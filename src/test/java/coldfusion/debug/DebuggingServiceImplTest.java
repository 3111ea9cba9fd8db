/*
 * Tests DebuggingServiceImpl over a temporary root that gets fresh copies of neo-debug.xml and
 * jvm.config before every test. The root and the RuntimeService are static and shared by all
 * tests, so runtime flags, application settings and devprof.properties carry over unless cleared.
 * The @After hook clears the application settings and deletes devprof.properties for that reason.
 * The tests cover saved settings, debug checks, IP lists, the developer profile, debugger reset,
 * builder sessions and the debug options kept in jvm.config.
 */
package coldfusion.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import coldfusion.runtime.AppHelper;
import coldfusion.server.ConfigMap;
import coldfusion.server.RuntimeService;
import coldfusion.server.ServiceFactory;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The debugging service as the host builds it from a copy of src/main/cfroot.
 */
public class DebuggingServiceImplTest {

	private static Path root;
	private static RuntimeService runtime = new RuntimeService();
	private DebuggingServiceImpl service;

	@BeforeClass
	public static void layOutRoot() throws Exception {
		root = Files.createTempDirectory("cfroot");
		Files.createDirectories(root.resolve("lib"));
		Files.createDirectories(root.resolve("bin"));
		runtime.setRootDir(root.toString());
		ServiceFactory.setRuntimeService(runtime);
	}

	@Before
	public void startService() throws Exception {
		// Both files are copied again with REPLACE_EXISTING because tests write into them, for
		// example a port, the enabled flag or java.args.
		for (String file : new String[] {"lib/neo-debug.xml", "bin/jvm.config"}) {
			Files.copy(Path.of("src/main/cfroot", file), root.resolve(file), StandardCopyOption.REPLACE_EXISTING);
		}
		service = new DebuggingServiceImpl(settingsFile());
		service.start();
		// Registering the instance makes lookups through ServiceFactory return this test's
		// service.
		ServiceFactory.setDebuggingService(service);
	}

	@After
	public void clear() throws Exception {
		AppHelper.setApplicationSettings(null);
		Files.deleteIfExists(root.resolve("lib/devprof.properties"));
	}

	private static File settingsFile() {
		return root.resolve("lib/neo-debug.xml").toFile();
	}

	private static String javaArgs() throws Exception {
		return Files.readString(root.resolve("bin/jvm.config"));
	}

	@Test
	public void editsAreSavedAndReadBack() throws Exception {
		service.setLineDebuggerPort(5011);
		service.setEnabled(false);

		// A second instance read from the same file shows the edits were written to disk, not just
		// held in memory.
		DebuggingServiceImpl reloaded = new DebuggingServiceImpl(settingsFile());
		reloaded.start();
		assertFalse(reloaded.isEnabled());
		assertEquals(5011, ((Number) reloaded.getLineDebugSettings().get(LineDebuggerConfig.KEY_DEBUGGER_PORT)).intValue());
		assertEquals(5011, reloaded.getLineDebuggerPort());
	}

	@Test
	public void checkNeedsEnabledAndShowdebug() {
		service.getSettings().put("template", Boolean.TRUE);
		// With debugging enabled and showdebug on, a known event id or name passes and an unknown
		// one fails.
		assertTrue(service.check(1));
		assertTrue(service.check("template"));
		assertFalse(service.check("nosuchevent"));
		assertFalse(service.check(999));
		service.setShowdebug(false);
		// Turning off either showdebug or the enabled flag makes the same check fail.
		assertFalse(service.check(1));
		service.setShowdebug(true);
		service.setEnabled(false);
		assertFalse(service.check(1));
	}

	@Test
	public void validIpComesFromTheApplicationThenTheStoredList() {
		assertTrue(service.isValidIP("127.0.0.1"));
		assertFalse(service.isValidIP("10.1.1.1"));
		assertFalse(service.isValidIP(null));

		AppHelper.setApplicationSettings(Collections.singletonMap("debuggingipaddresses", "10.1.1.1"));
		assertTrue(service.isValidIP("10.1.1.1"));
		assertFalse(service.isValidIP("127.0.0.1"));
		AppHelper.setApplicationSettings(null);

		// An empty stored iplist admits any address.
		service.setIplist(Collections.singletonMap("iplist", ""));
		assertTrue(service.isValidIP("10.1.1.1"));
	}

	@Test
	public void developerProfileRestoresTheSavedValues() throws Exception {
		runtime.setTrustedCache(false);
		runtime.setAllowRestDiscovery(true);
		service.setRobustEnabled(true);

		service.setDeveloperEnabled(true);
		assertTrue(service.isDeveloperEnabled());
		assertFalse(runtime.isTrustedCache());
		assertTrue(runtime.isAllowRestDiscovery());

		runtime.setAllowRestDiscovery(false);
		// Disabling restores the values saved when the profile was enabled: trusted cache off,
		// REST discovery on and robust on. It does this even though REST discovery was switched
		// off in between.
		service.setDeveloperEnabled(false);
		assertFalse(service.isDeveloperEnabled());
		assertFalse(runtime.isTrustedCache());
		assertTrue(runtime.isAllowRestDiscovery());
		assertTrue(service.isRobustEnabledInAdministrator());

		// Without devprof.properties there is nothing saved, so disabling applies fixed values:
		// trusted cache on, REST discovery off, robust off.
		Files.delete(root.resolve("lib/devprof.properties"));
		service.setDeveloperEnabled(false);
		assertTrue(runtime.isTrustedCache());
		assertFalse(runtime.isAllowRestDiscovery());
		assertFalse(service.isRobustEnabledInAdministrator());
	}

	@Test
	public void resetInstallsTheThreadsDebugger() {
		// After reset(2) the start time stays 0 until getDebugger first builds the debugger. That
		// call creates an AMFDebugger and records the start time.
		service.reset(2);
		assertEquals(0, service.getDebuggerStartTime());
		assertTrue(service.getDebugger() instanceof AMFDebugger);
		assertTrue(service.getDebuggerStartTime() > 0);
		service.reset(7);
		assertTrue(service.getDebugger() instanceof coldfusion.debug.core.CFMLDebugger);

		service.setShowdebug(false);
		// The reset without an argument drops the debugger and turns showdebug back on.
		service.reset();
		assertNull(service.getDebugger());
		assertTrue(service.getShowdebug());
	}

	@Test
	public void builderSessionsFindTheirFiles() {
		String wwwroot = root.resolve("wwwroot").toString();
		// A session registered for an IP with a folder makes any file under that folder map to
		// that IP.
		Object session = service.getCFBuilderSession("127.0.0.1", false);
		service.addFoldertoCFBuilderSession(session, wwwroot);
		service.addCFBuilderSession("127.0.0.1", session);

		assertEquals("127.0.0.1", service.getDebugJettyServerIpForFile(wwwroot + "/a/page.cfm"));
		assertTrue(service.isPresentinListOfFilesForDebug(wwwroot + "/page.cfm"));
		// "wwwrootx" shares the folder's text as a prefix but is a sibling directory, so no
		// session matches and the answer is the empty string.
		assertEquals("", service.getDebugJettyServerIpForFile(wwwroot + "x/page.cfm"));

		service.removeCFBuilderSession("127.0.0.1");
		// Removing the session also removes its folders from the file lookup.
		assertFalse(service.isPresentinListOfFilesForDebug(wwwroot + "/page.cfm"));
	}

	@Test
	public void lineDebuggerPortAndSwitchLiveInJvmConfig() throws Exception {
		service.setLineDebuggerPort(5012);
		// Changing the port rewrites java.args with the JDWP address and flags that the server
		// needs a restart. Setting 5005 again clears the flag, so 5005 matches the copied
		// jvm.config.
		assertTrue(javaArgs(), javaArgs().contains("java.args=-Xdebug -Xrunjdwp:transport=dt_socket,server=y,suspend=n,address=5012 "));
		assertTrue(service.doesServerNeedRestart());
		service.setLineDebuggerPort(5005);
		assertFalse(service.doesServerNeedRestart());

		service.setLineDebuggerEnabled(false);
		assertFalse(service.isLineDebuggerEnabled());
		// Disabling removes both debug options but keeps the other JVM options, and the stored
		// port stays 5005.
		assertFalse(javaArgs(), javaArgs().contains("-Xdebug") || javaArgs().contains("-Xrunjdwp"));
		assertTrue(javaArgs(), javaArgs().contains("-Xmx"));
		assertEquals(5005, service.getLineDebuggerPort());
	}

	@Test
	public void lineDebuggingSettingsRoundTrip() throws Exception {
		ConfigMap settings = new ConfigMap();
		// Loosely typed input is normalized: "5013.0" is read back as the integer 5013, "yes" as
		// TRUE, and Double 3 as 3.
		settings.put(LineDebuggerConfig.KEY_DEBUGGER_PORT, "5013.0");
		settings.put(LineDebuggerConfig.KEY_DEBUGGER_ENABLED, "yes");
		settings.put(LineDebuggerConfig.KEY_MAX_DEBUG_SESSIONS, Double.valueOf(3));
		service.setDebuggingSettings(settings);

		Map read = LineDebuggerConfig.getInstance().getDebuggingSettings();
		assertEquals(5013, read.get(LineDebuggerConfig.KEY_DEBUGGER_PORT));
		assertEquals(Boolean.TRUE, read.get(LineDebuggerConfig.KEY_DEBUGGER_ENABLED));
		assertEquals(3, service.getMaxDebuggingSessions());
	}
}
