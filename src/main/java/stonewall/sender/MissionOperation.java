/*
 * Reads, writes and deletes mission definitions, each stored as a properties file under
 * config/missions/ named by its MissionName value. Loads return null on I/O failure, and the
 * update helpers follow a load-modify-save pattern through saveMission. Deleting missions also
 * drops them from the monitor's registry via MonitorThread.removeMission. Status and link changes
 * are pushed to the running sender thread kept in Application.threadGroup. Writing and deleting
 * methods are static synchronized on this class, so they run one at a time, though loads take no
 * lock.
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

public class MissionOperation {

    /**
     * Returns null, after a security log entry, when the file under config/missions/ is missing or
     * unreadable, so callers that use the result need the mission to exist.
     */
    public static Properties loadMission(String missionName) {
        Properties p = new Properties();
        FileInputStream fis = null;
        try {
            fis = new FileInputStream("config/missions/" + missionName);
            p.load(fis);
            // The stream is closed here and again in finally; a second close on an already closed
            // FileInputStream has no effect.
            fis.close();
        } catch (IOException ex) {
        	SystemLog.addSecurityLog("读取任务配置信息出错!" + ex.getMessage(), ex, String.valueOf(0));
            return null;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) { }
            }
        }
        return p; 
    }

    /**
     * Same as the name-based load but for an arbitrary file, also returning null on failure.
     */
    public static Properties loadMission(File file) {
        Properties p = new Properties();
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            p.load(fis);
            fis.close();
        } catch (IOException ex) {
        	SystemLog.addSecurityLog("读取任务配置信息出错!" + ex.getMessage(), ex, String.valueOf(0));
            return null;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) { }
            }
        }
        return p;   
    }

    public static boolean isMissionExist(String missionName) {
        File file = new File("config/missions/" + missionName);
        if (file.exists()) {
            return true;    
        } else {
        	return false;
        }
    }
     
    /**
     * Returns null when config/missions/ does not exist; each file found there is parsed, with
     * unreadable ones logged and skipped.
     */
    public static Iterator getHPMissionNames() {
        File path = new File("config/missions/");

        if (path.exists()) {
            TreeSet ts = new TreeSet();
            File[] files = path.listFiles();
            for (int i = 0; i < files.length; i++) {
                Properties p = new Properties();
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(files[i]);
                    p.load(fis);
                    fis.close();
                } catch (IOException ex) {
                	SystemLog.addSecurityLog("读取任务配置信息出错!" + ex.getMessage(), ex, String.valueOf(0));
                } finally {
                    if (fis != null) {
                        try {
                            fis.close();
                        } catch (IOException e) { }
                    }
                }                       
            }
            return ts.iterator();
        } else {
            return null;
        }
    }

    /**
     * Writes every property to config/missions/<MissionName>, creating the directory first and
     * overwriting any earlier file; returns false on I/O failure. The file name comes only from
     * the MissionName property, so that key must be set before saving.
     */
    public static synchronized boolean saveMission(Properties p) {
        String missionName = p.getProperty("MissionName");
        File dir = new File("config/missions/");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream("config/missions/" + missionName);
            p.store(fos, "StoneWall2000 Mission Information");
            fos.close();
        } catch (IOException ex) {
        	SystemLog.addSecurityLog("保存任务配置信息出错!" + ex.getMessage(), ex, String.valueOf(0));
            return false;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {}
            }
        }
        return true;
    }

    /**
     * Unregisters the mission from the thread registry before removing its file; nothing happens
     * if the file is absent.
     */
    public static synchronized void deleteMission(String missionName) {
        File file = new File("config/missions/" + missionName);
        if (file.exists()) {
            MonitorThread.removeMission(missionName);
            file.delete();
        }
    }
    
    /**
     * 从联路中删除链路名
     */
    public static synchronized boolean deleteLink(String linkName,String missionName){
    	System.out.println(linkName+"           ^^^^^^^^^^^^^^        "+missionName);
        Properties p = loadMission(missionName);
        String linkNames=p.getProperty("LinkNames");
        System.out.println(linkNames+"           ^^^^^^^^^^^^^^        ");
        // A mission must keep at least one link, so when LinkNames equals exactly the name being
        // removed the call returns false and nothing is saved.
        if(linkNames.intern().equals(linkName)){//如果链路数目为1就不可删除
            System.out.println("链路数量为1，不可删除");
            return false;
        }
        else{
            // 两端补','后去掉',link,'，只去掉整个链路名（Link-1不会误删Link-10的一部分）
            linkNames=(","+linkNames+",").replace(","+linkName+",",",");
            // Trimming the padding commas: removing Link-1 from "Link-1,Link-10,Link-2" gives
            // ",Link-10,Link-2," after the replace and "Link-10,Link-2" after both trims.
            if(linkNames.startsWith(","))
                linkNames=linkNames.substring(1);
            if(linkNames.endsWith(","))
                linkNames=linkNames.substring(0,linkNames.length()-1);
            System.out.println(linkNames+"           ^^^^^^^^^^^^^^        ");
            p.setProperty("LinkNames", linkNames);
            System.out.println(missionName);
            // A running sender for this mission gets the reduced list immediately; the file is
            // saved afterwards, and the return value reports only whether that save succeeded.
            if (Application.threadGroup.containsKey(missionName)) {
                Application.threadGroup.get(missionName)
                .setLinkNames(linkNames);
            }
            return saveMission(p);
        }
    }

    /**
     * 根据IP删除任务
     */
    public static synchronized void deleteMissionByDestIP (String destIP) {
        File path = new File("config/missions/");
        File[] files = path.listFiles();

        // Every mission file whose DestIP equals the argument is unregistered and deleted; files
        // that fail to load are logged and skipped with continue.
        for (int i = 0; i < files.length; i++) {
            Properties p = new Properties();
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(files[i]);
                p.load(fis);
                fis.close();
            } catch (IOException ex) {
            	SystemLog.addSecurityLog("读取任务配置信息出错!" + ex.getMessage(), ex, String.valueOf(0));
                continue;
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {}
                }
            }
            String DestIP = p.getProperty("DestIP");
            if (DestIP.equals(destIP)) {
                String missionName = p.getProperty("MissionName");
                MonitorThread.removeMission(missionName);
                files[i].delete();
            }
        }
    }
    
    /**
     * Loads the mission and returns its BackupPath, or null if that key is absent.
     */
    public static synchronized String getBackupPath (String missionName) {
    	String path = "";
    	Properties p = loadMission(missionName);
    	path = p.getProperty("BackupPath");
    	return path;
    }
    
    /**
     * 根据目的路径在任务配置文件中删除任务
     */
    public static synchronized void deleteMissionByDestIPAndDestPath (String destIP, String destPath) {
        File path = new File("config/missions/");
        File[] files = path.listFiles();

        // Matching uses DestPath only; each mission whose DestPath equals destPath is unregistered
        // and its file deleted.
        for (int i = 0; i < files.length; i++) {
            Properties p = new Properties();
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(files[i]);
                p.load(fis);
                fis.close();
            } catch (IOException ex) {
            	SystemLog.addSecurityLog("读取任务配置信息出错!" + ex.getMessage(), ex, String.valueOf(0));
                continue;
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {}
                }
            }
            String DestPath = p.getProperty("DestPath");
            if (DestPath.equals(destPath)) {
                String missionName = p.getProperty("MissionName");
                MonitorThread.removeMission(missionName);
                files[i].delete();
            }
        }
    }
    
    /**
     * Records the new Status and drives the mission's sender. "stop" stops the registered
     * AddOnSend. Any other value restarts the registered sender or, if none is registered, starts
     * a new AddOnSend from the loaded properties. The file is saved last, after the thread change.
     */
    public static void updateMissionStatus(String missionName, String status) {
        Properties p = loadMission(missionName);
        p.setProperty("Status", status);
        if (status.equals("stop")) {
            System.out.println(missionName + "stop thread!!!!!!");
            System.out.println(Application.threadGroup
                    .containsKey(missionName));
            AddOnSend tempThread = ((AddOnSend) Application.threadGroup.get(missionName));
            tempThread.stopThread();
        } else {
            if (Application.threadGroup.containsKey(missionName)) {
                AddOnSend tempThread = ((AddOnSend) Application.threadGroup.get(missionName));
                tempThread.restartThread();
            } else {
                AddOnSend addOnSend = new AddOnSend(p);
                addOnSend.start();
            }
        }
        saveMission(p);
    }

    /**
     * Changes only the saved Status value, without touching any running thread.
     */
    public static void updateMissionFile(String missionName, String status) {
        Properties p = loadMission(missionName);
        p.setProperty("Status", status);
        saveMission(p);
    }

    /**
     * Overwrites LinkNames wholesale with the given string, unlike deleteLink, which edits the
     * list and also updates the running sender.
     */
    public static void updateLink(String missionName, String linkName) {
        Properties p = loadMission(missionName);
        p.setProperty("LinkNames", linkName);
        saveMission(p);
    }

    /**
     * Load-modify-save of the BackupMissionName key.
     */
    public static void updateBackupMissionName(String missionName,
            String backupMissionName) {
        Properties p = loadMission(missionName);
        p.setProperty("BackupMissionName", backupMissionName);
        saveMission(p);
    }
    
    public static void startMission(String missionName) {
        Properties p = loadMission(missionName);
        String localPath = p.getProperty("LocalPath");
        String destPath = p.getProperty("DestPath");
        String backupPath = p.getProperty("BackupPath");
        // Properties.load reads the file as ISO-8859-1, so getBytes("ISO8859_1") recovers the raw
        // bytes before they are decoded as GB2312; empty values are skipped.
        try {
            // 将按ISO8859_1读出的路径重新以GB2312解码
            if (!localPath.equals("")) {
                localPath = new String(localPath.getBytes("ISO8859_1"), "GB2312");
            }
            if (!destPath.equals("")) {
                destPath = new String(destPath.getBytes("ISO8859_1"), "GB2312");
            }
            if (!backupPath.equals("")) {
                backupPath = new String(backupPath.getBytes("ISO8859_1"), "GB2312");
            }
        } catch (UnsupportedEncodingException ex) {
            System.out.println("UnsupportedEncodingException:" + ex.toString());
        }

        // Backslashes become forward slashes, so a path such as D:\in\a ends up as D:/in/a.
        localPath = localPath.replace('\\','/');
        destPath = destPath.replace('\\','/');
        backupPath = backupPath.replace('\\','/');
        p.setProperty("LocalPath", localPath);
        p.setProperty("DestPath", destPath);
        p.setProperty("BackupPath", backupPath);
    }
}
