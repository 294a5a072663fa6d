/*
 * Carries one mission's editable content: the local file, comma-separated link names, mission
 * name, and the destination, backup and not-send folders. It is built either from a chosen file
 * and destination folder or from loaded mission Properties, whose keys map onto the fields.
 */
package stonewall.datasource;

import java.io.File;
import java.util.Properties;

/**
 * 任务会话对象：MissionConfigUDP对话框编辑的任务内容
 */
public class SendMessage
{
	/**
	 * 要发送的本地文件或文件夹
	 */
	private File file = null;

	/**
	 * 任务使用的链路名，以","分隔
	 */
	private String links = "";

	private String missionName = "";

	/**
	 * 目的文件夹
	 */
	private String path = "";

	private String backUp = "";

	private String notSend = "";

	/**
	 * 新建任务。目的IP和端口由所选链路决定，此处不保存。
	 */
	public SendMessage(String destIP, String destPort, String path, File file)
	{
		// A null path becomes empty, so getPath does not return null after this constructor.
		this.path = path == null ? "" : path;
		this.file = file;
	}

	/**
	 * 由任务配置文件的内容构建
	 */
	public SendMessage(Properties mission)
	{
		// Each key falls back to an empty string, so a missing entry gives an empty field rather
		// than null.
		missionName = mission.getProperty("MissionName", "");
		links = mission.getProperty("LinkNames", "");
		path = mission.getProperty("DestPath", "");
		backUp = mission.getProperty("BackupPath", "");
		notSend = mission.getProperty("NotSendPath", "");
		String localPath = mission.getProperty("LocalPath", "");
		// An empty LocalPath leaves file null, and getLocalPath then reports an empty string.
		if (!localPath.equals(""))
			file = new File(localPath);
	}

	public File getFile()
	{
		return file;
	}

	public void setFile(File file)
	{
		this.file = file;
	}

	public String getLinks()
	{
		return links;
	}

	public void setLinks(String links)
	{
		this.links = links;
	}

	public String getMissionName()
	{
		return missionName;
	}

	public void setMissionName(String missionName)
	{
		this.missionName = missionName;
	}

	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	/**
	 * 本地路径：文件的绝对路径，分隔符统一为'/'
	 */
	public String getLocalPath()
	{
		if (file == null)
			return "";
		// For example, C:\data\a.txt becomes C:/data/a.txt.
		return file.getAbsolutePath().replace('\\', '/');
	}

	public String getBackUp()
	{
		return backUp;
	}

	public String getNotSend()
	{
		return notSend;
	}
}
