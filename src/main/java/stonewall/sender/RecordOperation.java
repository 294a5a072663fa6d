/*
 * Queues send records and appends each one as a comma-separated line to a daily file under
 * record/<destIP>/<sanitised destPath>/<yyyyMMdd>.lob. Producers call addRecord to put entries on
 * a shared static queue. The running thread drains that queue every 100 ms, writing each entry
 * through the synchronized saveRecord. The same directory layout is used to read a day's file back
 * into table rows and to delete records by target or by age.
 */
package stonewall.sender;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

public class RecordOperation extends Thread {
    /**
     * Root of all record files, relative to the working directory.
     */
    private static String path = "record/";
    private boolean isRunning = true;
    /**
     * Shared by every producer and the single writer loop; entries are always consumed from index
     * 0.
     */
    private static Vector<RecordData> recordLog = new Vector<RecordData>();

    public RecordOperation(String name) {
        // The thread is always named RecordOperation; the name argument is not used.
        super("RecordOperation");
    }

    @SuppressWarnings("deprecation")
	public void run() {
        RecordData tempData;
        
        while (isRunning) {
            tempData = null;
            int i = 0;
            // i never changes, so this runs until the queue is empty, each time taking and then
            // removing the head; an entry is removed even if its write failed.
            while (i < recordLog.size()) {
                tempData = recordLog.elementAt(0);
                if (addRecordItem(tempData)) {
                    SystemLogThread.addLog("文件["+ tempData.getFullName() + "]写记录文件成功！",
                            tempData.getMissionName());
                }
                recordLog.removeElementAt(0);
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                System.out.println(e.getMessage());
            }
        }
    }
    
    /**
     * 添加发送记录
     * @param item 记录实体
     */
    public static void addRecord(RecordData item) {
        // Past 1000 queued entries, the queue is cut to its head before appending, so the backlog
        // is dropped: with 1001 waiting, 1000 are discarded and the new item becomes the second
        // entry.
        if (recordLog.size() > 1000) {
            recordLog.setSize(1);   //保留队首：写记录线程可能正在写它
        }
        recordLog.addElement(item);
    }

    /**
     * 将记录写入文件名为当前日期，路径为record/destIP/destPath的文件中
     * @param item 记录实体
     */
    public static boolean addRecordItem(RecordData item) {
        String destIP = item.getdestIP();
        String destPath = item.getDestPath();
        // Colons are removed and slashes turned into underscores so the destination path becomes
        // one directory name: D:/data/in becomes D_data_in.
        destPath = destPath.replaceAll(":", "");
        destPath = destPath.replaceAll("/", "_");
        String dir = path + destIP + "/" + destPath;
        File directory = new File(dir);
        if (!directory.exists()) {
            directory.mkdirs();
        }
        
        // Null selects today's date, so each record goes into the file for the day it is written,
        // not the day it was sent.
        String logFileName = getDateString(null);
        String fullLogFileName = dir + "/" + logFileName + ".lob";
        
        boolean success = saveRecord (fullLogFileName, item);
        
        return success;
    }

