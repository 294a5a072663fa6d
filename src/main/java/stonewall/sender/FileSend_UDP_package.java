/*
 * Sends one file over UDP to a fixed receiver with a stop-and-wait style protocol, then backs up
 * or deletes the source and records the transfer. send first builds and sends a 1440-byte header
 * frame with the file length, target name, key, ack interval and MD5, and waits for a one-byte
 * reply from destIP:destPort. It then streams the file in 1432-byte payload packets, waiting for
 * an acknowledgement every nfr packets and after the last packet. A failed acknowledgement wait
 * rewinds to the start of the current read chunk. The subFileName field set by send is later read
 * by moveToBackUp, so the two must run in that order on the same instance. Each outcome is
 * reported through status, the UI, the logs and a numeric return code.
 */
package stonewall.sender;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;

import stonewall.datasource.TunnelData;
import stonewall.mmi.SendFrame;
import stonewall.runApps.Application;

/**
 * UDP数据发送类，用于发送文件
 *
 */
public class FileSend_UDP_package {
   private byte[] CHANGELESS_KEY = "KdSecGop".getBytes();
   /**
    * Copied into the header frame starting at index 1264; the 144 bytes before the file-type byte
    * at 1408 are the room it has there.
    */
   private byte[] KEY = null;
   private String destIP = ""; //目的IP
   private int destPort = 0; //目的端口
   private String destPath = ""; //目的路径
   private String missionName = ""; //任务名称
   private String tunnelName = ""; //经过的通道名

   private TunnelData td = null;
   /**
    * Overwritten by send and getFileMD5 at each step, so after a send it holds the last success or
    * error text.
    */
   public String status = ""; //发送状态
   /**
    * Filled only on some failure paths, and queued to Application.dataBuffer_UpReport when
    * multicast reporting is on (or unconditionally in the first-ack receive error path).
    */
   public String upReport = "";//数据发送状态的上报报文
   /**
    * Set false on most failure returns and true on success.
    */
   private boolean sendOk = true; //文件发送的状态
   /**
    * Counts datagrams from other sources during an acknowledgement wait; it is reset to zero
    * before each wait.
    */
   private int ReceiveWrongCount = 0; //收到非目的地址应答或未收到应答的次数
   /**
    * Relative path of a file below the chosen folder (for example "a/b.txt"). It is assigned only
    * in send's subfolder branch, and moveToBackUp uses it to rebuild the same subfolder under the
    * backup path.
    */
   private String subFileName = null;
   private String backupPath = "";
   //批量响应的包数
   int res_times = 20;

   /**
    * 构造器
    * @param missionName String
    * @param tunnelName String
    * @param destIP String
    * @param destPort int
    * @param destPath String
    * @param backupPath String
    * @param KEY byte[]
    * @param res_times int
    */
   public FileSend_UDP_package(String missionName, String tunnelName,
                             String destIP, int destPort,
                             String destPath, String backupPath, byte[] KEY,
                             int res_times) {
      // res_times fixes the size of the read chunk in send. It is also the acknowledgement
      // interval unless the NumberForResponse property overrides it.
      this.missionName = missionName;
      this.tunnelName = tunnelName;
      this.destIP = destIP;
      this.destPort = destPort;
      // Backslashes become slashes so that the suffix checks and concatenation in send work with
      // "/" only.
      this.destPath = destPath.replace('\\', '/');
      this.backupPath = backupPath;
      this.res_times = res_times;
      this.KEY = KEY;
   }

