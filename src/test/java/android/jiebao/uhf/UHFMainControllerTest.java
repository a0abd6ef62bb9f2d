/*
 * Drives the UHF controller through a pseudo-terminal linked as ttySAC3, with the system property
 * serialport.dir sending the serial-port open to that folder. Commands passed to writeData are
 * read back on the module side. Replies that the module writes reach the listener given to
 * openUHF, which queues them for the test to poll. The property is set before each test and
 * cleared after it, and the controller is closed before the pair.
 */
package android.jiebao.uhf;

import static android.jiebao.PtyPair.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.jiebao.PtyPair;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The test plays the UHF module at the other end of a socat pair linked at DIR/ttySAC3, which the
 * serial-port stand-in opens in place of /dev/ttySAC3 while serialport.dir is DIR.
 */
@RunWith(RobolectricTestRunner.class)
public class UHFMainControllerTest {

	private final UHFMainController uhf = UHFMainController.getInstance();
	/**
	 * It is filled through received::add from whichever thread delivers replies, and the test
	 * blocks on it with poll.
	 */
	private final BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
	private PtyPair module;

	@Before
	public void setUp() throws Exception {
		module = new PtyPair("ttySAC3");
		System.setProperty("serialport.dir", module.dir.getPath());
	}

	@After
	public void tearDown() throws Exception {
		uhf.closeUHF();
		System.clearProperty("serialport.dir");
		module.close();
	}

	private boolean open() {
		return uhf.openUHF(RuntimeEnvironment.getApplication(), 115200, received::add);
	}

	@Test
	public void writeDataIsRefusedBeforeOpenAndWhenOpenFails() {
		assertFalse(uhf.writeData(bytes(0xBB)));
		// With no node in this folder the open fails, and writeData must still refuse afterwards.
		System.setProperty("serialport.dir", new File(module.dir, "none").getPath());
		assertFalse(open());
		assertFalse(uhf.writeData(bytes(0xBB)));
	}

	@Test
	public void openedPortSendsAndPassesTheWholeReplyToTheListener() throws Exception {
		assertTrue(open());
		byte[] command = bytes(0xBB, 0x00, 0x03, 0x00, 0x01, 0x00, 0x04, 0x7E);
		assertTrue(uhf.writeData(command));
		assertArrayEquals(command, module.read(command.length));

		module.write(0xBB, 0x01, 0x03, 0x00, 0x03, 0x11, 0x13, 0x00, 0x2B, 0x7E);
		// poll waits up to five seconds and yields null on timeout, which fails the comparison;
		// the reply must also arrive as one array, not in pieces.
		assertArrayEquals(bytes(0xBB, 0x01, 0x03, 0x00, 0x03, 0x11, 0x13, 0x00, 0x2B, 0x7E), received.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void closeUHFStopsSending() {
		open();
		uhf.closeUHF();
		assertFalse(uhf.writeData(bytes(0xBB)));
	}
}
