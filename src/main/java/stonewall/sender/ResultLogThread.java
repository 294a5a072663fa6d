/*
 * Drains per-mission queues of integer send-result codes into one log file per user per day,
 * writing each code as a text message. Producers call the static addLog, which appends to a Vector
 * in the shared static logTable keyed by mission name. The run loop polls that table every 100 ms,
 * writes the head entry of each queue and then removes it. Before writing to an existing file it
 * checks the whole log tree against a 1 GB cap, then write permission, then a 50 MB per-file cap,
 * and discards the mission's queue if a check fails. setRunning(false) ends the loop.
 */
package stonewall.sender;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import stonewall.mmi.LoginFrame;
import stonewall.runApps.Application;

public class ResultLogThread extends Thread {

	
	
	/**
	 * Volatile so that a setRunning call from another thread is seen by the loop test in run.
	 */
	private volatile boolean isRunning = true;

	File file = null;
	
	File dir = null;
	
	//键为任务名，值为存放发送结果码的向量
	public static Hashtable<String,Vector> logTable = new Hashtable<String,Vector>();
	
	
	
	

	public ResultLogThread(String name) {
		
		super(name);
	}



	public void run() {

		String missionName = ""; // 任务名
		String message = ""; //日志信息

		Vector system_vt = null;

		int vt_size = 0;

		while (isRunning) {
			
			// A key enumeration, unlike an iterator, does not throw when addLog adds missions
			// concurrently, so new missions are picked up on this pass or a later one.
			Enumeration missions = logTable.keys();

			while (missions.hasMoreElements()) {
				
				missionName = (String)missions.nextElement();
				
				
				system_vt = logTable.get(missionName);

				
				// The size is taken once, so codes appended during this pass wait for the next
				// pass. The loop also stops early if the queue becomes empty.
				vt_size = system_vt.size();
				

				
				for(int i=0;i<vt_size && !system_vt.isEmpty();i++){	//addLog可能已截短队列
					

					// The head is always read and is removed only after a successful write, so
					// after a failed write the same code is read again on the next iteration.
					int result = (Integer)system_vt.elementAt(0);
					
					
					
					// The date in yyyyMMdd form is part of the name, so logging rolls over to a
					// new file each day.
					file = new File(ResultLogThread.getLogpath()+"log/"+LoginFrame.getUserName()+"/"+"result_"+getCurrentDate(1)+".log");
					dir =  new File(ResultLogThread.getLogpath()+"log/"+LoginFrame.getUserName()+"/");

					// A file that does not exist yet skips all the size and permission checks.
					// Only its directory is created here, and the FileOutputStream below creates
					// the file.
					if(!file.exists()){
						if(!dir.exists()){
							dir.mkdirs();
						} 
					
					}else{//file is exsit
						
						long logSize = ResultLogThread.getLogSize();
						
						long logCapacity = ResultLogThread.getLogCapacity();
						
						
						// dir is reassigned to the log root, so the capacity check covers every
						// user's folder and not just this one.
						dir = new File(ResultLogThread.getLogpath()+"log/");
						// The capacity is in GB: 1 * 1024 * 1024 * 1024 = 1073741824 bytes. The
						// tree is walked again for each entry written to an existing file.
						if(ResultLogThread.getPathLength(dir) > (ResultLogThread.getLogCapacity()*1024*1024*1024 )){
							System.out.println("The Directory["+dir.getAbsolutePath()+"] is larger than "+logCapacity +"G Bytes,can't be written now.");
							synchronized(system_vt){	//不输出该日志信息
								system_vt.removeAllElements();
							}
							// break leaves only this mission's loop, so the next mission in the
							// enumeration is still processed.
							break;
						}
						
						if(!file.canWrite()){
							System.out.println("The File["+file.getAbsolutePath()+"] can't be written.Permission denied.");
							synchronized(system_vt){	//不输出该日志信息
								system_vt.removeAllElements();	
							}
							break;

						}
						
						 // The default of 50 MB gives 52428800 bytes. The oversized file is
						 // deleted after its queue is cleared, so the next entry that day starts a
						 // fresh file.
						 if(file.length() > (logSize * 1024 * 1024)){
								System.out.println("The File["+file.getAbsolutePath() +"] is larger than "+logSize +"M Bytes,can't be written now.");
								synchronized(system_vt){	//不输出该日志信息
									system_vt.removeAllElements();
								}
								file.delete();
								break;	

						 }	
					}
					
					
					// Codes outside 0–18 fall to default and are logged as success, the same as 0.
					switch(result){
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
						case 17:
							message = "失败 根据系统选项，文件不符合E语言规范";
							break;
						case 18:
							message = "失败 根据系统选项，不允许发送二进制文件";
							break;
						default:
							message = "成功";
							break;
					}					
					
											
					//写日志文件
					FileOutputStream fos = null;
					
					try{
						PrintStream ps = null;

						try {
							// Append mode keeps earlier lines, and the autoflushing PrintStream
							// writes the line before the head is removed.
							fos = new FileOutputStream(file,true);
							ps = new PrintStream(fos,true);
							ps.println("["+ ResultLogThread.getCurrentDate(0) + "] "+missionName+" " + message);

							synchronized(system_vt){	//输出日志后删除它 

								// addLog trims its queue to exactly one element, so the head
								// written above is still at index 0.
								system_vt.removeElementAt(0);
								
							}
							

						} catch (IOException ex) {
							// After a write failure the head stays queued and is retried.
							SystemLog.addSecurityLog("写入日志文件出错!",ex,missionName);
						} finally {
							if (ps != null) {
								ps.close();
								ps = null;
							}
						}
						
					}finally{
						// This covers fos being opened without a PrintStream wrapping it;
						// otherwise closing ps has already closed it.
						if(fos != null){
							try {
								fos.close();
							} catch (IOException ioex) {
								System.out.println("SystemLog.addSecurityLog:"+ioex.getMessage());
							}
							fos = null;
						}
					}
							

				}
				
				
			}

			try {
				// Pause between passes. An interrupt is only printed and the loop goes on, so only
				// isRunning ends it.
				Thread.sleep(100);
				
			} catch (InterruptedException e) {
				System.out.println(e.getMessage());
			}

		}

	}
	
	
	//加入日志
	public static synchronized void addLog(String missionName,int result){

		// The class lock serializes producers against each other only. run does not take it and
		// relies on Hashtable and Vector locking internally.
		if(logTable.containsKey(missionName)){
			
			// Past 1000 pending codes the queue is cut to its head, and the dropped results are
			// never logged. For example, 1001 entries become 1, then the new code makes 2.
			if(logTable.get(missionName).size()>1000){
				synchronized(logTable){
					logTable.get(missionName).setSize(1);	//保留队首：写日志线程可能正在写它
				}
			}
			
			logTable.get(missionName).add(result);
			

			
		}else{
			
			// A mission's first result creates its queue. Autoboxing stores an Integer, which run
			// unboxes.
			Vector vt = new Vector();
			vt.addElement(result);
			logTable.put(missionName,vt);

		}

	
	}

	
	public boolean isRunning() {
		return isRunning;
	}

