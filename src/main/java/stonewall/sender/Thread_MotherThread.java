/*
 * Named thread whose restart, stop and link-name methods do nothing, and whose file size and count
 * getters return 0.
 */
package stonewall.sender;

public class Thread_MotherThread extends Thread
{
	public Thread_MotherThread(String name)
	{
		super(name);
	}

	public void restartThread()
	{
		
	}

	public void stopThread()
	{
	
	}
	
	//获取发送文件大小
	public long getSendingFileSize()
	{
		return 0;
	}

	//获取发送文件数量
	public int getSendingFileNumber()
	{
		return 0;
	}
	
	public void setLinkNames(String linkNames)
	{
		
	}
}
