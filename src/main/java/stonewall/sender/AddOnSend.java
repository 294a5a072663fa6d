/*
 * Polls a local directory tree and hands each file that passes its checks to a transfer link for
 * sending. Each pass of run calls getFiles to collect and filter files, stores the result in
 * readyFiles, sorts it, and then, for each file not yet recorded in the static sendingVT, picks a
 * link with addToSend and submits a per-file Properties through putMission. getFiles sets aside
 * files it rejects: empty files are deleted after an empty copy is written, and rejected binary or
 * E-format files are moved to the NotSendPath directory. The constructor registers the mission
 * with MonitorThread, and stopThread, called when run ends, removes it. The loop repeats every 500
 * ms while MissionOperation still reports the mission.
 */
package stonewall.sender;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import stonewall.datasource.LinkData;
import stonewall.mmi.DetailTable;
import stonewall.mmi.ReceiveFileTree;
import stonewall.mmi.SendFrame;
import stonewall.runApps.Application;
import stonewall.util.FileComparator;

public class AddOnSend extends Thread_MotherThread {
	private Properties p = null;
	
	/**
	 * Latest human-readable message; it goes to SendFrame when a window exists, and to the log.
	 */
	public String status = "";
	/**
	 * Timestamped report line, queued on Application.dataBuffer_UpReport only when multiCastFlag
	 * is "true".
	 */
	public String upReport = "";

	private String localPath = "";
	private int destPort = 0;
	private String destPath = "";
	private String missionName = "";
	private String backupPath = "";
	private String bName = "";
	private String LinkNames = "";
	private String notSend = "";
	/**
	 * Refreshed after every pass from MissionOperation.isMissionExist and cleared by stopThread,
	 * so run exits at the end of the current pass.
	 */
	private boolean isRunning = true;
	/**
	 * Files returned by the previous scan. getFiles passes any file already listed here straight
	 * through, so lock and content checks run only when a file first appears.
	 */
	private Vector readyFiles = new Vector();
	String[] links;
	/**
	 * Counts 500 ms sleeps; a heartbeat line is printed and the counter reset each time it reaches
	 * a multiple of 600.
	 */
	private int count = 1;
	/**
	 * Shared by every instance. Entries are absolute path plus mission name, so two missions may
	 * queue the same file but one mission queues it once.
	 */
	static Vector<String> sendingVT = new Vector();
	private long fileSize = 0;
	
	/**
	 * LinkNames must be present because it is split at once; the mission is registered with
	 * MonitorThread before the thread starts.
	 */
	public AddOnSend(Properties p)
	{
		super(p.getProperty("MissionName"));
		this.p = p;
		
		this.missionName = p.getProperty("MissionName");
		this.localPath = p.getProperty("LocalPath");
		this.destPath = p.getProperty("DestPath");
		this.backupPath = p.getProperty("BackupPath");
		this.notSend = p.getProperty("NotSendPath");
		this.LinkNames = p.getProperty("LinkNames");
	 	this.links = LinkNames.split(",");
		 
		MonitorThread.addMission(missionName, this);
	}

