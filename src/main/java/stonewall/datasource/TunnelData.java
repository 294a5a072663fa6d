/*
 * Holds one tunnel's device address, certificate path, operator key, and its session key with a
 * usage count. The count and the key change only inside synchronized methods. addFileNumber counts
 * each file, hasFileNumberToMaxValue compares the count with the per-key limit and clears
 * tunnelStatus when it is reached, and setKey installs a fresh key and resets the count to zero.
 * key, tunnelStatus and createStatus are volatile, so their plain getters see writes made by other
 * threads.
 */
package stonewall.datasource;

import java.security.PrivateKey;

/**
 * 一条到隔离设备的加密隧道，保存在config/tunnel/<隧道名>中，由ConfigEncryptTunnel加载。
 */
public class TunnelData
{
	private String tunnelName = "";

	private String devIP = "";

	private String devPort = "";

	/**
	 * 隔离设备的证书
	 */
	private String devCertPath = "";

	/**
	 * 操作员的私钥
	 */
	private PrivateKey privateKey = null;

	/**
	 * 隧道每次通过的文件数，0表示不限
	 */
	private int fileNumberOfEachTunnel = 0;

	/**
	 * 当前密钥下已通过的文件数
	 */
	private int fileNumber = 0;

	/**
	 * 协商得到的会话密钥
	 */
	private volatile byte[] key = null;

	/**
	 * 隧道是否已建立
	 */
	private volatile boolean tunnelStatus = false;

	/**
	 * 是否正在协商
	 */
	private volatile boolean createStatus = false;

	public TunnelData(String tunnelName)
	{
		this.tunnelName = tunnelName;
	}

	public String getTunnelName()
	{
		return tunnelName;
	}

	public String getDevIP()
	{
		return devIP;
	}

	public void setDevIP(String devIP)
	{
		this.devIP = devIP;
	}

	public String getDevPort()
	{
		return devPort;
	}

	public void setDevPort(String devPort)
	{
		this.devPort = devPort;
	}

	public String getDevCertPath()
	{
		return devCertPath;
	}

	public void setDevCertPath(String devCertPath)
	{
		this.devCertPath = devCertPath;
	}

	public PrivateKey getPrivateKey()
	{
		return privateKey;
	}

	public void setPrivateKey(PrivateKey privateKey)
	{
		this.privateKey = privateKey;
	}

	public void setFileNumberOfEachTunnel(int fileNumberOfEachTunnel)
	{
		this.fileNumberOfEachTunnel = fileNumberOfEachTunnel;
	}

	/**
	 * 当前密钥下通过的文件数是否已达到上限,达到时将隧道置为未建立,由TunnelThread重新协商密钥
	 */
	public synchronized boolean hasFileNumberToMaxValue()
	{
		// A limit of 0 or less turns the check off. With a limit of 5, five addFileNumber calls
		// bring fileNumber to 5, so this returns true and clears tunnelStatus. It keeps returning
		// true until setKey resets the count.
		if (fileNumberOfEachTunnel > 0 && fileNumber >= fileNumberOfEachTunnel)
		{
			tunnelStatus = false;
			return true;
		}
		return false;
	}

	/**
	 * 当前密钥下又通过了一个文件
	 */
	public synchronized void addFileNumber()
	{
		fileNumber++;
	}

	public byte[] getKey()
	{
		return key;
	}

	/**
	 * 设置新的会话密钥，已通过的文件数重新计数
	 */
	public synchronized void setKey(byte[] key)
	{
		this.key = key;
		// Resetting under the same lock keeps the count tied to the key it was counted under.
		this.fileNumber = 0;
	}

	public boolean getTunnelStatus()
	{
		return tunnelStatus;
	}

	public void setTunnelStatus(boolean tunnelStatus)
	{
		this.tunnelStatus = tunnelStatus;
	}

	public boolean getCreateStatus()
	{
		return createStatus;
	}

	public void setCreateStatus(boolean createStatus)
	{
		this.createStatus = createStatus;
	}
}
