/*
 * Handles one accepted connection: it reads an 11-byte probe, checks it with
 * analyseDetectiveMessage, and answers one byte telling the peer whether the Thread_MotherThread
 * entries in Application.threadGroup are busy. Load is the summed size and count of the files they
 * are sending, measured against limits from Application.P_multiCast. The loop ends when the peer
 * closes, a read fails or the socket shuts down, and the socket is then closed.
 */
package stonewall.multicast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;
import java.util.Enumeration;

import stonewall.mmi.DetailTabPanel;
import stonewall.mmi.SendFrame;
import stonewall.runApps.Application;
import stonewall.sender.SystemLog;
import stonewall.sender.Thread_MotherThread;

public class Thread_Receive extends Thread {

	private String name = null;
	private Socket socket = null;
	private boolean isRunning = true;
    /**
     * The single reply byte: 0x00 for busy, 0xff for free.
     */
    private byte RESULT_BUSY = 0x00;
    private byte RESULT_FREE = (byte)0xff;
	
	public Thread_Receive(String name, Socket socket) {
		super(name);
		this.name = name;
		this.socket = socket;

	}

	public void run() {
		BufferedInputStream reader = null;
		BufferedOutputStream writer = null;
		try {
			reader = new BufferedInputStream(socket.getInputStream());
			writer = new BufferedOutputStream(socket.getOutputStream());
		} catch (IOException ex) {
			String status = "获得输入、输出流出错!(" + ex.getMessage() + ")";
			if (Application.hasWin)
				SendFrame.appendStatus(name, status, 3);
			SystemLog.addSecurityLog(status, ex, name);
			
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException ex2) {
				}
			}

			return;
		}

		byte[] receiveBuffer = new byte[64];
		while (isRunning && (socket.isConnected() && !socket.isInputShutdown()
				&& !socket.isOutputShutdown())) {

			try {
				sleep(500);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}

			int len = 0;
			try {
				len = reader.read(receiveBuffer);
			} catch (IOException ex) {
			    // Thread_Server sets a 5-second read timeout, so an idle peer shows up here as a
			    // timeout and the loop polls again.
			    if(ex.getMessage().equalsIgnoreCase("Read timed out"))
			    	continue;
			    String status = "接收探测报文出错!(" + ex.getMessage() + ")";
				if (Application.hasWin)
					DetailTabPanel.appendStatus(name, status, 3); 
				SystemLog.addSecurityLog(status, ex, name);

				break;
			}

			if (len == -1)
				break;
			if (len == 0)
				continue;
			
			// A probe must arrive in one read of exactly 11 bytes; split or merged reads are
			// rejected, not reassembled.
			if(len != 11) {
	    		System.out.println("receiveBuffer=" + new String(receiveBuffer));
				String status = "探测报文长度错误!";
				if (Application.hasWin)
					DetailTabPanel.appendStatus(name, status, 3);
				SystemLog.addSecurityLog(status, null, name);

				continue;					
			}
			  	
			byte[] message = new byte[11];
			System.arraycopy(receiveBuffer, 0, message, 0, 11);
			int ret = analyseDetectiveMessage(message);
			if(ret != 0) {
				String status = "探测报文内容错误!";
				if (Application.hasWin)
					DetailTabPanel.appendStatus(name, status, 3);
				SystemLog.addSecurityLog(status, null, name);
				continue;										
			}
					
			// E.g. two threads sending 4 MB in 30 files and 8 MB in 20 files give 12 MB and 50
			// files.
			long fileSize = 0;
			int fileNumber = 0;
			Enumeration en = Application.threadGroup.keys();
			while(en.hasMoreElements()) {
				String missionName = en.nextElement().toString();
				Thread_MotherThread thread = Application.threadGroup.get(missionName);
				if(thread != null) {
					System.out.println("线程名称              " + missionName);
					System.out.println("计算文件大小    " + thread.getSendingFileSize());
					System.out.println("计算文件数量    " + thread.getSendingFileNumber());

					fileSize += thread.getSendingFileSize();
					fileNumber += thread.getSendingFileNumber();
				}
				else 
					continue;
			}
			
			// FileSize is given in megabytes with a default of 10; FileSize=20 gives 20971520
			// bytes, and a value that does not parse keeps the default.
			long fileSize_limit = 10 * 1024 * 1024;
			String fs = Application.P_multiCast.getProperty("FileSize");
			if(fs != null) {
				long temp = 0;
				try {
					temp = Long.parseLong(fs);
					fileSize_limit = temp * 1024 * 1024;
				} catch (NumberFormatException ex) {
					System.out.println("NumberFormatException:"
							+ ex.getMessage());
				}
					
			}

			int fileNumber_limit = 100;
			String fn = Application.P_multiCast.getProperty("FileNumber");
			if(fn != null) {
				int temp = 0;
				try {
					temp = Integer.parseInt(fn);
					fileNumber_limit = temp;
				} catch (NumberFormatException ex) {
					System.out.println("NumberFormatException:"
							+ ex.getMessage());
				}
					
			}

			String connect = Application.P_multiCast.getProperty("ConnectFlag");
			byte response = RESULT_BUSY;
			// Under "and" the answer is busy only when both limits are exceeded, and otherwise
			// when either one is; 12 MB and 50 files against the defaults gives free under "and"
			// and busy otherwise.
			if("and".equals(connect)) {
				if(fileSize > fileSize_limit && fileNumber > fileNumber_limit)
					response = this.RESULT_BUSY;
				else
					response = this.RESULT_FREE;
			}
			else {
				if(fileSize > fileSize_limit || fileNumber > fileNumber_limit)
					response = this.RESULT_BUSY;
				else
					response = this.RESULT_FREE;
					
			}
			
			// A failed write is only logged, and the loop goes on to the next read.
			try {
				writer.write(response);
				writer.flush();
			} catch (IOException ex) {
				String status = "发送响应报文出错!(" + ex.getMessage() + ")";
				if (Application.hasWin)
					DetailTabPanel.appendStatus(name, status, 3);
				SystemLog.addSecurityLog(status, ex, name);
			}

		}

		try {
			socket.close();
		} catch (IOException ex) {
		}
	}

	/**
	 * Returns 0 for a valid probe, otherwise the number of the first failing check: 1 if bytes 0-1
	 * are not 0xdc 0xba, 2 if byte 2 is not 1, 3 if byte 3 is not 5, 4 if bytes 4-8 differ from
	 * the fixed payload, and 5 if bytes 9-10 are not 0x2b 0xa7. The last two bytes are compared
	 * with a constant rather than computed, and the message must hold at least 11 bytes.
	 */
	public int analyseDetectiveMessage(byte[] message) {
    	byte[] MagicMum = {(byte)0xdc, (byte)0xba};
    	byte[] magicNum = new byte[2];
    	System.arraycopy(message, 0, magicNum, 0, 2);
    	if(Arrays.equals(MagicMum, magicNum) == false)
	        return 1;
    	
    	if(message[2] != 1)
    		return 2;

    	if(message[3] != 5)
    		return 3;
    	
    	byte[] Data = {0x53, 0x43, 0x4f, 0x55, 0x54};
    	byte[] data = new byte[5];
    	System.arraycopy(message, 4, data, 0, 5);
    	if(Arrays.equals(Data, data) == false)
    		return 4;
    	
    	  	
    	byte[] CheckSum = {0x2b, (byte)0xa7};
    	byte[] checkSum = new byte[2];
    	System.arraycopy(message, 9, checkSum, 0, 2);
    	if(Arrays.equals(CheckSum, checkSum) == false)
    		return 5;
    	
    	return 0;    	
	}
}