	@Override
	public void run() {
		try {
			// One-second delay before the first scan.
			Thread.sleep(1000);
		} catch (InterruptedException e1) {
			System.out.println(e1.getMessage());
		}
		File file = new File(this.localPath);
		// A missing local path skips scanning entirely: the else branch reports the error, marks
		// the mission "stop" and falls through to stopThread.
		if (file.exists()) {
			while (this.isRunning) {
				if (count % 600 == 0) {
					count = 0;
					System.out.println("<--增量线程("+missionName+")--"+new Date(System.currentTimeMillis())+"-->");
				}
				File[] toCopy = this.getFiles(file);

				// readyFiles is replaced with this scan's result here, so the next getFiles call
				// treats these files as already checked.
				updateReadFiles(toCopy);
				Arrays.sort(toCopy, new FileComparator.CompratorByLastModified());
				boolean isStartBackMission = false;
				String wholefilename = "";
				
				File currentFile;
				for (int j = 0; j < toCopy.length; ++j) {
					// A file may have been moved or sent by the link between the scan and this
					// point.
					if(!toCopy[j].exists())
						continue;
					currentFile = toCopy[j];
					wholefilename = currentFile.getAbsolutePath();
					
					if(sendingVT.contains(wholefilename+missionName))
						continue;
					
					// May block for several seconds; an empty result means no link was free, and
					// the file is retried on a later scan.
					String sendLink = addToSend();
					if(sendLink == "")
							continue;
					
					// This local Properties shadows the field p; it describes one file for the
					// link, while the field keeps the mission config for restarts.
					Properties p = new Properties();
					p.setProperty("MissionName", this.missionName);
					p.setProperty("BackupPath", this.backupPath);
					p.setProperty("LocalPath", this.localPath);
					p.setProperty("DestPath", this.destPath);
					p.setProperty("FileName", wholefilename);
					
					// Reserved before submission and released on both failure paths (putMission
					// refused or link name unknown), so a failed file returns on the next scan.
					sendingVT.add(wholefilename+missionName);
					
					if(Application.links.containsKey(sendLink))
					{
						if(Application.links.get(sendLink).putMission(missionName, p))
						;
						else
						{
							System.out.println("set失败");
							sendingVT.remove(wholefilename+missionName);
							sendLink = "";
						}
					}
					else
					{
						sendingVT.removeElement(wholefilename+missionName);
					}
					
					if(this.isRunning)
					continue;
					else
						break;
					
				}
				
				// Whether the mission still exists decides if another pass runs.
				setRunning(MissionOperation.isMissionExist(missionName));
				try {
					Thread.sleep(500);
					count++;
				} catch (InterruptedException ex) {
					SystemLog.addSecurityLog("线程休眠死亡!(" + ex.getMessage() + ")", ex, String.valueOf(0));
					SystemLogThread.addLog("增量线程非法死亡:线程休眠死亡。",String.valueOf(0));
					// On interrupt a fresh instance is started from the same config and this one
					// returns without stopThread; the new constructor re-registers the mission
					// name.
					new AddOnSend(p).start();
					return;
				}
			}
		} else {
			this.status = ("本地路径不存在，请检查任务配置是否正确！发送任务停止");
			if ((Application.hasWin)) {
				SendFrame.appendStatus(this.missionName, this.status, 3);
			} else {
				System.out.println("任务 [" + this.missionName + "] " + this.status);
			}

			SystemLogThread.addLog(this.status, this.missionName);
			MissionOperation.updateMissionFile(this.missionName, "stop");
			DetailTable.refreshTable(this.missionName, "", "files");
			ReceiveFileTree.freshTree();
		}

		stopThread();
	}
	
