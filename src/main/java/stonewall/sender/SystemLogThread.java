/*
 * Queues log messages per mission name in a shared table and drains them from a background thread
 * into the user's daily system_ file. Callers add messages through the static addLog, and run
 * visits every mission, writes at most one queued message per mission per pass, then sleeps 100
 * ms. A message leaves its queue only after it has been printed, and a failed limit check clears
 * that mission's whole queue. The loop ends after setRunning(false), once the current pass and
 * sleep finish.
 */
package stonewall.sender;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import stonewall.mmi.LoginFrame;
import stonewall.runApps.Application;

public class SystemLogThread extends Thread 
{
	/**
	 * Volatile, so a setRunning(false) call from another thread is seen by the loop in run.
	 */
	private volatile boolean isRunning = true;
	File file = new File("log/" + LoginFrame.getUserName() + "/" + "system_" + getCurrentDate(1)
			+ ".log");
	File dir = new File("log/" + LoginFrame.getUserName() + "/");
	/**
	 * Maps each mission name to its FIFO queue of messages; the writer thread reads and removes
	 * only the head.
	 */
	public static Hashtable<String,Vector> logTable = new Hashtable<String,Vector>();
	
	public SystemLogThread(String name)
	{
		super(name);
	}
	
	public void run()
	{
		String missionName = "";
		Vector system_vt = null;
		int vt_size = 0;
		
		while(isRunning)
		{
			// The keys are read again on every pass, so missions added since the last pass are
			// picked up.
			Enumeration missions = logTable.keys(); //获得mission名集合
			while(missions.hasMoreElements())
			{
				missionName = (String)missions.nextElement();
				
				system_vt = logTable.get(missionName);
				vt_size = system_vt.size();
				for(int i=0; i<vt_size; i++)
				{
					// The head is always read, not element i; the loop index only limits how many
					// attempts are made on this mission in this pass.
					String message = (String)system_vt.elementAt(0);
					
					file = new File(getLogpath() + "log/" + LoginFrame.getUserName() + "/"
							+ "system_" + getCurrentDate(1) + ".log");
					dir = new File(getLogpath() + "log/" + LoginFrame.getUserName() + "/");
					
					if(!file.exists())
					{
						if(!dir.exists())
						{
							dir.mkdirs();
						}
					}
					else
					{
						long logSize = getLogSize();
						long logCapacity = getLogCapacity();
						
						//判断是否超过日志文件夹大小限制
						dir = new File(getLogpath() + "log/");
						if(getPathLength(dir) > getLogCapacity()*1024*1024*1024)//最大容量超过x个G
						{
							System.out.println("The Directory["+dir.getAbsolutePath()
									+"] is larger than "+logCapacity+"G Bytes,can't be written now.");
							
							// A failed limit empties this mission's queue, so the waiting messages
							// are discarded rather than retried.
							synchronized(system_vt)
							{
								system_vt.removeAllElements();
							}
							break;
						}
						
						if( !file.canWrite())
						{
							System.out.println("The File["+file.getAbsolutePath()
									+"] can't be written.Permission denied.");
							synchronized(system_vt)
							{
								system_vt.removeAllElements();
							}
							break;
						}
						
						if(file.length() > logSize*1024*1024)   //判断日志文件大小是否超过
						{
							System.out.println("The File["+file.getAbsolutePath()
									+"] is larger than "+logSize+"M Bytes,can't be written now.Delete it!");
							synchronized(system_vt)
							{
								system_vt.removeAllElements();
							}
							// The oversized file is deleted, so the next message starts a fresh
							// file; the fixed limit is 100*1024*1024 = 104,857,600 bytes.
							file.delete();
							break;
						}
					}
					
					FileOutputStream fos = null;
					try
					{
						PrintStream ps = null;
						
						try
						{
							fos = new FileOutputStream(file,true);
							ps = new PrintStream(fos,true);
							ps.println("[" + getCurrentDate(0) + "] " + missionName + " " + message);
							synchronized(system_vt)
							{
								// The message is removed only after println succeeds, so a failed
								// write leaves it at the head.
								system_vt.removeElementAt(0);
							}
						}
						catch (IOException ex)
						{
							SystemLog.addSecurityLog("写入日志文件出错!", ex,missionName);  //日志文件写入出错
							// The same head message is retried, up to the queue size counted for
							// this mission.
							continue;
						}
						finally
						{
							if(ps != null)
							{
								ps.close();
								ps = null;
							}
						}
						//每轮每个任务只写入一条日志
						break;
					}
					finally
					{
						if(fos != null)
						{
							try
							{
								fos.close();
							}
							catch (IOException ioex)
							{
								System.out.println("SystemLogThread.add:"+ioex.getMessage()); 
							}
							
							fos = null;
						}	
					}
				}
			}		
			
			try
			{
				// With one message per mission per pass, each mission drains at most about ten
				// messages a second. An interrupt is only printed, and the loop keeps going.
				Thread.sleep(100);
			}
			catch (InterruptedException e)
			{
				System.out.println(e.getMessage());
			}

		}
	}
	