	public void setRunning(boolean isRunning) {
		this.isRunning = isRunning;
	}
	
	
	
	/**
	 * Type 0 gives the per-line timestamp and type 1 the date in the file name; any other type
	 * returns "".
	 */
	private static String getCurrentDate(int type){
		
		String currentDate = "";
		
		long time = System.currentTimeMillis();
		Date date = new Date(time);
		if(type == 0){
			SimpleDateFormat dataFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			currentDate = dataFormat.format(date);
		}else if(type == 1){
			SimpleDateFormat dataFormat = new SimpleDateFormat("yyyyMMdd");
			currentDate = dataFormat.format(date);
		}
		
		return currentDate;
	}
		
	
	/**
	 * Returns "" when there are no properties or no LogSavePath, so paths resolve to "log/..."
	 * under the working directory.
	 */
	private static String getLogpath(){
		String logPath = "";
		
		if(Application.p != null){

			logPath = Application.p.getProperty("LogSavePath"); // 获得日志存储位置

			if (logPath == null || logPath.equals("")) { // 如果没有配置日志存储位置,默认存储于log目录下
			} else {
				// 读取的文件路径有中文时的处理，转化为中文（windows）
				try {
					// Properties.load reads ISO-8859-1, so reencoding those bytes as GB2312
					// recovers Chinese characters in the path.
					logPath = new String(logPath.getBytes("ISO8859_1"), "GB2312");
				} catch (UnsupportedEncodingException ex) {
					System.out.println("UnsupportedEncodingException:" + ex.toString());
				}

				// Backslashes become '/' and a trailing '/' is ensured. For example, "D:\logs"
				// becomes "D:/logs/" and "logs" becomes "logs/".
				logPath = logPath.replace('\\', '/');

				//如果日志文件存储路径结尾没有保存路径分割符 ‘/’,则加上
				if (logPath.indexOf("/") != -1) {
					if (!logPath.substring(logPath.length() - 1).equals("/")) {
						logPath += "/";
					}
				} else {
					logPath += "/";
				}

			}
			
		}
		
		return logPath;

	}
	
	//获取允许日志文件的大小上限
	private static long getLogSize(){
		
		long logSize = 0;
		
		//使用默认大小值（MB）
		logSize = 50;
		
		return logSize;
			
	}	
	
	//获取允许存放日志文件总量的限制
	private static long getLogCapacity(){
		
		long logCapacity = 0;
		
		//使用默认总量限制值（GB）
			logCapacity = 1;
		
		return logCapacity;
	}
	
	//计算文件夹目录大小	
	   private static long getPathLength( File path ) {
		   // Recursively sums file sizes. For a plain file it returns that file's length, and for
		   // a path that does not exist, length() gives 0.
		   long length=0L;
		   
		   if( path.isDirectory() ) {
			   File[] files = path.listFiles();
			   
			   for( int i=0;i < files.length;i++ ) {
				   if( files[i].isDirectory() ) {
					   length+=getPathLength( files[i] );
				   } else {
					   length+=files[i].length();
				   }
			   }		
			   
			   return length;
		   } else { 		   
			   length+=path.length();
			   
			   return length;
		   }

		 
	   }	
	

	
	/**
	 * Seeds SystemLogThread's table with two strings and runs that thread's loop on the calling
	 * thread.
	 */
	public static void main(String args[]) {
		
		Vector vt = new Vector();
		vt.add("test1");
		vt.add("test2");
		SystemLogThread.logTable.put("m1", vt);
		
		SystemLogThread slt = new SystemLogThread("SystemLogThread");
		
		slt.run();
		
		

	}


	

}
