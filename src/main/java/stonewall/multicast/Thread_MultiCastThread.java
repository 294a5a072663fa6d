/*
 * Supervises the probe listener. Once a second it reads ListenPort from Application.P_multiCast,
 * and when tGroup has no Thread_Server under that port string it stops every registered server and
 * starts a new one on that port. Servers add and remove themselves through the class-synchronized
 * addMission and removeMission.
 */
package stonewall.multicast;

import java.util.Enumeration;
import java.util.Properties;

import stonewall.runApps.Application;
import stonewall.sender.MonitorThread;

public class Thread_MultiCastThread extends Thread {

	/**
	 * Keys are port strings, and values are the Thread_Server started on that port.
	 */
	public static Properties tGroup = new Properties();
	private int listenPort = 0;
	private boolean isRunning = true;
	private String name = null;

	public Thread_MultiCastThread(String name) {
		super(name);
		this.name = name;
	}

	public void run() {

		while (isRunning) {
			if(Application.P_multiCast != null) {
				String port = Application.P_multiCast.getProperty("ListenPort");
				if (port != null)
					listenPort = Integer.parseInt(port);
				if (!tGroup.containsKey(port)) {
					Enumeration en = tGroup.keys();
					while (en.hasMoreElements()) {
						String threadName = en.nextElement().toString();
						Object obj = tGroup.get(threadName);
						if (obj != null) {
							Thread_Server thread = (Thread_Server) obj;
							thread.stopThread();
						}

					}
					
					// The new server registers itself under this port in its constructor, even
					// when binding fails, so the next pass finds the key and starts no other.
					Thread_Server thread = new Thread_Server(
							"并联通信监听线程", listenPort);
					thread.start();
				}
			}
			try {
				sleep(1000);
			} catch (InterruptedException ex) {
				System.out.println("InterruptedException:" + ex.getMessage());
				// An interrupt starts a replacement supervisor and ends this one.
				Thread_MultiCastThread thread = new Thread_MultiCastThread("Thread_MotherThread");
				thread.start();
				return;
			}

		}
	}

	public static synchronized void addMission(String threadName, Thread thread) {
		tGroup.put(threadName, thread);

	}

	public static synchronized void removeMission(String threadName) {
		tGroup.remove(threadName);

	}

	public void restartThread() {
		Thread_MultiCastThread thread = new Thread_MultiCastThread(
				"Thread_MotherThread");
		thread.start();
	}

	public void stopThread()
	{
		isRunning = false;
		MonitorThread.removeMission(name);
		
	}

}
