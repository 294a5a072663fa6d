/*
 * Appends timestamped lines to per-user, per-day log files, with one method for each kind of log:
 * system, error with stack trace, transfer result and monitor. Each write method builds its path
 * from the configured root, the logged-in user name and today's date. When the day's file is new,
 * it creates the user directory; when the file already exists, it applies three limits before
 * opening the file in append mode. The root and the limits come from the Application.p properties,
 * with fallback values when a key or the properties object is absent. All write methods are static
 * synchronized, so they share one class lock and lines from different threads do not interleave.
 */
package stonewall.sender;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

import stonewall.mmi.LoginFrame;
import stonewall.runApps.Application;

public class SystemLog 
{
	//写入日志文件
	public synchronized static void writeToLog(String message,String missionName)
	{
		// Each line has the form "[timestamp] missionName message", and the yyyyMMdd stamp in the
		// file name starts a new file every day.
		FileOutputStream fos = null;
		File file = new File(getLogpath() + "log/" + LoginFrame.getUserName() + "/" + "system_" + getCurrentDate(1) + ".log");
		//每个用户一个日志目录
		File dir = new File(getLogpath() + "log/" + LoginFrame.getUserName() + "/");
		
		// The limits are checked only when today's file already exists, so the first write of a
		// day creates the file whatever the folder total is.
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
			// The total is measured over the whole log folder, including every user's subfolder.
			// With the default capacity of 1 the limit is 1*1024*1024*1024 = 1,073,741,824 bytes,
			// and because the product is computed in long, larger settings do not overflow int.
			if(getPathLength(dir) > getLogCapacity()*1024*1024*1024)//最大容量超过x个G
			{
				System.out.println("The Directory["+dir.getAbsolutePath()
						+"] is larger than "+logCapacity+"G Bytes,can't be written now.");
				return;
			}
			
			if( !file.canWrite())
			{
				System.out.println("The File["+file.getAbsolutePath()
						+"] can't be written.Permission denied.");
				return;
			}
			
			// This is the per-file limit in bytes; the default of 50 gives 50*1024*1024 =
			// 52,428,800. Once today's file passes it, each later message that day is reported on
			// the console and not written, since nothing here rotates or truncates the file.
			if(file.length() > logSize*1024*1024)   //判断文件大小是否超过
			{
				System.out.println("The File["+file.getAbsolutePath()
						+"] is larger than "+logSize+"M Bytes,can't be written now.");
				return;
			}
		}
		
		try
		{
			PrintStream ps = null;
			
			try
			{
				// Opening with append=true keeps the earlier lines, and autoflush makes each
				// println reach the file.
				fos = new FileOutputStream(file,true);
				ps = new PrintStream(fos,true);
				ps.println("[" + getCurrentDate(0) + "] " + missionName + " " + message);
			}
			catch (IOException ex)
			{
				// A write failure is recorded in the error log; because the class lock is
				// reentrant, calling another synchronized static method of this class from here
				// does not block.
				addSecurityLog("写入日志文件出错!", ex,missionName);  //日志文件写入出错
			}
			finally
			{
				if(ps != null)
				{
					// Closing the PrintStream also closes fos; the outer finally closes fos again,
					// which also covers the case where ps was never built.
					ps.close();
					ps = null;
				}
			}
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
					System.out.println("SystemLog.writeToLog:"+ioex.getMessage()); 
				}
				
