/*
 * Sends one file over UDP to a fixed destination host and port and reports the outcome as a
 * numeric code. send first builds a 1440-byte header frame with the file length, destination name,
 * key, acknowledgement interval and MD5. It encrypts that frame with a key derived from a constant
 * and waits for a one-byte acknowledgement. It then reads the file in blocks of res_times × 1432
 * bytes, cuts each block into frames carrying a length, a sequence number and up to 1432 data
 * bytes, and encrypts them with the session KEY. Acknowledgements are read after every nfr frames
 * and after the last one. On success the file is copied by moveToBackUp, deleted and recorded;
 * subFileName, set by send, decides the backup layout.
 */
package stonewall.sender;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;

import myca.EncryptionMethod;
import myca.HexConversion;
import myca.TriDES;

import stonewall.datasource.TunnelData;
import stonewall.mmi.SendFrame;
import stonewall.runApps.Application;

/*
 * 文件发送策略为根据配置项NumberForResponse设定发包个数x,即每发送x个包接收一次确认帧。
 */
public class FileSend_UDP {
	/**
	 * Passed to TriDES.getKey_16 to derive the key that encrypts only the header frame; data
	 * frames are encrypted with KEY instead.
	 */
	private byte[] CHANGELESS_KEY = "KEY_PLACEHOLDER_".getBytes();
	/**
	 * Copied into the header from byte 1264 and used to encrypt every data frame; at most 144
	 * bytes keeps the copy below the file-type byte at 1408, and more than 176 bytes makes the
	 * copy throw.
	 */
	private byte[] KEY = null;
	private String destIP = "";// 目的主机IP
	private int destPort = 0;// 目的主机端口号
	private String destPath = "";// 目的主机路径
	private String missionName = "";// 任务名
	private String tunnelName = "";// 所选择的通道名
	private TunnelData td = null;// 所选通道信息
	public String status = "";// 安全传输异常报告串
	public String upReport = "";// 上报控制台的报告串
	private boolean sendOk = true;
	/**
	 * Counts datagrams from other sources seen while waiting for an acknowledgement; it is reset
	 * before each filtered wait, and passing 10 ends send with code 13.
	 */
	private int ReceiveWrongCount = 0;
	/**
	 * Path of the file relative to localPath when the file sits below a subdirectory, such as
	 * "a/b.txt"; moveToBackUp appends it to backupPath so the backup keeps the same layout.
	 */
	private String subFileName = null;// 实现分组备份
	private String backupPath = ""; // 备份路径
	/**
	 * Frames per read block, so the read buffer holds 1432 × res_times bytes; it is also the
	 * acknowledgement interval when NumberForResponse is not configured.
	 */
	int res_times = 20;

	/** 构造函数 */
	public FileSend_UDP(String missionName, String tunnelName, String destIP,
			int destPort, String destPath, String backupPath, byte[] KEY,
			int res_times) {
		this.missionName = missionName;
		this.tunnelName = tunnelName;
		this.destIP = destIP;
		this.destPort = destPort;
		// Backslashes become slashes so the destination names built in send always use '/'.
		this.destPath = destPath.replace('\\', '/');

		this.backupPath = backupPath;
		this.res_times = res_times;
		this.KEY = KEY;
	}

