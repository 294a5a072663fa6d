/*
 * Supervises the sender and link threads registered in Application.threadGroup and
 * Application.linkGroup. Every ten seconds it logs both registries. It restarts any mission thread
 * that has terminated and any link thread that has died while still flagged as running, and it
 * drops entries whose value is null. Any exception ends the loop and is logged, and a new
 * MonitorThread with the same name takes over. The static synchronized helpers are how other code
 * adds or removes mission and link entries under the class lock.
 */
package stonewall.sender;

import java.util.Enumeration;

import stonewall.runApps.Application;

public class MonitorThread extends Thread {
    /**
     * Kept so a replacement monitor can be created under the same thread name.
     */
    private String name = null;
    public MonitorThread(String name) {
        super(name);
        this.name = name;
    }

    public void run() {
        SystemLogThread.addLog("系统监视线程启动......", String.valueOf(0));
        try {
            while (true) {
                Thread.sleep(10000);
                SystemLog.addMonitorLog("****************************************************************************************", String.valueOf(0));
                SystemLog.addMonitorLog("线程组信息==" + Application.threadGroup, String.valueOf(0));
                Enumeration en = (Application.threadGroup.keys());

                while (en.hasMoreElements()) {
                    String missionName = en.nextElement().toString();
                    Object obj = Application.threadGroup.get(missionName);
                    if (obj != null) {
                        // Each mission value is cast to AddOnSend; a value of another type throws,
                        // which ends this loop and starts a replacement monitor.
                        Thread_MotherThread thread = (AddOnSend) (obj);
                        // Only a TERMINATED thread is recycled, by calling stopThread first and
                        // then restartThread.
                        if (thread.getState() == Thread.State.TERMINATED) {
                            thread.stopThread();
                            System.out.println("------------- Kill Thread:" + missionName);
                            SystemLog.addMonitorLog("--------------- Kill Thread -------------", String.valueOf(0));
                            SystemLog.addMonitorLog("线程(" + missionName + ")状态异常，重新启动线程！", String.valueOf(0));
                            thread.restartThread();
                        }

                    } else {
                        removeMission(missionName);
                    }
                }

                SystemLog.addMonitorLog("****************************************************************************************", String.valueOf(0));
                SystemLog.addMonitorLog("链路组信息==" + Application.linkGroup, String.valueOf(0));
                Enumeration enLink = Application.linkGroup.keys();

                while (enLink.hasMoreElements()) {
                    String linkName = enLink.nextElement().toString();
                    LinkThread linkThread = Application.linkGroup.get(linkName);
                    if (linkThread != null) {
                        // Links whose running flag is off are left alone even when the thread is
                        // not alive.
                        if (!linkThread.isAlive() && linkThread.isRunning()) {
                            linkThread.stopThread();
                            System.out.println("------------- Kill Thread:" + linkName);
                            SystemLog.addMonitorLog("--------------- Kill Thread -------------", String.valueOf(0));
                            SystemLog.addMonitorLog("线程(" + linkName + ")状态异常，重新启动线程！", String.valueOf(0));
                            linkThread.restartThread();
                        }
                    } else {
                        removeLink(linkName);
                    }
                }

             }
        }
        catch (Exception ex) {
            SystemLog.addSecurityLog("监视线程死亡!(" + ex.getMessage() + ")", ex, String.valueOf(0));
            // The replacement starts before this run returns, so monitoring continues on the new
            // thread.
            MonitorThread thread = new MonitorThread(name);
            thread.start();
        }
     }

    /**
     * These static synchronized helpers share the MonitorThread class lock, so registry additions
     * and removals made through them do not interleave.
     */
    public static synchronized void addMission (String missionName, Thread_MotherThread thread) {
        Application.threadGroup.put(missionName, thread);
    }

    public static synchronized void removeMission (String missionName) {
        Application.threadGroup.remove(missionName);
    }

    public static synchronized void removeLink (String LinkName) {
        Application.linkGroup.remove(LinkName);
    }
}