	/**
	 * Chooses a link under this instance's lock. With no names it sleeps 100 ms and returns "".
	 * With one name it tries up to three times: an unusable link waits 1 s, a busy link with
	 * queued missions waits 500 ms, and a link that is idle or has an empty mission table wins.
	 * For example, three busy checks cost about 1.5 s and return "". With several names it makes
	 * one pass in configured order and returns the first usable, free link, losing 1 s per missing
	 * name.
	 */
	private synchronized String addToSend()
	{
		if (links.length == 0)
		{
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				System.out.println(e.getMessage());
			}			
			
			return "";
		}else if (links.length == 1)
		{
			// Looks up the whole LinkNames string, not links[0].
			LinkData ld = Application.links.get(LinkNames);
			if(ld == null)
			{
				this.status = "任务" + "[" + this.missionName + "]" + "所使用的链路" + LinkNames + "不存在" + "，请检查链路配置是否正确！";
				if(Application.hasWin)
				{
					SendFrame.appendStatus(this.missionName, this.status, 3);
				}
				SystemLogThread.addLog(this.status, this.missionName);
				
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					System.out.println(e.getMessage());
				}			

				return "";
			}
			for (int i = 0;i<3;i++)
			{
				if(!ld.isCan_use())
				{
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						System.out.println(e.getMessage());
					}			

				}else 	if(!ld.isBusy() || ld.getMisTable().size() < 1 )
				{
					// Marked busy before returning, so other missions calling addToSend see the
					// link taken.
					ld.setBusy(true);
					return ld.getLinkName();
				}else
				{
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						System.out.println(e);
					}			

				}
			}
			return "";
		}else
		{
			for(int i = 0;i<links.length;i++)
			{
				LinkData ld = Application.links.get(links[i]);
				if(ld == null)
				{
					this.status = "任务" + "[" + this.missionName + "]" + "所使用的链路" + links[i] + "不存在" + "，请检查链路配置是否正确！";
					if(Application.hasWin)
					{
						SendFrame.appendStatus(this.missionName, this.status, 3);
					}
					SystemLogThread.addLog(this.status, this.missionName);
					
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						System.out.println(e);
					}			

				}else {
					if (ld.isCan_use() && (!ld.isBusy() || ld.getMisTable().size() < 1)) {
							ld.setBusy(true);
							return ld.getLinkName();
					}
				}
				
			}
			return "";
		}		
	}

	
	public Vector<String> getSendingVT() {
		return sendingVT;
	}

	/**
	 * Replaces the static vector for every instance, not just this one.
	 */
	public void setSendingVT(Vector<String> sendingVT) {
		AddOnSend.sendingVT = sendingVT;
	}

	
	public String getLinkNames() {
		return LinkNames;
	}

	/**
	 * Keeps links in step with LinkNames; addToSend reads both.
	 */
	@Override
	public void setLinkNames(String linkNames) {
		LinkNames = linkNames;
		links = linkNames.split(",");
	}

	private void setRunning(boolean isRunning) {
		this.isRunning = isRunning;
	}

	/**
	 * Scans in 64 KiB blocks and returns 1 at the first byte in 1–6 or 14–31, 0 if none is found,
	 * and 2 on a read error. Bytes 0 and 7–13 (tab, newlines and the like) are allowed, and bytes
	 * 128 and above are negative in Java and never match. For example, a 70000-byte file is read
	 * as one full block plus a 4464-byte remainder.
	 */
	private int isTxt(File file) {
		long fileLength = file.length();
		long result = fileLength / 65536;
		int remain = (int)(fileLength % 65536);
		byte[] resBytes = new byte[65536];
		byte[] remBytes = new byte[remain];
		FileInputStream reader = null;
		try {
			reader = new FileInputStream(file);
			for (int i = 0; i < result;i++)
			{
					reader.read(resBytes);
					for(int j = 0;j < resBytes.length;j++)
					{
						if(((resBytes[j] >= 1) && (resBytes[j] <= 6)) || (((resBytes[j] >=14) && (resBytes[j] <= 31))))   
						{
							return 1;
						}
					}
			}
			if (remain != 0) {
				reader.read(remBytes);
				for (int j = 0; j < remBytes.length; j++) {
					if (((remBytes[j] >= 1) && (remBytes[j] <= 6))
							|| (((remBytes[j] >= 14) && (remBytes[j] <= 31)))) {
						return 1;
					}
				}
			}
			return 0;
		} catch (IOException ex) {
			SystemLog.addSecurityLog(
					"读取文件[" + file.getName() + "]出错!(" + ex.getMessage() + ")",
					ex, this.missionName);

			return 2;
		}finally {
			if (reader != null)
				try {
					reader.close();
				} catch (IOException e) {
				}
			reader = null;
		}
	}

	/**
	 * True for any non-directory; a directory is true if any descendant is a file.
	 */
	private boolean hasFiles(File file) {
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			for (int i = 0; i < files.length; ++i) {
				boolean result = hasFiles(files[i]);
				if (result)
					return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Copies the file into path (a trailing "/" is added, and missing directories are created)
	 * under the same name, then deletes the source. Returns false on an IOException.
	 */
	public boolean moveFile(File file, String path) {
		FileInputStream fis = null;
		FileOutputStream fos = null;
		byte[] buffer = new byte[65536];
		try {
			fis = new FileInputStream(file);

			if (!path.endsWith("/"))
				path = path + "/";
			File temp = new File(path);

			if (!temp.exists()) {
				temp.mkdirs();
			}
			int ret = 0;
			fos = new FileOutputStream(path + file.getName());

			while (true) {
				ret = fis.read(buffer, 0, buffer.length);
				if (ret == -1)
					break;
				fos.write(buffer, 0, ret);
				fos.flush();
			}

			fis.close();
			fos.close();

			file.delete();
		} catch (IOException ex) {
			System.out.println("IOException:" + ex.getMessage());
			return false;
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}

			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
		}
		return true;
	}

	/**
	 * Recursively flattens the tree into files ready to send. A new file is first checked for a
	 * lock, then handled by the first matching rule: an empty file is deleted after an empty copy
	 * is written; a file with isTxt 1 is moved aside when BinaryFileFlag is "false"; a file with
	 * isTxt 0 that fails the E-format check is moved aside when EFileCheckFlag is "true". All
	 * other files are returned. A read error (isTxt 2) matches neither content rule, so the file
	 * is returned.
	 */
	private File[] getFiles(File file) {
		if (file == null) {
			return new File[0];
		}
		if (file.isFile()) {
			File[] result = new File[1];
			result[0] = file;
			return result;
		}
		Vector container = new Vector();
		File[] files = file.listFiles();
		if (files == null) {
			return new File[0];
		}
		for (int i = 0; i < files.length; ++i) {
			if(!files[i].exists())
				continue;
			if (!files[i].isFile()) {
				int j;
				File[] temp = getFiles(files[i]);
				for (j = 0; j < temp.length; j++) {
					container.addElement(temp[j]);
				}
			}			
			else
			{
				if (readyFiles.contains(files[i])) {
					container.addElement(files[i]);
				}
				else 
				{
					// On Windows, renaming a file onto itself fails while another process holds
					// it; elsewhere canSend checks whether the size is stable.
					if (Application.osName.substring(0, 3).equals("Win"))
					{
						// renaming a file onto itself fails while another process holds it
						boolean isOK = files[i].renameTo(files[i]);
						if(!isOK)
						{
							this.status = ("文件[" + files[i].getName() + "]" + "正在被其他进程操作，暂时无法发送！");
							if (Application.hasWin) {
								SendFrame.appendStatus(this.missionName, this.status, 3);
							}
							SystemLogThread.addLog(this.status, this.missionName);
							this.upReport = (SystemLogThread.getCurrentDate(0) + " " + files[i].getAbsolutePath() + " 文件正在被其他进程操作，暂时无法发送");
							if (Application.multiCastFlag.equalsIgnoreCase("true"))
							{
								Application.dataBuffer_UpReport.addElement(this.upReport);
							}
							try {
								Thread.sleep(200);
							} catch (InterruptedException e) {
								System.out.println(e.getMessage());
							}
							continue;
						}
					}
					else
					{
						if (!canSend(files[i])) {
							this.status = ("文件[" + files[i].getName() + "]" + "正在被其他进程操作，暂时无法发送！");
							if (Application.hasWin) {
								SendFrame.appendStatus(this.missionName, this.status, 3);
							}
							SystemLogThread.addLog(this.status, this.missionName);
							this.upReport = (SystemLogThread.getCurrentDate(0) + " " + files[i].getAbsolutePath() + " 文件正在被其他进程操作，暂时无法发送");
							if (Application.multiCastFlag.equalsIgnoreCase("true"))
							{
								Application.dataBuffer_UpReport.addElement(this.upReport);
							}
							try {
								Thread.sleep(200);
							} catch (InterruptedException e) {
								System.out.println(e.getMessage());
							}
							continue;
						}
					}

					// Empty files are never returned: an empty copy goes under sended/zeroSize/,
					// and the original is deleted.
					if (files[i].length() == 0L) {
						String fileFullName = files[i].getAbsolutePath()
								.replace('\\', '/');
						byte[] bytes = new byte[0];
						File dir = new File("sended/zeroSize/");
						if (!dir.exists()) {
							dir.mkdirs();
						}
						FileOutputStream out = null;
						try {
							out = new FileOutputStream("sended/zeroSize/"
									+ files[i].getName());
							out.write(bytes);
							out.flush();
							files[i].delete();
						} catch (Exception ex) {
							SystemLog.addSecurityLog(
									"0字节文件处理出错!(" + ex.getMessage() + ")", ex,
									this.missionName);
						} finally {
							if (out != null)
								try {
									out.close();
								} catch (IOException e) {
								}
							out = null;
						}

						this.status = ("文件[" + fileFullName +
								"]为0字节文件，已经被删除并备份到默认目录。");
						SystemLogThread.addLog(this.status, this.missionName);
						if ((Application.hasWin)) {
							SendFrame.appendStatus(this.missionName, this.status,
									2);
						}

						String zeroString = "";
						int size=0;
						try{
						FileInputStream fis = new FileInputStream(files[i]);
						size = fis.available();
						fis.close();
						} catch (Exception e) {
						}
						
						zeroString = files[i].getName()+"  &^&^&^&^&^  "+files[i].length()+" &^&^&^&^&^ "+size;
						SystemLogThread.addLog(zeroString, this.missionName);
					} else if ((Application.p.getProperty("BinaryFileFlag")
							.equalsIgnoreCase("false"))
							&& (isTxt(files[i]) == 1)) {
						if (files[i].exists()) {
							boolean moveResult = moveFile(files[i], notSend);
							if (moveResult) {
								this.status = ("文件[" + files[i].getName() + "]"
										+ "是二进制文件，不允许发送！文件备份至" + notSend
										+ "成功");
							} else {
								this.status = ("文件[" + files[i].getName() + "]"
										+ "是二进制文件，不允许发送！文件备份至" + notSend
										+ "失败");
							}
							if (Application.hasWin) {
								SendFrame.appendStatus(this.missionName, this.status,
										3);
							}
							SystemLogThread.addLog(this.status, this.missionName);
							SystemLog.addSecurityLog(this.status, null,this.missionName);
							this.upReport = (SystemLogThread.getCurrentDate(0) + " "
									+ files[i].getAbsolutePath() + " 不允许发送二进制文件");
							if (Application.multiCastFlag.equalsIgnoreCase("true"))
							{
								Application.dataBuffer_UpReport.addElement(this.upReport);
							}
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								System.out.println(e.getMessage());
							}
						}
					} else {
						// The E-format check applies only to files isTxt reports as 0; files that
						// fail are moved and skipped before they reach the container.
						if (Application.p.getProperty("EFileCheckFlag")
								.equalsIgnoreCase("true"))
						{
							if(isTxt(files[i]) == 0)
							{
								if(!files[i].exists())
									continue;
							status = "校验文件[" + files[i].getName() + "]" + "E语言规范中，结束后进行发送";
								if(Application.hasWin)
									SendFrame.appendStatus(missionName, status, 5);
								if (!FileEncode.check_E_file(
										files[i], missionName)) {
									boolean moveResult = moveFile(
											files[i], notSend);
									if (moveResult) {
										this.status = ("文件[" + files[i].getName() + "]"
												+ "不符合E语言规范，不允许发送！文件备份至" + notSend
												+ "成功");
									} else {
										this.status = ("文件[" + files[i].getName() + "]"
												+ "不符合E语言规范，不允许发送！文件备份至" + notSend
												+ "失败");
									}
									if (Application.hasWin) {
										SendFrame.appendStatus(this.missionName, this.status,
												3);
									}
									SystemLogThread.addLog(this.status,
											this.missionName);
									SystemLog.addSecurityLog(this.status, null,this.missionName);
									this.upReport = (SystemLogThread.getCurrentDate(0)
											+ " " + files[i].getAbsolutePath() + " 根据系统选项，文件不符合E语言规范");
									
									if (Application.multiCastFlag.equalsIgnoreCase("true"))
									{
										Application.dataBuffer_UpReport.addElement(this.upReport);
									}
									try {
										Thread.sleep(1000);
									} catch (InterruptedException e) {
										System.out.println(e.getMessage());
									}
									continue;
								}
								
								status = "校验文件[" + files[i].getName() + "]" + "E语言规范通过，进行发送";
								if(Application.hasWin)
									SendFrame.appendStatus(missionName, status, 5);
							}							
						}
						container.addElement(files[i]);
					}
				}
			}
		}
		// Copies the untyped Vector into the array that run sorts and sends.
		File[] ret = new File[container.size()];
		for (int i = 0; i < container.size(); i++) {
			ret[i] = ((File) container.elementAt(i));
		}
		return ret;
	}

	/**
	 * Rebuilds readyFiles and sums their lengths for getSendingFileSize; for example, files of 100
	 * and 250 bytes give 350.
	 */
	private void updateReadFiles(File file[]) {
		long tempSize = 0;
		synchronized (readyFiles) {
			readyFiles.removeAllElements();
		}
		for (int j = 0; j < file.length; j++) {
			readyFiles.add(file[j]);
			tempSize += file[j].length();
		}
		fileSize = tempSize;
	}

	/**
	 * Reads available() twice, 50 ms apart, and treats equal counts as not being written. For
	 * example, 1000 then 1200 returns false. An IOException or an interrupt also returns false.
	 */
	private boolean canSend(File file) {
		int sizeBefore = 0;
		int sizeAfter = 0;
		try {
			FileInputStream fis = new FileInputStream(file);
			sizeBefore = fis.available();
			Thread.sleep(50);
			sizeAfter = fis.available();
			fis.close();
		} catch (IOException ex) {
			return false;
		} catch (InterruptedException ex) {
			return false;
		}
		if (sizeBefore == sizeAfter) {
			if (sizeBefore != 0 && sizeAfter != 0) {
				return true;
			}
			if ((sizeBefore == 0) && (sizeAfter == 0)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void stopThread() {
		System.out.println(this.getName() + "stop!!!!");
		setRunning(false);
		MonitorThread.removeMission(this.missionName);
	}

	@Override
	public void restartThread() {
		AddOnSend thread = new AddOnSend(p);
		thread.start();
		Application.threadGroup.put(this.missionName, thread);
	}
	
	@Override
	public long getSendingFileSize() {
		return this.fileSize;
	}

	@Override
	public int getSendingFileNumber() {
		return this.readyFiles.size();
	}
}