	/**
	 * 文件发送方法，返回码为发送是否成功的返回信息 0: 发送成功 3: 接收确认帧超时，重传文件 6: 发送数据或读取文件失败
	 * 7: 接收数据的确认帧失败 9: 备份或删除本地文件失败 13: 无法接收数据的确认帧 14: 加密数据错误！ 20: 获得MD5码失败
	 * 21: 打开UDP端口失败。 22: 文件发送错误，重传文件。 23: 跳出循环或发送过程中出现异常
	 */
	public int send(File file, String localPath) {
		boolean debugFlag = false;
		byte fileType = 84;
		status = "开始发送文件[" + file.getAbsolutePath().replace('\\', '/') + "],经链路"
				+ this.tunnelName;
		// The message reaches the window only when a GUI exists; the log line is written in every
		// case.
		if (Application.hasWin) {
			SendFrame.appendStatus(missionName, status, 2);
		}
		SystemLogThread.addLog(status, missionName);
		// 发送日期
		Date sendTime = new Date(System.currentTimeMillis());
		/* 发送数据包内存块定义 */
		byte[] sendPackageBuffer = new byte[1442];
		/* 初始化第一帧为1440个字节,其中前2个字节为明文校验和字段 */
		byte[] firstPackage = new byte[1440];
		// 赋校验和字段的初值
		firstPackage[0] = (byte) 0xFF;
		// Header layout: bytes 0-1 marker, 2-5 file length, 6-1263 destination name padded with
		// zeros, 1264 onward key, 1408 type, 1410-1411 acknowledgement interval, 1412 response
		// time, 1424-1439 MD5.
		firstPackage[1] = (byte) 0xFE;
		// 赋文件长度
		BigInteger bi = BigInteger.valueOf(file.length());
		byte[] fileLength = bi.toByteArray();
		// 赋文件长度初值,右对齐写入第2~5字节
		for (int i = 0; i < fileLength.length; i++) {
			// toByteArray gives minimal big-endian bytes, so aligning them to end at index 5 fills
			// bytes 2-5 with leading zeros. For example, 70000 gives {0x01,0x11,0x70}, written to
			// bytes 3-5. The length must stay below 2^31 so that at most four bytes are produced.
			firstPackage[6 - fileLength.length + i] = fileLength[i];
		}
		// 取得完整路径的文件名,替换掉\
		String localWholeFileName = file.getAbsolutePath().replace('\\', '/');
		// 取得单纯的文件名
		String fileName = file.getName();
		String wholeFileName = null;
		String sep = "/";
		// The trailing slash is added to the field itself, so it persists for later calls and for
		// the record written on success.
		if (!destPath.endsWith("/")) {
			destPath = destPath + sep;
		}
		// If localPath is the file itself, or the file lies directly in localPath, only the bare
		// name is appended to destPath. Otherwise the relative path is kept. For example,
		// localPath "/in" and file "/in/a/b.txt" give subFileName "a/b.txt" and the destination
		// name destPath + "a/b.txt".
		if (localWholeFileName.equals(localPath)) {
			wholeFileName = destPath + fileName;
		} else {
			if (!localPath.endsWith("/")) {
				localPath = localPath + sep;
			}
			if (!localWholeFileName.equals(localPath + fileName)) {
				subFileName = localWholeFileName.replace(localPath, "");
				wholeFileName = destPath + subFileName;
			} else {
				wholeFileName = destPath + fileName;
			}
		}
		// 赋完整文件名并补位
		// 完整路径加文件名
		byte[] fileNameBytes = wholeFileName.getBytes();
		// The name uses the platform default charset and must fit in the 1258 bytes from 6 to
		// 1263; a longer name overwrites the key area, and more than 1434 bytes throws.
		for (int i = 0; i < fileNameBytes.length; i++) {
			firstPackage[6 + i] = fileNameBytes[i];
		}
		// 文件名长度不足1258字节，就要补零
		for (int k = 6 + fileNameBytes.length; k < 1264; k++) {
			firstPackage[k] = 0x00;
		}
		// 密钥填充
		System.arraycopy(KEY, 0, firstPackage, 1264, KEY.length);
		// 文件类型：文本0x54
		firstPackage[1408] = fileType;
		// 赋响应次数
		// 读配置文件NumberForResponse
		int nfr = res_times;
		if (Application.p != null) {
			String nfr_str = Application.p.getProperty("NumberForResponse");
			if (nfr_str != null) {
				// A non-numeric property value throws NumberFormatException out of send before any
				// socket is opened.
				nfr = Integer.parseInt(nfr_str);
			}
		}

		bi = BigInteger.valueOf(nfr);
		byte[] nBytes = bi.toByteArray();
		// The interval is written big-endian into bytes 1410-1411. For example, 20 gives {0x14},
		// which becomes 0x00,0x14, and 300 gives 0x01,0x2C. It must lie between 1 and 32767: it is
		// later used as a modulus, and 32768 needs three bytes.
		if (nBytes.length == 1) {
			firstPackage[1410] = (byte) 0;
			firstPackage[1411] = nBytes[0];
		} else {
			firstPackage[1410] = nBytes[0];
			firstPackage[1411] = nBytes[1];
		}
		// 赋响应时间值
		firstPackage[1412] = (byte) 0;

		// 往携带数据的第一帧里填充MD5码
		// 分段读文件并计算MD5码
		byte[] md5 = getFileMD5(file);
		// getFileMD5 has already reported the failure, so this only sets the return code.
		if (md5 == null) {
			sendOk = false;
			return 20;
		}
		for (int i = 0; i < md5.length; i++) {
			firstPackage[1424 + i] = md5[i];
		}
		byte[] key = TriDES.getKey_16(CHANGELESS_KEY);
		byte[] encryptedBytes = EncryptionMethod.doEncrypt(firstPackage,
				firstPackage.length, key);
		// The encrypted block must be at least 1440 bytes. The datagram starts with its last two
		// bytes XORed with 0xEF and a second byte that marks the frame kind: 0xE1 for the header,
		// 0xE2 for middle frames and 0xE3 for the last frame.
		sendPackageBuffer[0] = (byte) (encryptedBytes[1438] ^ (byte) 0xEF);
		sendPackageBuffer[1] = (byte) (encryptedBytes[1439] ^ (byte) 0xE1);
		System.arraycopy(encryptedBytes, 0, sendPackageBuffer, 2,
				firstPackage.length);
		// 创建UDP套接字
		DatagramSocket ds = null;
		try {
			ds = new DatagramSocket();
			// A 3-second wait applies to acknowledgements; a timeout while waiting for the
			// header's reply surfaces as an IOException and ends send with code 7.
			ds.setSoTimeout(3000);
		} catch (SocketException ex) {
			status = "无法启动UDP监听！";
			if (Application.hasWin) {
				SendFrame.appendStatus(missionName, status, 3);
			}
			SystemLog.addSecurityLog(status + "(" + ex.getMessage() + ")", ex,
					missionName);
			return 21;
		}
		InetSocketAddress sa = new InetSocketAddress(destIP, destPort);
		try {
			DatagramPacket sendDP = new DatagramPacket(sendPackageBuffer,
					sendPackageBuffer.length, sa);
			ds.send(sendDP);
		} catch (IOException ex) {
			status = "发送第一帧数据出错!(" + ex.getMessage() + ")";
			if (Application.hasWin) {
				SendFrame.appendStatus(missionName, status, 3);
			}
			SystemLog.addSecurityLog(status + "(" + ex.getMessage() + ")", ex,
					missionName);
			// 业务异常报告串
			upReport = SystemLogThread.getCurrentDate(0) + " "
					+ file.getAbsolutePath() + " 发送数据包出错";
			if (Application.multiCastFlag.equalsIgnoreCase("true")) {
				Application.dataBuffer_UpReport.addElement(upReport);
			}
			sendOk = false;
			ds.close();
			return 6;
		}
		// The one-byte buffer keeps only the first byte of a reply. Zero means rejection, and any
		// other value is accepted.
		byte[] response = new byte[] { 1 };
		DatagramPacket receiveDP = new DatagramPacket(response, response.length);
		ReceiveWrongCount = 0;
		// Datagrams from any other address or port are skipped. After the eleventh such datagram
		// the send ends with code 13.
		while (true) {
			if (ReceiveWrongCount > 10) {
				status = "无法接收第一帧数据的确认帧!";
				if (Application.hasWin) {
					SendFrame.appendStatus(missionName, status, 3);
				}
				SystemLog.addSecurityLog(status, null, missionName);
				// 业务异常报告串
				sendOk = false;
				upReport = SystemLogThread.getCurrentDate(0) + " "
						+ file.getAbsolutePath() + " 无法接受数据确认帧";
				if (Application.multiCastFlag.equalsIgnoreCase("true")) {
					Application.dataBuffer_UpReport.addElement(upReport);
				}
				ds.close();
				return 13;
			}
			try {
				ds.receive(receiveDP);
			} catch (IOException ex) {
				status = "接收第一帧数据的确认帧时,读取数据包出错!出错原因("
						+ ex.getMessage() + ")";
				if (Application.hasWin) {
					SendFrame.appendStatus(missionName, status, 3);
				}
				SystemLog.addSecurityLog(status, ex, missionName);
				// 业务异常报告串
				upReport = SystemLogThread.getCurrentDate(0) + " "
						+ file.getAbsolutePath() + " 接收数据包出错";
				if (Application.multiCastFlag.equalsIgnoreCase("true")) {
					Application.dataBuffer_UpReport.addElement(upReport);
				}
				sendOk = false;
				ds.close();
				return 7;
			}
			// 验证收到的数据包是否合法
			InetSocketAddress isa = (InetSocketAddress) receiveDP
					.getSocketAddress();
			String sourceIP = isa.getAddress().getHostAddress();
			int sourcePort = isa.getPort();
			if (sourceIP.equals(destIP) && sourcePort == destPort) {
				response = receiveDP.getData();
				if (response[0] == (byte) 0x00) {
					// 重传策略
					status = "first接收端返回第一帧的应答数据为失败,文件将被重传!";
					if (Application.hasWin) {
						SendFrame.appendStatus(missionName, status, 3);
					}
					SystemLog.addSecurityLog(status, null, missionName);
					sendOk = false;
					ds.close();
					return 22;
				}
				break;
			}
			ReceiveWrongCount++;
		}
		// 定义文件数据处理帧，序列号加上携带的文件数据组成
		int recRet = 0;
		// Worked example with res_times 20: the buffer holds 28640 bytes. A 30000-byte file gives
		// times = 21 (20 full frames plus one of 1360 bytes) and readTimes = 2. An empty file
		// gives 0 for both, so the loop never runs and send returns 23.
		int fileBufferSize = 1432;// 文件缓存区
		byte[] packageBuffer = new byte[1440];// 数据处理帧缓存区
		byte[] fileBuffer = new byte[fileBufferSize * res_times];// 读取的文件中res_times个分组字节数组
		byte[] packageTemp = new byte[fileBufferSize];// 文件缓存区
		BufferedInputStream fis = null;
		// 得到文件长度
		long fileSize = file.length();
		// 得到文件数据分组个数
		long times = fileSize / fileBufferSize;
		long remain = fileSize % fileBufferSize;
		if (remain != 0) {
			times += 1;
		}
		long readTimes = fileSize % fileBuffer.length == 0 ? fileSize
				/ fileBuffer.length : fileSize / fileBuffer.length + 1;
		// 分段读文件，一次读一个文本缓冲区
		long sendCount = 0;
		int wrongtime = 0;
		try {
			fis = new BufferedInputStream(new FileInputStream(file));
			for (int j = 0; j < readTimes; j++) {
				try {
					// Each read is expected to fill the buffer except the last; recRet decides how
					// many frames this block yields.
					recRet = fis.read(fileBuffer);
				} catch (IOException ex) {
					status = "读取文本文件出错!(" + ex.getMessage() + ")";
					if (Application.hasWin) {
						SendFrame.appendStatus(missionName, status, 3);
					}
					SystemLogThread.addLog(status, missionName);
					SystemLog.addSecurityLog(status, ex, missionName);
					sendOk = false;
					return 6;
				}
				int tempTimes = recRet % fileBufferSize == 0 ? recRet
						/ fileBufferSize : recRet / fileBufferSize + 1;
				for (int i = 0; i < tempTimes; i++) {

					sendCount++;

					// The last frame is recognized by its sequence number equalling times, not by
					// the end of a block.
					if (sendCount == times) {
						// 此处为最后一次要发送的数据包，数据长度字段写入实际数据长度。
						int length = 0;
						// In the example, the second read returns 1360, so length is 1360. The
						// data is copied from the tail of the block at offset recRet - length,
						// which is 0 here.
						if (recRet % fileBufferSize == 0) {
							length = fileBufferSize;
						} else {
							length = recRet % fileBufferSize;
						}
						byte[] tempBuffer = new byte[length];
						System.arraycopy(fileBuffer, recRet - length, tempBuffer, 0,
								length);
						BigInteger Bi = BigInteger.valueOf(length);
						byte[] sendData = Bi.toByteArray();
						byte[] packBytes = new byte[2];
						// The data length goes big-endian into bytes 0-1, for example 1360 as
						// 0x05,0x50. Bytes after the data keep what an earlier frame left there;
						// the length field bounds what counts.
						if (sendData.length == 1) {
							packBytes[0] = (byte) 0x00;
							packBytes[1] = sendData[0];
						} else {
							packBytes[0] = sendData[0];
							packBytes[1] = sendData[1];
						}
						System.arraycopy(packBytes, 0, packageBuffer, 0,
								packBytes.length);
						// 连接sn号
						byte[] SN = new byte[4];
						// Sequence numbers start at 1 and are written into bytes 2-5 by setSN.
						BigInteger BI2 = BigInteger.valueOf(sendCount);
						SN = BI2.toByteArray();
						setSN(packageBuffer, SN);
						// 连接数据内容
						System.arraycopy(tempBuffer, 0, packageBuffer, 8,
								tempBuffer.length);
						// 加密
						encryptedBytes = EncryptionMethod.doEncrypt(packageBuffer,
								packageBuffer.length, KEY);
						if (encryptedBytes == null) {
							status = "发送数据时,加密数据出错!";
							if (Application.hasWin) {
								SendFrame.appendStatus(missionName, status, 3);
							}
							SystemLog.addSecurityLog(status, null, missionName);
							return 14;
						}
						sendPackageBuffer[0] = (byte) (encryptedBytes[1438] ^ (byte) 0xEF);
						sendPackageBuffer[1] = (byte) (encryptedBytes[1439] ^ (byte) 0xE3);
						System.arraycopy(encryptedBytes, 0, sendPackageBuffer, 2,
								packageBuffer.length);

						// 发送方按照接收方的ip和port发送数据
						try {
							DatagramPacket sendDP = new DatagramPacket(
									sendPackageBuffer, sendPackageBuffer.length, sa);
							ds.send(sendDP);
						} catch (IOException ex) {
							status = "发送数据出错!(" + ex.getMessage() + ")";
							if (Application.hasWin) {
								SendFrame.appendStatus(missionName, status, 3);
							}
							SystemLog.addSecurityLog(status + "(" + ex.getMessage()
									+ ")", ex, missionName);
							sendOk = false;
							return 6;
						}
						response = new byte[] { 1 };
						receiveDP = new DatagramPacket(response, response.length);
						ReceiveWrongCount = 0;
						while (true) {
							if (ReceiveWrongCount > 10) {
								status = "无法接收数据的确认帧!" + file.getName();
								if (Application.hasWin) {
									SendFrame.appendStatus(missionName, status, 3);
								}
								SystemLog.addSecurityLog(status, null, missionName);
								sendOk = false;

								return 13;
							}
							try {
								// The final acknowledgement gets 5 seconds; the 3-second timeout
								// is restored only after a successful receive.
								ds.setSoTimeout(5000);
								ds.receive(receiveDP);
								ds.setSoTimeout(3000);
							} catch (IOException ex) {
								status = "接收最后一帧的确认帧时,读取数据包出错!("
										+ ex.getMessage() + ")";
								if (Application.hasWin) {
									SendFrame.appendStatus(missionName, status, 3);
								}
								SystemLog.addSecurityLog(status, ex, missionName);
								sendOk = false;
								return 7;
							}
							InetSocketAddress isa1 = (InetSocketAddress) receiveDP
									.getSocketAddress();
							String sourceIP1 = isa1.getAddress().getHostAddress();
							int sourcePort1 = isa1.getPort();
							if (sourceIP1.equals(destIP) && sourcePort1 == destPort) {
								response = receiveDP.getData();
								if (response[0] == (byte) 0x00) {
									status = sendCount
											+ "接收端最后一帧应答数据为失败,文件将被重传!";
									if (Application.hasWin) {
										SendFrame.appendStatus(missionName, status,
												3);
									}
									SystemLog.addSecurityLog(status, null,
											missionName);
									sendOk = false;
									return 22;
								}
								System.out.println("------>>> The file["
										+ wholeFileName + "] is sended! ");
								// 关闭数据流
								ds.close();
								fis.close();
								status = "文件[" + localWholeFileName
										+ "]已经被成功发送到" + destIP + ".";
								if (Application.hasWin) {
									SendFrame.appendStatus(missionName, status, 2);
								}
								SystemLogThread.addLog(status, missionName);
								// 取得文件最后修改时间
								Date lastModify = new Date(file.lastModified());
								try {
									// 备份文件
									moveToBackUp(file, backupPath);
								} catch (Exception ex) {
									ex.printStackTrace();
									status = "备份文件[" + localWholeFileName
											+ "]失败!(" + ex.getMessage() + ")";
									if (Application.hasWin) {
										SendFrame.appendStatus(missionName, status,
												3);
									}
									SystemLogThread.addLog(status, missionName);
									SystemLog.addSecurityLog(status, ex,
											missionName);
									return 9;
								}
								// 删除本地文件
								try {
									// File.delete signals an ordinary failure by returning false;
									// this catch handles only unchecked exceptions such as
									// SecurityException.
									file.delete();
								} catch (Exception ex) {
									status = "删除文件[" + localWholeFileName
											+ "]出错!(" + ex.getMessage() + ")";
									if (Application.hasWin) {
										SendFrame.appendStatus(missionName, status,
												3);
									}
									SystemLogThread.addLog(status, missionName);
									SystemLog.addSecurityLog(status, ex,
											missionName);
									return 9;
								}
								status = "发送成功";
								RecordData item = new RecordData();
								item.setFileType("文本文件");
								// Directory part of the local path, keeping its trailing slash.
								String LocalPath = localWholeFileName.substring(0,
										localWholeFileName.lastIndexOf("/") + 1);
								item.recordData(destIP, destPort, destPath,
										LocalPath, file.getName(), fileSize,
										lastModify, sendTime, status);
								item.setMisssionName(missionName);
								item.setFullName(localWholeFileName);
								RecordOperation.addRecord(item);
								sendOk = true;
								return 0;
							}
							ReceiveWrongCount++;

						}
					} else {
						// Middle frames leave the length bytes 0-1 at zero, which stands for a
						// full 1432-byte payload.
						byte[] packBytes = new byte[2];
						System.arraycopy(packBytes, 0, packageBuffer, 0,
								packBytes.length);
						// 连接sn号
						byte[] SN = new byte[4];
						BigInteger BI2 = BigInteger.valueOf(sendCount);
						SN = BI2.toByteArray();
						setSN(packageBuffer, SN);
						// 连接数据内容
						System.arraycopy(fileBuffer, i * fileBufferSize,
								packageTemp, 0, fileBufferSize);
						System.arraycopy(packageTemp, 0, packageBuffer, 8,
								packageTemp.length);
						encryptedBytes = EncryptionMethod.doEncrypt(packageBuffer,
								packageBuffer.length, KEY);

						if (encryptedBytes == null) {
							status = "发送数据时,加密数据出错!";
							if (Application.hasWin) {
								SendFrame.appendStatus(missionName, status, 3);
							}
							SystemLog.addSecurityLog(status, null, missionName);
							return 14;
						}
						sendPackageBuffer[0] = (byte) (encryptedBytes[1438] ^ (byte) 0xEF);
						sendPackageBuffer[1] = (byte) (encryptedBytes[1439] ^ (byte) 0xE2);
						System.arraycopy(encryptedBytes, 0, sendPackageBuffer, 2,
								packageBuffer.length);

						// 发送方按照接收方的ip和port发送数据
						try {
							// Prints the whole encrypted middle frame in hex to standard output.
							System.out.println("发送中间帧数据为["
									+ HexConversion.hexify(sendPackageBuffer)
									+ "] 长度为" + sendPackageBuffer.length);
							DatagramPacket sendDP = new DatagramPacket(
									sendPackageBuffer, sendPackageBuffer.length, sa);
							ds.send(sendDP);
						} catch (IOException ex) {
							status = "发送数据出错!(" + ex.getMessage() + ")";
							if (Application.hasWin) {
								SendFrame.appendStatus(missionName, status, 3);
							}
							SystemLog.addSecurityLog(status + "(" + ex.getMessage()
									+ ")", ex, missionName);
							sendOk = false;
							return 6;
						}
						// 每发出nfr帧包之后，接收确认帧。
						if ((sendCount % nfr == 0) || (sendCount == times - 1)) {
							response = new byte[] { 1 };
							receiveDP = new DatagramPacket(response, response.length);
							ReceiveWrongCount = 0;
							// The counter has just been reset, so this wait reads exactly one
							// datagram and does not filter by its source.
							if (ReceiveWrongCount > 10) {
								status = "无法接收数据的确认帧!" + file.getName();
								if (Application.hasWin) {
									SendFrame.appendStatus(missionName, status, 3);
								}
								SystemLog.addSecurityLog(status, null, missionName);
								sendOk = false;
								return 13;
							}
							try {
								ds.receive(receiveDP);
								InetSocketAddress isa1 = (InetSocketAddress) receiveDP
										.getSocketAddress();
								String sourceIP1 = isa1.getAddress().getHostAddress();
								if (sourceIP1.equals(destIP)) {
								}

							} catch (IOException ex) {
								debugFlag = true;
								wrongtime++;
								if (wrongtime < 3) {
									status = "文件  " + file.getName() + "   "
											+ sendCount + "接收数据的确认帧时,读取数据包出错!("
											+ ex.getMessage() + ")重新发送，当前失败次数为"
											+ wrongtime;
									if (Application.hasWin) {
										SendFrame.appendStatus(missionName, status,
												3);
									}
									SystemLog.addSecurityLog(status, ex,
											missionName);
									// 从当前缓冲区的第一帧开始重发
									sendCount = sendCount - i - 1;
									i = -1;
									continue;
								}
								sendOk = false;
								status = "文件 " + file.getName() + "   "
										+ sendCount + "接收数据的确认帧时,读取数据包出错!("
										+ ex.getMessage() + ")失败次数为" + wrongtime
										+ "重新发送文件";
								if (Application.hasWin) {
									SendFrame.appendStatus(missionName, status, 3);
								}
								SystemLog.addSecurityLog(status, ex, missionName);

								// The exception message tells a receive timeout (code 3) apart
								// from other read errors (code 7). A null message throws here and
								// is caught below, returning 23.
								if (ex.getMessage().equals("Receive timed out")) {
									System.out.println("Receive timed out");
									return 3;
								}
								return 7;
							}
							response = receiveDP.getData();
							if (response[0] == (byte) 0x00) {
								// 重传策略
								status = sendCount + "接收端返回的应答数据为失败,文件"
										+ file.getName() + "将被重传!";
								if (Application.hasWin) {
									SendFrame.appendStatus(missionName, status, 3);
								}
								SystemLog.addSecurityLog(status, null, missionName);
								sendOk = false;
								return 22;
							}
						}
					}
				}
			}
			// 循环结束
			return 23;
		} catch (Exception e) {
			e.printStackTrace();
			return 23;
		} finally {
			/* 关闭UDP套接字和文件流 */
			ds.close();
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
	}

	/**
	 * 把序列号字节数组设置到数据包的第2~5字节，不足4字节时前面补0。
	 */
	public void setSN(byte[] data, byte[] sn) {
		// Copies toByteArray output right-aligned into bytes 2-5. For example, 300 gives
		// {0x01,0x2C}, stored as 00 00 01 2C, and 128 gives {0x00,0x80}. Any other length leaves
		// the four bytes as they were.
		switch (sn.length) {
			// 不足4字节时前面补0
			case 1:
				data[2] = 0;
				data[3] = 0;
				data[4] = 0;
				data[5] = sn[0];
				break;
			case 2:
				data[2] = 0;
				data[3] = 0;
				data[4] = sn[0];
				data[5] = sn[1];
				break;
			case 3:
				data[2] = 0;
				data[3] = sn[0];
				data[4] = sn[1];
				data[5] = sn[2];
				break;
			case 4:
				data[2] = sn[0];
				data[3] = sn[1];
				data[4] = sn[2];
				data[5] = sn[3];
				break;
		}
	}

	/** 文件内容合法性检查：含有控制字符1~6、14~31时返回1，读取出错返回2，否则返回0 */
	private int isTxt(File file) {

		/*** 获得文件长度，如果文件太大，就要分开读取(目前为了方便在内存中查找)，每次读取65536个字节 */
		int fileLength = (int) file.length();
		// The file is scanned in 64 KiB chunks and then a remainder. For example, 150000 bytes
		// gives two full chunks and 18928 remaining bytes. Each read is expected to fill its
		// buffer.
		int result = fileLength / 65536;
		int remain = fileLength % 65536;
		byte[] resBytes = new byte[65536];
		byte[] remBytes = new byte[remain];
		FileInputStream reader = null;
		try {
			reader = new FileInputStream(file);
			// 读满行的
			for (int i = 0; i < result; i++) {
				reader.read(resBytes);
				// 查找不合法字符1~6,14~31
				for (int j = 0; j < resBytes.length; j++) {
					// Bytes are signed, so values 0x80-0xFF are negative and pass. Zero, 7-13 and
					// 32-127 pass as well.
					if ((resBytes[j] >= 0x01 && resBytes[j] <= 0x06)
							|| (resBytes[j] >= 0x0E && resBytes[j] <= 0x1F)) {
						return 1;
					}
				}
			}
			// 读剩下不满行的
			if (remain != 0) {
				reader.read(remBytes);
				for (int j = 0; j < remBytes.length; j++) {
					if ((remBytes[j] >= 0x01 && remBytes[j] <= 0x06)
							|| (remBytes[j] >= 0x0E && remBytes[j] <= 0x1F)) {
						return 1;
					}
				}
			}
		} catch (IOException ex) {
			SystemLog.addSecurityLog(
					"读取文件[" + file.getName() + "]出错!(" + ex.getMessage() + ")", ex,
					missionName);
			return 2;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException ex1) {
				}
				reader = null;
			}
		}
		return 0;
	}

	/** 将文件备份到指定备份路径 */
	private void moveToBackUp(final File bFile, final String backupPath)
			throws Exception {
		// Without a backup path nothing is copied and send carries on as if the backup succeeded.
		if ((backupPath == null) || (backupPath.equals(""))) {
			return;
		} else {
			String fullBackupPath = "";
			if (subFileName != null) {
				if (backupPath.endsWith("/")) {
					fullBackupPath = backupPath + subFileName;
				} else {
					fullBackupPath = backupPath + "/" + subFileName;
				}
			} else {
				if (backupPath.endsWith("/")) {
					fullBackupPath = backupPath + bFile.getName();
				} else {
					fullBackupPath = backupPath + "/" + bFile.getName();
				}
			}

			/*** 如果备份路径不存在，创建该路径 */
			File dir = new File(fullBackupPath.substring(0, fullBackupPath
					.lastIndexOf("/")));
			if (!dir.exists()) {
				dir.mkdirs();
			}
			int result = 0;
			byte[] buffer = new byte[65536];
			FileInputStream reader = null;
			try {
				FileOutputStream out = null;
				try {
					reader = new FileInputStream(bFile);
					out = new FileOutputStream(fullBackupPath);
					// Copies in 64 KiB chunks until read returns -1. FileOutputStream truncates an
					// existing backup of the same name.
					while (result != -1) {
						result = reader.read(buffer);
						if (result == -1) {
							break;
						}
						out.write(buffer, 0, result);
						out.flush();
					}
				} catch (Exception e) {
					// The exception is rethrown so send reports code 9; the finally blocks still
					// close both streams.
					throw e;
				} finally {
					if (out != null) {
						try {
							out.close();
						} catch (IOException ex) {
						}
						out = null;
					}
				}
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException ex) {
					}
					reader = null;
				}
			}
		}
	}

	public static String getCurrentDate() {
		long time = System.currentTimeMillis();
		Date date = new Date(time);
		// A new formatter on each call keeps calls independent, since SimpleDateFormat holds
		// state. The output is local time on a 24-hour clock.
		SimpleDateFormat dataFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		String currentDate = dataFormat.format(date);
		return currentDate;
	}

	/** 获取杀毒器后台路径 */
	private String getkillPath() {
		String antiPath = "";
		if (Application.p != null) {
			antiPath = Application.p.getProperty("KillPath");
		}

		// Returns null when the property, or the whole configuration, is absent or empty.
		if (antiPath == null || antiPath.equals("")) {
			return null;
		} else {
			try {
				// Properties are read as ISO-8859-1, so the raw bytes are decoded again as GB2312
				// to recover Chinese path text.
				antiPath = new String(antiPath.getBytes("ISO8859_1"), "GB2312");
			} catch (UnsupportedEncodingException e) {
				System.out.println("UnsupportedEncodingException:" + e.toString());
			}
			antiPath = antiPath.replace('\\', '/');
			return antiPath;
		}

	}

	/*** 1000毫秒内，文件大小没变化，说明文件已经不在活动中，可以发送。 */
	private boolean canSend(final File file) {
		int size_1 = 0;
		int size_2 = 0;
		try {
			FileInputStream fis = new FileInputStream(file);
			// On a fresh FileInputStream, available() reports the remaining bytes, here the file
			// size; it is sampled twice, one second apart.
			size_1 = fis.available();
			Thread.sleep(1000);
			size_2 = fis.available();
			fis.close();
		} catch (IOException ex1) {
			// A file that cannot be opened, or an interrupted sleep, counts as not ready.
			return false;
		} catch (InterruptedException ex2) {
			return false;
		}

		// Both branches reduce to size_1 == size_2, so an unchanged size, including an empty file,
		// means ready.
		if (((size_1 == size_2) && (size_1 != 0) && (size_2 != 0))
				|| ((size_1 == size_2) && (size_1 == 0) && (size_2 == 0))) {
			return true;
		} else {
			return false;
		}
	}


	/**
	 * 获得文件MD5码，分段读文件同时计算MD5码。
	 * 
	 * @param file
	 *            文件对象
	 * @return MD5字节数组，出错时返回null
	 */
	private byte[] getFileMD5(final File file) {
		MessageDigest md = null;
		FileInputStream fis = null;
		int result = 0;
		byte[] buffer = new byte[65536];
		try {
			// Reads in 64 KiB chunks so large files need no full buffer. The 16-byte digest fills
			// header bytes 1424-1439 exactly.
			md = MessageDigest.getInstance("MD5");
			fis = new FileInputStream(file);
			// 循环分段读，使用MD5算法计算
			while (result != -1) {
				result = fis.read(buffer);
				if (result == -1) {
					break;
				}
				md.update(buffer, 0, result);
			}
			return md.digest();
		} catch (Exception ex) {
			status = "计算文件[" + file.getAbsolutePath() + "]MD5值出错！";
			if (Application.hasWin) {
				SendFrame.appendStatus(missionName, status, 3);
			}
			SystemLog.addSecurityLog(status, ex, missionName);
			return null;
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException ex1) {

				}
			}
		}
	}

}
