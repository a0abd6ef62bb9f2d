/*
 * Stand-in for the handheld's native (JNI) serial-port library, which no registry serves and which
 * can't run here. It holds only the members that the controllers call: it opens the device node
 * with plain file streams and sets its speed and raw mode with stty.
 *
 * Setting: where the system property serialport.dir is set, the node of the same name in that
 * folder is opened in place of the given one (/dev/ttySAC3 becomes DIR/ttySAC3).
 */
package android_serialport_api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort {

	private FileInputStream mFileInputStream;
	private FileOutputStream mFileOutputStream;

	/**
	 * flags and the last argument are taken in the caller's form; this stand-in has no use for them.
	 */
	public SerialPort(File device, int baudrate, int flags, boolean option) throws SecurityException, IOException {
		String dir = System.getProperty("serialport.dir");
		if (dir != null) {
			device = new File(dir, device.getName());
		}
		mFileInputStream = new FileInputStream(device);
		mFileOutputStream = new FileOutputStream(device);
		int exit;
		try {
			exit = new ProcessBuilder("stty", "-F", device.getPath(), String.valueOf(baudrate), "raw", "-echo")
					.inheritIO().start().waitFor();
		} catch (InterruptedException e) {
			exit = -1;
		}
		if (exit != 0) {
			close();
			throw new IOException("Cannot set up " + device + " at " + baudrate);
		}
	}

	public InputStream getInputStream() {
		return mFileInputStream;
	}

	public OutputStream getOutputStream() {
		return mFileOutputStream;
	}

	public void close() throws IOException {
		mFileInputStream.close();
		mFileOutputStream.close();
	}
}
