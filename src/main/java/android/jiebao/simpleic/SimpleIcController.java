/*
 * Drives a SAM card reader through a device node. openDevice powers the reader through a sysfs
 * GPIO file and opens streams on the node, and closeDevice closes them and powers down. Each
 * command method builds a frame, writes it, waits a fixed delay and does one read of up to 1024
 * bytes. The frame's first byte is its length minus one and its last byte is an XOR checksum. The
 * file-check, create-file and random helpers pass fixed byte arrays through executeCosMommand, so
 * the device must be open or they get null.
 */
package android.jiebao.simpleic;

import android_serialport_api.SerialPort;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SimpleIcController {

	private static SimpleIcController pSamCon;
	
	private static final byte[] 	createRandomCom = new byte[]{0x00,(byte) 0x84,
		     0x00, 0x00, 0x04};
	private static final byte[] 	fileExitsCom = new byte[]{0x00,(byte) 0xA4,0x00,0x00,0x02,0x3F,0x00};
	private static final byte[] 	createFileCom = new byte[]{(byte) 0x80,(byte) 0xE0,0x3F,0x00,0x0D,0x38,(byte) 0xFF,(byte) 0xFF,(byte) 0xF0,(byte) 0xF0,(byte) 0xFF,(byte) 0xFF,(byte) 0xFF,(byte) 0xFF,(byte) 0xFF,(byte) 0xFF,(byte) 0xFF,(byte) 0xFF};
	
	public static String path = "/dev/psam";
	protected SerialPort mSerialPort;
	protected InputStream mInputStream;
	protected OutputStream mOutputStream;
	
	private File powerF = new File("/sys/devices/platform/c110sysfs/gpio");
	public File pSamfile;
	
	private static final byte resetSuccessTag = 0x37;
	private static final byte resetFailedTag = (byte) 0xC8;
	private static final byte executeCosSuccessTag = 0x38;
	private static final byte executeCosFailedTag = (byte) 0xC7;
	
	/**
	 * Lazily creates the shared instance with double-checked locking on the class object, so
	 * concurrent first callers get one controller.
	 */
	public static SimpleIcController getInstance(){
		
		if(pSamCon == null){
			synchronized (SimpleIcController.class) {
				
				if(pSamCon == null){
					pSamCon = new SimpleIcController();
				}
				
			}
		}
		
		return pSamCon;
	}
	
	/**
	 * Calls closeDevice first so a reopen releases the old streams and powers down before
	 * power_up. Throws IOException when the node is missing or can't be both read and written, and
	 * by then power is already on.
	 */
	public void openDevice() throws IOException, SecurityException{
		
		closeDevice();
		
		power_up();

		pSamfile = new File(path);

		if ((pSamfile.canRead()) && (pSamfile.canWrite())) {
			if (pSamfile.exists()) {
				mInputStream = new FileInputStream(pSamfile);
				mOutputStream = new FileOutputStream(pSamfile);
			} else {
				throw new IOException("Device not found");
			}
		} else {
			throw new IOException("Device not found");
		}

	}
	
	public void closeDevice() throws IOException{

		if(mInputStream!=null){
			mInputStream.close();
		}
		if(mOutputStream!=null){
			mOutputStream.close();
		}
		
		power_down();
		
	}
	
	public void power_up(){
		writeFile(powerF, "1");
	}
	
	public void power_down(){
		writeFile(powerF, "0");
	}
	
	/**
	 * Frame is 0x03, 0x37, selector, checksum. samNum goes in the selector's high nibble, and the
	 * low nibble is 1 only when samType is 1. For example samNum 2 with samType 1 gives 0x21 and
	 * checksum 0x03^0x37^0x21 = 0x15, while any other samType gives 0x20. Returns true if
	 * resetSuccessTag appears in the buffer.
	 */
	public boolean resetSam(int samNum ,int samType) throws IOException{
		
		if(mOutputStream != null){
			
			byte[] sourceByteArr = new byte[4];
			sourceByteArr[0] = 0x03;
			sourceByteArr[1] = 0x37;
			if (samType == 1){
			sourceByteArr[2] = (byte) ((samNum & 0xFF) << 4|(samType& 0xFF));

			}else{
				sourceByteArr[2] = (byte) (((samNum & 0xFF) << 4) & 0xF0);
			}
			
			sourceByteArr[3] = (byte) (((sourceByteArr[0]&0xFF)^(sourceByteArr[1]&0xFF))^(sourceByteArr[2]&0xFF));
			mOutputStream.write(sourceByteArr);
			
			mOutputStream.flush();
		
			// The pause gives the reader time to answer before the single read; an interrupt is
			// only logged.
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			byte[] buffer = new byte[1024];
			int ret = mInputStream.read(buffer);
			if(ret > 0){
				for(int i =0 ; i < buffer.length ; i++){
					if(buffer[i] == resetSuccessTag){
						return true;
					}
				}
			}
			
		}
		
		return false;
	}
	/**
	 * Same frame and reply check as resetSam, but samType is ignored and the selector's low nibble
	 * is fixed at 8. For example samNum 2 gives 0x28 and checksum 0x1C.
	 */
	public boolean changeSam(int samNum,int samType) throws IOException{
		
		if(mOutputStream != null){

			byte[] sourceByteArr = new byte[4];
			sourceByteArr[0] = 0x03;
			sourceByteArr[1] = 0x37;
			sourceByteArr[2] = (byte) ((samNum & 0xFF) << 4|8);
			
			sourceByteArr[3] = (byte) (((sourceByteArr[0]&0xFF)^(sourceByteArr[1]&0xFF))^(sourceByteArr[2]&0xFF));
			mOutputStream.write(sourceByteArr);

			mOutputStream.flush();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			byte[] buffer = new byte[1024];
			int ret = mInputStream.read(buffer);
			if(ret > 0){
				for(int i =0 ; i < buffer.length ; i++){
					if(buffer[i] == resetSuccessTag){
						return true;
					}
				}
			}
			
		}
		
		return false;
	}
	
	/**
	 * 修改SAM工作频率
	 */
	public boolean setSamHz(int hz) throws IOException{
		
		// Only the low 8 bits of hz are sent; success means byte 0x36 appears in the reply buffer.
		System.out.println("修改sam卡工作频率"+hz);
		
		if(mOutputStream != null){

			byte[] sourceByteArr = new byte[4];
			sourceByteArr[0] = 0x03;
			sourceByteArr[1] = 0x36;
			sourceByteArr[2] = (byte) (hz & 0xFF);
			
			sourceByteArr[3] = (byte) (((sourceByteArr[0]&0xFF)^(sourceByteArr[1]&0xFF))^(sourceByteArr[2]&0xFF));
			mOutputStream.write(sourceByteArr);

			mOutputStream.flush();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			byte[] buffer = new byte[1024];
			int ret = mInputStream.read(buffer);
			if(ret > 0){
				for(int i =0 ; i < buffer.length ; i++){
					if(buffer[i] == 0x36){
						return true;
					}
				}
			}
			
		}
		
		return false;
	}
	
	
	/**
	 * Frame layout is the length byte, 0x38, the low byte of samNum, the command bytes, a zero
	 * byte, then the checksum. For example a 5-byte command gives a 10-byte frame that starts with
	 * 0x09, with the zero at index 8 and the checksum at index 9. Returns exactly the bytes read,
	 * or null when mOutputStream or cosMommand is null or the read returns nothing.
	 */
	public byte[] executeCosMommand(int samNum ,byte[] cosMommand) throws IOException{
		
		byte[] result = null;
		
		if(mOutputStream!= null && cosMommand != null){
			
			byte[] sourceByteArr = new byte[cosMommand.length + 5];
			sourceByteArr[0] = (byte) (sourceByteArr.length - 1);
			sourceByteArr[1] = 0x38;
			sourceByteArr[2] = (byte) (samNum & 0xFF);
			
			for(int i = 0 ; i <cosMommand.length ; i++){
				sourceByteArr[3+i] = cosMommand[i];
			}
			sourceByteArr[sourceByteArr.length - 2] = 0;
			
			//计算校验位
			for(int i = 0 ; i < sourceByteArr.length - 1 ; i++){
				// The checksum slot starts at 0 from array creation, so this loop leaves it
				// holding the XOR of every earlier byte.
				sourceByteArr[sourceByteArr.length-1] = (byte) ((sourceByteArr[sourceByteArr.length-1]&0xFF) ^ (sourceByteArr[i]&0xFF));
			}

			mOutputStream.write(sourceByteArr);
			mOutputStream.flush();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			byte[] buffer = new byte[1024];
			int ret = mInputStream.read(buffer);
			if(ret > 0){
				result = new byte[ret];
				for(int i =0 ; i < ret ; i++){
					result[i] = buffer[i];
				}
			}
		}
		return result;
	}
	

	/**
	 * 判断主目录下指定文件存在 是否纯在
	 * @param samNum
	 * @return -1: 发命令失败   0：该文件不存在    1：存在
	 * @throws IOException
	 */
	public int executeFileExits(int samNum) throws IOException{
		
		// -1 covers both an unopened device and an empty read, since executeCosMommand returns
		// null for each.
		byte[] result = executeCosMommand(samNum, fileExitsCom);
		if(result != null ){
			// Success needs at least 3 reply bytes, with executeCosSuccessTag at index 1 and 0x90
			// at index 2. Any other non-null reply, even one shorter than 3 bytes, gives 0.
			if(result.length >= 3 && (result[1] == executeCosSuccessTag) && result[2] == (byte)0x90){
				return 1;
			}
			return 0;
		}else{
			return -1 ;
		}
	}
	
	/**
	 * 在主目录下创建指定文件
	 * @param samNum
	 * @return
	 * @throws IOException
	 */
	public byte[] executeCreateFile(int samNum) throws IOException{
		
		// The fixed createFileCom bytes are sent unchanged, and the raw reply or null goes back to
		// the caller.
		return executeCosMommand(samNum, createFileCom);
		
	}
	
	/**
	 * 创建随机数
	 * @param samNum
	 * @return
	 * @throws IOException
	 */
	public byte[] executeCreateRandom(int samNum) throws IOException{
		
		return executeCosMommand(samNum, createRandomCom);
		
	}
	
	/**
	 * 将长度data长度填充到源数组数组中
	 * @param sourceByteArr
	 */
	private void fillDataLen(byte[] sourceByteArr){
		
		if(sourceByteArr == null){
			return;
		}else if(sourceByteArr.length < 5){
			return;
		}
		
		int len = sourceByteArr.length - 1;
		byte lenL = (byte) (len & 0xFF);
		byte lenH = (byte) ((len >> 8) & 0xFF);
		
		sourceByteArr[1] = lenH;
		sourceByteArr[2] = lenL;
	}
	
	/**
	 * 填充校验
	 * @param sourceByteArr
	 */
	private void fillCheckByte(byte[] sourceByteArr){
		
		if(sourceByteArr == null){
			return;
		}else if(sourceByteArr.length < 5){
			return;
		}

		byte checkByte = sourceByteArr[1];
		for(int i = 2 ; i < sourceByteArr.length - 1 ; i++){
			checkByte ^= sourceByteArr[i];
		}
		sourceByteArr[sourceByteArr.length - 1] = checkByte;
	}

	
	/**
	 * Synchronized so power_up and power_down writes from different threads don't interleave.
	 * Failures are only logged, so callers can't tell whether the power value was written.
	 */
	private synchronized void writeFile(File file, String value) {  
        try (FileOutputStream fs = new FileOutputStream(file)) {  
            fs.write(value.getBytes());  
            fs.flush();  
        } catch (FileNotFoundException e) {  
            e.printStackTrace();  
        } catch (IOException e) {  
            e.printStackTrace();  
        }  
    }  
	
}
