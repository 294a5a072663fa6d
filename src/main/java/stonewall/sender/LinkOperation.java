/*
 * Keeps each link's settings in a properties file named after the link under config/links/, and
 * drives link threads from those settings. Loading logs IO errors to SystemLog and yields null.
 * Saving writes the file named by the LinkName property. updateLinkStatus ties the file to the
 * threads in Application.linkGroup, stopping, restarting or creating a LinkThread. startLink
 * re-decodes the path settings and hands them to AddOnSend.
 */
package stonewall.sender;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeSet;

import stonewall.runApps.Application;

/**
 * 该类主要处理保存读取任务配置文件等配置操作。
 */
public class LinkOperation
{
	/**
	 * 读取指定链路的配置信息
	 * 
	 * @return 配置信息，读取出错时返回null
	 */
	public static Properties loadLink(String LinkName)
	{
		// Returns null whenever opening or parsing fails; a missing file arrives as
		// FileNotFoundException, which is an IOException. Callers must therefore check for null.
		Properties p = new Properties();
		FileInputStream fis = null;  
		try
		{
				fis = new FileInputStream("config/links/" + LinkName);
				p.load(fis);
				fis.close();	
		}
		catch (IOException ex)
		{
			SystemLog.addSecurityLog("读取任务配置信息出错!" + ex.getMessage(),ex,String.valueOf(0));
			return null;
		}
		finally
		{
			if(fis != null)
			{
				try
				{
					fis.close();
				}
				catch(IOException e)
				{
					
				}
			}
		}
		return p;
	}
	
	public static Properties loadLink(File file)
	{
		Properties p = new Properties();
		FileInputStream fis = null;  
		try
		{
				fis = new FileInputStream(file);
				p.load(fis);
				fis.close();	
		}
		catch (IOException ex)
		{
			SystemLog.addSecurityLog("读取任务配置信息出错!" + ex.getMessage(),ex,String.valueOf(0));
			return null;
		}
		finally
		{
			if(fis != null)
			{
				try
				{
					fis.close();
				}
				catch(IOException e)
				{
					
				}
			}
		}
		return p;
	}
	
	public static boolean isLinkExist(String LinkName)
	{
			File file = new File("config/links/" + LinkName);
			if(file.exists())
				return true;
			else
				return false;
	}

	/**
	 * 读取所有默认情况的任务名，优先级为0的
	 * 
	 * @return Iterator
	 */
	public static Iterator getHPLinkNames()
	{
			// Scans every file in the directory, not only known link names. A file that cannot be
			// read is logged and skipped. Only files whose LinkPriority is exactly the string "0"
			// contribute their LinkName. The TreeSet sorts the names and drops duplicates. A
			// missing directory yields null rather than an empty iterator.
			File path = new File("config/links/");
			if(path.exists())
			{
				TreeSet ts = new TreeSet();
				File[] files = path.listFiles();
				Properties p;
				FileInputStream fis = null;
				for(int i = 0;i < files.length;i++)
				{
					p = new  Properties();
					 try
					{
					fis = new FileInputStream(files[i]);
					p.load(fis);
					 fis.close();	
					}
					catch (IOException ex)
					{
						SystemLog.addSecurityLog("读取任务配置信息出错!" + ex.getMessage(),ex,String.valueOf(0));
						continue;
					}
					finally
					{
						if(fis != null)
						{
							try
							{
								fis.close();	
							}
							catch(IOException e)
							{
								
							}
						}
					}
					String MP = p.getProperty("LinkPriority");
					if ("0".equals(MP))
					{
						String LinkName = p.getProperty("LinkName");
						ts.add(LinkName);
					}
				}
				return ts.iterator();
			}
			else
				return null;
	}
	/**
	 * Synchronized on the class, so concurrent saves cannot interleave their writes. The directory
	 * is created first, so a first save on a fresh install can still open the file. Returns false
	 * after logging if writing fails.
	 */
	public synchronized static boolean saveLink(Properties p)
	{
		FileOutputStream fos = null;
		String LinkName =p.getProperty("LinkName");
		File dir = new File("config/links/");
		if(!dir.exists())
			dir.mkdirs();
		try
		{
			fos = new FileOutputStream("config/links/" + LinkName);
			p.store(fos, "StoneWall2000 Link Information");
			fos.close();
		}
		catch (IOException ex)
		{
			SystemLog.addSecurityLog("保存任务配置信息出错!" + ex.getMessage(),ex,String.valueOf(0));
			return false;
		}
		finally
		{
			if(fos != null)
			{
				try
				{
					fos.close();
				}
				catch(IOException e)
				{
					
				}
			}
		}
		return true;
	}
	
	public static void updateLinkStatus(String LinkName,String status)
	{
		System.out.println("*******" + Application.links.size() + "*******");
		Properties p = LinkOperation.loadLink(LinkName);
		if(p != null)
			p.setProperty("Status",status);

		// Any status other than the exact string "false" counts as enabling. An existing thread is
		// asked to restart; otherwise a new LinkThread is built from the LinkData in
		// Application.links and registered under the link name.
		if(status.equals("false"))
		{
			System.out.println(LinkName + "stop thread!!!!!!");
			System.out.println(Application.linkGroup.containsKey(LinkName));
			if(Application.linkGroup.containsKey(LinkName))
				Application.linkGroup.get(LinkName).stopThread();
		}
		else
		{
			if(Application.linkGroup.containsKey(LinkName))
			{
				Application.linkGroup.get(LinkName).restartThread();
			}
			else
			{
				LinkThread linkthread = new LinkThread(LinkName,Application.links.get(LinkName));
				linkthread.start();
				Application.linkGroup.put(LinkName,linkthread);
			}
		}
		// Status is written back only when the file loaded, so a failed load still changes the
		// threads but leaves the file as it was.
		if(p != null)
			saveLink(p);
	}
	
	public static void updateBackupLinkName(String LinkName,String backupLinkName)
	{
		Properties p = LinkOperation.loadLink(LinkName);
		p.setProperty("BackupLinkName",backupLinkName);
		saveLink(p);
	}
	
	public static void startLink(String LinkName)
	{
		Properties p = LinkOperation.loadLink(LinkName);
		String localPath = p.getProperty("LocalPath");
		String destPath = p.getProperty("DestPath");
		String backupPath = p.getProperty("BackupPath");
		try
		{
			// Properties.load(InputStream) reads bytes as ISO-8859-1, so turning the text back
			// into those bytes and decoding them as GB2312 recovers Chinese path names. Empty
			// values are left as they are.
			if(!localPath.equals(""))
				localPath = new String(localPath.getBytes("ISO8859_1"),"GB2312");
			if(!destPath.equals(""))
				destPath = new String(destPath.getBytes("ISO8859_1"),"GB2312");
			if(!backupPath.equals(""))
				backupPath = new String(backupPath.getBytes("ISO8859_1"),"GB2312");
		}
		catch(UnsupportedEncodingException ex)
		{
			System.out.println("UnsupportedEncodingException:" + ex.toString());
		}
		// Backslashes become forward slashes, so C:\out becomes C:/out.
		localPath = localPath.replace('\\','/');
		destPath = destPath.replace('\\','/');
		backupPath = backupPath.replace('\\','/');
		p.setProperty("LocalPath",localPath);
		p.setProperty("DestPath",destPath);
		p.setProperty("BackupPath",backupPath);
		
		new AddOnSend(p).start();
	}
}
