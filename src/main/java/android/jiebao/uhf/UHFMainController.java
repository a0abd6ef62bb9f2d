/*
 * Controls a module that is powered through switch files under a sysfs directory and talked to
 * over a serial port. openUHF powers it up, opens the port and starts ReadThread. writeData sends
 * bytes and wakes the reader, which collects whatever arrives and hands it to the ReceiveListener.
 * closeUHF stops the reader, closes the port and powers down.
 */
package android.jiebao.uhf;

import android.content.Context;

import android_serialport_api.SerialPort;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class UHFMainController {

	private static UHFMainController mUHFCon;
	private static Object lock = new Object();
	private final String RootPath = "/sys/devices/platform/uhf/";
	private String serialPort_Path =  "/dev/ttySAC3";	// 串口
	private ReadThread readThread;
	private InputStream in;
	private OutputStream out;
	private SerialPort sP;

	private ReceiveListener listener;
	public boolean isReceive = false;

	private final String fine = "5v";
	private final String dc_power = "dc_power";
	private final String rs232 = "rs232";
	private final String en = "en";
	private final String com = "com";
	private final String scan = "scan";

	private UHFMainController() {

	}

	public static UHFMainController getInstance() {

		if (mUHFCon == null) {
			synchronized (lock) {

				if (mUHFCon == null) {
					mUHFCon = new UHFMainController();
				}

			}
		}

		return mUHFCon;
	}

	/**
	 * The 300 ms pause runs even when the port failed to open; the result is returned after it.
	 */
	public boolean openUHF(Context context, int baudrate, ReceiveListener listener) {
		this.listener = listener;
		power_up();
		boolean opened = openserialPort(baudrate);
		try {
			Thread.sleep(300);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return opened;
	}

	public void closeUHF() {
			closeSerialPort();
			power_down();
	}
	
	/**
	 * closeSerialPort runs first so a reopen releases any older port and stops its reader before a
	 * new one starts.
	 */
	private boolean openserialPort(int baud) {
		try {
			closeSerialPort();
			sP = new SerialPort(new File(serialPort_Path), baud, 0, false);

			in = sP.getInputStream();
			out = sP.getOutputStream();
			readThread = new ReadThread();
			readThread.run = true;
			readThread.start();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * The reader is interrupted before the streams close, then its run flag is cleared so its loop
	 * ends at the next check.
	 */
	private boolean closeSerialPort() {
		try {
			notifyReader();
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.close();
			}
			if (readThread != null) {
				readThread.run = false;
			}
			readThread = null;
			in = null;
			out = null;
			if (sP != null) {
				sP.close();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	private void setSerialPort_Path(int i){
		if(i==1){
			serialPort_Path = "/dev/ttySAC1";
		}else{
			serialPort_Path = "/dev/ttySAC3";
		}
		
	}

	private void notifyReader() {
		if (readThread != null)
			if (readThread.isAlive())
				readThread.interrupt();
	}

	/**
	 * Re-asserts power on each write. isReceive is set before the interrupt so the reader, woken
	 * from its 10-second idle sleep, sees the flag and starts polling; nothing in this class
	 * clears it.
	 */
	public boolean writeData(byte[] data) {
		try {
			if (out == null) {
				return false;
			}

			power_up();
			Thread.sleep(10);
			isReceive = true;
			notifyReader();
			out.write(data);
			out.flush();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

	}


	/**
	 * Switches are set in the order dc_power, com, en, and power_down clears them in reverse. &&
	 * stops at the first missing file, leaving the later switches untouched.
	 */
	private boolean power_up() {
		if (writeFile(dc_power, 1) && writeFile(com, 1) && writeFile(en, 1)) {
			return true;
		}
		return false;
	}

	private boolean power_down() {

		if (writeFile(en, 0) && writeFile(com, 0) && writeFile(dc_power, 0)) {
			return true;
		}
		return false;
	}

	private class ReadThread extends Thread {

		public boolean run;

		@Override
		public void run() {

			while (run) {

				// While isReceive is false the thread only sleeps 10 s at a time, and writeData's
				// interrupt cuts that sleep short.
				if (isReceive) {
					byte[] temp = null;

					if (in != null) {
						try {
							int len = in.available();

							// After data appears, keeps waiting while available() still grows, so
							// a reply that arrives in pieces is read as one chunk.
							if (len > 0) {

								sleep(10);
								while (len < in.available()) {
									len = in.available();
									sleep(20);
								}

								temp = new byte[len];
								in.read(temp);
								if (listener != null) {
									listener.onReceive(temp);
								}
							}

						} catch (Exception e) {
							e.printStackTrace();
						}

					}

					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					continue;
				}
				try {
					Thread.sleep(10000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Returns false without writing when the switch file is missing; otherwise writes the value as
	 * decimal text, so 1 becomes "1".
	 */
	private boolean writeFile(String rootName, int value) {
		try {
			File file = new File(RootPath + rootName);
			if(!file.exists()){
				return false;
			}
			try (OutputStream out = new FileOutputStream(file)) {
				out.write((value + "").getBytes());
				out.flush();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

	}

	public interface ReceiveListener {
		public void onReceive(byte[] data);
	}

}