				fos = null;
			}	
		}
		
	}
	
	//添加安全日志
	public synchronized static void addSecurityLog(String message,Exception ex,String missionName)
	{
		PrintStream ps = null;
		FileOutputStream fos = null;
		
		// Writes to the error_ file in the same user folder, under the same three limits as the
		// other write methods.
		File file = new File(getLogpath() + "log/" + LoginFrame.getUserName()
				+"/error_"+getCurrentDate(1)+".log");
		File dir = new File(getLogpath() + "log/" + LoginFrame.getUserName()
				+"/");
		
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
				return;
			}
			
			if( !file.canWrite())
			{
				System.out.println("The File["+file.getAbsolutePath()
						+"] can't be written.Permission denied.");
				return;
			}
			
			if(file.length() > logSize*1024*1024)   //判断文件大小是否超过
			{
				System.out.println("The File["+file.getAbsolutePath()
						+"] is larger than "+logSize+"M Bytes,can't be written now.");
				return;
			}
		}
		
		try
		{
			try
			{
				fos = new FileOutputStream(file,true);
				ps = new PrintStream(fos,true);
				ps.println("[" + getCurrentDate(0) + "] " + missionName + " " + message);
				// When an exception is passed, its full stack trace follows the message line in
				// the same file; a null ex logs only the line.
				if(ex != null)
				{
					ex.printStackTrace(ps);
				}
			}
			catch(Exception myex)
			{
				// Failures here go only to the console and not back into a log method, so a broken
				// error file cannot start recursive logging.
				System.out.println("SystemLog.addSecurityLog:"+myex.getMessage()); 
			}
			finally
			{
				if(ps != null)
				{
					ps.close();
					ps = null;
				}
			}			
		}
		finally
		{
			if(fos != null)
			{
				try
				{
					fos.close();
				}
				catch(IOException ioex)
				{
					System.out.println("SystemLog.addSecurityLog:"+ioex.getMessage()); 
				}
				
				fos = null;
			}	
		}
		
	}
	
	//添加传输日志
	public synchronized static void addResultLog(String missionName,int result)
	{
		FileOutputStream fos = null;
		File file = new File(getLogpath() + "log/" + LoginFrame.getUserName()
				+"/"+"result_"+getCurrentDate(1)+".log");
		//每个用户一个日志目录
		File dir = new File(getLogpath() + "log/" + LoginFrame.getUserName()
				+"/");
		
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
				return;
			}
			
			if( !file.canWrite())
			{
				System.out.println("The File["+file.getAbsolutePath()
						+"] can't be written.Permission denied.");
				return;
			}
			
			if(file.length() > logSize*1024*1024)   //判断文件大小是否超过
			{
				System.out.println("The File["+file.getAbsolutePath()
						+"] is larger than "+logSize+"M Bytes,can't be written now.");
				return;
			}
		}
		
		// The result code becomes fixed text only after the limit checks pass: 0 is the success
		// text, and 1 to 16 and 20 to 23 each name one failure cause.
		String message = "";
		switch(result)
		{
			case 0:
				message = "成功";
				break;
				
			case 1:
				message = "失败 文件不存在或无法读取";
				break;
				
			case 2:
				message = "失败 无法与接收端建立连接";
				break;
				
			case 3:
				message = "失败 设置Socket的TCP_NODELAY选项出错";
				break;
				
			case 4:
				message = "失败 获得Socket的输入/输出流出错";
				break;
				
			case 5:
				message = "失败 数据段签名出错";
				break;
				
			case 6:
				message = "失败 发送数据包出错";
				break;
				
			case 7:
				message = "失败 接收数据包出错";
				break;
				
			case 8:
				message = "失败 关闭连接出错";
				break;
				
			case 9:
				message = "失败 备份文件出错";
				break;
				
			case 10:
				message = "失败 文件正在被其他进程操作";
				break;
				
			case 11:
				message = "失败 加密隧道正在被使用";
				break;
				
			case 12:
				message = "失败 加密隧道建立失败";
				break;
				
			case 13:
				message = "失败 无法接收数据确认帧";
				break;
				
			case 14:
				message = "失败 加密数据出错";
				break;
				
			case 15:
				message = "失败 加密隧道已达到最大容量";
				break;
				
			case 16:
				message = "失败 加密隧道不存在";
				break;
				
			case 20:
				message = "失败 计算文件MD5值错误";
				break;
			
			case 21:
				message = "失败 无法启动UDP监听";
				break;
				
			case 22:
				message = "失败 接收端返回应答内容为失败";
				break;
				
			case 23:
				message = "失败 发送失败";
				break;
				
			// Codes with no case, such as 17 to 19 or a negative value, get the same success text
			// as 0.
			default:
				message = "成功";
		}
		
		try
		{
			PrintStream ps = null;
			try
			{
				fos = new FileOutputStream(file,true);
				ps = new PrintStream(fos,true);
				ps.println("[" + getCurrentDate(0) + "] " + missionName + " " + message);
			}
			catch (IOException ex)
			{
				addSecurityLog("写入日志文件出错!", ex,missionName);  //日志文件写入出错
			}
			finally
			{
				if(ps != null)
				{
					ps.close();
					ps = null;
				}
			}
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
					System.out.println("SystemLog.addSecurityLog:"+ioex.getMessage()); 
				}
				
				fos = null;
			}	
		}
		
	}
	
	//添加监控日志
	public synchronized static void addMonitorLog(String message,String missionName)
	{
		FileOutputStream fos = null;
		// Follows the same flow as writeToLog, but writes to the monitor_ file of the user folder.
		File file = new File(getLogpath() + "log/" + LoginFrame.getUserName() + "/" + "monitor_" + getCurrentDate(1) + ".log");
		//每个用户一个日志目录
		File dir = new File(getLogpath() + "log/" + LoginFrame.getUserName() + "/");
		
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
				return;
			}
			
			if( !file.canWrite())
			{
				System.out.println("The File["+file.getAbsolutePath()
						+"] can't be written.Permission denied.");
				return;
			}
			
			if(file.length() > logSize*1024*1024)   //判断文件大小是否超过
			{
				System.out.println("The File["+file.getAbsolutePath()
						+"] is larger than "+logSize+"M Bytes,can't be written now.");
				return;
			}
		}
		
		try
		{
			PrintStream ps = null;
			
			try
			{
				fos = new FileOutputStream(file,true);
				ps = new PrintStream(fos,true);
				ps.println("[" + getCurrentDate(0) + "] " + missionName + " " + message);
			}
			catch (IOException ex)
			{
				addSecurityLog("写入日志文件出错!", ex,missionName);  //日志文件写入出错
			}
			finally
			{
				if(ps != null)
				{
					ps.close();
					ps = null;
				}
			}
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
					System.out.println("SystemLog.addSecurityLog:"+ioex.getMessage()); 
				}
				
				fos = null;
			}	
		}
		
	}
	
	/**
	 * Type 0 gives the "yyyy/MM/dd HH:mm:ss" stamp written inside each line, and type 1 gives the
	 * compact "yyyyMMdd" used in file names; any other type returns an empty string. Each call
	 * creates its own SimpleDateFormat, so no formatter instance is shared between threads.
	 */
	private static String getCurrentDate(int type)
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
		// Without properties or without a LogSavePath value, no prefix is added, and callers'
		// paths start directly with log/.
		if(Application.p != null)
		{
			logPath = Application.p.getProperty("LogSavePath");
			if(logPath != null && !logPath.equals(""))
			{
				try 
				{
					// The value's ISO8859_1 bytes are decoded again as GB2312, which turns a path
					// read one byte per char back into its Chinese characters; if that charset is
					// unsupported, the value is kept as read.
					logPath = new String(logPath.getBytes("ISO8859_1"),"GB2312");
				} 
				catch (UnsupportedEncodingException ex) 
				{
					System.out.println("UnsupportedEncodingException:"+ex.toString());
				}
				
				// Backslashes become slashes, and both branches end the path with a slash, e.g.
				// D:\logs becomes D:/logs/ and logs becomes logs/.
				logPath = logPath.replace('\\', '/');
				if(logPath.indexOf("/") != -1)
				{
					if(!logPath.substring(logPath.length()-1).equals("/"))
					{
						logPath += "/";
					}
				}
				else
				{
					logPath += "/";
				}
			}
		}

		return logPath;
	}
	
	//获得单个日志文件最大大小(M)
	private static long getLogSize()
	{
		long logSize = 0;
		
		// This is the per-file limit in megabytes, with a default of 50; a value that is not a
		// number makes parseLong throw NumberFormatException out of the calling log method.
		if(Application.p != null && Application.p.getProperty("EachLogFileSize") != null)
		{
			logSize = Long.parseLong(Application.p.getProperty("EachLogFileSize"));
		}
		else
		{
			logSize = 50;
		}
		
		return logSize;
	}
	
	//获得日志最大容量
	private static long getLogCapacity()
	{
		long logCapacity = 0;
		
		// This is the limit for the whole log folder in gigabytes, with a default of 1; the same
		// parse rule applies.
		if(Application.p != null && Application.p.getProperty("AllLogFilesCapacity") != null)
		{
			logCapacity = Long.parseLong(Application.p.getProperty("AllLogFilesCapacity"));
		}
		else
		{
			logCapacity = 1;
		}
		
		return logCapacity;
	}

	//获取日志文件夹容量大小
    private static long getPathLength(File path) 
	{
        long length = 0;
        // Sums file lengths recursively over the tree; a plain file counts its own length, and a
        // missing path counts 0 because File.length returns 0 for it.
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
}
