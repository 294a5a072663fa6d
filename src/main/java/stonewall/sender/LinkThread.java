/*
 * Runs one sending loop per link. It waits until the link's tunnel in Application.tunnels exists
 * and is up, takes the tunnel key, and sends each queued mission file through FileSend_UDP. On
 * success it deletes the file and dequeues the mission. The LinkData's mission table and usable
 * flag are shared with other code, and the matching AddOnSend.sendingVT entry is removed whenever
 * a mission leaves the queue. stopThread clears the queue and sets a volatile flag that the loop
 * checks.
 */
package stonewall.sender;

import java.io.File;
import java.util.Enumeration;
import java.util.Properties;

import stonewall.datasource.LinkData;
import stonewall.datasource.TunnelData;
import stonewall.mmi.SendFrame;
import stonewall.runApps.Application;

/**
 * 每个独立的任务的一个线程
 */
public class LinkThread extends Thread
{

	private LinkData ld = null;

	/**
	 * 隧道名称
	 */
	private String tunnelName = "";

	/**
	 * 目的地址
	 */
	private String destIP = "";

	/**
	 * 目的端口
	 */
	private int destPort = 0;

	/**
	 * 状态
	 */
	public String status = "";
	
	private byte[] KEY = null;
	
	/**
	 * Volatile, so that a stopThread call from another thread is seen by the loop in run.
	 */
	private volatile boolean isRunning = true;
	
	/**
	 * Passed to each FileSend_UDP. It is 5 unless the NumberForResponse application property is
	 * set.
	 */
	private int res_times = 5;

	/**
	 * Constructor for LinkThread.
	 */
	public LinkThread(String name,LinkData ld)
	{
		super(name);
		this.ld = ld;
		tunnelName = ld.getTunnelName();
		destIP = ld.getDestIP();
		// The destination port must be a decimal string, or construction throws
		// NumberFormatException.
		destPort = Integer.parseInt(ld.getDestPort());
	}
	

