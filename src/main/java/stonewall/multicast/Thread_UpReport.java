/*
 * Every five seconds, and only while isSyslogUsed is "true", forwards queued report strings from
 * Application.dataBuffer_UpReport as UTF-8 UDP datagrams to SyslogIP and SyslogPort. A fresh
 * DatagramSocket is opened for each pass and closed at its end.
 */
package stonewall.multicast;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;

import stonewall.runApps.Application;
import stonewall.sender.MonitorThread;
import stonewall.sender.SystemLog;

public class Thread_UpReport extends Thread{

	private volatile boolean isRunning = true;
	private String name = null;

	public Thread_UpReport(String name){
		super(name);
		this.name = name;
	}
	
	public void run(){

		String upReportIP = null;
		int upReportPort = 0;
		String packageData = null;

		byte[] sendBuffer = null;
		DatagramPacket sendDP = null;

		while (isRunning) {
			try {
				sleep(5000);
			} catch (InterruptedException ex) {
				// An interrupt starts a replacement thread and ends this one, so reporting keeps
				// running.
				System.out.println("InterruptedException:" + ex.getMessage());
				Thread_UpReport thread = new Thread_UpReport("Thread_UpReport");
				thread.start();
				return;
			}
			
			String isSyslog = Application.P_multiCast.getProperty("isSyslogUsed", "false");
			// A pass is skipped while reporting is disabled, when there is no IP, or when
			// SyslogPort is missing or not a number, and the queue is left untouched.
			if(isSyslog.equals("true") == false)
				continue;

			upReportIP = Application.P_multiCast.getProperty("SyslogIP");
			if(upReportIP == null || upReportIP.equals(""))
				continue;

			String upReportPort_Str = Application.P_multiCast.getProperty("SyslogPort");

			try {
				upReportPort = Integer
						.parseInt(upReportPort_Str);
			} catch (NumberFormatException ex) {
				System.out
						.println("NumberFormatException:"
								+ ex.getMessage());
				continue;
			}

			InetSocketAddress sa = new InetSocketAddress(upReportIP,
					upReportPort);

			DatagramSocket ds = null;
			try {
				ds = new DatagramSocket();

			} catch (SocketException ex) {
				System.out
						.println("SocketException:"
								+ ex.getMessage());
				SystemLog.addSecurityLog("无法生成上报DatagramSocket！", ex, name);
				
				if (ds != null)
					ds.close();

				continue;
			}
			
			
			// Only the entries present at the start are drained, always from the head, so entries
			// queued meanwhile wait for the next pass.
			int size = Application.dataBuffer_UpReport.size();
			for (int i = 0; i < size; i++) {
				packageData = Application.dataBuffer_UpReport.elementAt(0).toString();
				synchronized(Application.dataBuffer_UpReport)
				{
					Application.dataBuffer_UpReport.removeElementAt(0);
				}
				if(upReportIP.equals("127.0.0.1") || upReportPort == 0)
					continue;
				
				try {
					sendBuffer = packageData.getBytes("UTF-8"); //  字符串转字节
					sendDP = new DatagramPacket(sendBuffer, sendBuffer.length,
							sa);
					ds.send(sendDP);
				} catch (IOException ex) {
					System.out
							.println("---------->>>上报UDP报文出错！"
									+ ex.getMessage());
					SystemLog.addSecurityLog("上报UDP报文出错！", ex, name);

				}
	
			}
			if (ds != null)
				ds.close();
		}
	}
	
	public void restartThread()
	{
		Thread_UpReport thread = new Thread_UpReport("Thread_UpReport");
		thread.start();
	}
	
	public void stopThread()
	{
		isRunning = false;
		MonitorThread.removeMission(name);
	}
	
}
