/*
 * A plain holder for one file-send record. recordData fills nine fields in one call; the mission
 * name, full name and file type have their own setters. Until they are set, the fields keep empty
 * strings, zero, or null dates. Every field has a getter that returns it unchanged.
 */
package stonewall.sender;

import java.util.Date;

/**
 * 一条文件发送记录，由FileSend_UDP生成，RecordOperation写入记录文件
 */
public class RecordData
{
	private String missionName = "";

	/**
	 * 本地文件的完整路径
	 */
	private String fullName = "";

	private String destIP = "";

	/**
	 * Zero until recordData sets it.
	 */
	private int destPort = 0;

	private String destPath = "";

	private String localPath = "";

	private String fileName = "";

	private String fileType = "";

	private long size = 0;

	/**
	 * Null until recordData sets it, and stays null if a null Date is passed.
	 */
	private Date lastModify = null;

	private Date sendTime = null;

	private String status = "";

	/**
	 * 填写记录内容
	 */
	public void recordData(String destIP, int destPort, String destPath, String localPath,
			String fileName, long size, Date lastModify, Date sendTime, String status)
	{
		// The values are stored exactly as given. missionName, fullName and fileType are left as
		// they were.
		this.destIP = destIP;
		this.destPort = destPort;
		this.destPath = destPath;
		this.localPath = localPath;
		this.fileName = fileName;
		this.size = size;
		this.lastModify = lastModify;
		this.sendTime = sendTime;
		this.status = status;
	}

	public void setMisssionName(String missionName)
	{
		this.missionName = missionName;
	}

	public String getMissionName()
	{
		return missionName;
	}

	public void setFullName(String fullName)
	{
		this.fullName = fullName;
	}

	public String getFullName()
	{
		return fullName;
	}

	public void setFileType(String fileType)
	{
		this.fileType = fileType;
	}

	public String getFileType()
	{
		return fileType;
	}

	public String getdestIP()
	{
		return destIP;
	}

	public int getdestPort()
	{
		return destPort;
	}

	public String getDestPath()
	{
		return destPath;
	}

	public String getLocalPath()
	{
		return localPath;
	}

	public String getFileName()
	{
		return fileName;
	}

	public long getSize()
	{
		return size;
	}

	public Date getLastModify()
	{
		return lastModify;
	}

	public Date getSendTime()
	{
		return sendTime;
	}

	public String getStatus()
	{
		return status;
	}
}
