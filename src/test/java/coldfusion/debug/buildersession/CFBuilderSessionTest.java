/*
 * Checks that a builder session's expiry timer removes the session only while it is still the one
 * registered under its IP. A successor added under the same IP therefore survives its
 * predecessor's timer.
 */
package coldfusion.debug.buildersession;

import static org.junit.Assert.assertEquals;

import coldfusion.debug.DebuggingServiceImpl;
import coldfusion.server.ServiceFactory;

import java.io.File;

import org.junit.After;
import org.junit.Test;

public class CFBuilderSessionTest {

	@After
	public void restoreLifetime() {
		// sessionLifetime is static, so it is set back to eight hours to keep the short value from
		// reaching other tests.
		CFBuilderSession.sessionLifetime = 8 * 60 * 60 * 1000L;
	}

	@Test
	public void timerEndsOnlyTheSessionStillUnderItsIp() throws Exception {
		DebuggingServiceImpl service = new DebuggingServiceImpl(new File("neo-debug.xml"));
		ServiceFactory.setDebuggingService(service);
		CFBuilderSession.sessionLifetime = 200;
		CFBuilderSession first = new CFBuilderSession("127.0.0.1", false);
		CFBuilderSession replaced = new CFBuilderSession("127.0.0.2", false);
		CFBuilderSession successor = new CFBuilderSession("127.0.0.2", false);
		service.addCFBuilderSession("127.0.0.1", first);
		service.addCFBuilderSession("127.0.0.2", replaced);
		// The lifetime in force at addCFBuilderSession is the one used. The first two sessions
		// therefore expire after 200 ms while the successor gets 60 s.
		CFBuilderSession.sessionLifetime = 60000;
		service.addCFBuilderSession("127.0.0.2", successor);

		// After one second both short timers have fired. The first session is gone, and the
		// replaced session's timer has left its successor in place.
		Thread.sleep(1000);
		assertEquals(null, service.getAllCFBuilderSessions().get("127.0.0.1"));
		assertEquals(successor, service.getAllCFBuilderSessions().get("127.0.0.2"));
		// The successor's 60-second timer is stopped so it does not outlive the test.
		successor.shutDownTimer();
	}
}