   /**
    * 文件发送
    * @param file File
    * @param localPath String 浏览时选择的路径，该路径未必是整个文件路径中删除文件名后剩下的部分
    * @return int 0 -- 发送成功
    *             3 -- 接收数据确认帧超时
    *             6 -- 发送数据或读取文件出错
    *             7 -- 接收确认帧时出错
    *             9 -- 发送完成后备份或删除文件出错
    *             13 -- 未收到数据确认帧
    *             14 -- 数据加密异常
    *             20 -- 计算文件MD5值出错
    *             21 -- 创建本地UDP套接字时出错
    *             22 -- 接收端返回失败应答，文件重传
    *             23 -- 发送过程异常或未完成
    */
   public int send(File file, String localPath) {
       // Set only when an acknowledgement receive fails, so the three-failure check below depends
       // solely on wrongtime.
       boolean debugFlag = false;
       byte fileType = 'T';
       // 发送文件
       status = "开始发送文件[" + file.getAbsolutePath().replace('\\', '/') +
                "],经链路" +
                tunnelName;
       if (Application.hasWin) {
         SendFrame.appendStatus(missionName, status, 2);
       }
       SystemLogThread.addLog(status, missionName);

       // Start time, used for the speed figure and stored in the transfer record.
       Date sendTime = new Date(System.currentTimeMillis());
       //发送第一帧内容
       byte[] sendPackageBuffer = new byte[1442];
       // Header frame layout: bytes 0-1 type, bytes up to 5 file length, from 6 the target path,
       // from 1264 the key, 1408 file type, 1410-1411 ack interval, 1412 reserved, 1424-1439 MD5.
       byte[] packageBuffer = new byte[1440];
       packageBuffer[0] = (byte) 0x00FF;//类型
       packageBuffer[1] = (byte) 0x00FE;//类型

       String wholeFileName = null;

       // 一：文件信息
       // 1 文件总大小,右对齐写入下标5及之前的字节
       BigInteger bi = BigInteger.valueOf(file.length());
       // toByteArray is big-endian and minimal, so it is right-aligned to end at index 5; for
       // example, 1,000,000 gives three bytes written to indices 3, 4 and 5.
       byte[] fileLength = bi.toByteArray();
       for (int i = 0; i < fileLength.length; i++) {
         packageBuffer[6 - fileLength.length + i] = fileLength[i];
       }
       //文件全名
       String localWholeFileName = file.getAbsolutePath().replace('\\', '/');//本地存储路径
       String fileName = file.getName();
       String sep = "/";
       // destPath is a field, so adding the slash here persists for later sends and for the record
       // written on success.
       if (this.destPath.endsWith(sep) == false) {
         this.destPath += sep;
       }
       // If the chosen path is the file itself, only its name is appended. Otherwise the part
       // below the chosen folder is kept: with localPath "C:/out" and the file "C:/out/a/b.txt",
       // subFileName becomes "a/b.txt" and the target becomes destPath + "a/b.txt".
       if (localWholeFileName.equals(localPath)) { //单独传输某个文件
         wholeFileName = destPath + fileName;
       }
       else { //传输文件夹下的所有文件时
         if (localPath.endsWith(sep) == false) {
           localPath += sep;
         }
         if (localWholeFileName.equals(localPath + fileName) == false) {
           subFileName = localWholeFileName.replace(localPath, "");
           wholeFileName = destPath + subFileName;
         }
         else {//文件夹下的根目录文件
           wholeFileName = destPath + fileName;
         }
       }
       // The name is encoded with the platform default charset and must fit before index 1264,
       // where the key starts.
       byte[] fileNameBytes = wholeFileName.getBytes();
       for (int i = 0; i < fileNameBytes.length; i++) {
           packageBuffer[6 + i] = fileNameBytes[i];
       }
       // Zero-fills the rest of the name area so the name is terminated and no earlier content
       // survives.
       for(int i = ( 6 + fileNameBytes.length ); i < 1264; i++ ) {
           packageBuffer[i] = 0;
       }

       // 二：加密密钥
       System.arraycopy(KEY, 0, packageBuffer, 1264, KEY.length);
       // 三：文件类型
       packageBuffer[1408] = fileType;
       // 四：每次应答的包数
       int nfr = res_times;
       // A NumberForResponse property overrides the interval for acknowledgements only; the read
       // chunk size below still uses res_times.
       if(stonewall.runApps.Application.p != null)
       {
         String nfr_str;
         nfr_str = stonewall.runApps.Application.p.getProperty("NumberForResponse");
         if(nfr_str != null)
           nfr = Integer.parseInt(nfr_str);
       }
       System.out.println(nfr);
       bi = BigInteger.valueOf(nfr); //填入每次应答的包数
       byte[] nfrBytes = bi.toByteArray();
       // Big-endian into two bytes: 20 encodes as [20], giving 0 and 20; 300 encodes as [0x01,
       // 0x2C], giving 1 and 44.
       if (nfrBytes.length == 1) {
         packageBuffer[1410] = 0;
         packageBuffer[1411] = nfrBytes[0];
       }
       else {
         packageBuffer[1410] = nfrBytes[0];
         packageBuffer[1411] = nfrBytes[1];
       }
       // 五：保留字
       packageBuffer[1412] = 0;
       // 六：校验码MD5
       byte[] md5 = this.getFileMD5(file);
       // A failure to hash has already been reported by getFileMD5, so the method only returns 20
       // here.
       if(md5 == null)
       {
           sendOk = false;
           return 20;
       }
       // The 16 MD5 bytes fill indices 1424-1439, so bytes 1438 and 1439 used below are the last
       // two digest bytes.
       for (int i = 0; i < md5.length; i++) {
           packageBuffer[1424 + i] = md5[i];
       }

       // encryptedBytes refers to the same array as packageBuffer, so the frame is sent exactly as
       // built.
       byte[] encryptedBytes = packageBuffer;
       if (encryptedBytes == null) {
         this.status = "发送第一帧数据时,加密数据出错!";
        if (Application.hasWin) {
           SendFrame.appendStatus(missionName, status,
                                  3);
        }
         this.upReport = SystemLogThread.getCurrentDate(0) + " " +
                         file.getAbsolutePath() + " 加密数据出错"; //收件人数据上报
         if (Application.multiCastFlag.equalsIgnoreCase("true")) {
           Application.dataBuffer_UpReport.addElement(upReport);
         }
         SystemLog.addSecurityLog(status, null, missionName);//安全日志
         return 14;
       }
       // Each datagram is 2 + 1440 bytes. The leading two bytes are 0xEF and a kind byte (0xE1
       // header, 0xE2 ordinary, 0xE3 last), each XORed with payload bytes 1438 and 1439.
       sendPackageBuffer[0] = (byte) (0x00EF ^ encryptedBytes[1438]);
       sendPackageBuffer[1] = (byte) (0x00E1 ^ encryptedBytes[1439]);
       System.arraycopy(encryptedBytes, 0, sendPackageBuffer, 2, 1440);

       // 开始发送第一帧数据
       DatagramSocket ds = null;
       try {
           ds = new DatagramSocket();
           ds.setSendBufferSize(10240);
           System.out.print("$    "+ ds.getSendBufferSize());
           // The 50 ms timeout makes every later receive throw an IOException if no reply arrives
           // in time, which the wait loops treat as errors.
           ds.setSoTimeout(50);
       }
       catch (SocketException ex) {
         this.status = "无法启动UDP监听！";
         if (Application.hasWin) {
           SendFrame.appendStatus(missionName, status,
                                  3);
         }
         SystemLog.addSecurityLog(status + "(" + ex.getMessage() + ")", ex,
                                  missionName);
         return 21; //创建本地UDP套接字时出错
       }
       // One address object serves every datagram of this transfer.
       InetSocketAddress sa = new InetSocketAddress(destIP, destPort);
       try {
           DatagramPacket sendDP = new DatagramPacket(sendPackageBuffer,
                   sendPackageBuffer.length, sa);
           ds.send(sendDP);
       }
       catch (IOException ex) {
           this.status = "发送第一帧数据出错!(" + ex.getMessage() + ")";
          if (Application.hasWin) {
             SendFrame.appendStatus(missionName, status,
                                    3);
          }
          SystemLog.addSecurityLog(status + "(" + ex.getMessage() + ")", ex,
                                   missionName);
        upReport = SystemLogThread.getCurrentDate(0) + " " +
                      file.getAbsolutePath() + " 发送数据包出错"; //收件人数据上报
        if (Application.multiCastFlag.equalsIgnoreCase("true")) {
          Application.dataBuffer_UpReport.addElement(upReport);
        }
           sendOk = false;
           // This return is outside the try with the finally block, so the socket is closed by
           // hand here and in the header-ack paths below.
           ds.close();
           return 6;
       }
       // 接收响应帧,响应必须来自destIP和destPort
       byte[] response = new byte[]{1};
       // Replies are read into a one-byte buffer; only byte 0 matters, and 0x00 means the receiver
       // rejected the frame.
       DatagramPacket receiveDP = new DatagramPacket(response, response.length);
       this.ReceiveWrongCount = 0;
       // Only datagrams from other sources are retried, up to 11 before returning 13. A timeout or
       // receive error ends the wait at once with 7.
       while( true ) {
           if( this.ReceiveWrongCount > 10 ) {
                status = "无法接收第一帧数据的确认帧!";
                if (Application.hasWin) {
                    SendFrame.appendStatus(this.missionName, this.status, 3);
                }
                SystemLog.addSecurityLog(this.status, null, this.missionName);//安全日志
                this.sendOk = false;
                this.upReport = SystemLogThread.getCurrentDate(0) + " " +
                                file.getAbsolutePath() + " 无法接受数据确认帧"; //收件人数据上报
                if (Application.multiCastFlag.equalsIgnoreCase("true")) {
                  Application.dataBuffer_UpReport.addElement(upReport);
                }

                ds.close();
                return 13;
           }
           try {
               ds.receive(receiveDP);
           }
           catch (IOException ex) {
             this.status =
                     "接收第一帧数据的确认帧时,读取数据包出错!出错原因(" +
                     ex.getMessage() +
                     ")";
             if (Application.hasWin) {
               SendFrame.appendStatus(this.missionName, this.status, 3);
             }
             SystemLog.addSecurityLog(status, ex, this.missionName); //安全日志
             upReport = SystemLogThread.getCurrentDate(0) + " " +
                 file.getAbsolutePath() + " 接收数据包出错"; //收件人数据上报
             Application.dataBuffer_UpReport.addElement(upReport);
               sendOk = false;
               ds.close();
               return 7;
           }
           InetSocketAddress isa = (InetSocketAddress) receiveDP.getSocketAddress();
           String sourceIP = isa.getAddress().getHostAddress(); //来源IP
           int sourcePort = isa.getPort(); //来源端口
           // Both the IP text and the port must match the configured receiver. If destIP was given
           // as a host name, the textual comparison fails and the reply counts as a wrong source.
           if (sourceIP.equals(destIP) && sourcePort == destPort) {
               response = receiveDP.getData();
               if (response[0] == (byte)0x00) {
                 status = "first接收端返回第一帧的应答数据为失败,文件将被重传!";
                 if (Application.hasWin) {
                   SendFrame.appendStatus(this.missionName, this.status, 3);
                 }
                 SystemLog.addSecurityLog(status, null, missionName); //安全日志
                 sendOk = false;
                 ds.close();
                 return 22;
               }
               break;
           }
           this.ReceiveWrongCount++ ;
       }
       //开始发送数据
       int recRet = 0;
       // 1432 = 1440 minus the 8-byte packet header (length in 0-1, sequence number in 2-5,
       // payload from 8).
       int fileBufferSize = 1432; //读取文件流的缓冲区
       packageBuffer = new byte[1440]; //存储每SN包要发送的数据
       // One read fills up to res_times packets' worth of data. Acknowledgement rewinds resend
       // from this buffer, so no file re-read is needed.
       byte[] fileBuffer = new byte[fileBufferSize * res_times]; //存储res_times包要读取流的文件数据
       byte[] packageTemp = new byte[fileBufferSize]; //存储每SN包要发送的数据
       BufferedInputStream fis = null;
       long fileSize = file.length();
       // Total packet count rounded up: 3000 bytes gives 2 full packets plus 136 bytes, so times =
       // 3.
       long times = fileSize / fileBufferSize;
       long remain = fileSize % fileBufferSize;
       if (remain != 0) {
           times += 1;
       }
       // Number of chunk reads, rounded up. With res_times 20 the chunk is 28640 bytes, so a
       // 3000-byte file needs 1 read.
       long readTimes = (fileSize % fileBuffer.length == 0) ?
           (fileSize / fileBuffer.length) : (fileSize / fileBuffer.length + 1);

       // Running 1-based sequence number. The packet where it equals times is sent as the last
       // packet.
       long sendCount = 0L;
       // Counts failed acknowledgement waits over the whole file and is never reset, so the third
       // failure anywhere aborts the send.
       int wrongtime = 0;
       try {
           fis = new BufferedInputStream(new FileInputStream(file));
           for (int j = 0; j < readTimes; j++) {
             try {
               // recRet is assumed to be the full chunk (or the tail at end of file); the split
               // below trusts it.
               recRet = fis.read(fileBuffer);
             }
             catch (IOException ex) {
               this.status = "读取文本文件出错!(" + ex.getMessage() + ")";
               if (Application.hasWin) {
                 SendFrame.appendStatus(this.missionName, this.status,
                     3);
               }
               SystemLogThread.addLog(this.status, this.missionName);
               SystemLog.addSecurityLog(this.status, ex,
                                        this.missionName); //安全日志
               sendOk = false;
               return 6;
             }
             // Packets for this chunk, rounded up: 3000 bytes gives 3.
             int tempTimes = recRet % fileBufferSize == 0 ? recRet /
                 fileBufferSize : recRet / fileBufferSize + 1; //本次读取的数据需要分成的包数
             for (int i = 0; i < tempTimes; i++) {
                 sendCount += 1;
                 // The last packet carries its real length in bytes 0-1 and ends the method on
                 // every path.
                 if (sendCount == times) {
                     int length = 0;
                     // For 3000 bytes, 3000 % 1432 = 136, so length is 136. A tail that is an
                     // exact multiple uses a full 1432.
                     if (recRet % fileBufferSize == 0) {
                         length = fileBufferSize; //等于recRet - ( tempTimes - 1 ) * fileBufferSize
                     }
                     else {
                         length = recRet % fileBufferSize;
                     }
                     //发送最后一包
                     byte[] tempBuffer = new byte[length];
                     // The tail is the last length bytes of what was read: 3000 - 136 = 2864
                     // onward.
                     System.arraycopy(fileBuffer, recRet - length,
                                       tempBuffer, 0, length);
                     BigInteger lengthValue = BigInteger.valueOf(length);
                     byte[] lengthBytes = lengthValue.toByteArray();
                     byte[] packageSize = new byte[2];
                     // 136 needs a sign byte, so toByteArray gives [0x00, 0x88], two bytes. 100
                     // gives [0x64], so a zero high byte is added. Payload bytes after 8 + length
                     // keep the previous packet's content.
                     if (lengthBytes.length == 1) {
                         packageSize[0] = 0;
                         packageSize[1] = lengthBytes[0];
                     }
                     else {
                         packageSize[0] = lengthBytes[0];
                         packageSize[1] = lengthBytes[1];
                     }
                     System.arraycopy(packageSize, 0, packageBuffer, 0,
                                      packageSize.length);
                     byte[] SN = new byte[4];
                     BigInteger BI2 = BigInteger.valueOf(sendCount);
                     SN = BI2.toByteArray();
                     // Writes the sequence number right-aligned into bytes 2-5; see setSN.
                     this.setSN(packageBuffer, SN);
                     System.arraycopy(tempBuffer, 0, packageBuffer, 8,
                                      tempBuffer.length);
                     encryptedBytes = packageBuffer;
                    if (encryptedBytes == null) {
                       status = "发送数据时,加密数据出错!";
                       if (Application.hasWin) {
                         SendFrame.appendStatus(missionName, status,
                             3);
                       }
                       SystemLog.addSecurityLog(status, null,
                           missionName); //安全日志
                       return 14;
                    }
                     sendPackageBuffer[0] = (byte) (0x00EF ^ encryptedBytes[1438]);
                     sendPackageBuffer[1] = (byte) (0x00E3 ^ encryptedBytes[1439]);
                     System.arraycopy(encryptedBytes, 0, sendPackageBuffer,
                         2, 1440);

                    try {
                        DatagramPacket sendDP = new DatagramPacket(
                            sendPackageBuffer,
                            sendPackageBuffer.length, sa);
                        ds.send(sendDP);

                    }
                    catch (IOException ex) {
                        status = "发送数据出错!(" + ex.getMessage() + ")";
                      if (Application.hasWin) {
                        SendFrame.appendStatus(this.missionName, this.status,
                                               3);
                      }
                      SystemLog.addSecurityLog(this.status + "(" +
                              ex.getMessage() + ")", ex,
                              this.missionName);
                        sendOk = false;
                        return 6;
                    }
                     // 接收响应帧
                     response = new byte[]{1};
                     receiveDP = new DatagramPacket(response,
                         response.length);
                     ReceiveWrongCount = 0;
                     // Here a timeout or receive error returns 7 at once, and only replies from
                     // other sources are retried.
                     while( true ) {
                          if( this.ReceiveWrongCount > 10 ) {
                            this.status = "无法接收数据的确认帧!" + file.getName();
                            if (Application.hasWin) {
                              SendFrame.appendStatus(this.missionName, this.status, 3);
                            }
                            SystemLog.addSecurityLog(this.status, null, this.missionName);
                            this.sendOk = false;
                            return 13;
                          }
                          try {
                              ds.receive(receiveDP);
                          }
                          catch (IOException ex) {
                                status = "接收最后一帧的确认帧时,读取数据包出错!(" +
                                        ex.getMessage() + ")";
                                if (Application.hasWin) {
                                  SendFrame.appendStatus(this.missionName, this.status,
                                      3);
                                }
                                SystemLog.addSecurityLog(status, ex,
                                    missionName);

                                sendOk = false;
                                return 7;
                          }
                         //接收端口必须是指定的响应端口
                          InetSocketAddress isa1 = (InetSocketAddress) receiveDP.
                              getSocketAddress();
                          String sourceIP1 = isa1.getAddress()
                              .getHostAddress(); //来源IP
                          int sourcePort1 = isa1.getPort(); //来源端口
                          if ((!sourceIP1.equals(destIP)) ||
                              (sourcePort1 != destPort)) {
                              this.ReceiveWrongCount++ ;
                          } else {
                              break;
                          }
                      }
                     //收到SN==total的响应帧
                     response = receiveDP.getData();
                     // A 0x00 reply makes the send return 22; any other first byte counts as
                     // success.
                     if (response[0] == (byte)0x00) {
                         status = sendCount + "接收端最后一帧应答数据为失败,文件将被重传!";
                         if (Application.hasWin)
                             SendFrame.appendStatus(this.missionName, this.status, 3);
                         SystemLog.addSecurityLog(status, null, missionName); //安全日志
                         sendOk = false;
                         return 22;
                     }
                       // 接收到收包响应帧,发送成功
                       System.out.println("------>>> The file[" +
                                          wholeFileName +
                                          "] is sended! ");
                       Date sendTime2 = new Date(System.
                           currentTimeMillis());
                       long time = sendTime2.getTime() - sendTime.getTime();
                       // Integer arithmetic: 3000 bytes gives 3000/1024 = 2, times 1000 = 2000,
                       // and over 40 ms gives 50 KB/s. Math.max prevents division by zero when
                       // sending took under 1 ms.
                       double speed = (file.length() / 1024 * 1000) /
                           Math.max(time, 1);
                       ds.close();
                       fis.close();
                       //发送成功
                       status = "文件[" + localWholeFileName +
                                "]已经被成功发送到" +
                                destIP + ".  用时  " + time +
                                " 毫秒，速度为  " + speed + "KB/S";
                       if (Application.hasWin)
                           SendFrame.appendStatus(missionName, status, 2);
                       SystemLogThread.addLog(status, missionName);
                       // 文件转移到备份目录或删除
                       Date lastModify = new Date(file.lastModified());
                       try {
                           // With an empty backupPath nothing is copied, but the delete below
                           // still runs.
                           this.moveToBackUp(file, backupPath);
                       }
                       catch (Exception ex) {
                           ex.printStackTrace();
                           status = "备份文件[" + localWholeFileName +
                                   "]失败!(" +
                                   ex.getMessage() + ")";
                          if (Application.hasWin) {
                             SendFrame.appendStatus(missionName, status,
                                 3);
                          }
                          SystemLogThread.addLog(status, missionName);
                          SystemLog.addSecurityLog(this.status, ex,
                              missionName); //安全日志
                          return 9;
                       }
                       try {
                           // The boolean returned by File.delete is ignored, so only an exception
                           // reaches the catch.
                           file.delete();
                       }
                       catch (Exception ex) {
                          status = "删除文件[" + localWholeFileName +
                                  "]出错!(" +
                                  ex.getMessage() + ")";
                          if (Application.hasWin) {
                            SendFrame.appendStatus(missionName, status,
                                3);
                          }
                          SystemLogThread.addLog(status, missionName);
                          SystemLog.addSecurityLog(this.status, ex,
                              missionName); //安全日志
                          return 9;
                       }

                       status = "发送成功";
                       //发送成功后写入日志文件
                       RecordData item = new RecordData();
                       item.setFileType("文本文件");
                       // Directory part of the local path including the trailing slash, kept in
                       // the record beside the file name.
                       String LocalPath=localWholeFileName.substring(0,localWholeFileName.lastIndexOf("/")+1);
                       item.recordData(this.destIP, this.destPort, this.destPath, LocalPath, file.getName(),
                               fileSize, lastModify, sendTime, status);
                       item.setMisssionName(missionName);
                       item.setFullName(localWholeFileName);
                       RecordOperation.addRecord(item);
                       sendOk = true;
                       return 0;
                 }
                 // A fresh zero array, so ordinary packets always carry 0 in the length field.
                 byte[] packageSize = new byte[2];
                 //普通数据包,长度字段为0
                 System.arraycopy(packageSize, 0, packageBuffer, 0,
                     packageSize.length);
                 byte[] SN = new byte[4];
                 BigInteger BI2 = BigInteger.valueOf(sendCount);
                 SN = BI2.toByteArray();
                 this.setSN(packageBuffer, SN);
                 // Always copies a full 1432 bytes from slot i; the short tail never reaches this
                 // branch because it is the last packet.
                 System.arraycopy(fileBuffer, i * fileBufferSize , packageTemp, 0,
                     fileBufferSize);
                 System.arraycopy(packageTemp, 0, packageBuffer, 8, packageTemp.length);
                 encryptedBytes = packageBuffer;
                 if (encryptedBytes == null) {
                   status = "发送数据时,加密数据出错!";
                   if (Application.hasWin) {
                     SendFrame.appendStatus(this.missionName, this.status, 3);
                   }
                   SystemLog.addSecurityLog(this.status, null,
                       this.missionName); //安全日志
                   return 14;
                 }
                 sendPackageBuffer[0] = (byte) (0x00EF ^ encryptedBytes[1438]);
                 sendPackageBuffer[1] = (byte) (0x00E2 ^ encryptedBytes[1439]);
                 System.arraycopy(encryptedBytes, 0, sendPackageBuffer,
                     2, 1440);

                 try {
                     DatagramPacket sendDP = new DatagramPacket(
                         sendPackageBuffer,
                         sendPackageBuffer.length, sa);
                     ds.send(sendDP);
                 }
                 catch (IOException ex) {
                     status = "发送数据出错!(" + ex.getMessage() + ")";
                     if (Application.hasWin) {
                         SendFrame.appendStatus(this.missionName, this.status,
                                                3);
                     }
                     SystemLog.addSecurityLog(this.status + "(" +
                             ex.getMessage() + ")", ex, this.missionName);
                     sendOk = false;
                     return 6;
                 }

                 // Waits after every nfr-th packet and after the second-to-last, so the final
                 // packet is only sent once everything before it is acknowledged. With 3 packets
                 // and nfr 20, the wait happens after packet 2.
                 if (sendCount % nfr == 0 || sendCount == times - 1) {
                     // 接收响应帧
                     response = new byte[]{1};
                     receiveDP = new DatagramPacket(response,
                                                    response.length);
                     ReceiveWrongCount = 0;
                     // ReceiveWrongCount was just reset, so this branch does not run here. This
                     // wait makes a single receive attempt, and its reply is used whatever the
                     // source.
                     if (this.ReceiveWrongCount > 10) {
                         status = "无法接收数据的确认帧!" + file.getName();
                         if (Application.hasWin) {
                             SendFrame.appendStatus(this.missionName, this.status,
                                 3);
                         }
                         SystemLog.addSecurityLog(this.status, null,
                                                  this.missionName);
                         this.sendOk = false;
                         return 13;
                     }

                     try {
                         ds.receive(receiveDP);
                         InetSocketAddress isa1 = (InetSocketAddress) receiveDP.
                              getSocketAddress();
                         String sourceIP1 = isa1.getAddress()
                             .getHostAddress(); //来源IP
                         if (sourceIP1.equals(destIP)) {
                         }
                     }
                     catch (IOException ex) {
                        // Every receive error, including the 50 ms timeout, counts toward
                        // wrongtime.
                        debugFlag = true;
                        wrongtime=wrongtime + 1;
                        // On the third failure in the file, sendOk is cleared and the transfer
                        // ends.
                        if(debugFlag && wrongtime >= 3) {
                          sendOk = false;
                          status = "文件 " + file.getName() +
                                     "   " + sendCount +
                                     "接收数据的确认帧时,读取数据包出错!(" +
                                     ex.getMessage() + ")" +
                                     "失败次数为" + wrongtime + "重新发送文件";
                         if (Application.hasWin) {
                           SendFrame.appendStatus(missionName, status, 3);
                         }

                         SystemLog.addSecurityLog(status, ex,
                             missionName); //安全日志

                         // Returns 3 only when the message equals the text used for a socket
                         // timeout; any other failure gives 7.
                         if (ex.getMessage().equals("Receive timed out")) {

                            System.out.println("Receive timed out");
                            return 3; // 接收超时

                         }
                         else {
                            return 7; //接收数据确认帧出错
                         }
                        }

                        status = "文件  " + file.getName() +
                                       "   " + sendCount +
                                       "接收数据的确认帧时,读取数据包出错!(" +
                                       ex.getMessage() + ")" + "重新发送，当前失败次数为" + wrongtime;
                       if (Application.hasWin) {
                         SendFrame.appendStatus(missionName, status, 3);
                       }

                       SystemLog.addSecurityLog(status, ex,
                           missionName); //安全日志

                        //失败重传,从本次读取的第一包重新发送
                        sendCount = sendCount - i -1;
                        i = -1;
                        continue;
                     }

                     response = receiveDP.getData();

                     // A 0x00 acknowledgement rejects the transfer at once with 22, and no resend
                     // is attempted.
                     if (response[0] == (byte) 0x00) {
                         status = sendCount + "接收端返回的应答数据为失败,文件" + file.getName() + "将被重传!";
                         if (Application.hasWin) {
                             SendFrame.appendStatus(this.missionName,
                                     this.status, 3);
                         }
                         SystemLog.addSecurityLog(this.status, null,
                                 this.missionName); // 安全日志

                         sendOk = false;

                         return 22;
                     }
                 }
             }
           }
           // Reached only if no packet matched times. An empty file is one case: times and
           // readTimes are 0, so only the header is exchanged.
           return 23;
       } catch (Exception e) {
           e.printStackTrace();
           return 23;
       }
       finally {
           // Runs on every exit from the data phase, including the error returns inside the loop
           // that do not close anything themselves.
           ds.close();
           if (fis != null) {
               try {
                   fis.close();

               } catch (IOException e) {
                   e.printStackTrace();
               }
           }
       }

   }

