/*
 * Creates a socat pseudo-terminal pair in a fresh temporary folder so that a test can act as a
 * serial device. The code under test opens node, while this class holds streams on the device
 * link: write queues replies and read collects exactly counted output. The constructor starts
 * socat and waits for both links, and close releases the streams, ends socat and removes the links
 * and folder.
 */
package android.jiebao;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Plays a device in the tests: a socat pseudo-terminal pair whose first link is the node that the
 * controller opens, and whose second link the test reads and writes as the device.
 */
public class PtyPair implements Closeable {

	public final File dir;
	public final File node;
	private final File device;
	private final Process socat;
	private final FileInputStream in;
	private final FileOutputStream out;

	public PtyPair(String nodeName) throws Exception {
		dir = Files.createTempDirectory("pty").toFile();
		node = new File(dir, nodeName);
		device = new File(dir, "device");
		socat = new ProcessBuilder("socat", "pty,rawer,link=" + node, "pty,rawer,link=" + device).inheritIO().start();
		// Polls up to 250 times at 20 ms, about five seconds in all; if the links never appear,
		// the loop just ends and opening device below throws FileNotFoundException.
		for (int i = 0; i < 250 && !(node.exists() && device.exists()); i++) {
			Thread.sleep(20);
		}
		in = new FileInputStream(device);
		out = new FileOutputStream(device);
	}

	/** The device answers: the bytes wait at the node until the controller reads. */
	public void write(int... values) throws IOException {
		out.write(bytes(values));
		out.flush();
	}

	/** What the controller sent, exactly count bytes. */
	public byte[] read(int count) throws IOException {
		byte[] data = new byte[count];
		for (int n = 0; n < count; ) {
			// A single read may return fewer bytes than asked, so this loops until count bytes
			// have arrived.
			n += in.read(data, n, count - n);
		}
		return data;
	}

	public static byte[] bytes(int... values) {
		byte[] data = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			data[i] = (byte) values[i];
		}
		return data;
	}

	@Override
	public void close() throws IOException {
		in.close();
		out.close();
		socat.destroy();
		node.delete();
		device.delete();
		dir.delete();
	}
}
