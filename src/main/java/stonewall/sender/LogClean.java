/*
 * Deletes files older than a configured number of days from the record/, sended/ and log/ trees
 * once a day. A long-running thread polls the clock every half second. At local midnight, if the
 * shared application properties are loaded, it reads LogRemainTime and passes each existing tree
 * to the recursive static cleaner. That cleaner removes only files and leaves directories in
 * place.
 */
package stonewall.sender;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import stonewall.runApps.Application;

public class LogClean extends Thread {

    /**
     * Recurses into directories and deletes any plain file whose last-modified time is more than
     * days old; directories themselves are never deleted.
     */
    public static void backupClean(int days, File path) {
        if (path.isDirectory()) {
            File[] logList = path.listFiles();
            int listSize = logList.length;
            for (int i = 0; i < listSize; i++) {
                backupClean(days, logList[i]);
            }
        } else {
            if (path.isFile()) {
                // The long factors keep the product out of int range: 30 days gives 2,592,000,000
                // ms, which is above Integer.MAX_VALUE.
                long period = days * 24L * 60L * 60L * 1000L;
                long current = System.currentTimeMillis();
                long lastModify = path.lastModified();
                if (current - lastModify > period) {
                    try {
                        path.delete();
                    } catch (Exception ex) {
                        SystemLog.addSecurityLog("删除文件出错!(" + ex.getMessage() + ")", ex, String.valueOf(0));
                    }
                }
            }
       }
    }

    public void run() {
        SystemLogThread.addLog("日志及备份文件清理线程启动......", String.valueOf(0));
        while (true) {
            Date currentDate = new Date(System.currentTimeMillis());
            SimpleDateFormat dataFormat = new SimpleDateFormat("HHmmss");
            String date = dataFormat.format(currentDate);
            int hour = Integer.parseInt(date.substring(0, 2));
            int min = Integer.parseInt(date.substring(2, 4));
            int sec = Integer.parseInt(date.substring(4));

            // Polling every 500 ms means the 00:00:00 second is usually sampled once or twice, so
            // the cleanup pass can run twice that night.
            if (hour == 0 && min == 0 && sec == 0 && Application.p != null) {
                String days = Application.p.getProperty("LogRemainTime");
                int d = Integer.parseInt(days);
                File logFile = new File("record/");
                if (logFile.exists()) {
                    backupClean(d, logFile);
                }
                File backup1 = new File("sended/");
                if (backup1.exists()) {
                    backupClean(d, backup1);
                }
                File backup2 = new File("log/");
                if (backup2.exists()) {
                    backupClean(d, backup2);
                }
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException ex) {
                SystemLog.addSecurityLog("日志清理线程出错！", ex, String.valueOf(0));
                // An interrupt ends this thread after handing the polling loop to a freshly
                // started LogClean.
                LogClean thread = new LogClean();
                thread.start();
                return;
            }
        }
    }
}