    /**
     * 设定序号 -- 下标2 下标3 下标4 下标5(二进制位)
     * @param data byte[]
     * @param sn byte[]
     */
    public void setSN(byte[] data, byte[] sn) {
        // Expects toByteArray output of a non-negative value and right-aligns it into bytes 2-5.
        // For example, 300 gives [0x01, 0x2C], so data[4] = 1 and data[5] = 0x2C. A 5-byte
        // encoding (2^31 and up) matches no case and leaves the bytes unchanged.
        switch (sn.length) {
        case 1: {
            data[2] = (byte) 0;
            data[3] = (byte) 0;
            data[4] = (byte) 0;
            data[5] = sn[0];
        };
                break;
        case 2: {
            data[2] = (byte) 0;
            data[3] = (byte) 0;
            data[4] = sn[0];
            data[5] = sn[1];
        };
                break;
        case 3: {
            data[2] = (byte) 0;
            data[3] = sn[0];
            data[4] = sn[1];
            data[5] = sn[2];
        };
                break;
        case 4: {
            data[2] = sn[0];
            data[3] = sn[1];
            data[4] = sn[2];
            data[5] = sn[3];
        };
                break;
        }
    }

    /**
     * 文件类型检查
     * @param file File
     * @return int 0 -- 文本文件, 1 -- 二进制文件, 2 -- 检查过程出错
     */
    private int isTxt(File file) {
        // Reads the file in 64 KiB blocks and stops at the first suspicious byte. The length is
        // cast to int, so it assumes files under 2 GiB.
        int fileLength = (int) file.length();
        int result = fileLength / 65536;
        int remain = fileLength % 65536;
        byte[] resBytes = new byte[65536];
        byte[] remBytes = new byte[remain];

        FileInputStream reader = null;
        try {
            reader = new FileInputStream(file);
            for (int i = 0; i < result; i++) {
                reader.read(resBytes);
                for (int j = 0; j < resBytes.length; j++) {
                    // Flags the control bytes 1-6 and 14-31. Zero, 7-13 (which includes tab, LF,
                    // CR and form feed) and bytes 128-255, which are negative as Java bytes, do
                    // not mark a file as binary.
                    if (resBytes[j] >= 1 && resBytes[j] <= 6
                        ||
                        resBytes[j] >= 14 && resBytes[j] <= 31)
                    {
                        return 1;
                    }
                }
            }
            if (remain != 0) {
                reader.read(remBytes);
                for (int j = 0; j < remBytes.length; j++) {
                    if (remBytes[j] >= 1 && remBytes[j] <= 6
                        ||
                        remBytes[j] >= 14 && remBytes[j] <= 31)
                    {
                        return 1;
                    }
                }
            }
            return 0;
        }
        catch (IOException ex) {
            SystemLog.addSecurityLog("读取文件[" + file.getName() + "]出错!(" + ex.getMessage() + ")", ex, this.missionName);
            return 2;
        }
        finally {
               if (reader != null) {
                   try {
                      reader.close();
                   }
                   catch (IOException ex1) {
                   }
                   reader = null;
               }

       }

    }

