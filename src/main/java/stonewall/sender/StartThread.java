/*
 * Creates one sender per mission at startup. Each file in config/missions/ is loaded as
 * Properties, and its LocalPath, DestPath and BackupPath are decoded to GB2312 where needed and
 * given forward slashes. An AddOnSend is then built from the properties, and its thread is started
 * only when Status is "running".
 */
package stonewall.sender;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Properties;

public class StartThread extends Thread{
	private final String dir = "config/missions/";
	
	public StartThread(){
		
	}
	
	public void run(){
		SystemLog.writeToLog("任务检查线程启动......", String.valueOf(0));

		// The path is relative to the working directory. If the folder is missing, no mission is
		// started.
		File path = new File(dir);
		if (!path.exists()) {
			return;
		}
		
		File[] files = path.listFiles();
		
		AddOnSend aos;
		Properties p;
				
		for (int i = 0; i < files.length; i++) {
			p = new Properties();
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(files[i]);
				p.load(fis);
				fis.close();
			} catch(IOException ex){					
				SystemLog.addSecurityLog("读取任务配置信息["+files[i].getName() + "]出错!"+ex.getMessage(),ex,String.valueOf(0));
				// A file that cannot be read is logged and skipped, so the other missions still
				// load.
				continue;
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
					}
				}
			}
			
			   String localPath = p.getProperty("LocalPath"); // 源文件
			   String destPath = p.getProperty("DestPath"); // 目标文件
			   String backupPath = p.getProperty("BackupPath"); // 备份文件
			   
			   try{
			   ///读取的文件路径有中文时的处理，转化为中文（windows）
			   if(localPath != null && !localPath.equals("") && !isHasUnicode(localPath)){
				   localPath = new String(localPath.getBytes("ISO-8859-1"),"GB2312");// 原始文件的路径
				   p.setProperty("LocalPath", localPath);
			   }
			   if(destPath != null && !destPath.equals("") && !isHasUnicode(destPath)){
				   destPath = new String(destPath.getBytes("ISO-8859-1"),"GB2312");// 目的文件的路径
				   p.setProperty("DestPath", destPath);
			   }
			   if(backupPath != null && !backupPath.equals("") && !isHasUnicode(backupPath)){
				   backupPath = new String(backupPath.getBytes("ISO-8859-1"),"GB2312");// 备份文件的路径
				   p.setProperty("BackupPath", backupPath);
			   }
			   }catch(UnsupportedEncodingException ex){
				   System.out.println("UnsupportedEncodingException:"+ex.toString());
			   }
			   
			   // Separators are normalized after decoding, so '/' is used whichever separator the
			   // config used.
			   if(localPath != null)
				   p.setProperty("LocalPath", localPath.replace('\\','/'));
			   if(destPath != null)
				   p.setProperty("DestPath", destPath.replace('\\','/'));
			   if(backupPath != null)
				   p.setProperty("BackupPath", backupPath.replace('\\','/'));
			
			// Missions that are not running still get an AddOnSend built, but its thread is not
			// started here.
			if(p.getProperty("Status").equals("running")){
				aos = new AddOnSend(p);
				aos.start();
			}else{
				aos = new AddOnSend(p);
			}
		}
	}
	
	
	/**
	 * 判断字符串中是否含有OTHER_LETTER类字符（如中文）
	 * @param str
	 */
	public static boolean isHasUnicode(String str)
	{
		char[] strChar = str.toCharArray();
		for(int j = 0;j < strChar.length; j++)
		{
		  // Returns at the first OTHER_LETTER character, so "D:/数据" gives true and "D:/data" gives
		  // false.
		  if (Character.getType(strChar[j]) == Character.OTHER_LETTER) {
			   return true;
		  }
		}
		
		return false;
	}

	/**
	 * Prints the detection result for keys AAA and BBB read from aaa.txt.
	 */
	public static void main(String[] args) {
		Properties p = new Properties();
		try {
			p.load(new FileInputStream("aaa.txt"));
		} catch (IOException e) {
		}
		
		String aaa = p.getProperty("AAA");
		System.out.println("aaa == " + aaa + " " + (isHasUnicode(aaa)));
		
		String bbb = p.getProperty("BBB");
		System.out.println("bbb == " + bbb + " " + (isHasUnicode(bbb)));
	}
}
