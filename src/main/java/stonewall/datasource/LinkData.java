/*
 * Holds one link's settings and runtime flags; loadLinks fills them through setters after
 * construction, and LinkThread is given the same object. can_use and busy are volatile, so a flag
 * written by one thread is seen by readers in other threads. Pending files sit in a Hashtable
 * keyed by mission name. putMission checks and inserts under the table's lock, so each mission has
 * at most one queued file at a time.
 */
package stonewall.datasource;

import java.util.Hashtable;
import java.util.Properties;

/**
 * 一条链路：经加密隧道TunnelName到达接收端DestIP:DestPort。
 * 保存在config/links/<链路名>中，由ConfigLink加载。
 */
public class LinkData
{
	private String linkName = "";

	private String tunnelName = "";

	private String destIP = "";

	private String destPort = "";

	/**
	 * 连续三次发送失败后等待的秒数
	 */
	private int testTime = 0;

	/**
	 * 链路是否启用
	 */
	private boolean status = false;

	/**
	 * 链路是否可用：隧道已有密钥时由LinkThread置为true
	 */
	private volatile boolean can_use = false;

	private volatile boolean busy = false;

	/**
	 * 待发送的文件：键为任务名，值为该文件的属性
	 * (MissionName, BackupPath, LocalPath, DestPath, FileName)
	 */
	private Hashtable<String, Properties> misTable = new Hashtable<String, Properties>();

	public LinkData(String linkName)
	{
		this.linkName = linkName;
	}

	public String getLinkName()
	{
		return linkName;
	}

	public String getTunnelName()
	{
		return tunnelName;
	}

	public void setTunnelName(String tunnelName)
	{
		this.tunnelName = tunnelName;
	}

	public String getDestIP()
	{
		return destIP;
	}

	public void setDestIP(String destIP)
	{
		this.destIP = destIP;
	}

	public String getDestPort()
	{
		return destPort;
	}

	public void setDestPort(String destPort)
	{
		this.destPort = destPort;
	}

	public int getTestTime()
	{
		return testTime;
	}

	public void setTestTime(int testTime)
	{
		this.testTime = testTime;
	}

	public boolean isStatus()
	{
		return status;
	}

	public void setStatus(boolean status)
	{
		this.status = status;
	}

	public boolean isCan_use()
	{
		return can_use;
	}

	public void setCan_use(boolean can_use)
	{
		this.can_use = can_use;
	}

	public boolean isBusy()
	{
		return busy;
	}

	public void setBusy(boolean busy)
	{
		this.busy = busy;
	}

	public Hashtable<String, Properties> getMisTable()
	{
		return misTable;
	}

	/**
	 * 为任务排入一个待发送文件
	 * 
	 * @return 该任务已有文件在排队时返回false
	 */
	public boolean putMission(String missionName, Properties p)
	{
		// Locking the table makes the containsKey check and the put one step, so two callers
		// queuing the same mission cannot both succeed.
		synchronized (misTable)
		{
			if (misTable.containsKey(missionName))
				return false;
			misTable.put(missionName, p);
			return true;
		}
	}

	public void removeMission(String missionName)
	{
		// Removing frees the mission's slot, so putMission accepts that mission's next file;
		// removing a name that is not queued changes nothing.
		misTable.remove(missionName);
	}
}