    /**
     * Copies the file into backupPath, rebuilding its subfolder from subFileName when send set
     * one. It returns without copying when backupPath is null or empty, and rethrows any copy
     * error so send can return 9.
     */
    private void moveToBackUp(File bFile, String backupPath) throws Exception {
        if (backupPath == null || backupPath.equals("")) {
            return;
        }

        String fullBackupPath = "";
        if (subFileName != null) {
            if (backupPath.endsWith("/")) {
                fullBackupPath = backupPath + subFileName;
            } else {
                fullBackupPath = backupPath + "/" + subFileName;
            }
        } else {
            if (backupPath.endsWith("/")) {
                fullBackupPath = backupPath + bFile.getName();
            }
            else {
                fullBackupPath = backupPath + "/" + bFile.getName();
            }
        }
        // Creates every missing parent directory of the target. The backup file is then
        // overwritten if it already exists.
        File dir = new File(fullBackupPath.substring(0, fullBackupPath.lastIndexOf("/")));
        if (!dir.exists()) {
            dir.mkdirs();
        }
        int result = 0;
        byte[] buffer = new byte[65536];
        FileInputStream reader = null;
        try {
            FileOutputStream out = null;
            try {

                reader = new FileInputStream(bFile);
                out = new FileOutputStream(fullBackupPath);

                // Copies in 64 KiB blocks until read returns -1. Both streams are closed in the
                // nested finally blocks, even when the copy throws.
                while (result != -1) {
                    result = reader.read(buffer);
                    if (result == -1) {
                        break;
                    }
                    out.write(buffer, 0, result);
                    out.flush();
                }
            }
            catch (Exception ex) {
                throw ex;
            }
            finally {
                if (out != null) {
                    try {
                        out.close();
                    }
                    catch (IOException ex1) {
                    }
                    out = null;
                }

            }
        }
        finally {
            if (reader != null) {
                try {
                    reader.close();
                }
                catch (IOException ex1) {
                }
                reader = null;
            }
        }
    }