	/**
	 * @see java.lang.Runnable#run()
	 */
	public void run()
	{
		String temp = "";
		String localPath = "";
		File tempfile = null;
		Enumeration en;
		String missionName = "";
		String destPath = "";
		String backupPath = "";
		Properties tempp;
		try
		{
			Thread.sleep(1000);
		}
		catch (InterruptedException e1)
		{
			System.out.println(e1.getMessage());
		}
		int errorTimes = 0;
		TunnelData td = null;
		FileSend_UDP fs_udp = null;
		int result = 0;
		if(Application.p.getProperty("NumberForResponse")!=null)
			res_times = Integer.parseInt(Application.p.getProperty("NumberForResponse"));
		do
		{
			td = Application.tunnels.get(tunnelName);
			if(td==null)
			{
				this.status = "加密隧道[" + tunnelName + "]不存在！";
				if (Application.hasWin)
					SendFrame.appendStatus(ld.getLinkName(),status,3);
				SystemLogThread.addLog(this.status,ld.getLinkName());
				errorTimes++;
				try
				{
					Thread.sleep(1000);
					// Inside a do-while, continue jumps to the isRunning test. A missing tunnel is
					// therefore rechecked every second until the thread is stopped.
					continue;
				}
				catch (InterruptedException e)
				{
					System.out.println(e.getMessage());
					continue;
				}
			}
			
			if (td.getTunnelStatus())
			{
				KEY = td.getKey();
				ld.setCan_use(true);
				//有待发送的任务
				if (!ld.getMisTable().isEmpty())
				{
					en = ld.getMisTable().keys();
					// When the tunnel reports its file count at the maximum, the whole pass is
					// skipped and the loop tries again at once, without sleeping.
					if(td.hasFileNumberToMaxValue())
						continue;
					while (en.hasMoreElements())
					{
						temp = (String) en.nextElement();
						tempp = ld.getMisTable().get(temp);
						tempfile = new File(tempp.getProperty("FileName"));
						missionName = tempp.getProperty("MissionName");
						destPath = tempp.getProperty("DestPath");
						backupPath = tempp.getProperty("BackupPath");
						localPath = tempp.getProperty("LocalPath");
						if(tempfile.exists())
						{
								// A result of -1 is not logged. A result of 10 pauses 100 ms and
								// leaves the mission queued. 0 is success, and any other value
								// counts as a failure.
								fs_udp = new FileSend_UDP(missionName,ld.getLinkName(),destIP,destPort,destPath,backupPath,KEY,res_times);
								result = fs_udp.send(tempfile,localPath);
								if(result!=-1)
									ResultLogThread.addLog(missionName,result);
								if(result == 10)
								{
									try
									{
										Thread.sleep(100);
										if(isRunning)
										{
											// This continue belongs to the inner while, so it
											// moves on to the next mission key rather than
											// starting a new pass.
											continue;
										}
										else
										{
											ld.setCan_use(false);
											ld.removeMission(missionName);
											AddOnSend.sendingVT.remove(tempfile+missionName);
											return;
										}
									}
									catch (InterruptedException e)
									{
										System.out.println(e.getMessage());
										continue;
									}
								}
								if(result != 0)
								{
									errorTimes++;
									// The counter is shared across missions and reset by any
									// success. On the third failure the current mission is dropped
									// and the link is marked unusable for TestTime seconds. After
									// that wait it is marked usable again if the thread is still
									// running.
									if(errorTimes >= 3)
									{
										System.out.println("文件发送失败3次--------");
										status = "文件[" + tempfile + "]经链路" + ld.getLinkName() + "发送失败三次，重新寻找可发送路径！";
										if (Application.hasWin)
											SendFrame.appendStatus(missionName,status,3);
										ld.setCan_use(false);
										ld.removeMission(missionName);
										System.out.println(tempfile+"     "+missionName);
										AddOnSend.sendingVT.remove(tempfile+missionName);
										errorTimes = 0;
										try
										{
											Thread.sleep((ld.getTestTime()) * 1000);
											if(isRunning)
											{
												ld.setCan_use(true);
											}
											else
											{
												return;
											}
										}
										catch (InterruptedException e)
										{
											System.out.println(e.getMessage());
										}
									}
									continue;
								}
								else
								{
									tempfile.delete();
									td.addFileNumber();
									ld.removeMission(temp);
									// sendingVT keys join the file path to the mission name; for
									// example, file out/a.txt with mission m1 gives out/a.txtm1.
									AddOnSend.sendingVT.remove(tempfile+missionName);
									errorTimes = 0;
								}
						}
						else
						{
							System.out.println("this line to remove sendingVT");
							ld.removeMission(temp);
							AddOnSend.sendingVT.remove(tempfile+missionName);
						}
					}
				}
				else
				{
					// 没有待发送的任务，短暂等待
					try
					{
						// An empty queue is polled every 50 ms.
						Thread.sleep(50);
						if(isRunning)
							continue;
						else
							return;
					}
					catch (InterruptedException e)
					{
						System.out.println(e.getMessage());
					}
				}

			}
			/**两次间隔
                 */
			else
			{
				try
				{
					Thread.sleep(1000);
				}
				catch (InterruptedException e)
				{
					System.out.println(e.getMessage());
				}
			}
		}
		while (isRunning);
		System.out.println(this.getName()+"is return ");
	}
	
	public boolean isRunning()
	{
		return isRunning;
	}

	private void setRunning(boolean isRunning)
	{
		this.isRunning = isRunning;
	}
	
	public byte[] getKEY()
	{
		return KEY;
	}

	public void setKEY(byte[] kEY)
	{
		KEY = kEY;
	}
	
	public void stopThread()
	{
		System.out.println(this.getId()+"    is stop");
		ld.setCan_use(false);
		// The table is cleared while holding its own monitor. The loop then ends at its next
		// isRunning check.
		synchronized(ld.getMisTable())
		{
			ld.getMisTable().clear(); 
		}
		this.setRunning(false);
	}
	public void restartThread()
	{
		// Builds a new thread over the same LinkData and replaces this one in
		// Application.linkGroup. This thread's isRunning flag is left unchanged here.
		LinkThread linkThread = new LinkThread(this.getName(),ld);
		linkThread.start();
		Application.linkGroup.put(this.getName(),linkThread);
	}
	
}
