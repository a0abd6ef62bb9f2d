/*
 * Tests the PSAM controller against a scripted reader on a pseudo-terminal. Each test first writes
 * the reply so that it is already waiting when the controller reads, then makes the call and
 * finally reads back the frame that was sent, comparing it byte for byte. Sent frames seen here
 * have the form: a length byte counting the bytes after it, a command tag, a payload, and a last
 * byte that is the XOR of all the bytes before it.
 */
package android.jiebao.simpleic;

import static android.jiebao.PtyPair.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.jiebao.PtyPair;

import java.io.File;
import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The test plays the PSAM reader at the other end of a socat pair whose first link is path.
 */
@RunWith(RobolectricTestRunner.class)
public class SimpleIcControllerTest {

	private final SimpleIcController psam = SimpleIcController.getInstance();
	private PtyPair reader;

	@Before
	public void setUp() throws Exception {
		reader = new PtyPair("psam");
		// path is static, so it must point at this test's node before openDevice runs.
		SimpleIcController.path = reader.node.getPath();
		psam.openDevice();
	}

	@After
	public void tearDown() throws Exception {
		psam.closeDevice();
		reader.close();
	}

	@Test
	public void closeDeviceClosesStreamsAndOpenFailsOnMissingNode() throws Exception {
		psam.closeDevice();
		try {
			psam.resetSam(1, 1);
			fail("closed stream written");
		} catch (IOException expected) {
		}
		// No node exists under this name, so openDevice must fail with exactly this message;
		// tearDown still calls closeDevice afterwards.
		SimpleIcController.path = new File(reader.dir, "none").getPath();
		try {
			psam.openDevice();
			fail("missing node opened");
		} catch (IOException e) {
			assertEquals("Device not found", e.getMessage());
		}
	}

	@Test
	public void resetSamSendsSlotFrameAndChecksReplyTag() throws Exception {
		reader.write(0x37, 0x00);
		assertTrue(psam.resetSam(1, 1));
		// For slot 1 and second argument 1 the payload is 0x11, and for (2, 0) it is 0x20, with
		// the slot in the high nibble; the check byte is 0x03 ^ 0x37 ^ 0x11 = 0x25.
		assertArrayEquals(bytes(0x03, 0x37, 0x11, 0x25), reader.read(4));

		// A reply whose first byte is not the tag 0x37 makes resetSam return false, but the frame
		// is still sent.
		reader.write(0xC8, 0x00);
		assertFalse(psam.resetSam(2, 0));
		assertArrayEquals(bytes(0x03, 0x37, 0x20, 0x14), reader.read(4));
	}

	@Test
	public void changeSamSendsSwitchFrame() throws Exception {
		reader.write(0x37);
		assertTrue(psam.changeSam(1, 1));
		assertArrayEquals(bytes(0x03, 0x37, 0x18, 0x2C), reader.read(4));
	}

	@Test
	public void setSamHzSendsClockFrame() throws Exception {
		reader.write(0x36);
		assertTrue(psam.setSamHz(0x20));
		assertArrayEquals(bytes(0x03, 0x36, 0x20, 0x15), reader.read(4));
	}

	@Test
	public void apduCommandsAreFramedAndReturnTheReply() throws Exception {
		reader.write(0x04, 0x38, 0x12, 0x90, 0x00);
		assertArrayEquals(bytes(0x04, 0x38, 0x12, 0x90, 0x00), psam.executeCosMommand(2, bytes(0x00, 0xB0, 0x00, 0x00, 0x02)));
		// The reply is returned whole, with its length and tag bytes included. The sent frame
		// wraps the APDU as length 9, tag 0x38, slot 2, the five APDU bytes, a 0x00, and the XOR
		// 0x81.
		assertArrayEquals(bytes(0x09, 0x38, 0x02, 0x00, 0xB0, 0x00, 0x00, 0x02, 0x00, 0x81), reader.read(10));

		reader.write(0x06, 0x38, 0x01, 0x02, 0x03, 0x04, 0x90, 0x00);
		assertArrayEquals(bytes(0x06, 0x38, 0x01, 0x02, 0x03, 0x04, 0x90, 0x00), psam.executeCreateRandom(1));
		// The slot argument 1 becomes the third byte, and the controller builds the APDU 00 84 00
		// 00 04 itself.
		assertArrayEquals(bytes(0x09, 0x38, 0x01, 0x00, 0x84, 0x00, 0x00, 0x04, 0x00, 0xB0), reader.read(10));

		reader.write(0x02, 0x38, 0x90, 0x00);
		assertArrayEquals(bytes(0x02, 0x38, 0x90, 0x00), psam.executeCreateFile(1));
		// Length 0x16 = 22 counts the tag, the slot, the 5-byte header, the 13 data bytes, the
		// 0x00 and the check byte, so 23 bytes are read.
		assertArrayEquals(bytes(0x16, 0x38, 0x01, 0x80, 0xE0, 0x3F, 0x00, 0x0D, 0x38, 0xFF, 0xFF, 0xF0, 0xF0,
				0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0x00, 0x45), reader.read(23));
	}

	@Test
	public void executeFileExitsReadsStatusWord() throws Exception {
		reader.write(0x03, 0x38, 0x90, 0x00);
		// The status word 90 00 at the end of the reply gives 1, while the later reply 6A 82 gives
		// 0.
		assertEquals(1, psam.executeFileExits(1));
		assertArrayEquals(bytes(0x0B, 0x38, 0x01, 0x00, 0xA4, 0x00, 0x00, 0x02, 0x3F, 0x00, 0x00, 0xAB), reader.read(12));

		reader.write(0x03, 0x38, 0x6A, 0x82);
		assertEquals(0, psam.executeFileExits(1));
	}
}