    /**
     * Formats the current time with an unpadded millisecond field S, so 5 ms prints as "5" and not
     * "005".
     */
    public static String getCurrentDate()  {
        long time = System.currentTimeMillis();
        Date date = new Date(time);
        SimpleDateFormat dataFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss S");
        String currentDate = dataFormat.format(date);
        return currentDate;
    }

    //获取杀毒目录
    private String getkillPath()
    {
        // The KillPath property is optional; a missing or empty value gives null.
        String antiPath = "";
        if(stonewall.runApps.Application.p != null)
            antiPath = stonewall.runApps.Application.p.getProperty("KillPath");
        if ((antiPath == null ) || (antiPath.equals(""))) {

            return null;
        } else {
            try
            {
                // Re-reads the raw ISO-8859-1 bytes as GB2312, which recovers GB2312 text that was
                // loaded as ISO-8859-1. On an encoding error it keeps the original string.
                antiPath = new String(antiPath.getBytes("ISO8859_1"),"GB2312");
            } catch (UnsupportedEncodingException ex)
            {
                System.out.println("UnsupportedEncodingException:" + ex.toString());        }
            antiPath = antiPath.replace('\\', '/');
            return antiPath;
        }
    }

    /**
     * 检查文件是否能够发送
     * @param file File
     * @return boolean true -- 检查通过
     */
    private boolean canSend(File file) {
        // Checks whether a file is still being written by comparing available() one second apart.
        // It blocks the calling thread for that second, and any I/O error or interrupt gives
        // false.
        int size_1 = 0;
        int size_2 = 0;
        try {
            FileInputStream fis = new FileInputStream(file);
            size_1 = fis.available();
            Thread.sleep(1000);
            size_2 = fis.available();
            fis.close();
        }
        catch (IOException ex) {
            return false;
        }
        catch (InterruptedException ex) {
            return false;
        }
        // The two branches reduce to size_1 == size_2: equal sizes pass whether or not they are
        // zero, and any change fails.
        if (size_1 == size_2 && size_1 != 0 && size_2 != 0
            ||
            size_1 == size_2 && size_1 == 0 && size_2 == 0) {
            return true;
        }
        return false;
    }
    /**
     * 计算文件MD5值
     * @param file File
     * @return byte[]
     */
    private byte[] getFileMD5(File file)
    {
        // Streams the file through MD5 in 64 KiB blocks. Any failure, including a missing
        // algorithm or an unreadable file, sets status, logs it and returns null, which send turns
        // into code 20.
        MessageDigest md = null;
        FileInputStream fis = null;
        int result = 0;
        byte[] buffer = new byte[65536];
        try {
            md = MessageDigest.getInstance("MD5");
            fis = new FileInputStream(file);
            while(result != -1)
            {
              result = fis.read(buffer);
              if (result == -1) {
                  break;
              }
              md.update(buffer,0,result);
            }
            // MD5 always yields 16 bytes, exactly filling header indices 1424-1439.
            return md.digest();
        }
        catch (Exception ex) {
            status = "计算文件[" + file.getAbsolutePath() + "]MD5值出错！";
            if (Application.hasWin) {
                SendFrame.appendStatus(this.missionName, this.status, 3);
            }
            SystemLog.addSecurityLog(status, ex, this.missionName); //安全日志
            return null;
        }
        finally{
         if(fis != null) {
           try {
             fis.close();
           }
           catch (IOException ex1) {
           }
         }
       }
    }

}