	//添加日志到日志队列中
	public static synchronized void addLog(String log,String missionName)
	{
		if(logTable.containsKey(missionName))
		{
			// A queue of more than 1000 messages is cut to its head before the new message is
			// added, e.g. 1001 becomes 2.
			if(logTable.get(missionName).size()>1000)
			{
				synchronized(logTable)
				{
					logTable.get(missionName).setSize(1);	//保留队首：写日志线程可能正在写它
				}
			}
			logTable.get(missionName).add(log); 
		}
		else
		{
			Vector vt = new Vector();
			vt.addElement(log);
			logTable.put(missionName, vt);
		}
	}
	
	public boolean isRunning()
	{
		return isRunning;
	}

	public void setRunning(boolean isRunning)
	{
		this.isRunning = isRunning;
	}

	public static String getCurrentDate(int type)
	{
		String currentDate = "";
		long time = System.currentTimeMillis();
		Date date = new Date(time);
		
		if(type == 0)
		{
			SimpleDateFormat dataFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			currentDate = dataFormat.format(date);
		}
		else if(type == 1)
		{
			SimpleDateFormat dataFormat = new SimpleDateFormat("yyyyMMdd");
			currentDate = dataFormat.format(date);
		}
		
		return currentDate;
	}
	
	//获得日志存放路径
	private static String getLogpath()
	{
		String logPath = "";

		return logPath;
	}
	
	//获得单个日志文件最大大小(M)
	private static long getLogSize()
	{
		long logSize = 0;
		
		// Fixed at 100 MB, unlike SystemLog, which reads EachLogFileSize.
		logSize = 100;
		
		return logSize;
	}
	
	//获得日志最大容量
	private static long getLogCapacity()
	{
		long logCapacity = 0;
		
		if(Application.p != null && Application.p.getProperty("AllLogFilesCapacity") != null)
			logCapacity = Long.parseLong(Application.p.getProperty("AllLogFilesCapacity"));
		else
			logCapacity = 1;
		
		return logCapacity;
	}

	//获取日志文件夹容量大小
    private static long getPathLength(File path) 
	{
        long length = 0;
        if(path.isDirectory()) 
		{
            File[] files = path.listFiles();
            for(int i=0;i<files.length;i++) 
			{
                if(files[i].isDirectory()) 
				{
                    length += getPathLength(files[i]);
                } 
				else 
				{
                    length += files[i].length();
                }
            }
        } 
		else 
		{
            length += path.length();
        }
        return length;
    }	
    
	public static void main(String[] args) 
	{
		// Seeds mission m1 with two messages and calls run on the current thread, so the call does
		// not return while isRunning stays true.
		Vector vt = new Vector();
		vt.add("test1");
		vt.add("test2");
		logTable.put("m1", vt);
		
		SystemLogThread slt = new SystemLogThread("SystemLogThread");
		slt.run();
	}
}