    /**
     * Appends one line with eleven fields in this order, which getTableData reads back as columns
     * after its row number; the timestamps use yyyy/MM/dd HH:mm:ss. Because the method is static
     * synchronized, concurrent writes cannot interleave within a file.
     */
    private static synchronized boolean saveRecord (String fullLogFileName, RecordData table) {
        
        SimpleDateFormat dataFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        String record = table.getMissionName() + "," + table.getFileName() + "," + table.getFileType() + ","
            + table.getSize() + "," + table.getdestIP() + "," + table.getdestPort() + ","
            + table.getDestPath() + "," + table.getLocalPath() + "," + dataFormat.format(table.getLastModify())
            + "," + dataFormat.format(table.getSendTime()) + "," + table.getStatus();
        
        File file = new File(fullLogFileName);
        PrintStream ps = null;
        FileOutputStream fos = null;
        try {
            try {
                // Append mode keeps the earlier records of the same day.
                fos = new FileOutputStream(file, true);
                ps = new PrintStream(fos, true);
                ps.println(record);
            } catch (IOException ex) {
                ps = null;
                fos = null;
                SystemLog.addSecurityLog("保存发送记录文件出错！(" + ex.getMessage() + ")", ex, String
                        .valueOf(0));
                
                return false;
            } finally {
                if (ps != null) {
                    try {
                        ps.close();
                    } catch (Exception ex) {
                    }
                    ps = null;
                }
            }
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ex) {
                }
                fos = null;
            }
        }
        return true;
    }

    /**
     * 删除发送记录目录下的归档记录文件
     */
    public static void removeRecord(String destIP, String destPath) {
        // A missing destIP deletes nothing. With no destPath, every record file under that destIP
        // is deleted; otherwise only the sanitised destPath directory is cleared. Directories are
        // left in place.
        if (destIP == null || destIP.equals("")) {
            return;
        }

        if (destPath == null || destPath.equals("")) {
            File dir = new File(path + "/" + destIP);
            if (dir.exists()) {
                deleteFiles(dir);
            }
        } else {
            destPath = destPath.replaceAll(":", "");
            destPath = destPath.replaceAll("/", "_");
        
            File dir = new File(path + "/" + destIP + "/" + destPath);
            if (dir.exists()) {
                deleteFiles(dir);
            }
        }
        
    }
    
    /**
     * 根据过期时间删除发送记录目录下的归档记录文件
     */
    public static void deleteRecord(File dir, int day) {
        // Recursively deletes files older than day days; 7 days is 604,800,000 ms. The
        // day*24*60*60 part is computed in int before the long 1000L factor applies.
        if (dir.exists() && dir.canRead()) {
             File[] files = dir.listFiles();
             for (int i = 0; i < files.length; i++) {
                 long current = System.currentTimeMillis();
                 if (files[i].isFile()) {
                     long lastModified = files[i].lastModified();
                     if (current - lastModified > day * 24 * 60 * 60 * 1000L) {
                         files[i].delete();
                     }
                     
                 } else {
                     deleteRecord(files[i], day);
                 }
                 
             }
        }
    }
    
    /**
     * 删除路径下的文件
     */
    private static void deleteFiles(File dir) {
        // Removes every file below dir, recursing into subdirectories but keeping the directories
        // themselves.
        File[] files = dir.listFiles();
        
        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory()) {
                deleteFiles(files[i]);
            } else {
                files[i].delete();
            }
        }
    }
    
    /**
     * 根据目的IP、目的路径和日期读取发送记录文件，并转换成Vector返回
     */
    public static Vector getTableData(String destIP, String destPath, Date date) {
        // Uses the same sanitising as addRecordItem, so it opens the file that was written for
        // that date.
        String dateStr = getDateString(date);
        destPath = destPath.replaceAll(":", "");
        destPath = destPath.replaceAll("/", "_");
        String fullLogFileName = path + destIP + "/" + destPath + "/" + dateStr + ".lob";
        System.out.println(fullLogFileName + "************&&&&&&&&&&&&&^^^^^^^^^^^^%%%%%%%%%%%%");
        Vector tableData = new Vector();
        File file = new File(fullLogFileName);
        FileReader fr = null;
        if (file.exists() && file.canRead()) {
            String row = null;
            
            BufferedReader br = null;
            try {
                try {
                    fr = new FileReader(file);
                    br = new BufferedReader(fr);
                    // Each row is a Vector starting with a 1-based row number, followed by the
                    // line's comma-separated fields; a missing or unreadable file yields an empty
                    // Vector.
                    int index = 1;
                    while ((row = br.readLine()) != null) {
                        Vector temp = new Vector();
                        temp.addElement(String.valueOf(index++));
                        StringTokenizer st = new StringTokenizer(row, ",");
                        while (st.hasMoreElements()) {
                            temp.addElement(st.nextElement().toString());
                        }
                        tableData.addElement(temp);
                    }
                } catch (IOException ex) {
                    SystemLog.addSecurityLog("读发送记录文件出错!(" + ex.getMessage() + ")", ex, String.valueOf(0));
                } finally{
                    if (fr != null){
                        try {
                            fr.close();
                        } catch (IOException ex) {           
                        }
                        fr = null;
                    }    
                }
          } finally {
              if(br != null){
                  try {
                      br.close();
                  } catch (IOException ex) {              
                  }   
                  br = null;
              }
          }
        }
        return tableData;
    }

    /**
     * 获得yyyyMMdd格式的日期字符串
     */
    private static String getDateString(Date date) {
        String currentDate = "";
        // A null date means the current day; the result is eight digits in yyyyMMdd form.
        if (date == null) {
            long time = System.currentTimeMillis();
            date = new Date(time);
        }
        SimpleDateFormat dataFormat = new SimpleDateFormat("yyyyMMdd");
        currentDate = dataFormat.format(date);
        return currentDate;
    }

}
