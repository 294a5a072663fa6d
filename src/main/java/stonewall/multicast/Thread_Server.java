/*
 * Listens on one TCP port and hands each accepted connection to a new Thread_Receive. The
 * constructor binds the socket, then registers the server in Thread_MultiCastThread.tGroup under
 * its port string, even when binding failed. stopThread closes the socket and removes that entry.
 */
package stonewall.multicast;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import stonewall.mmi.SendFrame;
import stonewall.runApps.Application;
import stonewall.sender.SystemLog;
import stonewall.util.ShowCustomDialog;

public class Thread_Server extends Thread {

	private String name = null;
	private int listenPort = 9999;
	private ServerSocket recvServer = null;
	private volatile boolean isRunning = true;

	public Thread_Server(String name, int lp) {
		super(name);
		this.name = name;
		this.listenPort = lp;
		try {
			// If binding fails, recvServer stays null, so run returns at once.
			recvServer = new ServerSocket(listenPort);
			System.out
					.println("------>>并联通信监听线程启动！Port[" + listenPort
							+ "] is listening......");
			if (Application.hasWin) {
				String status = "并联通信监听["+"端口"+listenPort+"]"+"线程启动！";
				SendFrame.appendStatus(name, status, 1);

			}
		} catch (IOException ex) {
			if (recvServer != null) {
				try {
					recvServer.close();
				} catch (IOException ex3) {
				}
			}
			if (ex.getMessage().indexOf("Address already in use") != -1) {
				String status = "监听端口："+listenPort+"已经被占用！";
				if (Application.hasWin) {
					ShowCustomDialog.showWarningMessage(null, status + "请在登录后修改，并重新启动！");

				}
				System.out.println(status);
				SystemLog.addSecurityLog(status, ex, name);
			} else {
				String status = "启动并联通信监听线程出错！(" + ex.getMessage()
						+ ")";
				System.out.println(status);
				SystemLog.addSecurityLog(status, ex, name);
			}

		}

		Thread_MultiCastThread.addMission(String.valueOf(listenPort), this);
	}

	public void run() {

		Socket newSocket = null;
		
		while (isRunning && recvServer != null) {
			try {
				newSocket = null;
				newSocket = recvServer.accept();
				// The 5-second read timeout wakes Thread_Receive from a blocked read, and no-delay
				// sends its one-byte answers without waiting.
				newSocket.setTcpNoDelay(true);
				newSocket.setSoTimeout(5000);

			} catch (IOException ex) {
				String status = null;
				// After stopThread closes the socket, accept fails with "socket closed"; the loop
				// then sees isRunning false and ends.
				if(ex.getMessage().equalsIgnoreCase("socket closed"))
					status = "并联通信监听线程关闭，即将重新启动！";
				else 
					status = "并联通信监听线程出错!(" + ex.getMessage() + ")";
				if (Application.hasWin)
					SendFrame.appendStatus(name, status, 3);
				SystemLog.addSecurityLog(status, ex, name);
				
				if (newSocket != null) {
					try {
						newSocket.close();
					} catch (IOException ex2) {
					}
				}

				continue;
			}

			Thread_Receive thread = new Thread_Receive("并联通信处理线程", newSocket);
			thread.start();

		}
	}
	
	public void stopThread() {
		// The flag is cleared before closing, so the accept that the close interrupts does not
		// begin another wait.
		isRunning = false;

		try {
			if (recvServer != null)
				recvServer.close();
		} catch (IOException ex) {
			String status = "关闭并联通信监听线程出错！";
			SystemLog.addSecurityLog(status, ex, name);
		}
		Thread_MultiCastThread.removeMission(String.valueOf(listenPort));

	}

}
